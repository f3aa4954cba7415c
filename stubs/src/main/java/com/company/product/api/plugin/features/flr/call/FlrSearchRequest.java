// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.itemrestore.call.PathRequest;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;

public class FlrSearchRequest extends PathRequest {
    private int limit;
    private ItemProgressListener listener;
    private String token;

    public FlrSearchRequest() {
    }

    public FlrSearchRequest(String path, int limit, ItemProgressListener listener, String token) {
        setPath(path);
        this.limit = limit;
        this.listener = listener;
        this.token = token;
    }

    public int getLimit() {
        return limit;
    }

    public FlrSearchRequest setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public ItemProgressListener getListener() {
        return listener;
    }

    public FlrSearchRequest setListener(ItemProgressListener listener) {
        this.listener = listener;
        return this;
    }

    public String getToken() {
        return token;
    }

    public FlrSearchRequest setToken(String token) {
        this.token = token;
        return this;
    }
}
