// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;

public class EjectCartridgeRequest extends AbstractDriveRequest {
    private PluginTapeCartridgeIdentifier cartridge;

    public PluginTapeCartridgeIdentifier getCartridge() {
        return cartridge;
    }

    public EjectCartridgeRequest setCartridge(PluginTapeCartridgeIdentifier cartridge) {
        this.cartridge = cartridge;
        return this;
    }
}
