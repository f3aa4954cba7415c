// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.model;

public class PluginTapeLibraryDrive {
    private PluginTapeDriveIdentifier identifier;
    private String name;
    private String scsiAddress;
    private String serialNumber;

    public PluginTapeLibraryDrive setIdentifier(PluginTapeDriveIdentifier identifier) {
        this.identifier = identifier;
        return this;
    }

    public PluginTapeLibraryDrive setName(String name) {
        this.name = name;
        return this;
    }

    public PluginTapeLibraryDrive setScsiAddress(String scsiAddress) {
        this.scsiAddress = scsiAddress;
        return this;
    }

    public PluginTapeLibraryDrive setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }
}
