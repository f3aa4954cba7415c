// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.TapeConstants;

public class InitializeCartridgeRequest extends AbstractDriveRequest {
    private String cartridgeUuid;
    private String previousCartridgeUuid;
    private TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType;
    private TapeConstants.TAPE_CARTRIDGE_COMPRESSION compression;
    private Integer blockSize;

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

    public Integer getBlockSize() {
        return blockSize;
    }

    public InitializeCartridgeRequest setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
        return this;
    }
}
