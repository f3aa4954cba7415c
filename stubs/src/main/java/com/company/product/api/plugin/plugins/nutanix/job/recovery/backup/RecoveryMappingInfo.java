// Stand-in for the director's plug-in API (Nutanix plug-in).
package com.company.product.api.plugin.plugins.nutanix.job.recovery.backup;

import java.util.HashMap;
import java.util.Map;

/**
 * Where a recovery puts the VM: disk label to target storage container uuid, and NIC (MAC address
 * or network) to target network uuid. The director hands the disk mapping as a HashMap.
 */
public class RecoveryMappingInfo {
    private HashMap<String, String> vdiskMapping;
    private Map<String, String> vnicMapping;

    public Map<String, String> getVdiskMapping() {
        return vdiskMapping;
    }

    public void setVdiskMapping(Map<String, String> vdiskMapping) {
        this.vdiskMapping = null == vdiskMapping ? null : new HashMap<>(vdiskMapping);
    }

    public Map<String, String> getVnicMapping() {
        return vnicMapping;
    }

    public void setVnicMapping(Map<String, String> vnicMapping) {
        this.vnicMapping = vnicMapping;
    }
}
