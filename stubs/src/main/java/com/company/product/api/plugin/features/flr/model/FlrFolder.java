// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.flr.model;

public class FlrFolder extends FlrFile {
    private FlrFsObject[] children;
    private String customUuid;

    public FlrFolder(String name, String path, long size, long modified, FlrFsObject[] children) {
        super(name, path, size, modified);
        this.children = children;
    }

    public FlrFolder(String name, long size, long modified, FlrFsObject[] children) {
        this(name, null, size, modified, children);
    }

    public FlrFsObject[] getChildren() {
        return children;
    }

    public String getCustomUuid() {
        return customUuid;
    }

    public FlrFolder setCustomUuid(String customUuid) {
        this.customUuid = customUuid;
        return this;
    }
}
