// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.hyperv.job.common;

import java.util.HashMap;
import java.util.Map;

/** Where a recovered or replicated VM goes: its configuration folder, the network of each NIC label and the folder of each disk label. */
public class VmMappingInfo {
    private String configurationFilePath;
    private Map<String, String> vnicMapping = new HashMap<>();
    private Map<String, String> vdiskMapping = new HashMap<>();
    private Boolean forceThinDisk;

    public String getConfigurationFilePath() {
        return configurationFilePath;
    }

    public void setConfigurationFilePath(String configurationFilePath) {
        this.configurationFilePath = configurationFilePath;
    }

    public Map<String, String> getVnicMapping() {
        return vnicMapping;
    }

    public void setVnicMapping(Map<String, String> vnicMapping) {
        this.vnicMapping = vnicMapping;
    }

    public Map<String, String> getVdiskMapping() {
        return vdiskMapping;
    }

    public void setVdiskMapping(Map<String, String> vdiskMapping) {
        this.vdiskMapping = vdiskMapping;
    }

    public Boolean getForceThinDisk() {
        return forceThinDisk;
    }

    public void setForceThinDisk(Boolean forceThinDisk) {
        this.forceThinDisk = forceThinDisk;
    }
}
