// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import java.util.Collection;
import java.util.Map;

public class AttachLibraryResponse {
    private Collection<PluginTapeLibrarySlot> slots;
    private Map<Integer, String> occupiedDrives;
    private Map<Integer, String> occupiedNormalSlots;
    private Map<Integer, String> occupiedMailSlots;

    public AttachLibraryResponse(Collection<PluginTapeLibrarySlot> slots, Map<Integer, String> occupiedDrives, Map<Integer, String> occupiedNormalSlots, Map<Integer, String> occupiedMailSlots) {
        this.slots = slots;
        this.occupiedDrives = occupiedDrives;
        this.occupiedNormalSlots = occupiedNormalSlots;
        this.occupiedMailSlots = occupiedMailSlots;
    }
}
