// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;

public class GetTapeDriveServiceRequest extends AbstractTapeRequest {
    private PluginTapeDriveIdentifier drive;
    private Integer blockSize;
    private TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression;

    public PluginTapeDriveIdentifier getDrive() {
        return drive;
    }

    public GetTapeDriveServiceRequest setDrive(PluginTapeDriveIdentifier drive) {
        this.drive = drive;
        return this;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    public GetTapeDriveServiceRequest setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
        return this;
    }

    public TapeConstants.TAPE_CARTRIDGE_COMPRESSION getCartridgeCompression() {
        return cartridgeCompression;
    }

    public GetTapeDriveServiceRequest setCartridgeCompression(TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression) {
        this.cartridgeCompression = cartridgeCompression;
        return this;
    }
}
