// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv.v2016.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.hyperv.v2016.Msvm_VirtualSystemReferencePoint;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.system.WsmanInventory;

import java.util.List;
import java.util.UUID;

/** The snapshot service of 2016 and later hosts: production checkpoints and reference points. */
public class Msvm_VirtualSystemSnapshotService extends intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemSnapshotService {

    public Msvm_VirtualSystemSnapshotService(WsmanConnection connection) {
        super(connection);
    }

    /**
     * Takes a recovery snapshot. applicationConsistent asks the guest to quiesce, which needs a
     * running VM with a guest operating system that answers.
     */
    public Msvm_VirtualSystemSettingData createSnapshot(InstanceId vmId, boolean applicationConsistent, String description) throws HypervException {
        final WsmanInventory.Host host = connection.open();
        final Msvm_ComputerSystem vm = vm(host, vmId);
        if (applicationConsistent && (2 != vm.getEnabledState() || null == vm.getGuestOperatingSystem())) {
            throw new HypervException(32770, "Production checkpoints cannot be created for " + vm.getElementName());
        }
        return snapshot(host, vm, description);
    }

    /**
     * Turns the snapshot into a reference point: the snapshot goes away, and the change tracking
     * ids of its disks remain.
     */
    public Msvm_VirtualSystemReferencePoint convertToReferencePoint(InstanceId snapshotId, String referencePointType) throws HypervException {
        final WsmanInventory.Host host = connection.open();
        final Msvm_VirtualSystemSettingData snapshot = getSnapshot(snapshotId);
        final List<Msvm_StorageAllocationSettingData> disks = snapshot.getStorageAllocationSettingData();
        final String[] ids = new String[disks.size()];
        final String[] rcts = new String[disks.size()];
        for (int idx = 0; idx < ids.length; idx++) {
            ids[idx] = disks.get(idx).getInstanceID();
            rcts[idx] = "rctX:" + UUID.randomUUID() + ":" + host.nextSequence();
        }
        final Msvm_VirtualSystemReferencePoint point = new Msvm_VirtualSystemReferencePoint(
            "Microsoft:" + UUID.randomUUID().toString().toUpperCase(), snapshot.getVirtualSystemIdentifier(), ids, rcts);
        destroySnapshot(snapshotId);
        host.getReferencePoints().put(point.getInstanceID().toLowerCase(), point);
        return point;
    }
}
