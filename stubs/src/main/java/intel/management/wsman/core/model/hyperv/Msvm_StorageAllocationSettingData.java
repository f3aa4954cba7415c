// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv;

import java.math.BigInteger;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;

public class Msvm_StorageAllocationSettingData extends CIM_ResourceAllocationSettingData {
    private BigInteger VirtualResourceBlockSize;
    private BigInteger HostResourceBlockSize;
    private BigInteger HostExtentStartingAddress;
    private BigInteger IOPSLimit;
    private BigInteger IOPSReservation;

    public BigInteger getVirtualResourceBlockSize() {
        return VirtualResourceBlockSize;
    }

    public void setVirtualResourceBlockSize(BigInteger value) {
        this.VirtualResourceBlockSize = value;
    }

    public BigInteger getHostResourceBlockSize() {
        return HostResourceBlockSize;
    }

    public void setHostResourceBlockSize(BigInteger value) {
        this.HostResourceBlockSize = value;
    }

    public BigInteger getHostExtentStartingAddress() {
        return HostExtentStartingAddress;
    }

    public void setHostExtentStartingAddress(BigInteger value) {
        this.HostExtentStartingAddress = value;
    }

    public BigInteger getIOPSLimit() {
        return IOPSLimit;
    }

    public void setIOPSLimit(BigInteger value) {
        this.IOPSLimit = value;
    }

    public BigInteger getIOPSReservation() {
        return IOPSReservation;
    }

    public void setIOPSReservation(BigInteger value) {
        this.IOPSReservation = value;
    }
}
