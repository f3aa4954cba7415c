// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.mscluster;

/** A cluster resource; for a clustered VM, privateProperties holds the VM id. */
public class MSCluster_Resource {
    private final String name;
    private final String type;
    private final String vmId;
    private String ownerNode;

    public MSCluster_Resource(String name, String type, String vmId, String ownerNode) {
        this.name = name;
        this.type = type;
        this.vmId = vmId;
        this.ownerNode = ownerNode;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getVmId() {
        return vmId;
    }

    public String getOwnerNode() {
        return ownerNode;
    }

    public void setOwnerNode(String ownerNode) {
        this.ownerNode = ownerNode;
    }
}
