// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.tape.TapeConstants;

public class PluginTapeLibrarySlot {
    private int index;
    private TapeConstants.TAPE_SLOT_TYPE type;

    public PluginTapeLibrarySlot(int index, TapeConstants.TAPE_SLOT_TYPE type) {
        this.index = index;
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public TapeConstants.TAPE_SLOT_TYPE getType() {
        return type;
    }
}
