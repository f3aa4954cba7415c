// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.storage;

/** A target that a portal exports; serialNumbers are the serial numbers of its disks. */
public class MSFT_iSCSITarget {
    private final String nodeAddress;
    private final String[] serialNumbers;
    private boolean isConnected;

    public MSFT_iSCSITarget(String nodeAddress, String... serialNumbers) {
        this.nodeAddress = nodeAddress;
        this.serialNumbers = serialNumbers;
    }

    public String getNodeAddress() {
        return nodeAddress;
    }

    public String[] getSerialNumbers() {
        return serialNumbers;
    }

    public boolean getIsConnected() {
        return isConnected;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
