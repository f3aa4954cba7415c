// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.model;

import java.util.List;
import org.joda.time.DateTime;

public abstract class AbstractPluginBackupObject<T extends AbstractPluginSavepoint> {
    public enum SOURCE_TYPE {
        VM_BACKUP, FILE_LEVEL, SELF_BACKUP, OUTLOOK, OUTLOOK_USER, OUTLOOK_OTHER, ONE_DRIVE, SHARE_POINT, SHARE_POINT_GROUP, SHARE_POINT_PERSONAL, O365_GROUP, O365_TEAMS, VCLOUD_VAPP, VCLOUD_VM
    }

    private String uuid;
    private String identifier;
    private String name;
    private SOURCE_TYPE sourceType;
    private List<T> savepoints;
    private DateTime lastUpdated;
    private long consumedSize;

    public String getUuid() {
        return uuid;
    }

    public AbstractPluginBackupObject<T> setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getIdentifier() {
        return identifier;
    }

    public AbstractPluginBackupObject<T> setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public String getName() {
        return name;
    }

    public AbstractPluginBackupObject<T> setName(String name) {
        this.name = name;
        return this;
    }

    public SOURCE_TYPE getSourceType() {
        return sourceType;
    }

    public AbstractPluginBackupObject<T> setSourceType(SOURCE_TYPE sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    public List<T> getSavepoints() {
        return savepoints;
    }

    public AbstractPluginBackupObject<T> setSavepoints(List<T> savepoints) {
        this.savepoints = savepoints;
        return this;
    }

    public AbstractPluginBackupObject<T> setLastUpdated(DateTime lastUpdated) {
        this.lastUpdated = lastUpdated;
        return this;
    }

    public long getConsumedSize() {
        return consumedSize;
    }

    public AbstractPluginBackupObject<T> setConsumedSize(long consumedSize) {
        this.consumedSize = consumedSize;
        return this;
    }
}
