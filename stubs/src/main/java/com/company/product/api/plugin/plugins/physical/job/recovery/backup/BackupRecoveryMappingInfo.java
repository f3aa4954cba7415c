// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import java.util.List;
import java.util.Map;

/** Where the VM's files, disks and network cards go: datastore, folder, disk mappings and NIC map. */
public class BackupRecoveryMappingInfo {
    private String datastoreUuid;
    private String vmFolder;
    private List<DiskMappingInfo> vdiskMapping;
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

    public List<DiskMappingInfo> getVdiskMapping() {
        return vdiskMapping;
    }

    public BackupRecoveryMappingInfo setVdiskMapping(List<DiskMappingInfo> vdiskMapping) {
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
