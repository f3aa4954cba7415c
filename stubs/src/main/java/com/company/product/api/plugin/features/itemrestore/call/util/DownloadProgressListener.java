// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.itemrestore.call.util;

public interface DownloadProgressListener {
    void downloadStarted();
}
