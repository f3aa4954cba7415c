// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

public class OlrOpenResult {
    public enum ERROR {
        STOPPED, INCORRECT_VERSION, INCORRECT_FORMAT, OTHER
    }

    private ApplicationItem[] items;
    private ERROR error;

    public OlrOpenResult(ApplicationItem[] items) {
        this.items = items;
    }

    public OlrOpenResult(ERROR error) {
        this.error = error;
    }

    public ApplicationItem[] getItems() {
        return items;
    }

    public ERROR getError() {
        return error;
    }
}
