// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;

public class GetSlotInfoResponse {
    private PluginTapeLibrarySlot slot;
    private TapeConstants.TAPE_SLOT_CONTENT content;
    private String cartridgeBarcode;

    public GetSlotInfoResponse(PluginTapeLibrarySlot slot, TapeConstants.TAPE_SLOT_CONTENT content, String cartridgeBarcode) {
        this.slot = slot;
        this.content = content;
        this.cartridgeBarcode = cartridgeBarcode;
    }
}
