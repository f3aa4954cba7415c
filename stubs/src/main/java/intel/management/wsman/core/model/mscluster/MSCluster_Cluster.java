// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.mscluster;

public class MSCluster_Cluster {
    private final String name;
    private final String fqdn;

    public MSCluster_Cluster(String name, String fqdn) {
        this.name = name;
        this.fqdn = fqdn;
    }

    public String getName() {
        return name;
    }

    public String getFqdn() {
        return fqdn;
    }
}
