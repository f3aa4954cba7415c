// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

import java.util.List;

public class CreateDtoUhuraVMDiskAttachDTO {

    private String uuid;
    private List<CreateDtoUhuraVMDiskDTO> vmDisks;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public CreateDtoUhuraVMDiskAttachDTO uuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public List<CreateDtoUhuraVMDiskDTO> getVmDisks() {
        return vmDisks;
    }

    public void setVmDisks(List<CreateDtoUhuraVMDiskDTO> vmDisks) {
        this.vmDisks = vmDisks;
    }

    public CreateDtoUhuraVMDiskAttachDTO vmDisks(List<CreateDtoUhuraVMDiskDTO> vmDisks) {
        this.vmDisks = vmDisks;
        return this;
    }
}
