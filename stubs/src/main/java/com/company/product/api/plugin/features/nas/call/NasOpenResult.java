// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.nas.call;

import com.company.product.api.plugin.features.flr.model.FlrFolder;

public class NasOpenResult {
    private FlrFolder[] folders;

    public NasOpenResult() {
    }

    public NasOpenResult(FlrFolder[] folders) {
        this.folders = folders;
    }

    public FlrFolder[] getFolders() {
        return folders;
    }
}
