// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

import java.util.List;

public class CreateDtoUhuraVMDiskDetachDTO {

    private String uuid;
    private List<CreateDtoUhuraVmDiskInfoDTO> vmDisks;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public List<CreateDtoUhuraVmDiskInfoDTO> getVmDisks() {
        return vmDisks;
    }

    public void setVmDisks(List<CreateDtoUhuraVmDiskInfoDTO> vmDisks) {
        this.vmDisks = vmDisks;
    }
}
