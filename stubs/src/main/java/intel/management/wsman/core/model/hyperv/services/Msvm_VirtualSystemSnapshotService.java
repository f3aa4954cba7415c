// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.system.WsmanInventory;

import java.util.UUID;

public class Msvm_VirtualSystemSnapshotService {
    protected final WsmanConnection connection;

    public Msvm_VirtualSystemSnapshotService(WsmanConnection connection) {
        this.connection = connection;
    }

    protected static Msvm_ComputerSystem vm(WsmanInventory.Host host, InstanceId id) throws HypervException {
        final Msvm_ComputerSystem vm = host.getVms().get(String.valueOf(id.getInstanceId()).toLowerCase());
        if (null == vm) {
            throw WsmanConnection.notFound("Virtual machine " + id);
        }
        return vm;
    }

    /** Takes a snapshot of the VM's current settings; type 2 is a full snapshot. */
    public Msvm_VirtualSystemSettingData createSnapshot(InstanceId vmId, int snapshotType) throws HypervException {
        if (2 != snapshotType) {
            throw new HypervException(32773, "Unsupported snapshot type " + snapshotType);
        }
        return snapshot(connection.open(), vm(connection.open(), vmId), null);
    }

    protected Msvm_VirtualSystemSettingData snapshot(WsmanInventory.Host host, Msvm_ComputerSystem vm, String description) throws HypervException {
        final Msvm_VirtualSystemSettingData current = vm.getVirtualSystemSettingData();
        final Msvm_VirtualSystemSettingData snapshot = WsmanInventory.copy(current);
        snapshot.setInstanceID("Microsoft:" + UUID.randomUUID().toString().toUpperCase());
        snapshot.setVirtualSystemType("Microsoft:Hyper-V:Snapshot:Realized");
        snapshot.setVirtualSystemIdentifier(vm.getInstanceId().getInstanceId());
        snapshot.setParent(current.getParent());
        if (null != description) {
            snapshot.setCaption(description);
        }
        host.getSnapshots().put(snapshot.getInstanceID().toLowerCase(), snapshot);
        current.setParent(snapshot.getInstanceID());
        snapshot.setConnection(connection);
        return snapshot;
    }

    public Msvm_VirtualSystemSettingData getSnapshot(InstanceId id) throws HypervException {
        final Msvm_VirtualSystemSettingData snapshot = connection.open().getSnapshots().get(String.valueOf(id.getInstanceId()).toLowerCase());
        if (null == snapshot) {
            throw WsmanConnection.notFound("Snapshot " + id);
        }
        snapshot.setConnection(connection);
        return snapshot;
    }

    public void destroySnapshot(InstanceId id) throws HypervException {
        final WsmanInventory.Host host = connection.open();
        final Msvm_VirtualSystemSettingData snapshot = getSnapshot(id);
        host.getSnapshots().remove(snapshot.getInstanceID().toLowerCase());
        // children of the snapshot now hang off its parent
        for (Msvm_VirtualSystemSettingData other : host.getSnapshots().values()) {
            if (snapshot.getInstanceID().equalsIgnoreCase(other.getParent())) {
                other.setParent(snapshot.getParent());
            }
        }
        for (Msvm_ComputerSystem vm : host.getVms().values()) {
            if (snapshot.getInstanceID().equalsIgnoreCase(vm.getVirtualSystemSettingData().getParent())) {
                vm.getVirtualSystemSettingData().setParent(snapshot.getParent());
            }
        }
    }

    /** Reverts the VM to the snapshot; the VM must be off or saved. */
    public void applySnapshot(InstanceId id) throws HypervException {
        final WsmanInventory.Host host = connection.open();
        final Msvm_VirtualSystemSettingData snapshot = getSnapshot(id);
        final Msvm_ComputerSystem vm = vm(host, InstanceId.fromInstanceId(snapshot.getVirtualSystemIdentifier()));
        if (2 == vm.getEnabledState()) {
            throw new HypervException(32775, "The virtual machine must be turned off to apply a checkpoint");
        }
        final Msvm_VirtualSystemSettingData applied = WsmanInventory.copy(snapshot);
        applied.setInstanceID("Microsoft:" + vm.getInstanceId().getInstanceId());
        applied.setVirtualSystemType("Microsoft:Hyper-V:System:Realized");
        applied.setParent(snapshot.getInstanceID());
        vm.setVirtualSystemSettingData(applied);
    }
}
