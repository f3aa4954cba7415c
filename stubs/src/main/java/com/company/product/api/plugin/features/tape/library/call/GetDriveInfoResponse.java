// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;

public class GetDriveInfoResponse {
    private PluginTapeCartridge cartridge;

    public GetDriveInfoResponse(PluginTapeCartridge cartridge) {
        this.cartridge = cartridge;
    }
}
