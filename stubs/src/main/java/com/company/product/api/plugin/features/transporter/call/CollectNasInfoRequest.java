// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public class CollectNasInfoRequest {
    public enum COMMAND {
        CHECK_FOLDER, CHECK_ITEM_ACCESS, CLEANUP_TEST_FAILOVER, CREATE_JOURNAL_EXTENT, EXIT_SYNC_PHASE, GET_CURRENT_RPO, GET_JOURNAL_SIZE, GET_LOG, LIST_FOLDER, MONITOR_SNAPSHOT, PREPARE_TEST_FAILOVER, RECOVER_VM, STOP_DATA_CAPTURE
    }

    public enum CONNECTION_TYPE {
        CIFS, NFS
    }

    private COMMAND command;
    private CONNECTION_TYPE connectionType;
    private TransporterHostInfo transporterHostInfo;
    private String targetFolder;
    private String path;
    private String username;
    private String password;
    private String advancedMountOptions;

    public COMMAND getCommand() {
        return command;
    }

    public CollectNasInfoRequest setCommand(COMMAND command) {
        this.command = command;
        return this;
    }

    public CONNECTION_TYPE getConnectionType() {
        return connectionType;
    }

    public CollectNasInfoRequest setConnectionType(CONNECTION_TYPE connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    public TransporterHostInfo getTransporterHostInfo() {
        return transporterHostInfo;
    }

    public CollectNasInfoRequest setTransporterHostInfo(TransporterHostInfo transporterHostInfo) {
        this.transporterHostInfo = transporterHostInfo;
        return this;
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public CollectNasInfoRequest setTargetFolder(String targetFolder) {
        this.targetFolder = targetFolder;
        return this;
    }

    public String getPath() {
        return path;
    }

    public CollectNasInfoRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public CollectNasInfoRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public CollectNasInfoRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getAdvancedMountOptions() {
        return advancedMountOptions;
    }

    public CollectNasInfoRequest setAdvancedMountOptions(String advancedMountOptions) {
        this.advancedMountOptions = advancedMountOptions;
        return this;
    }
}
