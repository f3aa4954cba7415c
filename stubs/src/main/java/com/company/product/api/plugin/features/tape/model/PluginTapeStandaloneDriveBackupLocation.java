// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.model;

public class PluginTapeStandaloneDriveBackupLocation extends PluginTapeBackupLocation {
    private PluginTapeDriveIdentifier drive;

    public PluginTapeDriveIdentifier getDrive() {
        return drive;
    }

    public void setDrive(PluginTapeDriveIdentifier drive) {
        this.drive = drive;
    }
}
