// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

public class UpdateDtoAcropolisBootConfigDTO {

    private String bootDeviceType;
    private CreateDtoAcropolisVMDiskAddressDTO diskAddress;
    private String macAddr;
    private Boolean uefiBoot;
    private Boolean secureBoot;

    public String getBootDeviceType() {
        return bootDeviceType;
    }

    public void setBootDeviceType(String bootDeviceType) {
        this.bootDeviceType = bootDeviceType;
    }

    public CreateDtoAcropolisVMDiskAddressDTO getDiskAddress() {
        return diskAddress;
    }

    public void setDiskAddress(CreateDtoAcropolisVMDiskAddressDTO diskAddress) {
        this.diskAddress = diskAddress;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public Boolean getUefiBoot() {
        return uefiBoot;
    }

    public void setUefiBoot(Boolean uefiBoot) {
        this.uefiBoot = uefiBoot;
    }

    public Boolean getSecureBoot() {
        return secureBoot;
    }

    public void setSecureBoot(Boolean secureBoot) {
        this.secureBoot = secureBoot;
    }
}
