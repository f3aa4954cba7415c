// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;

public class Msvm_EthernetPortAllocationSettingData extends CIM_ResourceAllocationSettingData {
    private String[] RequiredFeatures;
    private String[] RequiredFeatureHints;
    private Integer EnabledState;

    public String[] getRequiredFeatures() {
        return RequiredFeatures;
    }

    public void setRequiredFeatures(String[] value) {
        this.RequiredFeatures = value;
    }

    public String[] getRequiredFeatureHints() {
        return RequiredFeatureHints;
    }

    public void setRequiredFeatureHints(String[] value) {
        this.RequiredFeatureHints = value;
    }

    public Integer getEnabledState() {
        return EnabledState;
    }

    public void setEnabledState(Integer value) {
        this.EnabledState = value;
    }
}
