// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.model;

public class PluginTapeLibraryBackupLocation extends PluginTapeBackupLocation {
    private PluginTapeLibraryIdentifier library;
    private PluginTapeDriveIdentifier drive;

    public PluginTapeLibraryIdentifier getLibrary() {
        return library;
    }

    public void setLibrary(PluginTapeLibraryIdentifier library) {
        this.library = library;
    }

    public PluginTapeDriveIdentifier getDrive() {
        return drive;
    }

    public void setDrive(PluginTapeDriveIdentifier drive) {
        this.drive = drive;
    }
}
