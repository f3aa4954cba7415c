// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.services;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.system.WsmanConnection;

public class HypervHostService {
    public static class HypervVersion {
        private final HypervJavaConstants.HYPERV_VERSION version;

        public HypervVersion(HypervJavaConstants.HYPERV_VERSION version) {
            this.version = version;
        }

        public HypervJavaConstants.HYPERV_VERSION getVersion() {
            return version;
        }
    }

    private final WsmanConnection connection;

    public HypervHostService(WsmanConnection connection) {
        this.connection = connection;
    }

    public HypervVersion getHypervVersion() throws HypervException {
        return new HypervVersion(connection.open().getVersion());
    }
}
