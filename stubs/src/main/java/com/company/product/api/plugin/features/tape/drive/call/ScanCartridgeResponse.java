// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import java.util.Collection;

public class ScanCartridgeResponse {
    private PluginTapeCartridge cartridge;
    private Collection<AbstractPluginBackupObject> backupObjects;

    public ScanCartridgeResponse(PluginTapeCartridge cartridge, Collection<AbstractPluginBackupObject> backupObjects) {
        this.cartridge = cartridge;
        this.backupObjects = backupObjects;
    }

    public Collection<AbstractPluginBackupObject> getBackupObjects() {
        return backupObjects;
    }
}
