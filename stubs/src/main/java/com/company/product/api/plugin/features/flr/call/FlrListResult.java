// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.model.FlrFile;

public class FlrListResult {
    private FlrFile[] files;
    private int total;

    public FlrListResult(FlrFile[] files, int total) {
        this.files = files;
        this.total = total;
    }

    public FlrFile[] getFiles() {
        return files;
    }

    public int getTotal() {
        return total;
    }
}
