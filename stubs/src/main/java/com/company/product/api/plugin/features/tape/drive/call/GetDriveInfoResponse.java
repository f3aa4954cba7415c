// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDrive;

public class GetDriveInfoResponse {
    private PluginTapeStandaloneDrive drive;
    private PluginTapeCartridge cartridge;

    public GetDriveInfoResponse(PluginTapeStandaloneDrive drive, PluginTapeCartridge cartridge) {
        this.drive = drive;
        this.cartridge = cartridge;
    }

    public PluginTapeStandaloneDrive getDrive() {
        return drive;
    }

    public PluginTapeCartridge getCartridge() {
        return cartridge;
    }
}
