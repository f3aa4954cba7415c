// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFsObject;

public class VirtualMountSearchResult {
    private boolean hasMore;
    private VirtualMountFsObject[] objects;

    public VirtualMountSearchResult(boolean hasMore, VirtualMountFsObject[] objects) {
        this.hasMore = hasMore;
        this.objects = objects;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public VirtualMountFsObject[] getObjects() {
        return objects;
    }
}
