// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv.v2016.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.v2016.Msvm_VirtualSystemReferencePoint;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.WsmanConnection;

public class Msvm_VirtualSystemReferencePointService {
    private final WsmanConnection connection;

    public Msvm_VirtualSystemReferencePointService(WsmanConnection connection) {
        this.connection = connection;
    }

    public void destroyReferencePoint(InstanceId vmId, InstanceId referencePointId) throws HypervException {
        final Msvm_VirtualSystemReferencePoint point = connection.open().getReferencePoints().get(String.valueOf(referencePointId.getInstanceId()).toLowerCase());
        if (null == point || (null != vmId && !String.valueOf(vmId.getInstanceId()).equalsIgnoreCase(point.getVirtualSystemIdentifier()))) {
            throw WsmanConnection.notFound("Reference point " + referencePointId);
        }
        connection.open().getReferencePoints().remove(point.getInstanceID().toLowerCase());
    }
}
