// Stand-in for the director's plug-in API (Nutanix plug-in).
package com.company.product.api.plugin.plugins.nutanix.job.recovery.backup;

import java.util.Map;

/**
 * Where a recovery puts the VM: disk label to target storage container uuid, and NIC (MAC address
 * or network) to target network uuid.
 */
public class RecoveryMappingInfo {
    private Map<String, String> vdiskMapping;
    private Map<String, String> vnicMapping;

    public Map<String, String> getVdiskMapping() {
        return vdiskMapping;
    }

    public void setVdiskMapping(Map<String, String> vdiskMapping) {
        this.vdiskMapping = vdiskMapping;
    }

    public Map<String, String> getVnicMapping() {
        return vnicMapping;
    }

    public void setVnicMapping(Map<String, String> vnicMapping) {
        this.vnicMapping = vnicMapping;
    }
}
