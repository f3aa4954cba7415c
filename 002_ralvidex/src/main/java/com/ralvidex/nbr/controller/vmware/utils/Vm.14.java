package com.ralvidex.nbr.controller.vmware.utils;
import com.company.product.api.plugin.plugins.vmware.job.backup.StorageSnapshotInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.vmware.vim25.CryptoKeyId;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.PodDiskLocator;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

public class Vm {

    public static class NicTicket {
        private String label;
        private String mac;

        public NicTicket(String label, String mac) {
            this.label = label;
            this.mac = mac;
        }

        public String getLabel() {
            return label;
        }

        public NicTicket setLabel(String label) {
            this.label = label;
            return this;
        }

        public String getMac() {
            return mac;
        }

        public NicTicket setMac(String mac) {
            this.mac = mac;
            return this;
        }

    }

    public static ArrayList<String> buildConfig(String fileName, final String vmVersion, VmwareBackup.Vm vm, OperationTicket ticket, VmwareService service) throws ActionException {
        ticket.setApiVersion(service.getApiVersion());
        // The VM name goes inside a quoted .vmx value, so '|' is escaped first as "|7C" and then
        // '"' as "|22"; reversing the order would re-escape the '|' introduced for quotes.
        // Example: a"b|c becomes a|22b|7Cc.
        final String noPipeName = ticket.getName().replace("|", "|7C").replace("\"", "|22");
        ArrayList<String> config = new ArrayList<String>();
        config.add(".encoding = \"UTF-8\"");
        config.add("config.version = \"8\"");
        String version = vm.getConfig().getVersion();
        // An empty or missing version in the backup falls back to the caller's vmVersion; if that
        // is also null, startsWith below throws.
        if (null == version || version.isEmpty()) {
            version = vmVersion;
        }
        String versionNumber = version;
        // Strips the "vmx-" prefix and one leading zero so the hardware version is numeric:
        // "vmx-07" gives "7", "vmx-13" gives "13". Only one zero is removed.
        if (versionNumber.startsWith("vmx-0")) {
            versionNumber = versionNumber.substring(5);
        } else if (versionNumber.startsWith("vmx-")) {
            versionNumber = versionNumber.substring(4);
        }
        config.add("virtualHW.version = \"" + versionNumber + "\"");
        config.add("displayName = \"" + noPipeName + "\"");
        config.add("numvcpus = \"" + vm.getConfig().getNumCpus() + "\"");
        config.add("memsize = \"" + vm.getConfig().getMemoryMb() + "\"");
        // Plain string comparison of API versions, so "5.0" and above pass; it is lexical, not
        // numeric, and depends on the version strings sharing one format.
        if (ticket.getApiVersion().compareTo("5.0") >= 0) {
            if (vm.getConfig().hasNumCoresPerSocket()) {
                config.add("cpuid.coresPerSocket = \"" + vm.getConfig().getNumCoresPerSocket() + "\"");
            }
            if (vm.getConfig().hasVirtualIch7MPresent()) {
                config.add("ich7m.present = \"" + (vm.getConfig().getVirtualIch7MPresent() ? "TRUE" : "FALSE") + "\"");
            }
            if (vm.getConfig().hasVirtualSmcPresent()) {
                config.add("smc.present = \"" + (vm.getConfig().getVirtualSmcPresent() ? "TRUE" : "FALSE") + "\"");
            }
        }
        for (final Attribute.VmwareAttributeDescriptor attribute : Attribute.VM_ATTRIBUTES) {
            Attribute.record(attribute, vm.getConfig(), config, ticket);
        }
        for (int i = 0; i < vm.getDevicesCount(); ++i) {
            String busPrefix = "";
            String busType = "";
            if (vm.getDevices(i).hasControllerKey()) {
                // Finds the controller this device is attached to by matching its controller key
                // against every device key; the first match ends the search even when its type is
                // not a known bus, leaving the prefix empty.
                for (int j = 0; j < vm.getDevicesCount(); ++j) {
                    if (vm.getDevices(i).getControllerKey() == vm.getDevices(j).getKey()) {
                        // Type names are matched with contains, so the order matters wherever one
                        // type name could include another.
                        if (vm.getDevices(j).getType().contains("VirtualIDEController")) {
                            busPrefix = "ide" + vm.getDevices(j).getBusNumber();
                            busType = "ide";
                            break;
                        } else if (vm.getDevices(j).getType().contains("VirtualBusLogicController")) {
                            busPrefix = "scsi" + vm.getDevices(j).getBusNumber();
                            busType = "buslogic";
                            break;
                        } else if (vm.getDevices(j).getType().contains("VirtualSCSIController") || vm.getDevices(j).getType().contains("ParaVirtualSCSIController") || vm.getDevices(j).getType().contains("VirtualLsiLogicController") || vm.getDevices(j).getType().contains("VirtualLsiLogicSASController")) {
                            busPrefix = "scsi" + vm.getDevices(j).getBusNumber();
                            busType = "lsilogic";
                            break;
                        } else if (vm.getDevices(j).getType().contains("VirtualSATAController") || vm.getDevices(j).getType().contains("VirtualAHCIController")) {
                            busPrefix = "sata" + vm.getDevices(j).getBusNumber();
                            busType = "sata";
                            break;
                        } else if (vm.getDevices(j).getType().contains("VirtualNVMEController")) {
                            busPrefix = "nvme" + vm.getDevices(j).getBusNumber();
                            busType = "nvme";
                            break;
                        }
                        break;
                    }
                }
            }
            recordDevice(vm.getDevices(i), busPrefix, busType, config, ticket, service);
        }
        for (int i = 0; i < vm.getExtraOptionCount(); ++i) {
            String key = vm.getExtraOption(i).getName();
            // File-bound options are rewritten to point at files named after the new VM rather
            // than copied from the source.
            if (key.equals("nvram")) {
                config.add("nvram = \"" + fileName + ".nvram\"");
            } else if (key.contains("dataSetsMgr.diskStoreFile")) {
                config.add("dataSetsMgr.diskStoreFile = \"" + fileName + ".dsd\"");
            } else if (key.equals("sched.swap.derivedName") || key.startsWith("pciPassthru") || key.startsWith("scsiPassthru") || key.endsWith(".uptCompatibility") || key.endsWith(".checkMACAddress") || key.equals("encryption.bundle") || key.equals("dataSetsMgr.vmStoreFile") || (false == ticket.isFullRestore() && Cbt.testExtraOption(key)) || (ticket.isFullRestore() && key.equals("uuid.action"))) {
                // skipped option
            } else {
                // An extra option is added only if no earlier line already sets the same key,
                // compared case-insensitively, so values produced by hardware, attributes or
                // devices win over copied extra options.
                boolean unique = true;
                String prefix = key.toLowerCase() + " =";
                for (int j = 0; unique && j < config.size(); ++j) {
                    unique = unique && (false == config.get(j).toLowerCase().startsWith(prefix));
                }
                if (unique) {
                    config.add(key + " = \"" + vm.getExtraOption(i).getValue() + "\"");
                }
            }
        }
        // A new random identifier per build, so every generated config differs even for the same
        // backup; backup() skips this key so it is never carried over.
        config.add("ralvidex.uuid = \"" + UUID.randomUUID().toString() + "\"");
        if (ticket.isFullRestore()) {
            config.add("uuid.action = \"create\"");
        }
        // Removes exact duplicate lines, ignoring case, keeping the first occurrence; i only
        // advances when nothing is removed, because removal shifts the next line into position i.
        // Quadratic in the number of lines.
        for (int i = 0; i < config.size(); ) {
            boolean match = false;
            String pattern = config.get(i).toLowerCase();
            for (int j = 0; false == match && j < i; ++j) {
                if (config.get(j).toLowerCase().equals(pattern)) {
                    match = true;
                }
            }
            if (match) {
                config.remove(i);
            } else {
                ++i;
            }
        }
        return config;
    }

    /**
     * Fills the target base and latest file names of each disk ticket from the live VM, matched by
     * device key; names already set are kept.
     */
    public static void remapTargetDisks(String vmMor, OperationTicket ticket, final VmwareService service) throws ActionException {
        VirtualMachine vm = newObject(vmMor, service);
        // A freshly created VM may report no config yet, so this retries once after 15 seconds
        // before failing. An interrupt during the wait is swallowed and the retry still runs.
        if (null == vm.getConfig()) {
            PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, "Empty VM config, will retry in 15s");
            try {
                Thread.sleep(15000);
            } catch (InterruptedException e) {
            }
            vm = newObject(vmMor, service);
        }
        if (null == vm.getConfig()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Empty VM config");
        }
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (false != (device instanceof VirtualDisk) && false != (((VirtualDisk) device).getBacking() instanceof VirtualDeviceFileBackingInfo)) {
                for (DiskTicket disk : ticket.getDisksTickets().values()) {
                    if (disk.getDeviceKey() == device.getKey()) {
                        if (null == disk.getTargetBaseFileName()) {
                            disk.setTargetBaseFileName(Vm.extractBaseFileName((VirtualDeviceFileBackingInfo) ((VirtualDisk) device).getBacking()));
                        }
                        if (null == disk.getTargetLatestFileName()) {
                            disk.setTargetLatestFileName(((VirtualDeviceFileBackingInfo) ((VirtualDisk) device).getBacking()).getFileName());
                        }
                    }
                }
            }
        }
    }

    /**
     * True if any file-backed disk on the VM uses one of the given file names. Any error is logged
     * and reported as false.
     */
    public static boolean testHotAdd(String vmMor, Collection<String> disks, final VmwareService service) {
        try {
            VirtualMachineConfigInfo config = newObject(vmMor, service).getConfig();
            if (null == config) {
                return false;
            }
            for (VirtualDevice device : config.getHardware().getDevice()) {
                if (device instanceof VirtualDisk && ((VirtualDisk) device).getBacking() instanceof VirtualDeviceFileBackingInfo && disks.contains(((VirtualDeviceFileBackingInfo) ((VirtualDisk) device).getBacking()).getFileName())) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.WSDK, ex);
            return false;
        }
    }

    public static void restoreDisks(String vmMor, VmwareBackup.Vm vm, OperationTicket ticket, final VmwareService service) throws ActionException {
        VirtualMachine vm2 = newObject(vmMor, service);
        VirtualMachineConfigInfo config = vm2.getConfig();
        if (null == config) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Empty VM config");
        }
        // Only disk devices from the backup are turned into change specs; other device types are
        // instantiated just to test their class and then ignored.
        final ArrayList<VirtualDeviceConfigSpec> devices = new ArrayList<VirtualDeviceConfigSpec>(vm.getDevicesCount());
        HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate = new HashMap<String, ArrayList<PodDiskLocator>>();
        for (int i = 0; i < vm.getDevicesCount(); ++i) {
            VmwareBackup.Vm.Device deviceTicket = vm.getDevices(i);
            VirtualDevice device;
            try {
                // The device type string must be a fully qualified class with a no-argument
                // constructor; any failure here is reported as a device operation error.
                device = (VirtualDevice) (Class.forName(deviceTicket.getType())).newInstance();
            } catch (Throwable t) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, t);
            }
            if (device instanceof VirtualDisk) {
                VirtualDeviceConfigSpec spec = restoreDevice(vm.getDevices(i), ticket, disksToAllocate, null, service);
                if (null != spec) {
                    devices.add(spec);
                }
            }
        }
        final VirtualMachine vmf = vm2;
        Task task = new Task("createRDMDisks") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
                spec.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));
                return vmf.reconfigVM_Task(spec);
            }
        };
        task.execute(service, null);
        // Target file names are read back only after the reconfigure succeeds, because the new
        // disk files exist only then.
        if (task.isSuccess()) {
            remapTargetDisks(vmMor, ticket, service);
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Cannot create RDM disks");
        }
    }

    /**
     * Detaches disks whose backing file name is in the given collection. Returns true when nothing
     * matches, and also when the VM no longer exists, since there is then nothing left to clean.
     */
    public static boolean cleanupHotAdd(String vmMor, Collection<String> disks, final VmwareService service) {
        try {
            VirtualMachine vm = newObject(vmMor, service);
            VirtualMachineConfigInfo config = vm.getConfig();
            if (null == config) {
                return false;
            }
            final ArrayList<VirtualDeviceConfigSpec> toRemove = new ArrayList<VirtualDeviceConfigSpec>();
            for (VirtualDevice device : config.getHardware().getDevice()) {
                if (false != (device instanceof VirtualDisk) && false != (((VirtualDisk) device).getBacking() instanceof VirtualDeviceFileBackingInfo) && disks.contains(((VirtualDeviceFileBackingInfo) ((VirtualDisk) device).getBacking()).getFileName())) {
                    VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                    spec.setDevice(device);
                    spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
                    toRemove.add(spec);
                }
            }
            if (toRemove.isEmpty()) {
                return true;
            }
            final VirtualMachine vm2 = vm;
            Task task = new Task("CleanupHotAddDisks") {
                @Override
                protected com.vmware.vim25.mo.Task action() throws RemoteException {
                    VirtualMachineConfigSpec cleanup = new VirtualMachineConfigSpec();
                    cleanup.setDeviceChange(toRemove.toArray(new VirtualDeviceConfigSpec[0]));
                    return vm2.reconfigVM_Task(cleanup);
                }
            };
            task.execute(service, null);
            if (false == task.isSuccess()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.WSDK, ex);
            // A missing VM counts as already cleaned up.
            if ((Object) ex.getCause() instanceof ManagedObjectNotFound) {
                return true;
            }
            return false;
        }
    }

    /**
     * Treats the VM as flash booted when any disk is an RDM; the config must be present or this
     * throws.
     */
    public static boolean isFlashBooted(String vmMor, VmwareService service) throws ActionException {
        VirtualMachine vm = newObject(vmMor, service);
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualDisk && ((VirtualDisk) device).getBacking() instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                return true;
            }
        }
        return false;
    }

    /**
     * A VM counts as encrypted if it has its own key id or any flat, SE sparse or sparse disk
     * carries a key id; other backing types are not checked.
     */
    public static boolean isEncrypted(VirtualMachine vm) throws ActionException {
        if (null != vm.getConfig().getKeyId()) {
            return true;
        }
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (false != (device instanceof VirtualDisk)) {
                CryptoKeyId key = null;
                if (((VirtualDisk) device).getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                    key = ((VirtualDiskFlatVer2BackingInfo) ((VirtualDisk) device).getBacking()).getKeyId();
                } else if (((VirtualDisk) device).getBacking() instanceof VirtualDiskSeSparseBackingInfo) {
                    key = ((VirtualDiskSeSparseBackingInfo) ((VirtualDisk) device).getBacking()).getKeyId();
                } else if (((VirtualDisk) device).getBacking() instanceof VirtualDiskSparseVer2BackingInfo) {
                    key = ((VirtualDiskSparseVer2BackingInfo) ((VirtualDisk) device).getBacking()).getKeyId();
                }
                if (null != key && null != key.getKeyId()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isEncrypted(String vmMor, final VmwareService service) throws ActionException {
        return isEncrypted(newObject(vmMor, service));
    }

    /**
     * Uses the given folder when it exists; a null id or a not-found error falls back to the
     * datacenter's VM folder. Other errors fail the action.
     */
    public static Folder getVmFolder(String folderMorId, String datacenterMorId, VmwareService service) throws ActionException {
        ManagedObjectReference mor = new ManagedObjectReference();
        Folder folder = null;
        // Get folder
        if (folderMorId != null) {
            try {
                mor.setType("Folder");
                mor.setValue(folderMorId);
                folder = new Folder(service.getServerConnection(), mor);
                // Any property read forces a server round trip, which fails if the reference
                // points at nothing.
                folder.getOverallStatus(); // Checking if the folder exist
            } catch (Exception ex) {
                if ((Object) ex.getCause() instanceof ManagedObjectNotFound) {
                    // folder not found - fall back to the datacenter VM folder
                    folder = null;
                } else {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
                }
            }
        }
        // Get datacenter
        if (folder == null) {
            try {
                mor.setType("Datacenter");
                mor.setValue(datacenterMorId);
                Datacenter datacenter = new Datacenter(service.getServerConnection(), mor);
                folder = datacenter.getVmFolder();
            } catch (RemoteException ex) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
            }
        }
        return folder;
    }

    private static String extractOriginalBaseFile(String baseFile, StorageSnapshotInfo storageSnapshotInfo) {
        if (baseFile != null && storageSnapshotInfo != null) {
            // map the snapshot datastore name back to the original datastore name
            return baseFile.replace(storageSnapshotInfo.getSnapshotDatastore(), storageSnapshotInfo.getOriginalDatastore());
        }
        return baseFile;
    }

    private static boolean isUseStorageSnapshot(StorageSnapshotInfo storageSnapshotInfo) {
        return storageSnapshotInfo != null;
    }

    public static boolean backup(VirtualMachine vm, OperationTicket ticket, VmwareService service) throws ActionException {
        ticket.setApiVersion(service.getApiVersion());
        VmwareBackup.Vm.Builder backup = VmwareBackup.Vm.newBuilder();
        VirtualMachineConfigInfo sourceConfig = vm.getConfig();
        VmwareBackup.Vm.Config.Builder config = VmwareBackup.Vm.Config.newBuilder();
        config.setVersion(sourceConfig.getVersion());
        config.setNumCpus(sourceConfig.getHardware().getNumCPU());
        config.setMemoryMb(sourceConfig.getHardware().getMemoryMB());
        config.setTemplate(sourceConfig.isTemplate());
        // Strict comparison, so unlike buildConfig these fields are not captured when the API
        // version is exactly "5.0".
        if (ticket.getApiVersion().compareTo("5.0") > 0) {
            if (null != sourceConfig.getHardware().getNumCoresPerSocket()) {
                config.setNumCoresPerSocket(sourceConfig.getHardware().getNumCoresPerSocket());
            }
            if (null != sourceConfig.getHardware().isVirtualICH7MPresent()) {
                config.setVirtualIch7MPresent(sourceConfig.getHardware().isVirtualICH7MPresent());
            }
            if (null != sourceConfig.getHardware().isVirtualSMCPresent()) {
                config.setVirtualSmcPresent(sourceConfig.getHardware().isVirtualSMCPresent());
            }
        }
        if (ticket.getApiVersion().compareTo("8.0.0.0") >= 0) {
            if (null != sourceConfig.getHardware().getSimultaneousThreads()) {
                config.setSimultaneousThreads(sourceConfig.getHardware().getSimultaneousThreads());
            }
            if (null != sourceConfig.getHardware().getMotherboardLayout()) {
                config.setMotherboardLayout(sourceConfig.getHardware().getMotherboardLayout());
            }
            if (null != sourceConfig.getNumaInfo()) {
                VmwareBackup.Vm.Config.VirtualMachineVirtualNuma.Builder info = VmwareBackup.Vm.Config.VirtualMachineVirtualNuma.newBuilder();
                if (sourceConfig.getNumaInfo().getCoresPerNumaNode() != null) {
                    info.setCoresPerNumaNode(sourceConfig.getNumaInfo().getCoresPerNumaNode());
                }
                if (sourceConfig.getNumaInfo().isVnumaOnCpuHotaddExposed() != null) {
                    info.setExposeVnumaOnCpuHotadd(sourceConfig.getNumaInfo().isVnumaOnCpuHotaddExposed());
                }
                config.setVirtualNuma(info);
            }
        }
        for (final Attribute.VmwareAttributeDescriptor attribute : Attribute.VM_ATTRIBUTES) {
            Attribute.backup(attribute, sourceConfig, config, ticket);
        }
        // When this config has no vApp settings, such as a snapshot view, they are taken from the
        // ticket's VM so they are not lost.
        if (null == sourceConfig.getVAppConfig() && null != ticket.getVm()) {
            VirtualMachineConfigInfo vmConfig = ticket.getVm().getConfig();
            if (null != vmConfig.getVAppConfig()) {
                Attribute.backup(Attribute.findAttribute(Attribute.VM_ATTRIBUTES, "VAppConfig"), vmConfig, config, ticket);
            }
        }
        backup.setConfig(config);
        VmwareBackup.Vm.ExtraOption.Builder extra = VmwareBackup.Vm.ExtraOption.newBuilder();
        for (OptionValue option : sourceConfig.getExtraConfig()) {
            String key = option.getKey();
            // The per-build identifier and the store file pointer are not carried into the backup;
            // buildConfig writes them fresh.
            if (key.equals("ralvidex.uuid") || key.equals("dataSetsMgr.vmStoreFile")) {
                continue;
            }
            extra.setName(key);
            // Non-string values keep no value; the option is still recorded by name.
            if (null != option.getValue() && option.getValue() instanceof String) {
                extra.setValue((String)option.getValue());
            }
            backup.addExtraOption(extra);
            // The builder is reused for every option and must be cleared after each add so fields
            // do not leak into the next one.
            extra.clear();
        }
        for (VirtualDevice device :  sourceConfig.getHardware().getDevice()) {
            backup.addDevices(backupDevice(device, ticket, null));
            if (device instanceof VirtualEthernetCard) {
                // NICs are recorded with their label and MAC so they can be matched again on
                // restore.
                ticket.addNic(new NicTicket(device.getDeviceInfo().getLabel(), ((VirtualEthernetCard)device).getMacAddress()));
            }
        }
        ticket.setVmConfig(backup.build().toByteString());
        return true;
    }

}
