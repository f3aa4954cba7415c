// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.virtualmount.model;

public class VirtualMountFile extends VirtualMountFsObject {
    private Long size;
    private Long modified;

    public VirtualMountFile(String name, Long size, Long modified) {
        this(name, size, null, modified);
    }

    public VirtualMountFile(String name, Long size, String path, Long modified) {
        super(name, path);
        this.size = size;
        this.modified = modified;
    }

    public Long getSize() {
        return size;
    }

    public Long getModified() {
        return modified;
    }
}
