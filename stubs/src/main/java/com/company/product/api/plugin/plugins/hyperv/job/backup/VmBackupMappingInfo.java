// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.hyperv.job.backup;

import java.util.HashMap;
import java.util.Map;

/** Which disks (by file name) of the VM are backed up. */
public class VmBackupMappingInfo {
    private Map<String, Boolean> vdiskMapping = new HashMap<>();

    public Map<String, Boolean> getVdiskMapping() {
        return vdiskMapping;
    }

    public void setVdiskMapping(Map<String, Boolean> vdiskMapping) {
        this.vdiskMapping = vdiskMapping;
    }
}
