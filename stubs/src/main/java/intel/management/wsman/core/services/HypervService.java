// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.services;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.services.Msvm_ImageManagementService;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemSnapshotService;
import intel.management.wsman.core.model.hyperv.v2016.services.Msvm_VirtualSystemReferencePointService;
import intel.management.wsman.core.proxy.ProxyTransporterHostInfo;
import intel.management.wsman.core.system.WsmanConnection;

/** Entry to the virtualization services of one Hyper-V host. */
public class HypervService {
    private final WsmanConnection connection;

    protected HypervService(WsmanConnection connection) {
        this.connection = connection;
    }

    /** Nothing is sent until a service is used. */
    public static HypervService create(String host, int port, String username, String password) {
        return new HypervService(new WsmanConnection(host, port, username, password));
    }

    /** A service on an open connection, such as the one a setting was read from. */
    public static HypervService create(WsmanConnection connection) {
        return new HypervService(connection);
    }

    /** Requests go through the proxy Transporter when one is given. */
    public static HypervService create(String host, int port, String username, String password, ProxyTransporterHostInfo proxy) {
        return new HypervService(new WsmanConnection(host, port, username, password, proxy));
    }

    public WsmanConnection getConnection() {
        return connection;
    }

    public HypervVirtualMachineService getHypervVirtualMachineService() {
        return new HypervVirtualMachineService(connection);
    }

    public HypervHostService getHypervHostService() {
        return new HypervHostService(connection);
    }

    /** On 2016 and later hosts the service is the 2016 one, which also makes reference points. */
    public Msvm_VirtualSystemSnapshotService getVirtualSystemSnapshotService() throws HypervException {
        if (connection.open().getVersion().compareTo(HypervJavaConstants.HYPERV_VERSION.V2016) >= 0) {
            return new intel.management.wsman.core.model.hyperv.v2016.services.Msvm_VirtualSystemSnapshotService(connection);
        }
        return new Msvm_VirtualSystemSnapshotService(connection);
    }

    public Msvm_VirtualSystemManagementService getVirtualSystemManagementService() {
        return new Msvm_VirtualSystemManagementService(connection);
    }

    public Msvm_VirtualSystemReferencePointService getVirtualSystemReferencePointService() throws HypervException {
        if (connection.open().getVersion().compareTo(HypervJavaConstants.HYPERV_VERSION.V2016) < 0) {
            throw new HypervException(32770, "Reference points are not supported by this host");
        }
        return new Msvm_VirtualSystemReferencePointService(connection);
    }

    public Msvm_ImageManagementService getImageManagementService() throws HypervException {
        connection.open();
        return new Msvm_ImageManagementService(connection);
    }

    /** Ends the session with the host; the service is not used afterwards. */
    public void close() {
    }
}
