// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;

public class InitializeCartridgeRequest extends AbstractLibraryRequest {
    private PluginTapeDriveIdentifier drive;
    private String cartridgeUuid;
    private String previousCartridgeUuid;
    private TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType;
    private TapeConstants.TAPE_CARTRIDGE_COMPRESSION compression;

    public PluginTapeDriveIdentifier getDrive() {
        return drive;
    }

    public InitializeCartridgeRequest setDrive(PluginTapeDriveIdentifier drive) {
        this.drive = drive;
        return this;
    }

    public String getCartridgeUuid() {
        return cartridgeUuid;
    }

    public InitializeCartridgeRequest setCartridgeUuid(String cartridgeUuid) {
        this.cartridgeUuid = cartridgeUuid;
        return this;
    }

    public String getPreviousCartridgeUuid() {
        return previousCartridgeUuid;
    }

    public InitializeCartridgeRequest setPreviousCartridgeUuid(String previousCartridgeUuid) {
        this.previousCartridgeUuid = previousCartridgeUuid;
        return this;
    }

    public TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE getEraseType() {
        return eraseType;
    }

    public InitializeCartridgeRequest setEraseType(TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType) {
        this.eraseType = eraseType;
        return this;
    }

    public TapeConstants.TAPE_CARTRIDGE_COMPRESSION getCompression() {
        return compression;
    }

    public InitializeCartridgeRequest setCompression(TapeConstants.TAPE_CARTRIDGE_COMPRESSION compression) {
        this.compression = compression;
        return this;
    }
}
