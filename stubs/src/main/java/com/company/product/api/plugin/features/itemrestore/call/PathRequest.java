// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.itemrestore.call;

public class PathRequest extends Request {
    private String path;

    public String getPath() {
        return path;
    }

    public PathRequest setPath(String path) {
        this.path = path;
        return this;
    }
}
