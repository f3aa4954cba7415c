package com.ralvidex.nbr.controller.vmware.utils;
import com.company.product.api.plugin.plugins.vmware.job.backup.StorageSnapshotInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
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
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualEthernetCardOpaqueNetworkBackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Vm {
    public static boolean reconfig(String vmMor, String name, Map<String, String> vnicMapping, boolean shouldGenerateMac, VmwareService service, IStopToken stopToken, String configParam, RecoveryState state, VmwareJobTicket ticket) throws ActionException {
        VirtualMachine vm = newObject(vmMor, service);
        // The name is escaped before it is compared with the VM's current name, so the comparison
        // and setName both use the escaped form.
        name = StringUtils.escapeUrlChars(name);
        VirtualMachineConfigInfo sourceConfig = vm.getConfig();
        // When a journal config is given, the VM is rebuilt from that decoded config through the
        // failover path. The local NIC reconfiguration below is skipped, and vnicMapping and
        // shouldGenerateMac are not used on this path.
        if (configParam != null) {
            try {
                VmRecoveryJob recoveryJob = ticket.getReplicaRecoveryJob();
                VirtualMachineConfigInfo sourceConfigFromJournalService = RealtimeReplicationUtils.decodeVmConfig(configParam);
                PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "Failover recover get config from Journal file: {0}", new Object[]{sourceConfigFromJournalService});
                VirtualDevice[] devices = sourceConfigFromJournalService.getHardware().getDevice();
                Map<String, String> disksMapping = new HashMap<>();
                // Every disk in the journal config is mapped to its own base file name, so each
                // disk keeps its file name on failover.
                for (VirtualDevice virtualDevice : devices) {
                    if (virtualDevice instanceof VirtualDisk) {
                        VirtualDisk disk = (VirtualDisk) virtualDevice;
                        String fileName = extractBaseFileName(disk.getBacking());
                        disksMapping.put(fileName, fileName);
                    }
                }
                OperationTicket replicationTicket = new OperationTicket().setName(recoveryJob.getTargetVmName()).setVersionChanged(state.isVersionChanged()).setNicsMap(recoveryJob.getMappingInfo().getVnicMapping()).setDisksMap(disksMapping).setStopToken(ticket.getStopToken()).setEventListener(ticket.getEvent());
                // The source VM is attached only when the recovery job names one, and it is
                // resolved against the ticket's source connection rather than the target service.
                if (null != recoveryJob.getSourceVm()) {
                    replicationTicket.setVm(newObject(recoveryJob.getSourceVm().getIdentifier(), ticket.getVmwareSource()));
                }
                replicateFailover(sourceConfigFromJournalService, replicationTicket, service, service.getServerConnection());
                return true;
            } catch (Exception e) {
                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Re-config of RTR cannot perform: {0}", new Object[]{e.getMessage()});
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Re-config of RTR cannot perform: " + e.getMessage());
            }
        } else {
            VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
            ArrayList<VirtualDeviceConfigSpec> devices = new ArrayList<>(sourceConfig.getHardware().getDevice().length);

            for (VirtualDevice device : sourceConfig.getHardware().getDevice()) {
                if (device instanceof VirtualEthernetCard) {
                    VirtualEthernetCard nic = (VirtualEthernetCard) device;
                    String macAddress = nic.getMacAddress();
                    // Only NICs whose MAC appears in vnicMapping are touched. A key mapped to null
                    // is kept on purpose, and it means the NIC should be disconnected from any
                    // known network.
                    if (false != vnicMapping.containsKey(macAddress)) {
                        NetworkHolder networkHolder = new NetworkHolder(vnicMapping.get(macAddress), service.getServerConnection());
                        // A non-null target that cannot be resolved is logged and that NIC is left
                        // unchanged. The other NICs are still processed.
                        if (null != vnicMapping.get(macAddress) && null == networkHolder.getNetwork()) {
                            PluginInfoService.getService().error(PluginInfoService.Component.WSDK, "Failed to get Network/DistributedVirtualPortgroup object for MOR \"{0}\"", new Object[]{vnicMapping.get(macAddress)});
                        } else {
                            // A null mapping casts the backing to a standard network backing. This
                            // assumes the NIC currently has one; a distributed or opaque backing
                            // would throw ClassCastException here.
                            if (null == vnicMapping.get(macAddress)) {
                                VirtualEthernetCardNetworkBackingInfo newBacking = (VirtualEthernetCardNetworkBackingInfo) nic.getBacking();
                                newBacking.setDeviceName("4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5");
                                newBacking.setUseAutoDetect(true);
                                nic.setBacking(newBacking);
                            } else if (nic.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
                                VirtualEthernetCardNetworkBackingInfo backing = (VirtualEthernetCardNetworkBackingInfo) nic.getBacking();
                                if (networkHolder.isDistributedPortgroup()) {
                                    VirtualEthernetCardDistributedVirtualPortBackingInfo newBacking = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
                                    DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
                                    port.setPortgroupKey(networkHolder.getPortgroup().getKey());
                                    port.setSwitchUuid(networkHolder.getDistributedSwitch().getUuid());
                                    newBacking.setPort(port);
                                    nic.setBacking(newBacking);
                                } else if (networkHolder.isOpaqueNetwork()) {
                                    VirtualEthernetCardOpaqueNetworkBackingInfo newBacking = new VirtualEthernetCardOpaqueNetworkBackingInfo();
                                    newBacking.setOpaqueNetworkId(networkHolder.getOpaqueNetworkId());
                                    newBacking.setOpaqueNetworkType(networkHolder.getOpaqueNetworkType());
                                    nic.setBacking(newBacking);
                                } else {
                                    // When the NIC is already on the target network, no edit spec
                                    // is added unless MACs are regenerated. The same rule applies
                                    // to the matching-portgroup and matching-opaque-network checks
                                    // below. This keeps devices empty so that an unchanged VM can
                                    // skip reconfiguration.
                                    if (backing.getDeviceName().equals(networkHolder.getNetwork().getName())) {
                                        if (false == shouldGenerateMac) {
                                            continue;
                                        }
                                    } else {
                                        backing.setDeviceName(networkHolder.getNetwork().getName());
                                        backing.setNetwork(networkHolder.getMor());
                                    }
                                }
                            } else if (nic.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
                                VirtualEthernetCardDistributedVirtualPortBackingInfo backing = (VirtualEthernetCardDistributedVirtualPortBackingInfo) nic.getBacking();
                                if (networkHolder.isDistributedPortgroup()) {
                                    if (backing.getPort().getPortgroupKey().equals(networkHolder.getPortgroup().getKey())) {
                                        if (false == shouldGenerateMac) {
                                            continue;
                                        }
                                    } else {
                                        DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
                                        port.setPortgroupKey(networkHolder.getPortgroup().getKey());
                                        port.setSwitchUuid(networkHolder.getDistributedSwitch().getUuid());
                                        backing.setPort(port);
                                    }
                                } else if (networkHolder.isOpaqueNetwork()) {
                                    VirtualEthernetCardOpaqueNetworkBackingInfo newBacking = new VirtualEthernetCardOpaqueNetworkBackingInfo();
                                    newBacking.setOpaqueNetworkId(networkHolder.getOpaqueNetworkId());
                                    newBacking.setOpaqueNetworkType(networkHolder.getOpaqueNetworkType());
                                    nic.setBacking(newBacking);
                                } else {
                                    VirtualEthernetCardNetworkBackingInfo newBacking = new VirtualEthernetCardNetworkBackingInfo();
                                    newBacking.setDeviceName(networkHolder.getNetwork().getName());
                                    newBacking.setNetwork(networkHolder.getMor());
                                    newBacking.setUseAutoDetect(true);
                                    nic.setBacking(newBacking);
                                }
                            } else {
                                // Backings other than standard, distributed or opaque are logged
                                // and left out of the spec. An unknown NIC type therefore never
                                // aborts the reconfiguration.
                                if (!(nic.getBacking() instanceof VirtualEthernetCardOpaqueNetworkBackingInfo)) {
                                    PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "VM with unsupported nic type: {0}", new Object[]{nic.getBacking().getClass().getName()});
                                    continue;
                                }

                                VirtualEthernetCardOpaqueNetworkBackingInfo backing = (VirtualEthernetCardOpaqueNetworkBackingInfo) nic.getBacking();
                                if (networkHolder.isOpaqueNetwork()) {
                                    if (backing.getOpaqueNetworkId().equals(networkHolder.getOpaqueNetworkId()) && backing.getOpaqueNetworkType().equals(networkHolder.getOpaqueNetworkType())) {
                                        if (false == shouldGenerateMac) {
                                            continue;
                                        }
                                    } else {
                                        backing.setOpaqueNetworkId(networkHolder.getOpaqueNetworkId());
                                        backing.setOpaqueNetworkType(networkHolder.getOpaqueNetworkType());
                                    }
                                } else if (networkHolder.isDistributedPortgroup()) {
                                    VirtualEthernetCardDistributedVirtualPortBackingInfo newBacking = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
                                    DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
                                    port.setPortgroupKey(networkHolder.getPortgroup().getKey());
                                    port.setSwitchUuid(networkHolder.getDistributedSwitch().getUuid());
                                    newBacking.setPort(port);
                                    nic.setBacking(newBacking);
                                } else {
                                    VirtualEthernetCardNetworkBackingInfo newBacking = new VirtualEthernetCardNetworkBackingInfo();
                                    newBacking.setDeviceName(networkHolder.getNetwork().getName());
                                    newBacking.setNetwork(networkHolder.getMor());
                                    newBacking.setUseAutoDetect(true);
                                    nic.setBacking(newBacking);
                                }
                            }

                            // An empty MAC with the Generated address type asks vSphere to assign
                            // a new address on EDIT.
                            if (shouldGenerateMac) {
                                nic.setAddressType("Generated");
                                nic.setMacAddress("");
                            }

                            VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                            spec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
                            spec.setDevice(nic);
                            devices.add(spec);
                        }
                    }
                }
            }

            // The reconfigure task runs only if some NIC changed or the name differs. Otherwise
            // the method returns true without calling vSphere.
            if (!devices.isEmpty() || !vm.getConfig().getName().equals(name)) {
                if (false == vm.getConfig().getName().equals(name)) {
                    config.setName(name);
                }

                if (false == devices.isEmpty()) {
                    config.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));
                }

                // The spec is copied into an effectively final local because the anonymous Task
                // captures it.
                VirtualMachineConfigSpec finalConfig = config;
                Task task = new Task("ReconfigureVm") {
                    protected com.vmware.vim25.mo.Task action() throws RemoteException {
                        return vm.reconfigVM_Task(finalConfig);
                    }
                };
                PluginInfoService.getService().info(PluginInfoService.Component.WSDK, "Re-cofig is called...", new Object[0]);
                task.execute(service, stopToken);
                return task.isSuccess();
            } else {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Skipping VM reconfig since nothing is to be changed in VM", new Object[0]);
                return true;
            }
        }
    }

    public static boolean powerOn(VirtualMachine vm, VmwareService service, IStopToken stopToken) throws ActionException {
        Task task = new Task("PowerOnVm") {
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return vm.powerOnVM_Task(null);
            }
        };
        task.execute(service, stopToken);
        return task.isSuccess();
    }

    public static boolean powerOff(ManagedObjectReference vmMor, boolean fast, VmwareService service, IStopToken stopToken) throws ActionException {
        final VirtualMachine vm = newObject(vmMor.getValue(), service);
        Task task = new Task("PowerOffVm") {
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return vm.powerOffVM_Task();
            }
        };
        // A fast power-off uses an idle timeout of 300 and a completion timeout of 900. Otherwise
        // the Task defaults apply.
        if (fast) {
            task.setIdleTimeout(300).setCompletionTimeout(900);
        }

        task.execute(service, stopToken);
        return task.isSuccess();
    }

    private static VmwareBackup.Vm.Device.Builder backupDevice(VirtualDevice device, OperationTicket ticket, StorageSnapshotInfo storageSnapshotInfo) throws ActionException {
        VmwareBackup.Vm.Device.Builder backup = VmwareBackup.Vm.Device.newBuilder();
        backup.setType(device.getClass().getName());
        for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
            Attribute.backup(attribute, device, backup, ticket);
        }

        if (null != device.getBacking()) {
            VirtualDeviceBackingInfo backing = device.getBacking();
            VmwareBackup.Vm.Backing.Builder backupBacking = VmwareBackup.Vm.Backing.newBuilder();
            backupBacking.setType(backing.getClass().getName());
            String baseFile;
            // Only these disk backing types are treated as file-backed disks that get a disk
            // ticket. Every other backing is still recorded through BACKING_ATTRIBUTES.
            if (backing instanceof VirtualDiskFlatVer1BackingInfo || backing instanceof VirtualDiskFlatVer2BackingInfo || backing instanceof VirtualDiskSparseVer1BackingInfo || backing instanceof VirtualDiskSparseVer2BackingInfo || backing instanceof VirtualDiskSeSparseBackingInfo || backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                baseFile = extractBaseFileName((VirtualDeviceFileBackingInfo) backing);
                // With a storage snapshot, the file seen on the VM is mapped back to the original
                // base file. A null result from that mapping fails the backup instead of creating
                // a ticket under a null key.
                if (isUseStorageSnapshot(storageSnapshotInfo)) {
                    baseFile = extractOriginalBaseFile(baseFile, storageSnapshotInfo);
                }
                if (null == baseFile) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Failed to extract base file name...");
                }

                String diskUuid = extractBaseFileUuid(backing, ticket.getApiVersion());
                // Disk tickets are looked up by base file name first. If none matches and the
                // backing has a UUID, the first ticket with the same base file UUID is reused and
                // renamed to the current base file. This keeps the disk's ticket UUID stable when
                // a disk file is renamed between runs.
                Vm.DiskTicket disk = (DiskTicket)ticket.getDisksTickets().get(baseFile);
                if (null == disk && null != diskUuid) {
                    disk = (Vm.DiskTicket) ticket.getDisksTickets().values().stream().filter((val) -> {
                        return diskUuid.equals(val.getBaseFileUuid());
                    }).findFirst().orElse(null);
                    if (null != disk) {
                        PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Remapping disk {0} -> {1}", new Object[]{disk.getBaseFileName(), baseFile});
                        disk.setBaseFileName(baseFile);
                    }
                }

                // Only a disk seen for the first time gets a fresh random ticket UUID, stored
                // under its base file name. Later devices with the same base file share that
                // ticket.
                if (null == disk) {
                    disk = new Vm.DiskTicket().setUuid(UUID.randomUUID().toString()).setBaseFileName(baseFile).setBaseFileUuid(diskUuid);
                    ticket.getDisksTickets().put(baseFile, disk);
                }

                backupBacking.setDiskUuid(disk.getUuid());
            }

            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.BACKING_ATTRIBUTES) {
                Attribute.backup(attribute, backing, backupBacking, ticket);
            }

            backup.setBacking(backupBacking);
        }

        return backup;
    }

    private static VirtualDeviceBackingInfo restoreNicBacking(Class type, VmwareBackup.Vm.Device backup, OperationTicket ticket, VmwareService service) throws ActionException, InstantiationException, IllegalAccessException {
        NetworkHolder networkHolder = null;
        // A NIC mapping is used only if its network resolves. An unresolved mapping falls through
        // to a standard network backing below.
        if (ticket.getNicsMap().containsKey(backup.getMacAddress())) {
            networkHolder = new NetworkHolder((String) ticket.getNicsMap().get(backup.getMacAddress()), service.getServerConnection());
            if (null == networkHolder.getNetwork()) {
                networkHolder = null;
            }
        }

        if (null != networkHolder) {
            if (networkHolder.isDistributedPortgroup()) {
                VirtualEthernetCardDistributedVirtualPortBackingInfo backing = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
                DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
                port.setPortgroupKey(networkHolder.getPortgroup().getKey());
                port.setSwitchUuid(networkHolder.getDistributedSwitch().getUuid());
                backing.setPort(port);
                return backing;
            }

            if (networkHolder.isOpaqueNetwork()) {
                VirtualEthernetCardOpaqueNetworkBackingInfo backing = new VirtualEthernetCardOpaqueNetworkBackingInfo();
                backing.setOpaqueNetworkId(networkHolder.getOpaqueNetworkId());
                backing.setOpaqueNetworkType(networkHolder.getOpaqueNetworkType());
                return backing;
            }
        }

        VirtualEthernetCardNetworkBackingInfo backing = new VirtualEthernetCardNetworkBackingInfo();
        // Backing attributes are copied only when the source was already a standard network
        // backing. Other source types start fresh with auto-detect turned on.
        if (type.equals(VirtualEthernetCardNetworkBackingInfo.class)) {
            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.BACKING_ATTRIBUTES) {
                Attribute.restore(attribute, backup.getBacking(), backing, ticket);
            }
        } else {
            backing.setUseAutoDetect(true);
        }

        if (null != networkHolder) {
            backing.setDeviceName(networkHolder.getNetwork().getName());
            backing.setNetwork(networkHolder.getMor());
        } else if (ticket.getNicsMap().containsKey(backup.getMacAddress())) {
            if (null != ticket.getNicsMap().get(backup.getMacAddress())) {
                backing.setDeviceName((String) ticket.getNicsMap().get(backup.getMacAddress()));
            } else {
                backing.setDeviceName("4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5");
            }
        } else {
            // A NIC with no mapping entry at all is logged and gets the placeholder device name
            // rather than failing the restore.
            PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Failed to get Network/DistributedVirtualPortgroup object for MOR/Network...", new Object[0]);
            backing.setDeviceName("4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5");
        }
        return backing;
    }

    private static VirtualDeviceBackingInfo restoreDiskBacking(Class type, VmwareBackup.Vm.Device backup, DatastoreHolder datastore, OperationTicket ticket, VmwareService service) throws ActionException, InstantiationException, IllegalAccessException {
        DiskTicket disk = ticket.getDiskTicket(backup.getBacking().getDiskUuid());
        // The byte capacity is used only when it is present and positive. Otherwise capacity comes
        // from the KB field; for example, 2048 KB gives 2097152 bytes.
        if (backup.hasCapacityInBytes() && backup.getCapacityInBytes() > 0L) {
            disk.setCapacity(backup.getCapacityInBytes());
        } else {
            disk.setCapacity(backup.getCapacityInKb() * 1024L);
        }

        disk.setDeviceKey(backup.getKey());
        VirtualDeviceFileBackingInfo backing = null;
        boolean isSparseDisk = false;
        // A known target latest file name takes priority over the backed-up type, so the disk is
        // attached as a virtual-mode RDM pointing at that file.
        if (null != disk.getTargetLatestFileName()) {
            backing = new VirtualDiskRawDiskMappingVer1BackingInfo();
            ((VirtualDiskRawDiskMappingVer1BackingInfo)backing).setCompatibilityMode("virtualMode");
            ((VirtualDiskRawDiskMappingVer1BackingInfo)backing).setDiskMode("persistent");
            ((VirtualDiskRawDiskMappingVer1BackingInfo)backing).setDeviceName(disk.getTargetLatestFileName());
        } else if (type.equals(VirtualDiskRawDiskMappingVer1BackingInfo.class)) {
            // A raw disk mapping from the source is not recreated as an RDM. It is restored as a
            // persistent thin flat ver2 disk, and backed-up backing attributes are not applied to
            // it.
            backing = new VirtualDiskFlatVer2BackingInfo();
            ((VirtualDiskFlatVer2BackingInfo)backing).setDiskMode("persistent");
            ((VirtualDiskFlatVer2BackingInfo)backing).setThinProvisioned(true);
        } else {
            // Sparse source disks (sparse ver1, sparse ver2, seSparse), or any disk when thin
            // disks are forced, become a new thin VirtualDiskFlatVer2BackingInfo. The cast in the
            // forced-thin block below relies on this, because every forced-thin path reaches that
            // block with a FlatVer2 backing.
            if (!ticket.isForceThinDisks() && !type.equals(VirtualDiskSparseVer1BackingInfo.class) && !type.equals(VirtualDiskSparseVer2BackingInfo.class) && !type.equals(VirtualDiskSeSparseBackingInfo.class)) {
                backing = (VirtualDeviceFileBackingInfo) type.newInstance();
            } else {
                // sparse disks are restored as thin flat disks
                isSparseDisk = true;
                backing = new VirtualDiskFlatVer2BackingInfo();
                ((VirtualDiskFlatVer2BackingInfo)backing).setThinProvisioned(true);
            }

            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.BACKING_ATTRIBUTES) {
                // GrainSize is skipped for sparse sources because the backing was rebuilt as flat
                // ver2. Copying the sparse grain size onto it would apply a property that only the
                // original sparse type carries.
                if (!isSparseDisk || !attribute.vmGetterName().equals("GrainSize")) {
                    Attribute.restore(attribute, backup.getBacking(), backing, ticket);
                }
            }

            if (ticket.isForceThinDisks()) {
                ((VirtualDiskFlatVer2BackingInfo)backing).setThinProvisioned(true);
                ((VirtualDiskFlatVer2BackingInfo)backing).setEagerlyScrub(false);
            }
        }

        // A storage pod gets an empty file name, while a plain datastore gets "[name]" with no
        // path, for example "[ds1]".
        if (datastore.isStoragePod()) {
            backing.setFileName("");
        } else {
            backing.setFileName("[" + datastore.getDatastoreName() + "]");
        }
        return backing;
    }
}
