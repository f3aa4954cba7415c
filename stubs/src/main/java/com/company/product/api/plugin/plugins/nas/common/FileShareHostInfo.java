// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.nas.common;

import com.company.product.api.plugin.misc.HostInfo;

public class FileShareHostInfo extends HostInfo {
    public enum CONNECTION_TYPE {
        CIFS, NFS
    }

    private String name;
    private String path;
    private CONNECTION_TYPE connectionType;
    private String advancedMountOptions;

    public FileShareHostInfo(String name, String username, String password, String path,
                             CONNECTION_TYPE connectionType, String advancedMountOptions) {
        this.name = name;
        setUsername(username);
        setPassword(password);
        this.path = path;
        this.connectionType = connectionType;
        this.advancedMountOptions = advancedMountOptions;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public CONNECTION_TYPE getConnectionType() {
        return connectionType;
    }

    public String getAdvancedMountOptions() {
        return advancedMountOptions;
    }
}
