// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

public class CreateDtoAcropolisVMDiskAddressDTO {

    public enum DeviceBusEnum { SCSI, IDE, PCI, SATA }

    private DeviceBusEnum deviceBus;
    private Integer deviceIndex;
    private String vmdiskUuid;
    private String ndfsFilepath;

    public DeviceBusEnum getDeviceBus() {
        return deviceBus;
    }

    public void setDeviceBus(DeviceBusEnum deviceBus) {
        this.deviceBus = deviceBus;
    }

    public CreateDtoAcropolisVMDiskAddressDTO deviceBus(DeviceBusEnum deviceBus) {
        this.deviceBus = deviceBus;
        return this;
    }

    public Integer getDeviceIndex() {
        return deviceIndex;
    }

    public void setDeviceIndex(Integer deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

    public CreateDtoAcropolisVMDiskAddressDTO deviceIndex(Integer deviceIndex) {
        this.deviceIndex = deviceIndex;
        return this;
    }

    public String getVmdiskUuid() {
        return vmdiskUuid;
    }

    public void setVmdiskUuid(String vmdiskUuid) {
        this.vmdiskUuid = vmdiskUuid;
    }

    public CreateDtoAcropolisVMDiskAddressDTO vmdiskUuid(String vmdiskUuid) {
        this.vmdiskUuid = vmdiskUuid;
        return this;
    }

    public String getNdfsFilepath() {
        return ndfsFilepath;
    }

    public void setNdfsFilepath(String ndfsFilepath) {
        this.ndfsFilepath = ndfsFilepath;
    }

    public CreateDtoAcropolisVMDiskAddressDTO ndfsFilepath(String ndfsFilepath) {
        this.ndfsFilepath = ndfsFilepath;
        return this;
    }
}
