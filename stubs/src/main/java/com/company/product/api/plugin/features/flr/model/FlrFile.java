// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.flr.model;

public class FlrFile extends FlrFsObject {
    private long size;
    private long modified;

    public FlrFile(String name, String path, long size, long modified) {
        super(name, path);
        this.size = size;
        this.modified = modified;
    }

    public long getSize() {
        return size;
    }

    public long getModified() {
        return modified;
    }
}
