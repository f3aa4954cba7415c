// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.storage;

public class MSFT_iSCSISession {
    private final String sessionIdentifier;
    private final String targetNodeAddress;

    public MSFT_iSCSISession(String sessionIdentifier, String targetNodeAddress) {
        this.sessionIdentifier = sessionIdentifier;
        this.targetNodeAddress = targetNodeAddress;
    }

    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    public String getTargetNodeAddress() {
        return targetNodeAddress;
    }
}
