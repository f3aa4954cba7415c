// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;

public class GetSlotInfoRequest extends AbstractLibraryRequest {
    private PluginTapeLibrarySlot slot;

    public PluginTapeLibrarySlot getSlot() {
        return slot;
    }

    public GetSlotInfoRequest setSlot(PluginTapeLibrarySlot slot) {
        this.slot = slot;
        return this;
    }
}
