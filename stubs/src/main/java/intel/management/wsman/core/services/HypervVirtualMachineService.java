// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.WsmanConnection;

public class HypervVirtualMachineService {
    private final WsmanConnection connection;

    public HypervVirtualMachineService(WsmanConnection connection) {
        this.connection = connection;
    }

    public Msvm_ComputerSystem getVm(InstanceId id) throws HypervException {
        final Msvm_ComputerSystem vm = connection.open().getVms().get(String.valueOf(id.getInstanceId()).toLowerCase());
        if (null == vm) {
            throw WsmanConnection.notFound("Virtual machine " + id);
        }
        vm.getVirtualSystemSettingData().setConnection(connection);
        return vm;
    }
}
