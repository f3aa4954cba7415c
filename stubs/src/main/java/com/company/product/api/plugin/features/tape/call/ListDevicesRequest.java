// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.call;

public class ListDevicesRequest extends AbstractTapeRequest {
    private boolean rescan;

    public boolean isRescan() {
        return rescan;
    }

    public ListDevicesRequest setRescan(boolean rescan) {
        this.rescan = rescan;
        return this;
    }
}
