// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.virtualmount.model;

public class VirtualMountFolder extends VirtualMountFile {
    private VirtualMountFsObject[] children;

    public VirtualMountFolder(String name, String path, long size, long modified, VirtualMountFsObject[] children) {
        super(name, size, path, modified);
        this.children = children;
    }

    public VirtualMountFsObject[] getChildren() {
        return children;
    }
}
