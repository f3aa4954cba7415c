// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv;

import java.math.BigInteger;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;

public class Msvm_ProcessorSettingData extends CIM_ResourceAllocationSettingData {
    private BigInteger MaxProcessorsPerNumaNode;
    private BigInteger MaxNumaNodesPerSocket;
    private BigInteger HwThreadsPerCore;

    public BigInteger getMaxProcessorsPerNumaNode() {
        return MaxProcessorsPerNumaNode;
    }

    public void setMaxProcessorsPerNumaNode(BigInteger value) {
        this.MaxProcessorsPerNumaNode = value;
    }

    public BigInteger getMaxNumaNodesPerSocket() {
        return MaxNumaNodesPerSocket;
    }

    public void setMaxNumaNodesPerSocket(BigInteger value) {
        this.MaxNumaNodesPerSocket = value;
    }

    public BigInteger getHwThreadsPerCore() {
        return HwThreadsPerCore;
    }

    public void setHwThreadsPerCore(BigInteger value) {
        this.HwThreadsPerCore = value;
    }
}
