// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;

public class FlrOpenResult {
    private FlrDisk[] disks;
    private FlrFile[] databases;

    public FlrOpenResult(FlrDisk[] disks, FlrFile[] databases) {
        this.disks = disks;
        this.databases = databases;
    }

    public FlrDisk[] getDisks() {
        return disks;
    }

    public FlrFile[] getDatabases() {
        return databases;
    }
}
