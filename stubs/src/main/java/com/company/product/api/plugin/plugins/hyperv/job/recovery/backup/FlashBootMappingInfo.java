// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.hyperv.job.recovery.backup;

import java.util.Map;
import java.util.Set;

public class FlashBootMappingInfo {
    private String configurationFilePath;
    private Map<String, String> vnicMapping;
    private Set<String> vdiskList;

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

    public Set<String> getVdiskList() {
        return vdiskList;
    }

    public void setVdiskList(Set<String> vdiskList) {
        this.vdiskList = vdiskList;
    }

    public FlashBootMappingInfo() {
    }

    public FlashBootMappingInfo(String configurationFilePath, Map<String, String> vnicMapping, Set<String> vdiskList) {
        this.configurationFilePath = configurationFilePath;
        this.vnicMapping = vnicMapping;
        this.vdiskList = vdiskList;
    }
}
