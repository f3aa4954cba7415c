// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.model.mscluster.MSCluster_Resource;
import intel.management.wsman.core.system.WsmanConnection;

import java.util.ArrayList;
import java.util.List;

public class HypervClusterService {
    private final WsmanConnection connection;

    public HypervClusterService(WsmanConnection connection) {
        this.connection = connection;
    }

    public List<MSCluster_Cluster> listClusters() throws HypervException {
        return new ArrayList<>(connection.open().getClusters());
    }

    /** The cluster resource of a clustered VM, null when the cluster has none for it (yet). */
    public MSCluster_Resource getClusterVmResource(String vmId) throws HypervException {
        for (MSCluster_Resource resource : connection.open().getClusterResources()) {
            if (null != resource.getVmId() && resource.getVmId().equalsIgnoreCase(vmId)) {
                return resource;
            }
        }
        return null;
    }
}
