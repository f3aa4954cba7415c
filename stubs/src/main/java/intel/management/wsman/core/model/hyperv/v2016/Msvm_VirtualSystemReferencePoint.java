// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv.v2016;

/** A reference point: the change tracking ids of a VM's disks at one moment. */
public class Msvm_VirtualSystemReferencePoint {
    private final String instanceID;
    private final String virtualSystemIdentifier;
    private final String[] virtualDiskIdentifiers;
    private final String[] resilientChangeTrackingIdentifiers;

    public Msvm_VirtualSystemReferencePoint(String instanceID, String virtualSystemIdentifier, String[] virtualDiskIdentifiers, String[] resilientChangeTrackingIdentifiers) {
        this.instanceID = instanceID;
        this.virtualSystemIdentifier = virtualSystemIdentifier;
        this.virtualDiskIdentifiers = virtualDiskIdentifiers;
        this.resilientChangeTrackingIdentifiers = resilientChangeTrackingIdentifiers;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public String getVirtualSystemIdentifier() {
        return virtualSystemIdentifier;
    }

    public String[] getVirtualDiskIdentifiers() {
        return virtualDiskIdentifiers;
    }

    public String[] getResilientChangeTrackingIdentifiers() {
        return resilientChangeTrackingIdentifiers;
    }
}
