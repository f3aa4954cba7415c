// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.filelevel.call;

import com.company.product.api.plugin.features.flr.model.FlrFolder;

public class FileLevelOpenResult {
    private FlrFolder[] folders;

    public FileLevelOpenResult() {
    }

    public FileLevelOpenResult(FlrFolder[] folders) {
        this.folders = folders;
    }

    public FlrFolder[] getFolders() {
        return folders;
    }
}
