// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.model;

import java.util.List;

public class PluginTapeLibrary {
    private PluginTapeLibraryIdentifier identifier;
    private List<PluginTapeLibraryDrive> drives;
    private String name;
    private String scsiAddress;
    private String serialNumber;

    public PluginTapeLibrary setIdentifier(PluginTapeLibraryIdentifier identifier) {
        this.identifier = identifier;
        return this;
    }

    public PluginTapeLibrary setDrives(List<PluginTapeLibraryDrive> drives) {
        this.drives = drives;
        return this;
    }

    public PluginTapeLibrary setName(String name) {
        this.name = name;
        return this;
    }

    public PluginTapeLibrary setScsiAddress(String scsiAddress) {
        this.scsiAddress = scsiAddress;
        return this;
    }

    public PluginTapeLibrary setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }
}
