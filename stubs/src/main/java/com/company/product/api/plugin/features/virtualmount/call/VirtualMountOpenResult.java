// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;

public class VirtualMountOpenResult {
    private VirtualMountDisk[] disks;
    private VirtualMountFile[] databases;

    public VirtualMountOpenResult(VirtualMountDisk[] disks, VirtualMountFile[] databases) {
        this.disks = disks;
        this.databases = databases;
    }

    public VirtualMountDisk[] getDisks() {
        return disks;
    }

    public VirtualMountFile[] getDatabases() {
        return databases;
    }
}
