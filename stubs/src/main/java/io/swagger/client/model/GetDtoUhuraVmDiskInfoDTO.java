// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

public class GetDtoUhuraVmDiskInfoDTO {

    private Boolean isCdrom;
    private Boolean isEmpty;
    private GetDtoAcropolisVMDiskAddressDTO diskAddress;
    private Long size;
    private String storageContainerUuid;

    public Boolean isIsCdrom() {
        return isCdrom;
    }

    public void setIsCdrom(Boolean isCdrom) {
        this.isCdrom = isCdrom;
    }

    public Boolean isIsEmpty() {
        return isEmpty;
    }

    public void setIsEmpty(Boolean isEmpty) {
        this.isEmpty = isEmpty;
    }

    public GetDtoAcropolisVMDiskAddressDTO getDiskAddress() {
        return diskAddress;
    }

    public void setDiskAddress(GetDtoAcropolisVMDiskAddressDTO diskAddress) {
        this.diskAddress = diskAddress;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getStorageContainerUuid() {
        return storageContainerUuid;
    }

    public void setStorageContainerUuid(String storageContainerUuid) {
        this.storageContainerUuid = storageContainerUuid;
    }
}
