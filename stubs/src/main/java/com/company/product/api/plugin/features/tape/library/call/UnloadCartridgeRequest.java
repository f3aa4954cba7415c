// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;

public class UnloadCartridgeRequest extends AbstractLibraryRequest {
    private PluginTapeDriveIdentifier fromDrive;
    private PluginTapeLibrarySlot toSlot;
    private PluginTapeCartridgeIdentifier cartridge;

    public PluginTapeDriveIdentifier getFromDrive() {
        return fromDrive;
    }

    public UnloadCartridgeRequest setFromDrive(PluginTapeDriveIdentifier fromDrive) {
        this.fromDrive = fromDrive;
        return this;
    }

    public PluginTapeLibrarySlot getToSlot() {
        return toSlot;
    }

    public UnloadCartridgeRequest setToSlot(PluginTapeLibrarySlot toSlot) {
        this.toSlot = toSlot;
        return this;
    }

    public PluginTapeCartridgeIdentifier getCartridge() {
        return cartridge;
    }

    public UnloadCartridgeRequest setCartridge(PluginTapeCartridgeIdentifier cartridge) {
        this.cartridge = cartridge;
        return this;
    }
}
