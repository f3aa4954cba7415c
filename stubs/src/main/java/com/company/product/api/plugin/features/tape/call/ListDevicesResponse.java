// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeLibrary;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDrive;
import java.util.Collection;

public class ListDevicesResponse {
    private Collection<PluginTapeStandaloneDrive> standaloneDrives;
    private Collection<PluginTapeLibrary> libraries;

    public ListDevicesResponse(Collection<PluginTapeStandaloneDrive> standaloneDrives, Collection<PluginTapeLibrary> libraries) {
        this.standaloneDrives = standaloneDrives;
        this.libraries = libraries;
    }
}
