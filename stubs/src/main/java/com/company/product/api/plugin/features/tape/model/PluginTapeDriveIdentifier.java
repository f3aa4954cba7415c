// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.model;

public class PluginTapeDriveIdentifier {
    private String uuid;
    private String path;
    private Integer index;

    public PluginTapeDriveIdentifier(String uuid, String path) {
        this.uuid = uuid;
        this.path = path;
    }

    public PluginTapeDriveIdentifier(String uuid, String path, Integer index) {
        this.uuid = uuid;
        this.path = path;
        this.index = index;
    }

    public String getUuid() {
        return uuid;
    }

    public String getPath() {
        return path;
    }

    public Integer getIndex() {
        return index;
    }
}
