// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

import java.util.Map;

public class UpdateDtoUhuraVmConfigDTO {

    private String uuid;
    private String description;
    private UpdateDtoAcropolisBootConfigDTO boot;
    private String machineType;
    private Map<String, Boolean> vmFeatures;
    private AffinityConfigDTO affinity;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public UpdateDtoUhuraVmConfigDTO uuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UpdateDtoAcropolisBootConfigDTO getBoot() {
        return boot;
    }

    public void setBoot(UpdateDtoAcropolisBootConfigDTO boot) {
        this.boot = boot;
    }

    public String getMachineType() {
        return machineType;
    }

    public void setMachineType(String machineType) {
        this.machineType = machineType;
    }

    public Map<String, Boolean> getVmFeatures() {
        return vmFeatures;
    }

    public void setVmFeatures(Map<String, Boolean> vmFeatures) {
        this.vmFeatures = vmFeatures;
    }

    public AffinityConfigDTO getAffinity() {
        return affinity;
    }

    public void setAffinity(AffinityConfigDTO affinity) {
        this.affinity = affinity;
    }
}
