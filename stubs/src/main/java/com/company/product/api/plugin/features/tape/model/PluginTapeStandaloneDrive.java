// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.model;

public class PluginTapeStandaloneDrive {
    private PluginTapeDriveIdentifier identifier;
    private String name;
    private String scsiAddress;
    private String serialNumber;

    public PluginTapeStandaloneDrive setIdentifier(PluginTapeDriveIdentifier identifier) {
        this.identifier = identifier;
        return this;
    }

    public PluginTapeStandaloneDrive setName(String name) {
        this.name = name;
        return this;
    }

    public PluginTapeStandaloneDrive setScsiAddress(String scsiAddress) {
        this.scsiAddress = scsiAddress;
        return this;
    }

    public PluginTapeStandaloneDrive setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }
}
