// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.model;

public class PluginNfsFolder extends PluginFolder {
    private String advancedMountOptions;

    public String getAdvancedMountOptions() {
        return advancedMountOptions;
    }

    public void setAdvancedMountOptions(String advancedMountOptions) {
        this.advancedMountOptions = advancedMountOptions;
    }
}
