// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

import java.util.List;

public class CreateDtoUhuraVmConfigDTO {

    private String name;
    private String description;
    private Long memoryMb;
    private Integer numVcpus;
    private Integer numCoresPerVcpu;
    private List<CreateDtoUhuraVMDiskDTO> vmDisks;
    private List<CreateDtoUhuraVmNicSpecDTO> vmNics;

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

    public List<CreateDtoUhuraVMDiskDTO> getVmDisks() {
        return vmDisks;
    }

    public void setVmDisks(List<CreateDtoUhuraVMDiskDTO> vmDisks) {
        this.vmDisks = vmDisks;
    }

    public List<CreateDtoUhuraVmNicSpecDTO> getVmNics() {
        return vmNics;
    }

    public void setVmNics(List<CreateDtoUhuraVmNicSpecDTO> vmNics) {
        this.vmNics = vmNics;
    }
}
