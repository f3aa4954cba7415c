// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;

public class FlrDownloadRequest extends DownloadRequest {
    /**
     * Gives the names under which disks and partitions appear in the downloaded archive.
     */
    public interface Resolver {
        String diskToName(String diskUuid);

        String partitionToName(String partitionUuid);
    }

    private Resolver resolver;

    public Resolver getResolver() {
        return resolver;
    }

    public FlrDownloadRequest setResolver(Resolver resolver) {
        this.resolver = resolver;
        return this;
    }
}
