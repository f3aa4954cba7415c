// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.PathRequest;

public class OlrCollectExtendedInfoRequest extends PathRequest {
}
