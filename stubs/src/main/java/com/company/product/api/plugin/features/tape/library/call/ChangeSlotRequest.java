// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;

public class ChangeSlotRequest extends AbstractLibraryRequest {
    private PluginTapeLibrarySlot fromSlot;
    private PluginTapeLibrarySlot toSlot;

    public PluginTapeLibrarySlot getFromSlot() {
        return fromSlot;
    }

    public ChangeSlotRequest setFromSlot(PluginTapeLibrarySlot fromSlot) {
        this.fromSlot = fromSlot;
        return this;
    }

    public PluginTapeLibrarySlot getToSlot() {
        return toSlot;
    }

    public ChangeSlotRequest setToSlot(PluginTapeLibrarySlot toSlot) {
        this.toSlot = toSlot;
        return this;
    }
}
