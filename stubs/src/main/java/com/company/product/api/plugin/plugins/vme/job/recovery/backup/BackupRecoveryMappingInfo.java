// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vme.job.recovery.backup;

import java.util.Map;

/** Where the restored VM goes: its group, the datastore of each disk and the network of each card. */
public class BackupRecoveryMappingInfo {
    private String groupId;
    private Map<String, String> vdiskMapping;
    private Map<String, String> vnicMapping;

    public String getGroupId() {
        return groupId;
    }

    public BackupRecoveryMappingInfo setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public Map<String, String> getVdiskMapping() {
        return vdiskMapping;
    }

    public BackupRecoveryMappingInfo setVdiskMapping(Map<String, String> vdiskMapping) {
        this.vdiskMapping = vdiskMapping;
        return this;
    }

    public Map<String, String> getVnicMapping() {
        return vnicMapping;
    }

    public BackupRecoveryMappingInfo setVnicMapping(Map<String, String> vnicMapping) {
        this.vnicMapping = vnicMapping;
        return this;
    }
}
