// Stand-in for the director's plug-in API (Nutanix plug-in).
package com.company.product.api.plugin.plugins.nutanix.job.backup;

import java.util.Map;

/** Which disks of the VM a backup includes: vmdisk uuid to included. */
public class VmBackupMappingInfo {
    private Map<String, Boolean> vdiskMapping;

    public Map<String, Boolean> getVdiskMapping() {
        return vdiskMapping;
    }

    public void setVdiskMapping(Map<String, Boolean> vdiskMapping) {
        this.vdiskMapping = vdiskMapping;
    }
}
