// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.itemrestore.call.PathRequest;

public class FlrOpenApplicationSessionRequest extends PathRequest {
}
