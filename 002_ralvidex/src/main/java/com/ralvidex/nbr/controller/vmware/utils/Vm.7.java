package com.ralvidex.nbr.controller.vmware.utils;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.vmware.vim25.InvalidArgument;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotSupported;
import com.vmware.vim25.NumVirtualCpusExceedsLimit;
import com.vmware.vim25.PodDiskLocator;
import com.vmware.vim25.VirtualDevice;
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
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachineVirtualNuma;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Failover-time replication of a VM's configuration and device set from a journal snapshot onto
 * the target VM referenced by the ticket; other members of this class are referenced here but not
 * shown.
 */
public class Vm {

    /**
     * Builds a delta spec against the target VM (or a full spec when there is none), applies disk
     * adds/removes in a separate reconfiguration first, then the rest. Always returns null.
     */
    public static ManagedObjectReference replicateFailover(
            VirtualMachineConfigInfo sourceConfigFromJournal,
            Vm.OperationTicket ticket,
            VmwareService service,
            ServerConnection serverConnection) throws ActionException {
        // The name is escaped before any comparison below, so the equality check against the
        // target's name uses the escaped form.
        ticket.setName(StringUtils.escapeUrlChars(ticket.getName()));

        // A null targetConfig means no replica VM exists yet; every "null == targetConfig" branch
        // below then sets the field unconditionally.
        VirtualMachineConfigInfo targetConfig = null != ticket.getVm() ? ticket.getVm().getConfig() : null;
        ticket.setApiVersion(service.getApiVersion());
        // Compared as plain strings; the hardware-version check below only covers the listed
        // values, so any other version passes through unchecked.
        String vmxVersion = sourceConfigFromJournal.getVersion();

        /**
         * Check VM version compatibility
         */
        if ((vmxVersion.equals("vmx-08") && ticket.getApiVersion().compareTo("5.0") < 0)
                || (vmxVersion.equals("vmx-09") && ticket.getApiVersion().compareTo("5.1") < 0)
                || (vmxVersion.equals("vmx-10") && ticket.getApiVersion().compareTo("5.5") < 0)
                || (vmxVersion.equals("vmx-11") && ticket.getApiVersion().compareTo("6.0") < 0)
                || (vmxVersion.equals("vmx-13") && ticket.getApiVersion().compareTo("6.5") < 0)
                || (vmxVersion.equals("vmx-14") && ticket.getApiVersion().compareTo("6.7") < 0)
                || (vmxVersion.equals("vmx-17") && ticket.getApiVersion().compareTo("7.0.0.0") < 0))
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VERSION_UPGRADE);
        // Only fields that differ from the target are set, so an unchanged VM yields a mostly
        // empty spec.
        VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();

        if (null == targetConfig) { // setup configuration version if virtual machine are not exist
            config.setVersion(vmxVersion);
        } else if (targetConfig.getVersion().compareTo(vmxVersion) < 0) { // otherwise upgrade
            VirtualMachine relica = ticket.getVm();

            Task task =
                    new Task("UpgradeVm") {
                        @Override
                        protected com.vmware.vim25.mo.Task action() throws RemoteException {
                            return relica.upgradeVM_Task(vmxVersion);
                        }

                        @Override
                        protected ActionException translateException(Throwable thr, String message) {
                            if (thr instanceof InvalidState || thr instanceof NotSupported)
                                return new VmwareActionException(VmwareActionException.VmwareFailureReason.VERSION_UPGRADE, thr);
                            return super.translateException(thr, message);
                        }
                    };
            task.execute(service, ticket.getStopToken());

            // A failed upgrade task aborts failover before any other change is sent.
            if (false == task.isSuccess())
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VERSION_UPGRADE);

            // re-read the config to verify that the upgrade took effect
            targetConfig = relica.getConfig();
            // The upgrade task may report success without the version changing; re-reading guards
            // against continuing on the old hardware version.
            if (false == targetConfig.getVersion().equals(vmxVersion))
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VERSION_UPGRADE);
        }

        if ((null == targetConfig) || (false == targetConfig.getName().equals(ticket.getName())))
            config.setName(ticket.getName());

        if ( (null == targetConfig)
                || (targetConfig.getHardware().getMemoryMB() != sourceConfigFromJournal.getHardware().getMemoryMB()) )
            config.setMemoryMB(new Long(sourceConfigFromJournal.getHardware().getMemoryMB()));

        // Holds the source CPU count when it differs; the spec itself is set to 1 CPU. desiredCPUs
        // is a local and is not passed on within this method.
        int desiredCPUs = 0;
        if ( (targetConfig == null)
                || (targetConfig.getHardware().getNumCPU() != sourceConfigFromJournal.getHardware().getNumCPU()) ) {
            desiredCPUs = sourceConfigFromJournal.getHardware().getNumCPU();
            config.setNumCPUs(1);
        }

        // These hardware fields are only sent when the API is 5.0 or newer; each is copied only
        // when the source has a value and the target lacks it or differs.
        if (ticket.getApiVersion().compareTo("5.0") >= 0) {
            if ((null != sourceConfigFromJournal.getHardware().getNumCoresPerSocket())
                    && ((null == targetConfig) || (null == targetConfig.getHardware().getNumCoresPerSocket())
                    || (false == targetConfig.getHardware().getNumCoresPerSocket().equals(sourceConfigFromJournal.getHardware().getNumCoresPerSocket()))) )
                config.setNumCoresPerSocket(sourceConfigFromJournal.getHardware().getNumCoresPerSocket());

            if ((null != sourceConfigFromJournal.getHardware().isVirtualICH7MPresent()) &&
                    ((null == targetConfig) || (null == targetConfig.getHardware().isVirtualICH7MPresent())
                    || (false == targetConfig.getHardware().isVirtualICH7MPresent().equals(sourceConfigFromJournal.getHardware().isVirtualICH7MPresent()))) )
                config.setVirtualICH7MPresent(sourceConfigFromJournal.getHardware().isVirtualICH7MPresent());

            if ((null != sourceConfigFromJournal.getHardware().isVirtualSMCPresent()) &&
                    ((null == targetConfig) || (null == targetConfig.getHardware().isVirtualSMCPresent())
                    || (false == targetConfig.getHardware().isVirtualSMCPresent().equals(sourceConfigFromJournal.getHardware().isVirtualSMCPresent()))) )
                config.setVirtualSMCPresent(sourceConfigFromJournal.getHardware().isVirtualSMCPresent());
        }

        if (ticket.getApiVersion().compareTo("8.0.0.0") >= 0) {
            if ((null != sourceConfigFromJournal.getHardware().getSimultaneousThreads()) &&
                    ((null == targetConfig) || (null == targetConfig.getHardware().getSimultaneousThreads())
                            || (false == targetConfig.getHardware().getSimultaneousThreads().equals(sourceConfigFromJournal.getHardware().getSimultaneousThreads()))))
                config.setSimultaneousThreads(sourceConfigFromJournal.getHardware().getSimultaneousThreads());

            if ((null != sourceConfigFromJournal.getHardware().getMotherboardLayout()) &&
                    ((null == targetConfig) || (null == targetConfig.getHardware().getMotherboardLayout())
                            || (false == targetConfig.getHardware().getMotherboardLayout().equals(sourceConfigFromJournal.getHardware().getMotherboardLayout()))))
                config.setMotherboardLayout(sourceConfigFromJournal.getHardware().getMotherboardLayout());

            if (null != sourceConfigFromJournal.getNumaInfo()) {
                if ((null != sourceConfigFromJournal.getNumaInfo().getCoresPerNumaNode()) &&
                        ((null == targetConfig) || ((null == targetConfig.getNumaInfo()) || (null == targetConfig.getNumaInfo().getCoresPerNumaNode())
                                || (false == targetConfig.getNumaInfo().getCoresPerNumaNode().equals(sourceConfigFromJournal.getNumaInfo().getCoresPerNumaNode()))))) {
                    // The NUMA sub-object is created lazily so that it is only present in the spec
                    // when at least one NUMA field changes.
                    if (config.getVirtualNuma() == null) {
                        config.setVirtualNuma(new VirtualMachineVirtualNuma());
                    }
                    config.getVirtualNuma().setCoresPerNumaNode(sourceConfigFromJournal.getNumaInfo().getCoresPerNumaNode());
                }
                if ((null != sourceConfigFromJournal.getNumaInfo().isVnumaOnCpuHotaddExposed()) &&
                        ((null == targetConfig) || ((null == targetConfig.getNumaInfo()) || (null == targetConfig.getNumaInfo().isVnumaOnCpuHotaddExposed())
                                || (false == targetConfig.getNumaInfo().isVnumaOnCpuHotaddExposed().equals(sourceConfigFromJournal.getNumaInfo().isVnumaOnCpuHotaddExposed()))))) {
                    if (config.getVirtualNuma() == null) {
                        config.setVirtualNuma(new VirtualMachineVirtualNuma());
                    }
                    config.getVirtualNuma().setExposeVnumaOnCpuHotadd(sourceConfigFromJournal.getNumaInfo().isVnumaOnCpuHotaddExposed());
                }
            }
        }

        for (Attribute.VmwareAttributeDescriptor attribute : Attribute.VM_ATTRIBUTES)
            Attribute.replicateIfNeeded(attribute, sourceConfigFromJournal, targetConfig, config, ticket);

        // With no target VM every source device is treated as new and nothing is removed.
        VirtualDevice[] targetHardware = null != targetConfig ? targetConfig.getHardware().getDevice() : new VirtualDevice[0];
        ArrayList<Integer> active = new ArrayList<>(sourceConfigFromJournal.getHardware().getDevice().length);
        ArrayList<VirtualDeviceConfigSpec> devices = new ArrayList<>(2 * sourceConfigFromJournal.getHardware().getDevice().length);

        ArrayList<VirtualDeviceConfigSpec> disksToRemove = new ArrayList<>();

        for (VirtualDevice device : sourceConfigFromJournal.getHardware().getDevice()) {
            if ( device instanceof VirtualDisk ) {
                replicateDiskIfNeededFailover((VirtualDisk)device, targetHardware, ticket, devices, disksToRemove, service, serverConnection);
            } else if ( device instanceof VirtualEthernetCard ) {
                // Removals collected for NICs go into a throwaway list and are discarded.
                replicateNicIfNeeded((VirtualEthernetCard)device, targetHardware, ticket, devices, new ArrayList<>(), service);
            } else
                replicateOtherDeviceIfNeeded(device, targetHardware, ticket, devices, service);

            // Source device keys mark what must survive; any target device whose key is absent is
            // removed below.
            active.add(Integer.valueOf(device.getKey()));
        }

        for (VirtualDevice device : targetHardware) {
            if (active.contains(device.getKey())) continue;

            VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
            spec.setDevice(device);
            spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);

            if ( device instanceof VirtualDisk ) {
                // The cast assumes every target disk has a FlatVer2 backing; any other backing
                // type throws ClassCastException here.
                String fileName = ((VirtualDiskFlatVer2BackingInfo)device.getBacking()).getFileName();
                // Journal disks belong to real-time replication and must never be destroyed even
                // if absent from the source.
                if (RealtimeReplicationUtils.isJournalDisk(fileName)) {
                    PluginInfoService.getService().info(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK,
                            "Real-time job: Skipping delete disk \"{0}\"", fileName);
                    continue;
                }
                // DESTROY deletes the backing file as well as detaching the disk.
                spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.DESTROY);
                disksToRemove.add(spec);
                ticket.setForceReconfig(true);
            } else devices.add(spec);
        }

        Task task = null;
        // Disk removals and additions run as one reconfiguration before the main spec; failure
        // here throws and leaves the main spec unapplied.
        if ( !disksToRemove.isEmpty() ) { // disk changes are applied in their own reconfiguration before the rest
            VirtualMachineConfigSpec removeDisksConfig = new VirtualMachineConfigSpec();
            removeDisksConfig.setDeviceChange(disksToRemove.toArray(new VirtualDeviceConfigSpec[0]));

            VirtualMachine replica = ticket.getVm();
            VirtualMachineConfigSpec finalConfig = removeDisksConfig;

            task = new Task("RemoveVMDisks") {
                @Override
                protected com.vmware.vim25.mo.Task action() throws RemoteException {
                    return replica.reconfigVM_Task(finalConfig);
                }
            };

            task.execute(service, ticket.getStopToken());
            if (!task.isSuccess()) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
            } else {
                task = null;
            }
        }

        config.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));
        // Memory allocation is explicitly cleared so no reservation/limit settings are sent in
        // this spec.
        config.setMemoryAllocation(null);

        VirtualMachine replica = ticket.getVm();
        VirtualMachineConfigSpec finalConfig = config;

        task =
                new Task("ReconfigureVm") {
                    @Override
                    protected com.vmware.vim25.mo.Task action() throws RemoteException {
                        return replica.reconfigVM_Task(finalConfig);
                    }
                };


        // The result of the main reconfiguration task is not checked here.
        task.execute(service, ticket.getStopToken());

        return null;
    }

    /**
     * Adds a new disk for a source disk whose key is not on the target; existing disks with
     * matching keys are left as they are. The add spec goes into the disksToRemove list so it is
     * applied in the early disk-only reconfiguration.
     */
    private static void replicateDiskIfNeededFailover(
            VirtualDisk disk,
            VirtualDevice[] targetHardware,
            Vm.OperationTicket ticket,
            ArrayList<VirtualDeviceConfigSpec> devices,
            ArrayList<VirtualDeviceConfigSpec> disksToRemove,
            VmwareService service,
            ServerConnection serverConnection) throws ActionException {
        // Only VirtualDisk keys count, so a non-disk device sharing the key does not suppress
        // creation.
        Set<Integer> currentHardware = new HashSet<>();
        Integer sourceKey = disk.getKey();

        for (VirtualDevice device : targetHardware) {
            if (device instanceof VirtualDisk) {
                currentHardware.add(device.getKey());
            }
        }

        if (!currentHardware.contains(sourceKey)) {
            VirtualDiskFlatVer2BackingInfo targetBacking = new VirtualDiskFlatVer2BackingInfo();
            // A backing that is not file-based throws ClassCastException here rather than reaching
            // the unsupported-type branch.
            VirtualDeviceFileBackingInfo backing = (VirtualDeviceFileBackingInfo) disk.getBacking();

            if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
                VirtualDiskFlatVer2BackingInfo backing2 = (VirtualDiskFlatVer2BackingInfo) backing;

                // Thin wins over eager-scrub; with neither set the new disk is thick lazily
                // zeroed.
                if (ticket.isForceThinDisks() || (null != backing2.isThinProvisioned() && backing2.isThinProvisioned())) {
                    targetBacking.setThinProvisioned(true);
                } else if (null != backing2.isEagerlyScrub() && backing2.isEagerlyScrub()) {
                    targetBacking.setEagerlyScrub(true);
                }

            } else if (backing instanceof VirtualDiskFlatVer1BackingInfo) { // not support FlatV1 disks
                PluginInfoService.getService().warn(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK,
                        "Replicating FlatV1 disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);

            } else if (backing instanceof VirtualDiskSparseVer1BackingInfo) { // not support SparseV1 disks
                PluginInfoService.getService().warn(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK,
                        "Replicating SparseV1 disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);

            } else if (backing instanceof VirtualDiskSparseVer2BackingInfo) { // not support SparseV2 disks
                PluginInfoService.getService().warn(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK,
                        "Replicating SparseV2 disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);

            } else if (backing instanceof VirtualDiskSeSparseBackingInfo) { // not support SeSparse disks
                PluginInfoService.getService().warn(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK,
                        "Replicating SeSparse disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);

            } else if (backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) { // not support RDM disks
                PluginInfoService.getService().warn(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK,
                        "Replicating RDM disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);

            } else {
                // Only reached for file backings outside the listed types.
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UNSUPPORTED,
                        "Unsupported disk backing type: " + backing.getClass().getName());
            }

            // Each named backing attribute is copied from the source backing; the target backing
            // is passed both as current and destination state.
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "Split"),
                    backing, targetBacking, targetBacking, ticket);
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "WriteThrough"),
                    backing, targetBacking, targetBacking, ticket);

            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "Uuid"),
                    backing, targetBacking, targetBacking, ticket);
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "DeltaDiskFormat"),
                    backing, targetBacking, targetBacking, ticket);
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "DigestEnabled"),
                    backing, targetBacking, targetBacking, ticket);
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "DeltaGrainSize"),
                    backing, targetBacking, targetBacking, ticket);

            // The mode is forced to persistent regardless of the source disk mode.
            targetBacking.setDiskMode("persistent");

            String fileName = extractBaseFileName(backing);
            // The disk-to-datastore map is keyed by the base file name of the source disk.
            DatastoreHolder targetDatastore = new DatastoreHolder((String) ticket.getDisksMap().get(fileName), service.getServerConnection());

            VirtualDisk targetDisk = cloneVirtualDevice(disk, ticket);
            targetDisk.setBacking(targetBacking);

            if (targetDatastore.isStoragePod()) {
                // in sdrs mode you should keep fileName as empty string to select datastore automatically
                targetBacking.setFileName("");
                // The locator is built but not stored or returned, so it has no effect beyond this
                // block.
                PodDiskLocator diskLocator = new PodDiskLocator();
                diskLocator.setDiskId(targetDisk.getKey());
                diskLocator.setDiskBackingInfo(targetBacking);
            } else {
                // A bare "[name]" path lets the server place the file in that datastore's VM
                // folder.
                targetBacking.setFileName("[" + targetDatastore.getDatastoreName() + "]");
            }

            VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
            spec.setDevice(targetDisk);
            spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
            spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.CREATE);

            disksToRemove.add(spec);
            // Forces a reconfiguration even if the main spec would otherwise carry no changes.
            ticket.setForceReconfig(true);
        }
    }

    /**
     * Sets the final CPU count in its own reconfiguration. A count of 0 (unchanged) or 1 (already
     * in the spec) needs no call.
     */
    private static void assignDesiredCPUs(String vmMor, VmwareService service, PluginEventListener eventListener, int desiredCPUs) {
        if (desiredCPUs == 0 || desiredCPUs == 1) return;

        try {
            VirtualMachine replica = newObject(vmMor, service);

            PluginInfoService.getService().info(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK,
                    "Assign {0} CPUs to {1}", desiredCPUs, vmMor);
            final VirtualMachineConfigSpec cpuConfigSpec = new VirtualMachineConfigSpec();
            cpuConfigSpec.setNumCPUs(desiredCPUs);

            Task task =
                    new Task("ReconfigureVm") {
                        @Override
                        protected com.vmware.vim25.mo.Task action() throws RemoteException {
                            return replica.reconfigVM_Task(cpuConfigSpec);
                        }

                        @Override
                        protected ActionException translateException(Throwable thr, String message) {
                            if ((thr instanceof InvalidArgument) || (thr instanceof NumVirtualCpusExceedsLimit))
                                return new VmwareActionException(VmwareActionException.VmwareFailureReason.VCPUS_EXCEED_LIMIT, thr);
                            return super.translateException(thr, message);
                        }
                    };

            // A null stop token means this step cannot be cancelled through the ticket.
            task.execute(service, null);
        } catch (ActionException ex) {
            // Over-limit CPU counts also post a user notification, and the exception is logged
            // twice in that case.
            if (ex instanceof VmwareActionException && ((VmwareActionException) ex).getVmwareReason() == VmwareActionException.VmwareFailureReason.VCPUS_EXCEED_LIMIT) {
                eventListener.create(NotificationService.ID.joex129, null).post();
                PluginInfoService.getService().warn(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK, ex);
            }

            PluginInfoService.getService().warn(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK, ex);
        }
    }

    /**
     * Chooses the task to run: create for a new VM, otherwise reconfigure, using the Storage DRS
     * paths whenever disks still need placement.
     */
    private static Task getTask(Vm.OperationTicket ticket, VmwareService service, VirtualMachineConfigInfo targetConfig, VirtualMachineConfigSpec config, HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate)
            throws ActionException, RemoteException {

        Folder folder = getVmFolder(ticket.getVmFolder(), ticket.getDatacenter(), service);

        Task task;
        if (null == targetConfig) {
            // A new VM needs a files object; with a standard datastore only the "[name]" path is
            // given and the server picks the folder.
            config.setFiles(new VirtualMachineFileInfo());
            DatastoreHolder datastore = new DatastoreHolder(ticket.getDatastore(), service.getServerConnection());

            // CASE: target is standard datastore
            if (!datastore.isStoragePod() && disksToAllocate.isEmpty()) {
                config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
                task = createContainerTask(ticket, service, config, folder);
            }
            // CASE: target is Storage DRS datastore
            else {
                task = createStorageDrsTask(ticket, service, config, disksToAllocate, folder, datastore);
            }
        } else {
            // Pending pod disk placements force the SDRS reconfigure path, which skips the folder
            // move below.
            if (false == disksToAllocate.isEmpty()) {
                task = initReconfigureVmSdrsTask(ticket, service, config, disksToAllocate);
            } else {
                Folder currentVmFolder = null;
                // The current folder stays null when the parent is not a Folder, and the
                // comparison then decides whether to move.
                if (ticket.getVm() != null && ticket.getVm().getParent() instanceof Folder) {
                    currentVmFolder = (Folder) ticket.getVm().getParent();
                }
                boolean targetVmFolderChanged = Vm.isTargetVmFolderChanged(folder, currentVmFolder);
                if (targetVmFolderChanged) {
                    ManagedEntity[] managedEntities = {ticket.getVm()};
                    try {
                        // The move task is started but not awaited or checked; only a
                        // RemoteException raised when starting it fails the operation.
                        folder.moveIntoFolder_Task(managedEntities);
                    } catch (RemoteException ex) {
                        throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UPDATE_VM_FOLDER, ex);
                    }
                }
                task = initReconfigVmTask(ticket, config);
            }
        }

        return task;
    }
}
