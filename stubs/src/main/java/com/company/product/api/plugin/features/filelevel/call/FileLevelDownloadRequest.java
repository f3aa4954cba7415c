// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.filelevel.call;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;

public class FileLevelDownloadRequest extends DownloadRequest {
}
