// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;

public class GetDriveInfoRequest extends AbstractLibraryRequest {
    private PluginTapeDriveIdentifier drive;
    private boolean confirmEmptyDrive;

    public PluginTapeDriveIdentifier getDrive() {
        return drive;
    }

    public GetDriveInfoRequest setDrive(PluginTapeDriveIdentifier drive) {
        this.drive = drive;
        return this;
    }

    public boolean isConfirmEmptyDrive() {
        return confirmEmptyDrive;
    }

    public GetDriveInfoRequest setConfirmEmptyDrive(boolean confirmEmptyDrive) {
        this.confirmEmptyDrive = confirmEmptyDrive;
        return this;
    }
}
