// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_SettingData;

public class Msvm_BootSourceSettingData extends CIM_SettingData {
    private Integer BootSourceType;
    private String BootSourceDescription;
    private String OtherLocation;
    private String FirmwareDevicePath;
    private byte[] OptionalData;

    public Integer getBootSourceType() {
        return BootSourceType;
    }

    public void setBootSourceType(Integer value) {
        this.BootSourceType = value;
    }

    public String getBootSourceDescription() {
        return BootSourceDescription;
    }

    public void setBootSourceDescription(String value) {
        this.BootSourceDescription = value;
    }

    public String getOtherLocation() {
        return OtherLocation;
    }

    public void setOtherLocation(String value) {
        this.OtherLocation = value;
    }

    public String getFirmwareDevicePath() {
        return FirmwareDevicePath;
    }

    public void setFirmwareDevicePath(String value) {
        this.FirmwareDevicePath = value;
    }

    public byte[] getOptionalData() {
        return OptionalData;
    }

    public void setOptionalData(byte[] value) {
        this.OptionalData = value;
    }
}
