// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.itemrestore.call.PathRequest;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;

public class VirtualMountSearchRequest extends PathRequest {
    private int limit;
    private ItemProgressListener listener;
    private String token;

    public VirtualMountSearchRequest() {
    }

    public VirtualMountSearchRequest(String path, int limit, ItemProgressListener listener, String token) {
        setPath(path);
        this.limit = limit;
        this.listener = listener;
        this.token = token;
    }

    public int getLimit() {
        return limit;
    }

    public VirtualMountSearchRequest setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public ItemProgressListener getListener() {
        return listener;
    }

    public VirtualMountSearchRequest setListener(ItemProgressListener listener) {
        this.listener = listener;
        return this;
    }

    public String getToken() {
        return token;
    }

    public VirtualMountSearchRequest setToken(String token) {
        this.token = token;
        return this;
    }
}
