// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.model;

public class PluginTapeCartridgeIdentifier {
    private String uuid;
    private String previousUuid;

    public String getUuid() {
        return uuid;
    }

    public PluginTapeCartridgeIdentifier setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getPreviousUuid() {
        return previousUuid;
    }

    public PluginTapeCartridgeIdentifier setPreviousUuid(String previousUuid) {
        this.previousUuid = previousUuid;
        return this;
    }
}
