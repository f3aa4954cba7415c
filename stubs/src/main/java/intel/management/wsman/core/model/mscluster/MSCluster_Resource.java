// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.mscluster;

/** A cluster resource: for a clustered VM, the VM's id and the node that owns it. */
public class MSCluster_Resource {
    private final String vmId;
    private final String ownerNode;

    public MSCluster_Resource(String vmId, String ownerNode) {
        this.vmId = vmId;
        this.ownerNode = ownerNode;
    }

    public String getVmId() {
        return vmId;
    }

    public String getOwnerNode() {
        return ownerNode;
    }
}
