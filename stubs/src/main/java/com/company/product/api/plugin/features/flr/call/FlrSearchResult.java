// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.model.FlrFsObject;

public class FlrSearchResult {
    private boolean hasMore;
    private FlrFsObject[] objects;

    public FlrSearchResult(boolean hasMore, FlrFsObject[] objects) {
        this.hasMore = hasMore;
        this.objects = objects;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public FlrFsObject[] getObjects() {
        return objects;
    }
}
