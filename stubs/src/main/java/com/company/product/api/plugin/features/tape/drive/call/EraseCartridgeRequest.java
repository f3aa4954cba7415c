// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;

public class EraseCartridgeRequest extends AbstractDriveRequest {
    private PluginTapeCartridgeIdentifier cartridge;
    private TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType;

    public PluginTapeCartridgeIdentifier getCartridge() {
        return cartridge;
    }

    public EraseCartridgeRequest setCartridge(PluginTapeCartridgeIdentifier cartridge) {
        this.cartridge = cartridge;
        return this;
    }

    public TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE getEraseType() {
        return eraseType;
    }

    public EraseCartridgeRequest setEraseType(TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType) {
        this.eraseType = eraseType;
        return this;
    }
}
