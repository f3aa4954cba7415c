// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.virtualmount.model;

public abstract class VirtualMountFsObject {
    private String name;
    private String path;

    protected VirtualMountFsObject(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
