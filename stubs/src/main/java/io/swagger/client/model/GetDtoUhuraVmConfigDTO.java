// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

import java.util.List;
import java.util.Map;

public class GetDtoUhuraVmConfigDTO {

    public enum PowerStateEnum { ON, OFF }

    private String uuid;
    private String name;
    private String description;
    private Long memoryMb;
    private Integer numVcpus;
    private Integer numCoresPerVcpu;
    private String machineType;
    private PowerStateEnum powerState;
    private List<GetDtoUhuraVmDiskInfoDTO> vmDiskInfo;
    private List<GetDtoUhuraVmNicSpecDTO> vmNics;
    private GetDtoAcropolisBootConfigDTO boot;
    private Map<String, Boolean> vmFeatures;
    private AffinityConfigDTO affinity;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getMemoryMb() {
        return memoryMb;
    }

    public void setMemoryMb(Long memoryMb) {
        this.memoryMb = memoryMb;
    }

    public Integer getNumVcpus() {
        return numVcpus;
    }

    public void setNumVcpus(Integer numVcpus) {
        this.numVcpus = numVcpus;
    }

    public Integer getNumCoresPerVcpu() {
        return numCoresPerVcpu;
    }

    public void setNumCoresPerVcpu(Integer numCoresPerVcpu) {
        this.numCoresPerVcpu = numCoresPerVcpu;
    }

    public String getMachineType() {
        return machineType;
    }

    public void setMachineType(String machineType) {
        this.machineType = machineType;
    }

    public PowerStateEnum getPowerState() {
        return powerState;
    }

    public void setPowerState(PowerStateEnum powerState) {
        this.powerState = powerState;
    }

    public List<GetDtoUhuraVmDiskInfoDTO> getVmDiskInfo() {
        return vmDiskInfo;
    }

    public void setVmDiskInfo(List<GetDtoUhuraVmDiskInfoDTO> vmDiskInfo) {
        this.vmDiskInfo = vmDiskInfo;
    }

    public List<GetDtoUhuraVmNicSpecDTO> getVmNics() {
        return vmNics;
    }

    public void setVmNics(List<GetDtoUhuraVmNicSpecDTO> vmNics) {
        this.vmNics = vmNics;
    }

    public GetDtoAcropolisBootConfigDTO getBoot() {
        return boot;
    }

    public void setBoot(GetDtoAcropolisBootConfigDTO boot) {
        this.boot = boot;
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
