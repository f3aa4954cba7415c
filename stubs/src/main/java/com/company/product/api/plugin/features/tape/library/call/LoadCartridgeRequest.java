// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;

public class LoadCartridgeRequest extends AbstractLibraryRequest {
    private PluginTapeLibrarySlot fromSlot;
    private PluginTapeDriveIdentifier toDrive;

    public PluginTapeLibrarySlot getFromSlot() {
        return fromSlot;
    }

    public LoadCartridgeRequest setFromSlot(PluginTapeLibrarySlot fromSlot) {
        this.fromSlot = fromSlot;
        return this;
    }

    public PluginTapeDriveIdentifier getToDrive() {
        return toDrive;
    }

    public LoadCartridgeRequest setToDrive(PluginTapeDriveIdentifier toDrive) {
        this.toDrive = toDrive;
        return this;
    }
}
