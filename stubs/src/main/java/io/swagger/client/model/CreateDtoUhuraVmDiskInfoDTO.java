// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

public class CreateDtoUhuraVmDiskInfoDTO {

    private Boolean isCdrom;
    private CreateDtoAcropolisVMDiskAddressDTO diskAddress;

    public Boolean isIsCdrom() {
        return isCdrom;
    }

    public void setIsCdrom(Boolean isCdrom) {
        this.isCdrom = isCdrom;
    }

    public CreateDtoAcropolisVMDiskAddressDTO getDiskAddress() {
        return diskAddress;
    }

    public void setDiskAddress(CreateDtoAcropolisVMDiskAddressDTO diskAddress) {
        this.diskAddress = diskAddress;
    }
}
