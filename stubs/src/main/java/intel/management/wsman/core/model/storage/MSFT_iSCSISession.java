// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.storage;

public class MSFT_iSCSISession {
    private final String sessionIdentifier;
    private final String targetNodeAddress;
    private final String targetPortalAddress;

    public MSFT_iSCSISession(String sessionIdentifier, String targetNodeAddress, String targetPortalAddress) {
        this.sessionIdentifier = sessionIdentifier;
        this.targetNodeAddress = targetNodeAddress;
        this.targetPortalAddress = targetPortalAddress;
    }

    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    public String getTargetNodeAddress() {
        return targetNodeAddress;
    }

    public String getTargetPortalAddress() {
        return targetPortalAddress;
    }
}
