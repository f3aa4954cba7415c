// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class GetLibraryInfoResponse {
    private Collection<PluginTapeLibrarySlot> slots;
    private Map<Integer, String> occupiedDrives;
    private Map<Integer, String> occupiedNormalSlots;
    private Map<Integer, String> occupiedMailSlots;
    private Set<Integer> reportedDrives;
    private Set<Integer> confirmedEmptyDrives;

    public GetLibraryInfoResponse(Collection<PluginTapeLibrarySlot> slots, Map<Integer, String> occupiedDrives, Map<Integer, String> occupiedNormalSlots, Map<Integer, String> occupiedMailSlots) {
        this.slots = slots;
        this.occupiedDrives = occupiedDrives;
        this.occupiedNormalSlots = occupiedNormalSlots;
        this.occupiedMailSlots = occupiedMailSlots;
    }

    public Collection<PluginTapeLibrarySlot> getSlots() {
        return slots;
    }

    public Map<Integer, String> getOccupiedDrives() {
        return occupiedDrives;
    }

    public Map<Integer, String> getOccupiedNormalSlots() {
        return occupiedNormalSlots;
    }

    public Map<Integer, String> getOccupiedMailSlots() {
        return occupiedMailSlots;
    }

    public GetLibraryInfoResponse setReportedDrives(Set<Integer> reportedDrives) {
        this.reportedDrives = reportedDrives;
        return this;
    }

    public Set<Integer> getConfirmedEmptyDrives() {
        return confirmedEmptyDrives;
    }

    public GetLibraryInfoResponse setConfirmedEmptyDrives(Set<Integer> confirmedEmptyDrives) {
        this.confirmedEmptyDrives = confirmedEmptyDrives;
        return this;
    }
}
