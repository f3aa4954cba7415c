// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

public class OlrSearchResult {
    private boolean hasMore;
    private ApplicationItem[] items;

    public OlrSearchResult(boolean hasMore, ApplicationItem[] items) {
        this.hasMore = hasMore;
        this.items = items;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public ApplicationItem[] getItems() {
        return items;
    }
}
