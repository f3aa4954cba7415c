// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;

public class ScanCartridgeRequest extends AbstractLibraryRequest {
    private PluginTapeDriveIdentifier drive;
    private String cartridgeUuid;

    public PluginTapeDriveIdentifier getDrive() {
        return drive;
    }

    public ScanCartridgeRequest setDrive(PluginTapeDriveIdentifier drive) {
        this.drive = drive;
        return this;
    }

    public String getCartridgeUuid() {
        return cartridgeUuid;
    }

    public ScanCartridgeRequest setCartridgeUuid(String cartridgeUuid) {
        this.cartridgeUuid = cartridgeUuid;
        return this;
    }
}
