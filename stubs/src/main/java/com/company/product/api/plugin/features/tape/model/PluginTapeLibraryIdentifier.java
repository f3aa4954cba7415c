// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.model;

import java.util.List;

public class PluginTapeLibraryIdentifier {
    private String uuid;
    private String path;
    private List<String> drivePaths;

    public PluginTapeLibraryIdentifier(String uuid, String path, List<String> drivePaths) {
        this.uuid = uuid;
        this.path = path;
        this.drivePaths = drivePaths;
    }

    public String getUuid() {
        return uuid;
    }

    public String getPath() {
        return path;
    }

    public List<String> getDrivePaths() {
        return drivePaths;
    }
}
