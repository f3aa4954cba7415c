// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.tape.TapeConstants;

public class PluginTapeBackupLocation extends PluginBackupDataStorage {
    private PluginTapeCartridgeIdentifier cartridge;
    private Integer blockSize;
    private TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression;

    public PluginTapeCartridgeIdentifier getCartridge() {
        return cartridge;
    }

    public void setCartridge(PluginTapeCartridgeIdentifier cartridge) {
        this.cartridge = cartridge;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
    }

    public TapeConstants.TAPE_CARTRIDGE_COMPRESSION getCartridgeCompression() {
        return cartridgeCompression;
    }

    public void setCartridgeCompression(TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression) {
        this.cartridgeCompression = cartridgeCompression;
    }
}
