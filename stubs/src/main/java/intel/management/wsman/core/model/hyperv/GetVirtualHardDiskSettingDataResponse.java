// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv;

public class GetVirtualHardDiskSettingDataResponse {
    private final Msvm_VirtualHardDiskSettingData settingData;

    public GetVirtualHardDiskSettingDataResponse(Msvm_VirtualHardDiskSettingData settingData) {
        this.settingData = settingData;
    }

    public Msvm_VirtualHardDiskSettingData getSettingData() {
        return settingData;
    }
}
