// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

public class OlrListResult {
    private ApplicationItem[] items;
    private Integer total;

    public OlrListResult(ApplicationItem[] items) {
        this.items = items;
    }

    public OlrListResult(ApplicationItem[] items, Integer total) {
        this.items = items;
        this.total = total;
    }

    public ApplicationItem[] getItems() {
        return items;
    }

    public Integer getTotal() {
        return total;
    }
}
