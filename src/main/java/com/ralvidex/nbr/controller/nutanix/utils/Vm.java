package com.ralvidex.nbr.controller.nutanix.utils;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.nutanix.backup.remote.protocol.NutanixBackup;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException;
import com.ralvidex.nbr.controller.nutanix.state.DiskState;
import com.ralvidex.nbr.controller.nutanix.state.RecoveryState;

import io.swagger.client.model.AffinityConfigDTO;
import io.swagger.client.model.CreateDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDTO;
import io.swagger.client.model.CreateDtoUhuraVmConfigDTO;
import io.swagger.client.model.CreateDtoUhuraVmDiskCloneDTO;
import io.swagger.client.model.CreateDtoUhuraVmDiskCreateDTO;
import io.swagger.client.model.CreateDtoUhuraVmNicSpecDTO;
import io.swagger.client.model.GetDtoAcropolisBootConfigDTO;
import io.swagger.client.model.GetDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;
import io.swagger.client.model.GetDtoUhuraVmNicSpecDTO;
import io.swagger.client.model.ManageGuestToolConfigDTO;
import io.swagger.client.model.UpdateDtoAcropolisBootConfigDTO;
import io.swagger.client.model.UpdateDtoUhuraVmConfigDTO;
import io.swagger.client.model.VmSnapshotDefStatusSnapshotFileList;
import io.swagger.client.model.VmSnapshotIntentResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an AHV VM into its backup description and creates a VM from one. Disks are named by a
 * label of bus and device index, such as "scsi.0", which is how disks of the backup, of the
 * snapshot and of the recovered VM are matched.
 */
public class Vm {

    /**
     * Disk ticket: one disk of a backup or recovery operation.
     */
    public static class DiskTicket {
        private String uuid;
        private String backupUuid;
        private String label;
        private long capacity;
        private String baseFileName;
        private String baseFileUuid;
        private String latestFileName;
        private String targetBaseFileName;
        private String targetLatestFileName;
        private String storageContainerUuid;
        private String targetAttachDiskUuid;

        public String getUuid() {
            return uuid;
        }

        public DiskTicket setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public String getBackupUuid() {
            return backupUuid;
        }

        public DiskTicket setBackupUuid(String backupUuid) {
            this.backupUuid = backupUuid;
            return this;
        }

        public String getLabel() {
            return label;
        }

        public DiskTicket setLabel(String label) {
            this.label = label;
            return this;
        }

        public long getCapacity() {
            return capacity;
        }

        public DiskTicket setCapacity(long capacity) {
            this.capacity = capacity;
            return this;
        }

        public String getBaseFileName() {
            return baseFileName;
        }

        public DiskTicket setBaseFileName(String baseFileName) {
            this.baseFileName = baseFileName;
            return this;
        }

        public String getBaseFileUuid() {
            return baseFileUuid;
        }

        public DiskTicket setBaseFileUuid(String baseFileUuid) {
            this.baseFileUuid = baseFileUuid;
            return this;
        }

        public String getLatestFileName() {
            return latestFileName;
        }

        public DiskTicket setLatestFileName(String latestFileName) {
            this.latestFileName = latestFileName;
            return this;
        }

        public String getTargetBaseFileName() {
            return targetBaseFileName;
        }

        public DiskTicket setTargetBaseFileName(String targetBaseFileName) {
            this.targetBaseFileName = targetBaseFileName;
            return this;
        }

        public String getTargetLatestFileName() {
            return targetLatestFileName;
        }

        public DiskTicket setTargetLatestFileName(String targetLatestFileName) {
            this.targetLatestFileName = targetLatestFileName;
            return this;
        }

        public String getStorageContainerUuid() {
            return storageContainerUuid;
        }

        public DiskTicket setStorageContainerUuid(String storageContainerUuid) {
            this.storageContainerUuid = storageContainerUuid;
            return this;
        }

        public String getTargetAttachDiskUuid() {
            return targetAttachDiskUuid;
        }

        public DiskTicket setTargetAttachDiskUuid(String targetAttachDiskUuid) {
            this.targetAttachDiskUuid = targetAttachDiskUuid;
            return this;
        }

        @Override
        public String toString() {
            return "DiskTicket{" +
                    "uuid='" + uuid + '\'' +
                    ", backupUuid='" + backupUuid + '\'' +
                    ", label='" + label + '\'' +
                    ", capacity=" + capacity +
                    ", baseFileName='" + baseFileName + '\'' +
                    ", baseFileUuid='" + baseFileUuid + '\'' +
                    ", latestFileName='" + latestFileName + '\'' +
                    ", targetBaseFileName='" + targetBaseFileName + '\'' +
                    ", targetLatestFileName='" + targetLatestFileName + '\'' +
                    ", storageContainerUuid='" + storageContainerUuid + '\'' +
                    ", targetAttachDiskUuid='" + targetAttachDiskUuid + '\'' +
                    '}';
        }
    }

    /**
     * NIC ticket: the label and MAC address of one NIC of the backed up VM.
     */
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

        public String getMac() {
            return mac;
        }
    }

    /**
     * Operation ticket: what a backup or a recovery works on.
     */
    public static class OperationTicket {
        private String name;
        private boolean generateMac;
        private boolean fullRestore;
        private Map<String, String> nicsMap;
        private Map<String, String> disksMap;
        private Map<String, DiskTicket> disksTickets;
        private List<NicTicket> nicsTickets;
        private ByteString vmConfig;

        public String getName() {
            return name;
        }

        public OperationTicket setName(String name) {
            this.name = name;
            return this;
        }

        public boolean isGenerateMac() {
            return generateMac;
        }

        public OperationTicket setGenerateMac(boolean generateMac) {
            this.generateMac = generateMac;
            return this;
        }

        public boolean isFullRestore() {
            return fullRestore;
        }

        public OperationTicket setFullRestore(boolean fullRestore) {
            this.fullRestore = fullRestore;
            return this;
        }

        public Map<String, String> getNicsMap() {
            return nicsMap;
        }

        public OperationTicket setNicsMap(Map<String, String> nicsMap) {
            this.nicsMap = nicsMap;
            return this;
        }

        public Map<String, String> getDisksMap() {
            return disksMap;
        }

        public OperationTicket setDisksMap(Map<String, String> disksMap) {
            this.disksMap = disksMap;
            return this;
        }

        public Map<String, DiskTicket> getDisksTickets() {
            return disksTickets;
        }

        public OperationTicket setDisksTickets(Map<String, DiskTicket> disksTickets) {
            this.disksTickets = disksTickets;
            return this;
        }

        public List<NicTicket> getNicsTickets() {
            return nicsTickets;
        }

        public OperationTicket setNicsTickets(List<NicTicket> nicsTickets) {
            this.nicsTickets = nicsTickets;
            return this;
        }

        public ByteString getVmConfig() {
            return vmConfig;
        }

        public OperationTicket setVmConfig(ByteString vmConfig) {
            this.vmConfig = vmConfig;
            return this;
        }
    }

    /**
     * Label of a disk: its bus in lower case and its device index, such as "scsi.0".
     */
    private static String resolveLabel(GetDtoAcropolisVMDiskAddressDTO address) {
        return String.valueOf(address.getDeviceBus()).toLowerCase() + "." + address.getDeviceIndex();
    }

    /**
     * The address of a disk; a disk without one gets an empty address.
     */
    public static GetDtoAcropolisVMDiskAddressDTO resolveDiskAddress(GetDtoUhuraVmDiskInfoDTO disk) {
        return null != disk.getDiskAddress() ? disk.getDiskAddress() : new GetDtoAcropolisVMDiskAddressDTO();
    }

    /**
     * Device index and bus of a disk label: "scsi.2" gives 2 and "scsi".
     */
    public static Pair<Integer, String> resolveDiskInfo(String label) {
        int dot = label.lastIndexOf('.');
        return new Pair<>(Integer.valueOf(label.substring(dot + 1)), label.substring(0, dot));
    }

    public static CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum resolveDeviceBusType(String bus) {
        return CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.valueOf(bus.toUpperCase());
    }

    /**
     * Snapshot file of each disk of the snapshot, by vmdisk uuid; the file name is that uuid.
     */
    private static Map<String, String> snapshotFiles(VmSnapshotIntentResponse snapshot) {
        Map<String, String> files = new HashMap<>();
        if (null == snapshot || null == snapshot.getStatus() || null == snapshot.getStatus().getSnapshotFileList()) {
            return files;
        }
        for (VmSnapshotDefStatusSnapshotFileList file : snapshot.getStatus().getSnapshotFileList()) {
            String path = file.getSnapshotFilePath();
            files.put(path.substring(path.lastIndexOf('/') + 1), path);
        }
        return files;
    }

    /**
     * Serializes the VM description into the ticket and lists its NICs.
     */
    public static void backup(GetDtoUhuraVmConfigDTO vm, OperationTicket ticket, NutanixService service) throws ActionException {
        NutanixBackup.Vm.Builder backup = NutanixBackup.Vm.newBuilder().setUuid(vm.getUuid());
        if (null != vm.getName()) {
            backup.setName(vm.getName());
        }
        if (null != vm.getDescription()) {
            backup.setDescription(vm.getDescription());
        }
        if (null != vm.getMemoryMb()) {
            backup.setMemoryMb(vm.getMemoryMb());
        }
        if (null != vm.getNumVcpus()) {
            backup.setNumVcpus(vm.getNumVcpus());
        }
        if (null != vm.getNumCoresPerVcpu()) {
            backup.setNumCoresPerVcpu(vm.getNumCoresPerVcpu());
        }
        if (null != vm.getMachineType()) {
            backup.setMachineType(vm.getMachineType());
        }

        if (null != vm.getVmDiskInfo()) {
            for (GetDtoUhuraVmDiskInfoDTO disk : vm.getVmDiskInfo()) {
                GetDtoAcropolisVMDiskAddressDTO address = resolveDiskAddress(disk);
                NutanixBackup.Vm.Disk.Builder hint = NutanixBackup.Vm.Disk.newBuilder()
                        .setLabel(resolveLabel(address))
                        .setDeviceBus(String.valueOf(address.getDeviceBus()).toLowerCase())
                        .setIsCdrom(Boolean.TRUE.equals(disk.isIsCdrom()))
                        .setIsEmpty(Boolean.TRUE.equals(disk.isIsEmpty()));
                if (null != address.getDeviceIndex()) {
                    hint.setDeviceIndex(address.getDeviceIndex());
                }
                if (null != address.getVmdiskUuid()) {
                    hint.setUuid(address.getVmdiskUuid());
                }
                if (null != disk.getSize()) {
                    hint.setSize(disk.getSize());
                }
                if (null != disk.getStorageContainerUuid()) {
                    hint.setStorageContainerUuid(disk.getStorageContainerUuid());
                }
                backup.addDisks(hint);
            }
        }

        List<NicTicket> nics = new ArrayList<>();
        if (null != vm.getVmNics()) {
            for (GetDtoUhuraVmNicSpecDTO nic : vm.getVmNics()) {
                NutanixBackup.Vm.Nic.Builder hint = NutanixBackup.Vm.Nic.newBuilder()
                        .setIsConnected(!Boolean.FALSE.equals(nic.isIsConnected()));
                String label = nic.getNetworkUuid();
                if (null != nic.getNetworkUuid()) {
                    hint.setNetworkUuid(nic.getNetworkUuid());
                    // The network name is only a readable label; a network that cannot be read
                    // keeps its uuid as the label.
                    try {
                        String networkName = service.getNetwork(nic.getNetworkUuid()).getName();
                        if (null != networkName) {
                            hint.setNetworkName(networkName);
                            label = networkName;
                        }
                    } catch (ActionException ignore) {
                    }
                }
                if (null != nic.getMacAddress()) {
                    hint.setMacAddress(nic.getMacAddress());
                }
                if (null != nic.getModel()) {
                    hint.setModel(nic.getModel());
                }
                backup.addNics(hint);
                nics.add(new NicTicket(label, nic.getMacAddress()));
            }
        }

        GetDtoAcropolisBootConfigDTO boot = vm.getBoot();
        if (null != boot) {
            NutanixBackup.Vm.Boot.Builder hint = NutanixBackup.Vm.Boot.newBuilder()
                    .setUefiBoot(Boolean.TRUE.equals(boot.getUefiBoot()))
                    .setSecureBoot(Boolean.TRUE.equals(boot.getSecureBoot()));
            if (null != boot.getBootDeviceType()) {
                hint.setBootDeviceType(boot.getBootDeviceType());
            }
            if (null != boot.getDiskAddress() && null != boot.getDiskAddress().getDeviceBus()) {
                hint.setDiskLabel(resolveLabel(boot.getDiskAddress()));
            }
            if (null != boot.getMacAddr()) {
                hint.setMacAddress(boot.getMacAddr());
            }
            backup.setBoot(hint);
        }

        if (null != vm.getVmFeatures()) {
            for (Map.Entry<String, Boolean> feature : vm.getVmFeatures().entrySet()) {
                backup.addFeatures(NutanixBackup.Vm.Feature.newBuilder()
                        .setName(feature.getKey())
                        .setEnabled(Boolean.TRUE.equals(feature.getValue())));
            }
        }

        AffinityConfigDTO affinity = vm.getAffinity();
        if (null != affinity) {
            NutanixBackup.Vm.Affinity.Builder hint = NutanixBackup.Vm.Affinity.newBuilder();
            if (null != affinity.getPolicy()) {
                hint.setPolicy(affinity.getPolicy());
            }
            if (null != affinity.getHostUuids()) {
                hint.addAllHostUuids(affinity.getHostUuids());
            }
            backup.setAffinity(hint);
        }

        // Guest tools are optional: a VM without them is backed up without this part.
        try {
            ManageGuestToolConfigDTO tools = service.getGuestToolInfo(vm.getUuid());
            if (null != tools) {
                NutanixBackup.Vm.GuestTools.Builder hint = NutanixBackup.Vm.GuestTools.newBuilder()
                        .setEnabled(Boolean.TRUE.equals(tools.getEnabled()));
                if (null != tools.getApplications()) {
                    for (Map.Entry<String, Boolean> application : tools.getApplications().entrySet()) {
                        hint.addApplications(NutanixBackup.Vm.Feature.newBuilder()
                                .setName(application.getKey())
                                .setEnabled(Boolean.TRUE.equals(application.getValue())));
                    }
                }
                backup.setGuestTools(hint);
            }
        } catch (ActionException ignore) {
        }

        ticket.setVmConfig(backup.build().toByteString());
        ticket.setNicsTickets(nics);
    }

    /**
     * Matches the mapped disks of the VM in the snapshot with the disk tickets, which are keyed by
     * the disk's NDFS path. A matched or new ticket gets the snapshot file as its latest file; a
     * ticket whose disk is gone keeps no latest file.
     */
    public static void resolveDisks(VmSnapshotIntentResponse snapshot, OperationTicket ticket, NutanixService service) throws ActionException {
        String vmUuid = snapshot.getSpec().getResources().getEntityUuid();
        GetDtoUhuraVmConfigDTO vm = service.getVm(vmUuid, true, false);
        Map<String, String> files = snapshotFiles(snapshot);
        if (null == vm.getVmDiskInfo()) {
            return;
        }
        for (GetDtoUhuraVmDiskInfoDTO disk : vm.getVmDiskInfo()) {
            GetDtoAcropolisVMDiskAddressDTO address = resolveDiskAddress(disk);
            if (Boolean.TRUE.equals(disk.isIsCdrom()) || null == address.getVmdiskUuid()
                    || !ticket.getDisksMap().containsKey(address.getVmdiskUuid())) {
                continue;
            }
            String latest = files.get(address.getVmdiskUuid());
            if (null == latest) {
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.GET_SNAPSHOT_FAILED);
            }
            DiskTicket diskTicket = ticket.getDisksTickets().get(address.getNdfsFilepath());
            if (null == diskTicket) {
                diskTicket = new DiskTicket().setUuid(address.getVmdiskUuid()).setBaseFileName(address.getNdfsFilepath());
                ticket.getDisksTickets().put(address.getNdfsFilepath(), diskTicket);
            }
            diskTicket.setBaseFileUuid(address.getVmdiskUuid())
                      .setLatestFileName(latest)
                      .setCapacity(null == disk.getSize() ? 0L : disk.getSize())
                      .setLabel(resolveLabel(address));
        }
    }

    /**
     * Fills the source side of disks restored from a backup, matching them by label with the
     * disks of the VM in the snapshot. Disks without a match are left as they are.
     */
    public static void resolveLabeledDisks(VmSnapshotIntentResponse snapshot, HashMap<String, DiskState> labeledDisks,
                                           NutanixService service, String vmUuid) throws ActionException {
        GetDtoUhuraVmConfigDTO vm = service.getVm(vmUuid, true, false);
        Map<String, String> files = snapshotFiles(snapshot);
        if (null == vm.getVmDiskInfo()) {
            return;
        }
        for (GetDtoUhuraVmDiskInfoDTO disk : vm.getVmDiskInfo()) {
            GetDtoAcropolisVMDiskAddressDTO address = resolveDiskAddress(disk);
            if (Boolean.TRUE.equals(disk.isIsCdrom()) || null == address.getVmdiskUuid()) {
                continue;
            }
            DiskState labeled = labeledDisks.get(resolveLabel(address));
            if (null == labeled || null == files.get(address.getVmdiskUuid())) {
                continue;
            }
            labeled.setSourceDiskUuid(address.getVmdiskUuid());
            labeled.setSourceBase(address.getNdfsFilepath())
                   .setSourceCurrent(files.get(address.getVmdiskUuid()))
                   .setCapacity(null == disk.getSize() ? 0L : disk.getSize());
        }
    }

    /**
     * Creates the VM described by the backup. Each disk ticket becomes a disk of the VM at the
     * address of its label, unless the disks are written through a hot-added transporter: then
     * the VM is created without them and they are moved to it after the transfer. The settings
     * that the create call does not take are left in the state for RecoverVmConfigAction.
     */
    public static GetDtoUhuraVmConfigDTO restore(RecoveryState state, NutanixBackup.Vm backup, OperationTicket ticket, NutanixService service)
            throws ActionException {
        CreateDtoUhuraVmConfigDTO config = new CreateDtoUhuraVmConfigDTO();
        config.setName(null != ticket.getName() ? ticket.getName() : backup.getName());
        if (backup.hasDescription()) {
            config.setDescription(backup.getDescription());
        }
        if (backup.hasMemoryMb()) {
            config.setMemoryMb(backup.getMemoryMb());
        }
        if (backup.hasNumVcpus()) {
            config.setNumVcpus(backup.getNumVcpus());
        }
        if (backup.hasNumCoresPerVcpu()) {
            config.setNumCoresPerVcpu(backup.getNumCoresPerVcpu());
        }

        List<CreateDtoUhuraVmNicSpecDTO> nics = new ArrayList<>();
        for (NutanixBackup.Vm.Nic nic : backup.getNicsList()) {
            CreateDtoUhuraVmNicSpecDTO spec = new CreateDtoUhuraVmNicSpecDTO();
            // A NIC is mapped by its MAC address or by its label; an unmapped NIC stays on its
            // source network.
            String network = nic.getNetworkUuid();
            if (null != ticket.getNicsMap()) {
                if (nic.hasMacAddress() && ticket.getNicsMap().containsKey(nic.getMacAddress())) {
                    network = ticket.getNicsMap().get(nic.getMacAddress());
                } else if (nic.hasNetworkName() && ticket.getNicsMap().containsKey(nic.getNetworkName())) {
                    network = ticket.getNicsMap().get(nic.getNetworkName());
                } else if (ticket.getNicsMap().containsKey(nic.getNetworkUuid())) {
                    network = ticket.getNicsMap().get(nic.getNetworkUuid());
                }
            }
            spec.setNetworkUuid(network);
            if (!ticket.isGenerateMac() && nic.hasMacAddress()) {
                spec.setMacAddress(nic.getMacAddress());
            }
            if (nic.hasModel()) {
                spec.setModel(nic.getModel());
            }
            spec.setIsConnected(nic.getIsConnected());
            nics.add(spec);
        }
        config.setVmNics(nics);

        List<CreateDtoUhuraVMDiskDTO> disks = new ArrayList<>();
        for (NutanixBackup.Vm.Disk disk : backup.getDisksList()) {
            if (disk.getIsCdrom()) {
                disks.add(new CreateDtoUhuraVMDiskDTO().isCdrom(true).isEmpty(true)
                        .diskAddress(new CreateDtoAcropolisVMDiskAddressDTO()
                                .deviceBus(resolveDeviceBusType(disk.getDeviceBus()))
                                .deviceIndex(disk.getDeviceIndex())));
            }
        }
        if (!state.isTargetTransporterHotadd()) {
            for (DiskTicket disk : ticket.getDisksTickets().values()) {
                Pair<Integer, String> diskInfo = resolveDiskInfo(disk.getLabel());
                CreateDtoAcropolisVMDiskAddressDTO address = new CreateDtoAcropolisVMDiskAddressDTO()
                        .deviceBus(resolveDeviceBusType(diskInfo.getTwo()))
                        .deviceIndex(diskInfo.getOne());
                CreateDtoUhuraVMDiskDTO spec = new CreateDtoUhuraVMDiskDTO().diskAddress(address);
                if (null != disk.getTargetLatestFileName()) {
                    spec.vmDiskClone(new CreateDtoUhuraVmDiskCloneDTO()
                            .diskAddress(new CreateDtoAcropolisVMDiskAddressDTO().ndfsFilepath(disk.getTargetLatestFileName())));
                } else {
                    CreateDtoUhuraVmDiskCreateDTO create = new CreateDtoUhuraVmDiskCreateDTO();
                    create.setSize(disk.getCapacity());
                    create.setStorageContainerUuid(disk.getStorageContainerUuid());
                    spec.vmDiskCreate(create);
                }
                disks.add(spec);
            }
        }
        config.setVmDisks(disks);

        GetDtoUhuraVmConfigDTO vm = service.createVm(config);

        // The disks written by the transporter are the new disks of the VM, found by label.
        if (!state.isTargetTransporterHotadd() && null != vm.getVmDiskInfo()) {
            for (DiskTicket disk : ticket.getDisksTickets().values()) {
                for (GetDtoUhuraVmDiskInfoDTO created : vm.getVmDiskInfo()) {
                    GetDtoAcropolisVMDiskAddressDTO address = resolveDiskAddress(created);
                    if (!Boolean.TRUE.equals(created.isIsCdrom()) && resolveLabel(address).equals(disk.getLabel())) {
                        disk.setTargetLatestFileName(address.getNdfsFilepath());
                        break;
                    }
                }
            }
        }

        if (backup.hasBoot()) {
            NutanixBackup.Vm.Boot boot = backup.getBoot();
            UpdateDtoAcropolisBootConfigDTO bootConfig = new UpdateDtoAcropolisBootConfigDTO();
            if (boot.hasBootDeviceType()) {
                bootConfig.setBootDeviceType(boot.getBootDeviceType());
            }
            if (boot.hasDiskLabel()) {
                Pair<Integer, String> diskInfo = resolveDiskInfo(boot.getDiskLabel());
                bootConfig.setDiskAddress(new CreateDtoAcropolisVMDiskAddressDTO()
                        .deviceBus(resolveDeviceBusType(diskInfo.getTwo()))
                        .deviceIndex(diskInfo.getOne()));
            }
            // A new MAC address cannot be the boot device any more.
            if (boot.hasMacAddress() && !ticket.isGenerateMac()) {
                bootConfig.setMacAddr(boot.getMacAddress());
            }
            bootConfig.setUefiBoot(boot.getUefiBoot());
            bootConfig.setSecureBoot(boot.getSecureBoot());
            state.addRecoverConfigs(RecoveryState.RecoverConfigTypeEnum.BOOT, bootConfig);
        }
        if (backup.getFeaturesCount() > 0) {
            Map<String, Boolean> features = new HashMap<>();
            for (NutanixBackup.Vm.Feature feature : backup.getFeaturesList()) {
                features.put(feature.getName(), feature.getEnabled());
            }
            state.addRecoverConfigs(RecoveryState.RecoverConfigTypeEnum.VM_FEATURES, features);
        }
        // Host affinity names hosts of the source cluster, so only a full restore keeps it.
        if (backup.hasAffinity() && ticket.isFullRestore()) {
            AffinityConfigDTO affinity = new AffinityConfigDTO();
            if (backup.getAffinity().hasPolicy()) {
                affinity.setPolicy(backup.getAffinity().getPolicy());
            }
            affinity.setHostUuids(new ArrayList<>(backup.getAffinity().getHostUuidsList()));
            state.addRecoverConfigs(RecoveryState.RecoverConfigTypeEnum.AFFINITY, affinity);
        }
        if (backup.hasMachineType()) {
            state.addRecoverConfigs(RecoveryState.RecoverConfigTypeEnum.MACHINE_TYPE, backup.getMachineType());
        }
        if (backup.hasGuestTools() && backup.getGuestTools().getEnabled()) {
            ManageGuestToolConfigDTO tools = new ManageGuestToolConfigDTO();
            tools.setEnabled(true);
            Map<String, Boolean> applications = new HashMap<>();
            for (NutanixBackup.Vm.Feature application : backup.getGuestTools().getApplicationsList()) {
                applications.put(application.getName(), application.getEnabled());
            }
            tools.setApplications(applications);
            state.addRecoverConfigs(RecoveryState.RecoverConfigTypeEnum.GUEST_TOOL, tools);
        }
        return vm;
    }

    public static GetDtoUhuraVmConfigDTO updateVm(UpdateDtoUhuraVmConfigDTO vm, NutanixService service) throws ActionException {
        return service.updateVm(vm.getUuid(), vm);
    }
}
