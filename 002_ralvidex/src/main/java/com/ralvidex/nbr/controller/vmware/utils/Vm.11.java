package com.ralvidex.nbr.controller.vmware.utils;

import com.company.product.api.plugin.plugins.vmware.job.backup.StorageSnapshotInfo;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.PodDiskLocator;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualCdromRemotePassthroughBackingInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualE1000;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardLegacyNetworkBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualEthernetCardOpaqueNetworkBackingInfo;
import com.vmware.vim25.VirtualFloppy;
import com.vmware.vim25.VirtualFloppyRemoteDeviceBackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineVideoCard;
import com.vmware.vim25.VirtualPCIPassthrough;
import com.vmware.vim25.VirtualPrecisionClockSystemClockBackingInfo;
import com.vmware.vim25.VirtualSCSIPassthrough;
import com.vmware.vim25.VirtualSerialPort;
import com.vmware.vim25.VirtualSerialPortDeviceBackingInfo;
import com.vmware.vim25.VirtualSoundCard;
import com.vmware.vim25.VirtualSriovEthernetCard;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class Vm {
    public static class NicTicket {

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

        private String label;
        private String mac;
    }

    private static VirtualDeviceConfigSpec restoreDevice(
            VmwareBackup.Vm.Device backup,
            OperationTicket ticket,
            HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate,
            ArrayList<OptionValue> extraOptions,
            VmwareService service
    ) throws ActionException {
        VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
        spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);

        try {
            // The device class is rebuilt by reflection from the stored type name; an unknown name
            // ends up as a DEVICE_OPERATION failure below.
            VirtualDevice device = (VirtualDevice) Class.forName(backup.getType()).newInstance();

            // These device kinds are not recreated; returning null tells the caller to add no spec
            // for them.
            if (
                device instanceof VirtualSoundCard ||
                device instanceof VirtualSCSIPassthrough ||
                device instanceof VirtualPCIPassthrough
            ) {
                return null;
            }
            
            // Disks restore only if their normalized label is in the ticket's disk map; otherwise
            // the disk is skipped rather than failing the restore.
            if (device instanceof VirtualDisk) {
                String diskLabel = StringUtils.normalizeDiskLabel(backup.getDeviceInfo().getLabel());
                String originalFileName = ticket.getDisksMap().get(diskLabel);

                if (null == originalFileName) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Skipping disk with label \"{0}\"", new Object[]{backup.getDeviceInfo().getLabel()});
                    return null;
                }

                spec.setFileOperation(
                    VirtualDeviceConfigSpecFileOperation.CREATE
                );
            } else if (
                false == ticket.isFullRestore()
                &&
                device instanceof VirtualSriovEthernetCard
            ) {
                device = new VirtualE1000();
            }

            // Device attributes are restored before the NIC and video card adjustments below,
            // which override some of them.
            for (Attribute.VmwareAttributeDescriptor attr: Attribute.DEVICE_ATTRIBUTES) {
                Attribute.restore(attr, backup, device, ticket);
            }

            if (device instanceof VirtualEthernetCard) {
                // Generated MACs are cleared so the server assigns new ones; an empty address is
                // required with type "generated".
                if (ticket.shouldGenerateMac()) {
                    ((VirtualEthernetCard) device).setAddressType("generated");
                    ((VirtualEthernetCard) device).setMacAddress("");
                } else if (backup.hasMacAddress()) {
                    // The backed up MAC is kept, so the address type is "manual".
                    ((VirtualEthernetCard) device).setAddressType("manual");
                    // Disable the duplicate MAC check with an extra option.
                    injectNoCheckOption(device.getKey(), extraOptions);
                } else if (
                    backup.hasAddressType()
                    &&
                    backup.getAddressType().equals("generated")
                    &&
                    service.getApiType().equals("VirtualCenter")
                ) {
                    ((VirtualEthernetCard) device).setAddressType("assigned");
                }
            } else if (device instanceof VirtualMachineVideoCard) {
                // Video cards with automatic video RAM get 4MiB of video RAM.
                VirtualMachineVideoCard videoCard = (VirtualMachineVideoCard) device;
                // isUseAutoDetect returns a Boolean and may be null, so it is checked before
                // unboxing.
                if (null != videoCard.isUseAutoDetect() && videoCard.isUseAutoDetect()) {
                    // Default 4MiB of videoram:
                    videoCard.setVideoRamSizeInKB(4096L);

                    if (backup.hasDisplays()) {
                        // With auto-detect, a backed up display count is reset to one display.
                        videoCard.setNumDisplays(1);
                    }
                }
            }

            // Set device backing
            if (backup.hasBacking()) {
                VirtualDeviceBackingInfo backing = null;
                Class<?> backingClass = Class.forName(backup.getBacking().getType());

                // Network backings are rebuilt by restoreNicBacking, which takes the ticket and
                // service to map the network on the target.
                if (
                    backingClass.equals(VirtualEthernetCardDistributedVirtualPortBackingInfo.class) ||
                    backingClass.equals(VirtualEthernetCardOpaqueNetworkBackingInfo.class) ||
                    backingClass.equals(VirtualEthernetCardLegacyNetworkBackingInfo.class) ||
                    backingClass.equals(VirtualEthernetCardNetworkBackingInfo.class)
                ) {
                    backing = restoreNicBacking(
                        backingClass,
                        backup,
                        ticket,
                        service
                    );
                } else if (device instanceof VirtualCdrom) {
                    // CD-ROM, floppy and serial port backings are replaced with remote backings
                    // with an empty device name, so no host device path from the source is reused.
                    backing = new VirtualCdromRemotePassthroughBackingInfo();
                    ((VirtualCdromRemotePassthroughBackingInfo) backing).setDeviceName("");
                    ((VirtualCdromRemotePassthroughBackingInfo) backing).setExclusive(backup.getBacking().getExclusive());
                    ((VirtualCdromRemotePassthroughBackingInfo) backing).setUseAutoDetect(backup.getBacking().getUseAutoDetect());
                } else if (device instanceof VirtualFloppy) {
                    backing = new VirtualFloppyRemoteDeviceBackingInfo();
                    ((VirtualFloppyRemoteDeviceBackingInfo) backing).setDeviceName("");
                    ((VirtualFloppyRemoteDeviceBackingInfo) backing).setUseAutoDetect(backup.getBacking().getUseAutoDetect());
                } else if (device instanceof VirtualSerialPort) {
                    backing = new VirtualSerialPortDeviceBackingInfo();
                    ((VirtualSerialPortDeviceBackingInfo) backing).setDeviceName("");
                    ((VirtualSerialPortDeviceBackingInfo) backing).setUseAutoDetect(true);
                } else if (device instanceof VirtualDisk && VirtualDeviceFileBackingInfo.class.isAssignableFrom(backingClass)) {
                    // Disks are looked up by the base file UUID stored in the backup; a disk
                    // absent from the ticket is skipped.
                    DiskTicket diskTicket = ticket.getDiskTicket(
                        backup.getBacking().getDiskUuid()
                    );

                    if (null == diskTicket) {
                        PluginInfoService.getService().debug(
                            PluginInfoService.Component.WSDK, "Skipping disk with label \"{0}\" because it is not present in the operation ticket",
                            new Object[]{backup.getDeviceInfo().getLabel()}
                        );
                        return null;
                    }

                    // originalFileName is non-null because it is checked above in this function
                    DatastoreHolder datastoreHolder = new DatastoreHolder(
                        ticket.getDisksMap().get(
                            // Normalize disk's label using the same mechanism as during backup
                            // since labels may differ
                            StringUtils.normalizeDiskLabel(
                                backup.getDeviceInfo().getLabel()
                            )
                        ),
                        service.getServerConnection()
                    );

                    backing = restoreDiskBacking(backingClass, backup, datastoreHolder, ticket, service);

                    // We need to allocate disk if it is empty (fileName "")
                    String fileName = ((VirtualDeviceFileBackingInfo) backing).getFileName();
                    // An empty file name marks a disk that must be allocated; locators are grouped
                    // by datastore MOR value for a later allocation step.
                    if (fileName.isEmpty()) {
                        PodDiskLocator diskLocator = new PodDiskLocator();
                        diskLocator.setDiskId(device.getKey());
                        diskLocator.setDiskBackingInfo(backing);

                        // Creates the datastore's list on first use so later disks on the same
                        // datastore append to it.
                        if (null == disksToAllocate.get(datastoreHolder.getMor().getValue())) {
                            disksToAllocate.put(datastoreHolder.getMor().getValue(), new ArrayList<>());
                        }

                        disksToAllocate.get(datastoreHolder.getMor().getValue()).add(diskLocator);
                    }
                } else if (backingClass.equals(VirtualPrecisionClockSystemClockBackingInfo.class)) {
                    // We should proceed with null protocol for this type of backing:
                    backing = new VirtualPrecisionClockSystemClockBackingInfo();
                    ((VirtualPrecisionClockSystemClockBackingInfo) backing).setProtocol(null);
                } else {
                    // Any other backing is created from its class and filled by the backing
                    // attribute table.
                    backing = (VirtualDeviceBackingInfo) backingClass.newInstance();

                    for (Attribute.VmwareAttributeDescriptor attr: Attribute.BACKING_ATTRIBUTES) {
                        Attribute.restore(
                            attr,
                            backup.getBacking(),
                            backing,
                            ticket
                        );
                    }
                }

                // The backing is only set when the backup has one; otherwise the device keeps its
                // default.
                device.setBacking(backing);
            }

            spec.setDevice(device);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, e);
        }

        return spec;
    }

    /**
     * Serialises the snapshot's VM config into the ticket; always returns true, failures surface
     * as exceptions.
     */
    public static boolean backup(VirtualMachineSnapshot snapshot, OperationTicket ticket, VmwareService service, StorageSnapshotInfo storageSnapshotInfo) throws ActionException {
        ticket.setApiVersion(service.getApiVersion());

        VmwareBackup.Vm.Builder vmBuilder = VmwareBackup.Vm.newBuilder();

        VirtualMachineConfigInfo vmConfig = snapshot.getConfig();
        VmwareBackup.Vm.Config.Builder vmConfigBuilder = VmwareBackup.Vm.Config.newBuilder();

        // Set configuration info
        vmConfigBuilder.setVersion(vmConfig.getVersion());
        vmConfigBuilder.setNumCpus(vmConfig.getHardware().getNumCPU());
        vmConfigBuilder.setMemoryMb(vmConfig.getHardware().getMemoryMB());
        vmConfigBuilder.setTemplate(vmConfig.isTemplate());

        // Version strings are compared lexically, so "5.1" passes and "5.0" does not; a two-digit
        // major such as "10.0" would compare below "5.0".
        if (ticket.getApiVersion().compareTo("5.0") > 0) {
            if (null != vmConfig.getHardware().getNumCoresPerSocket()) {
                vmConfigBuilder.setNumCoresPerSocket(vmConfig.getHardware().getNumCoresPerSocket());
            }

            if (null != vmConfig.getHardware().isVirtualICH7MPresent()) {
                vmConfigBuilder.setVirtualIch7MPresent(vmConfig.getHardware().isVirtualICH7MPresent());
            }

            if (null != vmConfig.getHardware().isVirtualSMCPresent()) {
                vmConfigBuilder.setVirtualSmcPresent(vmConfig.getHardware().isVirtualSMCPresent());
            }
        }

        if (ticket.getApiVersion().compareTo("8.0.0.0") >= 0) {
            if (null != vmConfig.getHardware().getSimultaneousThreads()) {
                vmConfigBuilder.setSimultaneousThreads(vmConfig.getHardware().getSimultaneousThreads());
            }

            if (null != vmConfig.getHardware().getMotherboardLayout()) {
                vmConfigBuilder.setMotherboardLayout(vmConfig.getHardware().getMotherboardLayout());
            }

            if (null != vmConfig.getNumaInfo()) {
                VmwareBackup.Vm.Config.VirtualMachineVirtualNuma.Builder virtualNumaBuilder = VmwareBackup.Vm.Config.VirtualMachineVirtualNuma.newBuilder();

                if (vmConfig.getNumaInfo().getCoresPerNumaNode() != null) {
                    virtualNumaBuilder.setCoresPerNumaNode(vmConfig.getNumaInfo().getCoresPerNumaNode());
                }

                if (vmConfig.getNumaInfo().isVnumaOnCpuHotaddExposed() != null) {
                    virtualNumaBuilder.setExposeVnumaOnCpuHotadd(vmConfig.getNumaInfo().isVnumaOnCpuHotaddExposed());
                }

                vmConfigBuilder.setVirtualNuma(virtualNumaBuilder);
            }
        }

        // Back up config
        for (Attribute.VmwareAttributeDescriptor attr: Attribute.VM_ATTRIBUTES) {
            Attribute.backup(attr, vmConfig, vmConfigBuilder, ticket);
        }

        // When the snapshot has no vApp config, take it from the original VM.
        if (null == vmConfig.getVAppConfig() && null != ticket.getVm()) {
            VirtualMachineConfigInfo originalVmConfig = ticket.getVm().getConfig();

            if (null != originalVmConfig.getVAppConfig()) {
                Attribute.backup(
                    Attribute.findAttribute(Attribute.VM_ATTRIBUTES, "VAppConfig"),
                    originalVmConfig,
                    vmConfigBuilder,
                    ticket
                );
            }
        }

        vmBuilder.setConfig(vmConfigBuilder);

        // Back up extra options
        VmwareBackup.Vm.ExtraOption.Builder extraOptionBuilder = VmwareBackup.Vm.ExtraOption.newBuilder();

        for (OptionValue optionValue: vmConfig.getExtraConfig()) {
            String key = optionValue.getKey();

            // These options are not backed up
            if (key.equals("ralvidex.uuid") || key.equals("dataSetsMgr.vmStoreFile")) {
                continue;
            }

            extraOptionBuilder.setName(key);

            // Non-string values leave only the name set; clear() below keeps one option's value
            // from leaking into the next.
            if (null != optionValue.getValue() && optionValue.getValue() instanceof String) {
                extraOptionBuilder.setValue((String) optionValue.getValue());
            }

            vmBuilder.addExtraOption(extraOptionBuilder);
            extraOptionBuilder.clear();
        }

        for (VirtualDevice device: vmConfig.getHardware().getDevice()) {
            vmBuilder.addDevices(
                backupDevice(device, ticket, storageSnapshotInfo)
            );

            // Put MAC-address into the operation ticket
            if (device instanceof VirtualEthernetCard) {
                // Each NIC's label and MAC are recorded in the ticket during backup.
                ticket.addNic(
                    new NicTicket(
                        device.getDeviceInfo().getLabel(),
                        ((VirtualEthernetCard) device).getMacAddress()
                    )
                );
            }
        }

        // The whole VM description is stored as protobuf bytes in the ticket.
        ticket.setVmConfig(
            vmBuilder.build().toByteString()
        );

        return true;
    }

    public static void resolveRelatedFiles(VirtualMachineSnapshot vmSnapshot, OperationTicket ticket, VmwareService service, boolean isRunFullBackup) throws ActionException {
        ManagedEntity mo = ticket.getVm().getParent();
        String path = null;
        String folder = null;

        // Find the datacenter
        while (null != mo && false == mo.getMOR().getType().equals("Datacenter")) {
            mo = mo.getParent();
        }

        VirtualMachineConfigInfo vmConfig = vmSnapshot.getConfig();

        // Take the datastore and the folder from the VM config path.
        String vmConfigLocation = vmConfig.getFiles().getVmPathName();

        if (false == vmConfigLocation.startsWith("[")) {
            // Path has no datastore prefix
            path = vmConfigLocation;
            // Without a datastore prefix the whole location is used as the datastore name and the
            // folder is assumed to be named after the VM, with a trailing slash for concatenation.
            folder = vmConfig.getName() + '/';
        } else {
            // The datastore name sits between the leading "[" and the first "]"; for "[ds1]
            // vm/vm.vmx" this yields "ds1". A "[" with no "]" makes indexOf return -1 and
            // substring throw.
            path = vmConfigLocation.substring(1, vmConfigLocation.indexOf(']'));

            if (-1 == vmConfigLocation.lastIndexOf('/')) {
                // VM files are directly in the datastore root
                folder = "";
            } else {
                // VM files are in a subfolder
                folder = vmConfigLocation.substring(
                    vmConfigLocation.indexOf(']') + 2, vmConfigLocation.lastIndexOf('/') + 1
                );
            }
        }

        // Leaves the ticket's file map unchanged when no datacenter was found, so earlier file
        // tickets survive.
        if (
            null == mo ||
            null == path ||
            null == folder
        ) return;

        HashMap<String, FileTicket> mgrFileTickets = new HashMap<String, FileTicket>();

        for (OptionValue option : vmConfig.getExtraConfig()) {
            String key = option.getKey();

            // Only file names without a slash are fetched, because the path is built as folder +
            // value; an absolute or nested value would resolve wrongly. The cast assumes these
            // option values are Strings.
            if (
                (
                    key.equals("nvram")
                    ||
                    key.equals("bios440.filename")
                    ||
                    key.equals("dataSetsMgr.diskStoreFile")
                    ||
                    key.endsWith("bios.filename")
                ) &&
                false == ((String) option.getValue()).contains("/")
            ) {
                try {
                    ByteString targetFile = service.getFile(
                        mo.getName(),
                        path,
                        folder + (String) option.getValue()
                    );

                    if (null != targetFile) {
                        FileTicket fileTicket = null;

                        // Reuse the ticket of the previous operation to tell
                        // whether this file has changed since then.
                        if (ticket.getFiles().containsKey(key)) {
                            fileTicket = ticket.getFiles().get(key);
                        } else {
                            fileTicket = new FileTicket(key);
                        }

                        byte[] hashNew = HashUtils.hash(targetFile);
                        // Content is attached only on a full backup, for a file seen for the first
                        // time, or when the hash differs from the previous operation's; otherwise
                        // the ticket carries the hash alone.
                        if (
                            isRunFullBackup ||
                            null == fileTicket.getHash() ||
                            !HashUtils.test(hashNew, fileTicket.getHash())
                        ) {
                            fileTicket.setContent(
                                targetFile
                            );
                        }

                        // Now just put it into the map of operation ticket:
                        mgrFileTickets.put(
                            key,
                            fileTicket.setLabel(
                                (String) option.getValue()
                            ).setHashNew(hashNew)
                        );
                    }
                } catch (ActionException e) {
                    // A file that cannot be read is logged and skipped; it does not fail the whole
                    // operation.
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, e);
                }
            }
        }

        // Replaces rather than merges the file map.
        ticket.setFiles(mgrFileTickets);
    }

    public static void resolveDisks(VirtualMachineSnapshot vmSnapshot, OperationTicket ticket, StorageSnapshotInfo storageSnapshotInfo) {
        String baseFile = null;
        DiskTicket diskTicket = null;
        
        // API version of the server
        String apiVersion = vmSnapshot.getServerConnection()
                .getServiceInstance()
                .getServiceContent()
                .getAbout()
                .getApiVersion();

        // Go through disks and resolve their base files.
        for (VirtualDevice device: vmSnapshot.getConfig().getHardware().getDevice()) {
            if (
                false == device instanceof VirtualDisk
                ||
                false == ((VirtualDisk) device).getBacking() instanceof VirtualDeviceFileBackingInfo
            ) {
                continue;
            }

            VirtualDeviceFileBackingInfo backing = (VirtualDeviceFileBackingInfo) ((VirtualDisk) device).getBacking();

            baseFile = extractBaseFileName(backing);

            // With a storage snapshot the base file is mapped back to the original disk's file so
            // it matches ticket keys.
            if (isUseStorageSnapshot(storageSnapshotInfo))
                baseFile = extractOriginalBaseFile(baseFile, storageSnapshotInfo);

            // Skip independent disks and disks missing from the ticket.
            if (
                null == baseFile
                ||
                isIndependentDisk(backing)
                ||
                false == ticket.getDisksMap().containsKey(baseFile)
            ) {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Skipping disk \"{0}\"", new Object[]{baseFile});
                continue;
            }

            // The base file UUID lets a disk be matched after its base file was renamed.
            String diskBaseFileUuid = extractBaseFileUuid(backing, apiVersion);
            diskTicket = ticket.getDiskTicket(baseFile);

            // Remap the base file name when the disk is found
            // by its UUID under another name
            if (null == diskTicket && null != diskBaseFileUuid) {
                // Takes the first ticket with the same base file UUID; if two tickets share one,
                // which is picked depends on map iteration order.
                diskTicket = ticket
                    .getDisksTickets()
                    .values()
                    .stream()
                    .filter(
                        val -> diskBaseFileUuid.equals(
                            val.getBaseFileUuid()
                        )
                    ).findFirst()
                    .orElse(null);

                if (null != diskTicket) {
                    PluginInfoService.getService().warn(
                        PluginInfoService.Component.WSDK,
                        "Remapping disk {0} -> {1}",
                        new Object[]{diskTicket.getBaseFileName(), baseFile}
                    );

                    // Rekeys nothing in the map: only the stored base file name changes, while the
                    // ticket stays under its old key.
                    diskTicket.setBaseFileName(
                        baseFile
                    );
                }
            }

            // A disk never seen before gets a fresh random UUID, so its identity differs per run
            // until the ticket is kept.
            if (null == diskTicket) {
                diskTicket = new DiskTicket()
                    .setUuid(
                        UUID.randomUUID().toString()
                    )
                    .setBaseFileName(baseFile)
                ;

                ticket.setDiskTicket(
                    baseFile,
                    diskTicket
                );
            }

            diskTicket.setLatestFileName(
                backing.getFileName()
            ).setLabel(
                device.getDeviceInfo().getLabel()
            ).setDeviceKey(
                ((VirtualDisk) device).getKey()
            ).setChangeId(
                extractChangeId(backing)
            ).setBaseFileUuid(
                diskBaseFileUuid
            );

            // Skip initial CBT for disks on NFS
            if (
                new DatastoreHolder(
                    backing.getDatastore().getValue(),
                    vmSnapshot.getServerConnection()
                ).isNfs()
            ) {
                diskTicket.setShouldSkipInitialCbt(true);
            }

            // capacityInBytes is used from API 5.5 on when present; otherwise KB is scaled, e.g.
            // 2097152 KB gives 2147483648 bytes. The long multiplier avoids int overflow.
            if (
                apiVersion.compareTo("5.5") >= 0
                &&
                null != ((VirtualDisk) device).getCapacityInBytes()
            ) {
                diskTicket.setCapacity(
                    ((VirtualDisk) device).getCapacityInBytes()
                );
            } else {
                // Convert capacityInKB to capacityInBytes:
                diskTicket.setCapacity(
                    1024L * ((VirtualDisk) device).getCapacityInKB()
                );
            }
        }
    }
    
    public static void resolveLabeledDisks(
            VirtualMachineSnapshot vmSnapshot,
            HashMap<String, DiskState> resolvedLabeledDisks,
            StorageSnapshotInfo storageSnapshotInfo
    ) {
        // API version of the server
        String apiVersion = vmSnapshot.getServerConnection()
                .getServiceInstance()
                .getServiceContent()
                .getAbout()
                .getApiVersion();

        // Go through disks and resolve their base files.
        for (VirtualDevice device: vmSnapshot.getConfig().getHardware().getDevice()) {
            if (
                false == device instanceof VirtualDisk ||
                false == ((VirtualDisk) device).getBacking() instanceof VirtualDeviceFileBackingInfo
            ) {
                continue;
            }

            VirtualDisk virtualDisk = (VirtualDisk) device;
            VirtualDeviceFileBackingInfo backing = (VirtualDeviceFileBackingInfo) virtualDisk.getBacking();
            String baseFile = extractBaseFileName(backing);
            if (isUseStorageSnapshot(storageSnapshotInfo))
                baseFile = extractOriginalBaseFile(baseFile, storageSnapshotInfo);
            // Skip independent disks.
            if (
                null == baseFile ||
                isIndependentDisk(backing)
            ) {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Skipping disk \"{0}\"", new Object[]{baseFile});
                continue;
            }

            DiskState diskState = resolvedLabeledDisks.get(virtualDisk.getDeviceInfo().getLabel());
            // Disk states are keyed by device label, so two disks sharing a label share one state,
            // and a relabelled disk gets a new UUID.
            if (null == diskState) {
                diskState = new DiskState();
                diskState.setUuid(
                    UUID.randomUUID().toString()
                );

                resolvedLabeledDisks.put(
                    virtualDisk.getDeviceInfo().getLabel(),
                    diskState
                );
            }

            diskState.setSourceCurrent(
                backing.getFileName()
            ).setSourceBase(
                baseFile
            ).setLabel(
                virtualDisk.getDeviceInfo().getLabel()
            );
            diskState.setDeviceKey(
                virtualDisk.getKey()
            ).setChangeId(
                extractChangeId(backing)
            ).setSourceDiskUuid(
                extractBaseFileUuid(backing, apiVersion)
            );
            if (
                apiVersion.compareTo("5.5") >= 0 &&
                    null != virtualDisk.getCapacityInBytes()
            ) {
                diskState.setCapacity(
                    virtualDisk.getCapacityInBytes()
                );
            } else {
                // Convert capacityInKB to capacityInBytes:
                diskState.setCapacity(
                    1024L * virtualDisk.getCapacityInKB()
                );
            }
        }
    }

    /**
     * Records each NIC's label and MAC from the snapshot in the ticket; existing entries are not
     * removed.
     */
    public static void enumNics(
        VirtualMachineSnapshot vmSnapshot,
        OperationTicket ticket
    ) {
        for (VirtualDevice device: vmSnapshot.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualEthernetCard) {
                ticket.addNic(
                    new Vm.NicTicket(
                        device.getDeviceInfo().getLabel(),
                        ((VirtualEthernetCard) device).getMacAddress()
                    )
                );
            }
        }
    }
}
