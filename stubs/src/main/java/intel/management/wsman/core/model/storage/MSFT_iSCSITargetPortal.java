// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.storage;

public class MSFT_iSCSITargetPortal {
    private final String targetPortalAddress;
    private final int targetPortalPortNumber;

    public MSFT_iSCSITargetPortal(String targetPortalAddress, int targetPortalPortNumber) {
        this.targetPortalAddress = targetPortalAddress;
        this.targetPortalPortNumber = targetPortalPortNumber;
    }

    public String getTargetPortalAddress() {
        return targetPortalAddress;
    }

    public int getTargetPortalPortNumber() {
        return targetPortalPortNumber;
    }
}
