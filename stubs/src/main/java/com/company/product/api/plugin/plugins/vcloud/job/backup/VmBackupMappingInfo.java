// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.job.backup;

import java.util.Map;

/** Which disks of the VM a backup reads: disk label to true when it is backed up. */
public class VmBackupMappingInfo {
    private Map<String, Boolean> vdiskMapping;

    public Map<String, Boolean> getVdiskMapping() {
        return vdiskMapping;
    }

    public VmBackupMappingInfo setVdiskMapping(Map<String, Boolean> vdiskMapping) {
        this.vdiskMapping = vdiskMapping;
        return this;
    }
}
