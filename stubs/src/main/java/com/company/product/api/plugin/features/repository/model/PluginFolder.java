// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.model;

public abstract class PluginFolder {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
