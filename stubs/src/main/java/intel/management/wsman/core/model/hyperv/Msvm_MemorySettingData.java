// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv;

import java.math.BigInteger;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;

public class Msvm_MemorySettingData extends CIM_ResourceAllocationSettingData {
    private BigInteger MaxMemoryBlocksPerNumaNode;
    private Boolean DynamicMemoryEnabled;

    public BigInteger getMaxMemoryBlocksPerNumaNode() {
        return MaxMemoryBlocksPerNumaNode;
    }

    public void setMaxMemoryBlocksPerNumaNode(BigInteger value) {
        this.MaxMemoryBlocksPerNumaNode = value;
    }

    public Boolean getDynamicMemoryEnabled() {
        return DynamicMemoryEnabled;
    }

    public void setDynamicMemoryEnabled(Boolean value) {
        this.DynamicMemoryEnabled = value;
    }
}
