// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

public class CreateDtoUhuraVMDiskDTO {

    private Boolean isCdrom;
    private Boolean isEmpty;
    private CreateDtoUhuraVmDiskCloneDTO vmDiskClone;
    private CreateDtoUhuraVmDiskCreateDTO vmDiskCreate;
    private CreateDtoAcropolisVMDiskAddressDTO diskAddress;

    public Boolean isIsCdrom() {
        return isCdrom;
    }

    public CreateDtoUhuraVMDiskDTO isCdrom(Boolean isCdrom) {
        this.isCdrom = isCdrom;
        return this;
    }

    public Boolean isIsEmpty() {
        return isEmpty;
    }

    public CreateDtoUhuraVMDiskDTO isEmpty(Boolean isEmpty) {
        this.isEmpty = isEmpty;
        return this;
    }

    public CreateDtoUhuraVmDiskCloneDTO getVmDiskClone() {
        return vmDiskClone;
    }

    public CreateDtoUhuraVMDiskDTO vmDiskClone(CreateDtoUhuraVmDiskCloneDTO vmDiskClone) {
        this.vmDiskClone = vmDiskClone;
        return this;
    }

    public CreateDtoUhuraVmDiskCreateDTO getVmDiskCreate() {
        return vmDiskCreate;
    }

    public CreateDtoUhuraVMDiskDTO vmDiskCreate(CreateDtoUhuraVmDiskCreateDTO vmDiskCreate) {
        this.vmDiskCreate = vmDiskCreate;
        return this;
    }

    public CreateDtoAcropolisVMDiskAddressDTO getDiskAddress() {
        return diskAddress;
    }

    public CreateDtoUhuraVMDiskDTO diskAddress(CreateDtoAcropolisVMDiskAddressDTO diskAddress) {
        this.diskAddress = diskAddress;
        return this;
    }
}
