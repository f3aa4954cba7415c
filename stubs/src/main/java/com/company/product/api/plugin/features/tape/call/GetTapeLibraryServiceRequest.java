// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;

public class GetTapeLibraryServiceRequest extends AbstractTapeRequest {
    private PluginTapeLibraryIdentifier library;
    private Integer blockSize;
    private TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression;

    public PluginTapeLibraryIdentifier getLibrary() {
        return library;
    }

    public GetTapeLibraryServiceRequest setLibrary(PluginTapeLibraryIdentifier library) {
        this.library = library;
        return this;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    public GetTapeLibraryServiceRequest setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
        return this;
    }

    public TapeConstants.TAPE_CARTRIDGE_COMPRESSION getCartridgeCompression() {
        return cartridgeCompression;
    }

    public GetTapeLibraryServiceRequest setCartridgeCompression(TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression) {
        this.cartridgeCompression = cartridgeCompression;
        return this;
    }
}
