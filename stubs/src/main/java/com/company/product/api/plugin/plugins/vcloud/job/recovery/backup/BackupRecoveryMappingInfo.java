// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.job.recovery.backup;

import java.util.Map;

/** Where the VM's files, disks and network cards go: datastore, folder, disk and NIC maps. */
public class BackupRecoveryMappingInfo {
    private String datastoreUuid;
    private String vmFolder;
    private Map<String, String> vdiskMapping;
    private Map<String, String> vnicMapping;

    public String getDatastoreUuid() {
        return datastoreUuid;
    }

    public BackupRecoveryMappingInfo setDatastoreUuid(String datastoreUuid) {
        this.datastoreUuid = datastoreUuid;
        return this;
    }

    public String getVmFolder() {
        return vmFolder;
    }

    public BackupRecoveryMappingInfo setVmFolder(String vmFolder) {
        this.vmFolder = vmFolder;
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

    public BackupRecoveryMappingInfo() {
    }

    public BackupRecoveryMappingInfo(String datastoreUuid, String vmFolder, Map<String, String> vdiskMapping, Map<String, String> vnicMapping) {
        this.datastoreUuid = datastoreUuid;
        this.vmFolder = vmFolder;
        this.vdiskMapping = vdiskMapping;
        this.vnicMapping = vnicMapping;
    }
}
