// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public class CreateRestoreFromBackupSessionRequest {
    private TransporterHostInfo transporterHostInfo;
    private TransporterHostInfo proxyTransporterHostInfo;
    private PluginBackupRepository br;
    private String backupUuid;
    private String savepointUuid;
    private AbstractPluginBackupObject.SOURCE_TYPE sourceType;
    private String sessionUuid;

    public TransporterHostInfo getTransporterHostInfo() {
        return transporterHostInfo;
    }

    public CreateRestoreFromBackupSessionRequest setTransporterHostInfo(TransporterHostInfo transporterHostInfo) {
        this.transporterHostInfo = transporterHostInfo;
        return this;
    }

    public TransporterHostInfo getProxyTransporterHostInfo() {
        return proxyTransporterHostInfo;
    }

    public CreateRestoreFromBackupSessionRequest setProxyTransporterHostInfo(TransporterHostInfo proxyTransporterHostInfo) {
        this.proxyTransporterHostInfo = proxyTransporterHostInfo;
        return this;
    }

    public PluginBackupRepository getBr() {
        return br;
    }

    public CreateRestoreFromBackupSessionRequest setBr(PluginBackupRepository br) {
        this.br = br;
        return this;
    }

    public String getBackupUuid() {
        return backupUuid;
    }

    public CreateRestoreFromBackupSessionRequest setBackupUuid(String backupUuid) {
        this.backupUuid = backupUuid;
        return this;
    }

    public String getSavepointUuid() {
        return savepointUuid;
    }

    public CreateRestoreFromBackupSessionRequest setSavepointUuid(String savepointUuid) {
        this.savepointUuid = savepointUuid;
        return this;
    }

    public AbstractPluginBackupObject.SOURCE_TYPE getSourceType() {
        return sourceType;
    }

    public CreateRestoreFromBackupSessionRequest setSourceType(AbstractPluginBackupObject.SOURCE_TYPE sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public CreateRestoreFromBackupSessionRequest setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }
}
