// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_SettingData;

public class Msvm_EthernetSwitchPortVlanSettingData extends CIM_SettingData {
    private Integer OperationMode;
    private Integer AccessVlanId;
    private Integer NativeVlanId;
    private Integer[] PruneVlanIdArray;
    private Integer[] TrunkVlanIdArray;

    public Integer getOperationMode() {
        return OperationMode;
    }

    public void setOperationMode(Integer value) {
        this.OperationMode = value;
    }

    public Integer getAccessVlanId() {
        return AccessVlanId;
    }

    public void setAccessVlanId(Integer value) {
        this.AccessVlanId = value;
    }

    public Integer getNativeVlanId() {
        return NativeVlanId;
    }

    public void setNativeVlanId(Integer value) {
        this.NativeVlanId = value;
    }

    public Integer[] getPruneVlanIdArray() {
        return PruneVlanIdArray;
    }

    public void setPruneVlanIdArray(Integer[] value) {
        this.PruneVlanIdArray = value;
    }

    public Integer[] getTrunkVlanIdArray() {
        return TrunkVlanIdArray;
    }

    public void setTrunkVlanIdArray(Integer[] value) {
        this.TrunkVlanIdArray = value;
    }
}
