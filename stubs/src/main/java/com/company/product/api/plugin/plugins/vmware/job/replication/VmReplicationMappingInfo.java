// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.job.replication;

import java.util.Map;

/** Where a replica is placed: datastore and folder, and whether its disks are made thin. */
public class VmReplicationMappingInfo {
    private String datastoreUuid;
    private String vmFolder;
    private Boolean forceThinDisk;
    private Map<String, Boolean> vdiskMapping;

    public String getDatastoreUuid() {
        return datastoreUuid;
    }

    public VmReplicationMappingInfo setDatastoreUuid(String datastoreUuid) {
        this.datastoreUuid = datastoreUuid;
        return this;
    }

    public String getVmFolder() {
        return vmFolder;
    }

    public VmReplicationMappingInfo setVmFolder(String vmFolder) {
        this.vmFolder = vmFolder;
        return this;
    }

    public Boolean getForceThinDisk() {
        return forceThinDisk;
    }

    public VmReplicationMappingInfo setForceThinDisk(Boolean forceThinDisk) {
        this.forceThinDisk = forceThinDisk;
        return this;
    }

    public Map<String, Boolean> getVdiskMapping() {
        return vdiskMapping;
    }

    public VmReplicationMappingInfo setVdiskMapping(Map<String, Boolean> vdiskMapping) {
        this.vdiskMapping = vdiskMapping;
        return this;
    }
}
