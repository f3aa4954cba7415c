// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFsObject;

public class VirtualMountListResult {
    private VirtualMountFsObject[] objects;
    private int total;

    public VirtualMountListResult(VirtualMountFsObject[] objects, int total) {
        this.objects = objects;
        this.total = total;
    }

    public VirtualMountFsObject[] getObjects() {
        return objects;
    }

    public int getTotal() {
        return total;
    }
}
