// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

public class GetDtoAcropolisVMDiskAddressDTO {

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

    public Integer getDeviceIndex() {
        return deviceIndex;
    }

    public void setDeviceIndex(Integer deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

    public String getVmdiskUuid() {
        return vmdiskUuid;
    }

    public void setVmdiskUuid(String vmdiskUuid) {
        this.vmdiskUuid = vmdiskUuid;
    }

    public String getNdfsFilepath() {
        return ndfsFilepath;
    }

    public void setNdfsFilepath(String ndfsFilepath) {
        this.ndfsFilepath = ndfsFilepath;
    }
}
