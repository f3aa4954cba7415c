// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.model;

public class PluginCifsFolder extends PluginFolder {
    private String username;
    private String password;
    private String advancedMountOptions;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAdvancedMountOptions() {
        return advancedMountOptions;
    }

    public void setAdvancedMountOptions(String advancedMountOptions) {
        this.advancedMountOptions = advancedMountOptions;
    }
}
