package com.ralvidex.nbr.controller.vmware.utils;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.vmware.vim25.PodDiskLocator;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class Vm {

    /**
     * Builds an ethernet card from its backup; any other device type fails with DEVICE_OPERATION.
     */
    private static VirtualDevice restoreNic(VmwareBackup.Vm.Device backup, OperationTicket ticket,
            VmwareService service) throws ActionException {
        try {
            // The device class is created by reflection from the backed-up type name and needs a
            // public no-argument constructor; any type that is not an ethernet card is refused.
            VirtualDevice device = (VirtualDevice) Class.forName(backup.getType()).newInstance();
            if (!(device instanceof VirtualEthernetCard)) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, "Unsupported device");
            }
            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
                Attribute.restore(attribute, backup, device, ticket);
            }
            // A backing that cannot be restored is left out, and the device keeps its default
            // backing.
            if (backup.hasBacking()) {
                Class type = Class.forName(backup.getBacking().getType());
                VirtualDeviceBackingInfo backing = restoreNicBacking(type, backup, ticket, service);
                if (null != backing) {
                    device.setBacking(backing);
                }
            }
            return device;
        }
        catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, ex);
        }
    }

    /**
     * Only disks whose mode starts with "independent" count; a null backing or another backing
     * type gives false.
     */
    private static boolean isIndependentDisk(VirtualDeviceBackingInfo backing) {
        if (backing instanceof VirtualDiskFlatVer1BackingInfo && ((VirtualDiskFlatVer1BackingInfo) backing).getDiskMode().startsWith("independent")
         || backing instanceof VirtualDiskFlatVer2BackingInfo && ((VirtualDiskFlatVer2BackingInfo) backing).getDiskMode().startsWith("independent")
         || backing instanceof VirtualDiskSparseVer1BackingInfo && ((VirtualDiskSparseVer1BackingInfo) backing).getDiskMode().startsWith("independent")
         || backing instanceof VirtualDiskSparseVer2BackingInfo && ((VirtualDiskSparseVer2BackingInfo) backing).getDiskMode().startsWith("independent")
         || backing instanceof VirtualDiskSeSparseBackingInfo && ((VirtualDiskSeSparseBackingInfo) backing).getDiskMode().startsWith("independent")
         || backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo && ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).getDiskMode().startsWith("independent")) {
            return true;
        }
        return false;
    }

    /**
     * FlatVer1 and SparseVer1 backings have no change ID and give null, as does any other type.
     */
    private static String extractChangeId(VirtualDeviceBackingInfo backing) {
        if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
            return ((VirtualDiskFlatVer2BackingInfo) backing).getChangeId();
        }
        else if (backing instanceof VirtualDiskSparseVer2BackingInfo) {
            return ((VirtualDiskSparseVer2BackingInfo) backing).getChangeId();
        }
        else if (backing instanceof VirtualDiskSeSparseBackingInfo) {
            return ((VirtualDiskSeSparseBackingInfo) backing).getChangeId();
        }
        else if (backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
            return ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).getChangeId();
        }

        return null;
    }

    /**
     * Failures to read the UUID are swallowed; null means the UUID is unknown.
     */
    protected static String extractBaseFileUuid(VirtualDeviceBackingInfo backing, String apiVersion) {
        try {
            return (String) Attribute.extractAttribute(Attribute.BACKING_ATTRIBUTES, "Uuid", backing, apiVersion);
        }
        catch (ActionException ingore) {}
        return null;
    }

    // Walks up the parent chain of the backing and returns the file name of the base disk
    protected static String extractBaseFileName(VirtualDeviceBackingInfo backing) {
        // Each known backing type is followed through its parent until a backing with no parent is
        // found; an unknown type anywhere in the chain gives null.
        do {
            if (backing instanceof VirtualDiskFlatVer1BackingInfo) {
                if (null == ((VirtualDiskFlatVer1BackingInfo) backing).getParent()) {
                    return ((VirtualDiskFlatVer1BackingInfo) backing).getFileName();
                }
                else {
                    backing = ((VirtualDiskFlatVer1BackingInfo) backing).getParent();
                }
            }
            else if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
                if (null == ((VirtualDiskFlatVer2BackingInfo) backing).getParent()) {
                    return ((VirtualDiskFlatVer2BackingInfo) backing).getFileName();
                }
                else {
                    backing = ((VirtualDiskFlatVer2BackingInfo) backing).getParent();
                }
            }
            else if (backing instanceof VirtualDiskSparseVer1BackingInfo) {
                if (null == ((VirtualDiskSparseVer1BackingInfo) backing).getParent()) {
                    return ((VirtualDiskSparseVer1BackingInfo) backing).getFileName();
                }
                else {
                    backing = ((VirtualDiskSparseVer1BackingInfo) backing).getParent();
                }
            }
            else if (backing instanceof VirtualDiskSparseVer2BackingInfo) {
                if (null == ((VirtualDiskSparseVer2BackingInfo) backing).getParent()) {
                    return ((VirtualDiskSparseVer2BackingInfo) backing).getFileName();
                }
                else {
                    backing = ((VirtualDiskSparseVer2BackingInfo) backing).getParent();
                }
            }
            else if (backing instanceof VirtualDiskSeSparseBackingInfo) {
                if (null == ((VirtualDiskSeSparseBackingInfo) backing).getParent()) {
                    return ((VirtualDiskSeSparseBackingInfo) backing).getFileName();
                }
                else {
                    backing = ((VirtualDiskSeSparseBackingInfo) backing).getParent();
                }
            }
            else if (backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                if (null == ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).getParent()) {
                    return ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).getFileName();
                }
                else {
                    backing = ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).getParent();
                }
            }
            else {
                return null;
            }
        }
        while (null != backing);

        return null;
    }

    /**
     * Adds to devices the spec that adds or edits the replica disk, and to disksToRemove the
     * replica disks to destroy. Storage pod placements go to disksToAllocate, keyed by pod ID. The
     * disk ticket is kept up to date, and a reconfigure is forced when disks are created or
     * removed.
     */
    private static void replicateDiskIfNeeded(VirtualDisk disk, VirtualDevice[] targetHardware, OperationTicket ticket, ArrayList<VirtualDeviceConfigSpec> devices, ArrayList<VirtualDeviceConfigSpec> disksToRemove,
                                              HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate, VmwareService service, ServerConnection serverConnection) throws ActionException {
        // Only file-backed disks can be replicated, since the base file name is the key for the
        // disks map and tickets.
        if (false == disk.getBacking() instanceof VirtualDeviceFileBackingInfo) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UNSUPPORTED,
                "Unsupported disk backing type: " + disk.getBacking().getClass().getName());
        }

        VirtualDeviceFileBackingInfo backing = (VirtualDeviceFileBackingInfo) disk.getBacking();
        String fileName = extractBaseFileName(backing);
        if (null == fileName) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Failed to extract base filename: " + backing.getFileName());
        }

        // Independent disks are never replicated and get no ticket.
        if (isIndependentDisk(backing)) {
            PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Skipping independent disks {0} of VM", fileName);
            return;
        }

        String diskUuid = extractBaseFileUuid(backing, ticket.getApiVersion());

        // Source disk is not in the disks map: skip it and remove its counterpart from the target VM
        if (null != ticket.getDisksMap() && false == ticket.getDisksMap().containsKey(fileName)) {
            PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Skipping disk \"{0}\"", fileName);
            for (VirtualDevice device : targetHardware) {
                if (false == device instanceof VirtualDisk) {
                    continue;
                }
                if (disk.getKey() == device.getKey()) {
                    // The matching target disk is assumed to have a FlatV2 backing; any other
                    // backing fails the cast.
                    String targetFileName = ((VirtualDiskFlatVer2BackingInfo) device.getBacking()).getFileName();
                    // Journal disks of real-time jobs are kept on the target even when the source
                    // disk is not replicated.
                    if (RealtimeReplicationUtils.isJournalDisk(targetFileName)) {
                        PluginInfoService.getService().info(PluginInfoService.Component.WSDK, "Real-time job: Skipping delete disk \"{0}\"", targetFileName);
                    } else {
                        VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                        spec.setDevice(device);
                        spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
                        spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.DESTROY);
                        disksToRemove.add(spec);
                        ticket.setForceReconfig(true);
                    }
                    break;
                }
            }

            // An existing ticket is kept but marked skipped, with the source key recorded.
            DiskTicket diskTicket = ticket.getDiskTicket(fileName);
            if (null != diskTicket) {
                diskTicket.setShouldSkip(true);
                diskTicket.setDeviceKey(disk.getKey());
            }
            return;
        }

        // Find target datastore
        DatastoreHolder targetDatastore = new DatastoreHolder(ticket.getDisksMap().get(fileName), service.getServerConnection());
        VirtualDisk targetDisk = null;
        DiskTicket diskTicket = ticket.getDiskTicket(fileName);
        // When no ticket exists under the file name, one with the same base UUID is looked for;
        // that covers a renamed base file, and the ticket is moved to the new name.
        if (null == diskTicket && null != diskUuid) {
            diskTicket = ticket.getDisksTickets().values().stream().filter(val -> diskUuid.equals(val.getBaseFileUuid())).findFirst().orElse(null);
            if (null != diskTicket) {
                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Remapping disk {0} -> {1}", diskTicket.getBaseFileName(), fileName);
                diskTicket.setBaseFileName(fileName);
            }
        }

        if (null == diskTicket) {
            // A new ticket starts with a random disk ID, which may be replaced by the UUID-shaped
            // file name of a matching target disk.
            diskTicket = new DiskTicket().setUuid(UUID.randomUUID().toString()).setBaseFileName(fileName);

            // No ticket for this disk yet: look for a target disk with the same key
            for (VirtualDevice device : targetHardware) {
                if (false == device instanceof VirtualDisk) {
                    continue;
                }
                if (device.getKey() == disk.getKey()) {
                    targetDisk = (VirtualDisk) device;
                    // Base file name of the existing target disk
                    String targetFileName = extractBaseFileName(targetDisk.getBacking());
                    if (null == targetFileName) {
                        throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UNSUPPORTED, "Unsupported disk type...");
                    }
                    else {
                        diskTicket.setTargetBaseFileName(targetFileName);
                        // Reuse the target file name as disk ID when it is a UUID
                        int pos = targetFileName.lastIndexOf('/');
                        if (-1 != pos && targetFileName.endsWith(".vmdk")) {
                            String diskName = targetFileName.substring(pos+1, targetFileName.lastIndexOf('.'));
                            try {
                                UUID.fromString(diskName);
                                diskTicket.setUuid(diskName);
                            }
                            catch (IllegalArgumentException ignore) {}
                        }
                    }
                    break;
                }
            }
            ticket.setDiskTicket(fileName, diskTicket);
            // A new ticket always forces a reconfigure, even when the target already holds a disk
            // with this key.
            ticket.setForceReconfig(true);
        }
        else {
            targetDisk = detectTargetDisk(disk.getKey(), targetHardware, targetDatastore, diskTicket);
        }

        diskTicket.setLatestFileName(backing.getFileName()).setDeviceKey(disk.getKey()).setChangeId(extractChangeId(backing)).setBaseFileUuid(diskUuid);
        // Disks on NFS datastores skip the initial changed-block tracking.
        if (new DatastoreHolder(backing.getDatastore().getValue(), serverConnection).isNfs()) {
            diskTicket.setShouldSkipInitialCbt(true);
        }

        // The capacity in bytes is used only from API 5.5 on and when set; otherwise the capacity
        // is derived from kilobytes, e.g. 1048576 KB gives 1073741824 bytes.
        if (ticket.getApiVersion().compareTo("5.5") >= 0 && null != disk.getCapacityInBytes()) {
            diskTicket.setCapacity(disk.getCapacityInBytes());
        }
        else {
            diskTicket.setCapacity(1024L * disk.getCapacityInKB());
        }

        // Compare source vs target device capacity
        if (null != targetDisk) {
            // Only FlatV2, SparseV2 and SeSparse backings are accepted on an existing replica
            // disk; the target latest file name below is read from these same three types.
            if (0 == (targetDisk.getBacking() instanceof VirtualDiskFlatVer2BackingInfo
              || targetDisk.getBacking() instanceof VirtualDiskSparseVer2BackingInfo
              || targetDisk.getBacking() instanceof VirtualDiskSeSparseBackingInfo ? 1 : 0)) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UNSUPPORTED,
                    "Replica with unsupported disk backing type: " + targetDisk.getBacking().getClass().getName());
            }

            // A size change, or a move to another plain datastore, means the replica disk cannot
            // be edited in place, so it is destroyed and a new one is created under a fresh disk
            // ID.
            boolean diskChanged = disk.getCapacityInKB() != targetDisk.getCapacityInKB();
            // For a storage pod the datastore name is not compared, since the pod picks the
            // datastore itself.
            if (false == diskChanged && false == targetDatastore.isStoragePod()) {
                diskChanged = false == targetDatastore.getDatastoreName().equals(diskTicket.extractTargetDatastoreName());
            }

            if (diskChanged) {
                VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                spec.setDevice(targetDisk);
                spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
                spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.DESTROY);
                disksToRemove.add(spec);
                // Remove existing disk
                targetDisk = null;
                // Reset base disk for re-creation
                diskTicket.setUuid(UUID.randomUUID().toString());
                diskTicket.setTargetBaseFileName(null);
                ticket.setForceReconfig(true);
            }
        }

        boolean isEdit = false;
        boolean isMove = false;
        if (null != targetDisk) {
            // A key mismatch means the target disk belongs to a different slot; it is detached and
            // destroyed right away in its own reconfigure task, and a disk is then added under the
            // source key.
            isMove = disk.getKey() != targetDisk.getKey();
            if (isMove) {
                // remove target disk from VM
                VirtualDeviceConfigSpec[] spec = new VirtualDeviceConfigSpec[1];
                spec[0] = new VirtualDeviceConfigSpec();
                spec[0].setDevice(targetDisk);
                spec[0].setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
                spec[0].setFileOperation(VirtualDeviceConfigSpecFileOperation.DESTROY);

                VirtualMachineConfigSpec moveDisksConfig = new VirtualMachineConfigSpec();
                moveDisksConfig.setDeviceChange(spec);

                final VirtualMachine replica = ticket.getVm();
                final VirtualMachineConfigSpec finalConfig = moveDisksConfig;
                Task task = new Task("MoveVMDisks") {
                    @Override
                    protected com.vmware.vim25.mo.Task action() throws RemoteException {
                        return replica.reconfigVM_Task(finalConfig);
                    }
                };

                task.execute(service, ticket.getStopToken());

                // The move must finish before the main reconfigure, which adds the disk again; a
                // failed task stops replication of this disk.
                if (false == task.isSuccess()) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                }
            }

            // Set latest target disk file
            VirtualDeviceBackingInfo targetBacking = targetDisk.getBacking();
            if (targetBacking instanceof VirtualDiskFlatVer2BackingInfo) {
                diskTicket.setTargetLatestFileName(((VirtualDiskFlatVer2BackingInfo) targetBacking).getFileName());
            }
            else if (targetBacking instanceof VirtualDiskSparseVer2BackingInfo) {
                diskTicket.setTargetLatestFileName(((VirtualDiskSparseVer2BackingInfo) targetBacking).getFileName());
            }
            else if (targetBacking instanceof VirtualDiskSeSparseBackingInfo) {
                diskTicket.setTargetLatestFileName(((VirtualDiskSeSparseBackingInfo) targetBacking).getFileName());
            }

            // Each check runs even when an earlier one found a difference, because
            // replicateIfNeeded and updateVirtualDevice also copy the differing values onto the
            // target.
            boolean isSame = Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "WriteThrough"), backing, targetBacking, targetBacking, ticket);
            isSame = Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "DigestEnabled"), backing, targetBacking, targetBacking, ticket) && isSame;
            isSame = updateVirtualDevice(disk, targetDisk, ticket) && isSame;
            // Nothing differs, so no device spec is added for this disk.
            if (isSame) {
                return;
            }

            targetDisk.setBacking(targetBacking);
            isEdit = true;
        }
        else {
            VirtualDiskFlatVer2BackingInfo targetBacking = new VirtualDiskFlatVer2BackingInfo();
            if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
                VirtualDiskFlatVer2BackingInfo sourceFlat = (VirtualDiskFlatVer2BackingInfo) backing;
                // eagerScrub & thinProvisioning cannot be used simultaneously
                if (ticket.isForceThinDisks() || (null != sourceFlat.isThinProvisioned() && sourceFlat.isThinProvisioned())) {
                    targetBacking.setThinProvisioned(true);
                }
                else if (null != sourceFlat.isEagerlyScrub() && sourceFlat.isEagerlyScrub()) {
                    targetBacking.setEagerlyScrub(true);
                }
            }
            else if (backing instanceof VirtualDiskFlatVer1BackingInfo) {
                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Replicating FlatV1 disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);
            }
            else if (backing instanceof VirtualDiskSparseVer1BackingInfo) {
                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Replicating SparseV1 disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);
            }
            else if (backing instanceof VirtualDiskSparseVer2BackingInfo) {
                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Replicating SparseV2 disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);
            }
            else if (backing instanceof VirtualDiskSeSparseBackingInfo) {
                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Replicating SeSparse disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);
            }
            else if (backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Replicating RDM disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);
            }
            else {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UNSUPPORTED,
                    "Unsupported disk backing type: " + backing.getClass().getName());
            }
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "Split"), backing, targetBacking, targetBacking, ticket);
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "WriteThrough"), backing, targetBacking, targetBacking, ticket);
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "Uuid"), backing, targetBacking, targetBacking, ticket);
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "DeltaDiskFormat"), backing, targetBacking, targetBacking, ticket);
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "DigestEnabled"), backing, targetBacking, targetBacking, ticket);
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "DeltaGrainSize"), backing, targetBacking, targetBacking, ticket);

            // The replica disk is always persistent; independent source disks never reach this
            // point.
            targetBacking.setDiskMode("persistent");

            targetDisk = cloneVirtualDevice(disk, ticket);
            targetDisk.setBacking(targetBacking);

            // In a storage pod the file name is left empty and the disk is queued under the pod's
            // ID so placement can pick the datastore; the list for a pod is created on first use.
            if (targetDatastore.isStoragePod()) {
                targetBacking.setFileName("");

                PodDiskLocator diskLocator = new PodDiskLocator();
                diskLocator.setDiskId(targetDisk.getKey());
                diskLocator.setDiskBackingInfo(targetBacking);

                if (null == disksToAllocate.get(targetDatastore.getMor().getValue())) {
                    disksToAllocate.put(targetDatastore.getMor().getValue(), new ArrayList<>());
                }
                disksToAllocate.get(targetDatastore.getMor().getValue()).add(diskLocator);
            }
            else {
                // Only the datastore is named, as "[name]", so the file is placed on that
                // datastore.
                targetBacking.setFileName("[" + targetDatastore.getDatastoreName() + "]");
            }
        }

        // Before API 5.0, disks with keys 3000 to 3003 get their shares cleared before the spec is
        // built.
        if (ticket.getApiVersion().compareTo("5.0") < 0 && disk.getKey() >= 3000 && disk.getKey() <= 3003) {
            targetDisk.setShares(null);
        }

        VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
        spec.setDevice(targetDisk);
        // A moved disk is added with a new file because the old one was destroyed above; an
        // unmoved existing disk is only edited.
        if (isEdit) {
            if (isMove) {
                spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
                spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.CREATE);
            }
            else {
                spec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
            }
        }
        else {
            spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
            spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.CREATE);
        }
        devices.add(spec);
    }

}
