// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.datastorage.model;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public abstract class PluginBackupDataStorage {
    private String uuid;
    private String name;
    private TransporterHostInfo hostInfo;
    private NotificationService.JOB_ROLE role;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TransporterHostInfo getHostInfo() {
        return hostInfo;
    }

    public void setHostInfo(TransporterHostInfo hostInfo) {
        this.hostInfo = hostInfo;
    }

    public NotificationService.JOB_ROLE getRole() {
        return role;
    }

    public void setRole(NotificationService.JOB_ROLE role) {
        this.role = role;
    }
}
