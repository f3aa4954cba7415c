package com.ralvidex.nbr.controller.hyperv.utils;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.hyperv.backup.remote.protocol.HypervBackup;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.state.DiskState;
import com.ralvidex.nbr.controller.job.IStopToken;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.cim.CIM_SettingData;
import intel.management.wsman.core.model.hyperv.Msvm_BootSourceSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetSwitchPortBandwidthSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetSwitchPortRoutingDomainSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetSwitchPortVlanSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ProcessorSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_ImageManagementService;
import intel.management.wsman.core.model.hyperv.v2016.Msvm_EthernetSwitchPortMigrationQosSettingData;
import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.model.mscluster.MSCluster_Resource;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervClusterService;
import intel.management.wsman.core.services.HypervService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * A Hyper-V VM as the jobs see it: its configuration is saved into and rebuilt from the backup
 * message, its disks are resolved to their file chains, and disks are attached to and detached
 * from Transporter VMs and hosts.
 */
public class Vm {

    public enum VmPresence {
        PRESENT, ABSENT, UNKNOWN
    }

    /** One NIC of a VM: its label and MAC address. */
    public static class NicTicket {
        private final String label;
        private final String mac;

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
     * One disk of a job: its file chain on the source (base and latest file), its files on the
     * target, and what the operation decided for it (skip, rebuild).
     */
    public static class DiskTicket {
        private String uuid;
        private String label;
        private String baseFileName;
        private String baseFileUuid;
        private String latestFileName;
        private String targetBaseFileName;
        private String targetLatestFileName;
        private long capacity;
        private boolean skip;
        private boolean rebuild;

        public String getUuid() {
            return uuid;
        }

        public DiskTicket setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public String getLabel() {
            return label;
        }

        public DiskTicket setLabel(String label) {
            this.label = label;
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

        public long getCapacity() {
            return capacity;
        }

        public DiskTicket setCapacity(long capacity) {
            this.capacity = capacity;
            return this;
        }

        public boolean shouldSkip() {
            return skip;
        }

        public DiskTicket setSkip(boolean skip) {
            this.skip = skip;
            return this;
        }

        public boolean forceRebuild() {
            return rebuild;
        }

        public DiskTicket setForceRebuild(boolean rebuild) {
            this.rebuild = rebuild;
            return this;
        }
    }

    /** What an operation on a VM is asked to do, and what it found. */
    public static class OperationTicket {
        private String name;
        private String host;
        private Map<String, String> nicsMap;
        private Map<String, String> disksMap;
        private Map<String, DiskTicket> disksTickets = new HashMap<>();
        private final List<NicTicket> nicsTickets = new ArrayList<>();
        private String configPath;
        private boolean generateMac;
        private boolean forceThinDisks;
        private boolean fullRestore;
        private boolean flashBoot;
        private boolean versionChanged;
        private IStopToken stopToken;
        private PluginEventListener eventListener;
        private Msvm_ComputerSystem vm;
        private ByteString vmConfig;

        public String getName() {
            return name;
        }

        public OperationTicket setName(String name) {
            this.name = name;
            return this;
        }

        public String getHost() {
            return host;
        }

        public OperationTicket setHost(String host) {
            this.host = host;
            return this;
        }

        /** NIC label to the virtual switch it is connected to. */
        public Map<String, String> getNicsMap() {
            return nicsMap;
        }

        public OperationTicket setNicsMap(Map<String, String> nicsMap) {
            this.nicsMap = nicsMap;
            return this;
        }

        /** Disk label to the target folder (restore, replication) or disk file to itself (backup). */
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

        public String getConfigPath() {
            return configPath;
        }

        public OperationTicket setConfigPath(String configPath) {
            this.configPath = configPath;
            return this;
        }

        public boolean isGenerateMac() {
            return generateMac;
        }

        public OperationTicket setGenerateMac(boolean generateMac) {
            this.generateMac = generateMac;
            return this;
        }

        public boolean isForceThinDisks() {
            return forceThinDisks;
        }

        public OperationTicket setForceThinDisks(Boolean forceThinDisks) {
            this.forceThinDisks = Boolean.TRUE.equals(forceThinDisks);
            return this;
        }

        public boolean isFullRestore() {
            return fullRestore;
        }

        public OperationTicket setFullRestore(boolean fullRestore) {
            this.fullRestore = fullRestore;
            return this;
        }

        public boolean isFlashBoot() {
            return flashBoot;
        }

        /** The disks are host drives exported by the repository, not disk files. */
        public OperationTicket setFlashBoot() {
            this.flashBoot = true;
            return this;
        }

        public boolean isVersionChanged() {
            return versionChanged;
        }

        public OperationTicket setVersionChanged(boolean versionChanged) {
            this.versionChanged = versionChanged;
            return this;
        }

        public IStopToken getStopToken() {
            return stopToken;
        }

        public OperationTicket setStopToken(IStopToken stopToken) {
            this.stopToken = stopToken;
            return this;
        }

        public PluginEventListener getEventListener() {
            return eventListener;
        }

        public OperationTicket setEventListener(PluginEventListener eventListener) {
            this.eventListener = eventListener;
            return this;
        }

        /** The existing target VM (replica) of a replication, null when it is to be created. */
        public Msvm_ComputerSystem getVm() {
            return vm;
        }

        public OperationTicket setVm(Msvm_ComputerSystem vm) {
            this.vm = vm;
            return this;
        }

        /** The serialized {@link HypervBackup.Vm} that backup() built. */
        public ByteString getVmConfig() {
            return vmConfig;
        }
    }

    private static final int RESOURCE_TYPE_ETHERNET_ADAPTER = 10;
    private static final int RESOURCE_TYPE_DISK_DRIVE = 17;
    private static final String GEN2_SUBTYPE = "Microsoft:Hyper-V:SubType:2";
    private static final int VHD_TYPE_FIXED = 2;
    private static final int VHD_TYPE_DYNAMIC = 3;

    /** The device and setting classes a backup names by kind. */
    private static final Map<String, Supplier<Object>> KINDS = new HashMap<>();

    static {
        KINDS.put(CIM_ResourceAllocationSettingData.class.getSimpleName(), CIM_ResourceAllocationSettingData::new);
        KINDS.put(Msvm_ProcessorSettingData.class.getSimpleName(), Msvm_ProcessorSettingData::new);
        KINDS.put(Msvm_MemorySettingData.class.getSimpleName(), Msvm_MemorySettingData::new);
        KINDS.put(Msvm_StorageAllocationSettingData.class.getSimpleName(), Msvm_StorageAllocationSettingData::new);
        KINDS.put(Msvm_EthernetPortAllocationSettingData.class.getSimpleName(), Msvm_EthernetPortAllocationSettingData::new);
        KINDS.put(Msvm_EthernetSwitchPortBandwidthSettingData.class.getSimpleName(), Msvm_EthernetSwitchPortBandwidthSettingData::new);
        KINDS.put(Msvm_EthernetSwitchPortVlanSettingData.class.getSimpleName(), Msvm_EthernetSwitchPortVlanSettingData::new);
        KINDS.put(Msvm_EthernetSwitchPortRoutingDomainSettingData.class.getSimpleName(), Msvm_EthernetSwitchPortRoutingDomainSettingData::new);
        KINDS.put(Msvm_EthernetSwitchPortMigrationQosSettingData.class.getSimpleName(), Msvm_EthernetSwitchPortMigrationQosSettingData::new);
        KINDS.put(Msvm_BootSourceSettingData.class.getSimpleName(), Msvm_BootSourceSettingData::new);
    }

    public static boolean isGen2(String virtualSystemSubType) {
        return GEN2_SUBTYPE.equals(virtualSystemSubType);
    }

    /** Generation 2 VMs need a 2012 R2 or later host (namespace version). */
    public static boolean isHostSupportedGen2(String hostVersion) {
        return null != hostVersion && hostVersion.compareTo(StringUtils.HYPERV_V2_2012R2) >= 0;
    }

    /** The namespace version that attribute descriptors are compared with. */
    private static String apiVersion(HypervService service) throws HypervException {
        final HypervJavaConstants.HYPERV_VERSION version = service.getHypervHostService().getHypervVersion().getVersion();
        switch (version) {
            case V2012:
                return StringUtils.HYPERV_V2;
            case V2012R2:
                return StringUtils.HYPERV_V2_2012R2;
            case V2016:
                return StringUtils.HYPERV_V2_2016;
            case V2019:
                return StringUtils.HYPERV_V2_2019;
            case V20H1:
                return StringUtils.HYPERV_V2_20H1;
            default:
                return StringUtils.HYPERV_V2_2022;
        }
    }

    private static void checkStop(IStopToken token) throws StoppedActionException {
        if (null != token && Boolean.TRUE.equals(token.getStopFlag())) {
            throw new StoppedActionException();
        }
    }

    private static String reference(String host, String instanceId) {
        return "\\\\" + host + "\\root\\virtualization\\v2:Msvm_ResourceAllocationSettingData.InstanceID=\""
            + instanceId.replace("\\", "\\\\") + "\"";
    }

    private static boolean isVirtualHardDisk(CIM_ResourceAllocationSettingData resource) {
        return resource instanceof Msvm_StorageAllocationSettingData && StringUtils.VIRTUAL_HARD_DISK.equals(resource.getResourceSubType());
    }

    private static boolean isNic(CIM_ResourceAllocationSettingData resource) {
        return null != resource.getResourceType() && RESOURCE_TYPE_ETHERNET_ADAPTER == resource.getResourceType();
    }

    private static List<Msvm_StorageAllocationSettingData> virtualHardDisks(Msvm_VirtualSystemSettingData settings) {
        final List<Msvm_StorageAllocationSettingData> disks = new ArrayList<>();
        for (CIM_ResourceAllocationSettingData resource : settings.getResourceAllocationSettingData()) {
            if (isVirtualHardDisk(resource) && null != resource.getHostResource() && 0 < resource.getHostResource().length) {
                disks.add((Msvm_StorageAllocationSettingData) resource);
            }
        }
        return disks;
    }

    private static List<CIM_ResourceAllocationSettingData> nics(Msvm_VirtualSystemSettingData settings) {
        final List<CIM_ResourceAllocationSettingData> nics = new ArrayList<>();
        for (CIM_ResourceAllocationSettingData resource : settings.getResourceAllocationSettingData()) {
            if (isNic(resource)) {
                nics.add(resource);
            }
        }
        return nics;
    }

    private static DiskTicket findTicket(Map<String, DiskTicket> tickets, String base, String latest) {
        for (Map.Entry<String, DiskTicket> entry : tickets.entrySet()) {
            final DiskTicket ticket = entry.getValue();
            if (entry.getKey().equalsIgnoreCase(base)
                || (null != ticket.getBaseFileName() && ticket.getBaseFileName().equalsIgnoreCase(base))
                || (null != latest && null != ticket.getLatestFileName() && ticket.getLatestFileName().equalsIgnoreCase(latest))) {
                return ticket;
            }
        }
        return null;
    }

    /** The base (first) file of a disk's differencing chain, and its settings. */
    private static Msvm_VirtualHardDiskSettingData baseOf(Msvm_ImageManagementService ims, String latest) throws HypervException {
        Msvm_VirtualHardDiskSettingData disk = ims.getVirtualHardDiskSettingData(latest).getSettingData();
        while (null != disk.getParentPath()) {
            disk = ims.getVirtualHardDiskSettingData(disk.getParentPath()).getSettingData();
        }
        return disk;
    }

    private static boolean isMapped(Map<String, String> disksMap, String base, String latest) {
        if (null == disksMap) {
            return true;
        }
        for (String disk : disksMap.keySet()) {
            if (disk.equalsIgnoreCase(base) || disk.equalsIgnoreCase(latest)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the disks of the snapshot into the ticket: each disk (by its base file) gets its
     * latest file, capacity and label. A known disk keeps its ticket; a disk whose base file now
     * has another identity is rebuilt; tickets of disks no longer in the VM keep no latest file.
     */
    public static void resolveDisks(Msvm_VirtualSystemSettingData snapshot, OperationTicket ticket, HypervService service) throws HypervException {
        final Msvm_ImageManagementService ims = service.getImageManagementService();
        int index = 0;
        for (Msvm_StorageAllocationSettingData disk : virtualHardDisks(snapshot)) {
            index++;
            final String latest = disk.getHostResource()[0];
            final Msvm_VirtualHardDiskSettingData current = ims.getVirtualHardDiskSettingData(latest).getSettingData();
            final Msvm_VirtualHardDiskSettingData base = baseOf(ims, latest);
            if (false == isMapped(ticket.getDisksMap(), base.getPath(), latest)) {
                continue;
            }
            DiskTicket diskTicket = findTicket(ticket.getDisksTickets(), base.getPath(), null);
            if (null == diskTicket) {
                diskTicket = new DiskTicket()
                    .setUuid(UUID.randomUUID().toString())
                    .setBaseFileName(base.getPath())
                    .setBaseFileUuid(base.getVirtualDiskId());
                ticket.getDisksTickets().put(base.getPath().toLowerCase(), diskTicket);
            } else if (null != diskTicket.getBaseFileUuid() && false == diskTicket.getBaseFileUuid().equalsIgnoreCase(base.getVirtualDiskId())) {
                // the same file name now holds another disk
                diskTicket.setBaseFileUuid(base.getVirtualDiskId()).setForceRebuild(true);
            }
            diskTicket
                .setLatestFileName(latest)
                .setCapacity(null == current.getMaxInternalSize() ? 0L : current.getMaxInternalSize().longValue())
                .setLabel(StringUtils.getDiskLabel(index));
        }
    }

    /**
     * Fills the source side (base and latest file, disk id, capacity) of the disk states whose
     * label the snapshot's disks carry.
     */
    public static void resolveLabeledDisks(Msvm_VirtualSystemSettingData snapshot, Map<String, DiskState> labeledDisks) throws ActionException {
        final HypervService service = null == snapshot.getConnection() ? null : HypervService.create(snapshot.getConnection());
        try {
            resolveLabeledDisks(snapshot, labeledDisks, service);
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    private static void resolveLabeledDisks(Msvm_VirtualSystemSettingData snapshot, Map<String, DiskState> labeledDisks, HypervService service) throws HypervException {
        int index = 0;
        for (Msvm_StorageAllocationSettingData disk : virtualHardDisks(snapshot)) {
            index++;
            final DiskState state = labeledDisks.get(StringUtils.getDiskLabel(index));
            if (null == state) {
                continue;
            }
            final String latest = disk.getHostResource()[0];
            state.setSourceCurrent(latest);
            state.setSourceBase(latest);
            if (null != service) {
                final Msvm_ImageManagementService ims = service.getImageManagementService();
                final Msvm_VirtualHardDiskSettingData base = baseOf(ims, latest);
                final Msvm_VirtualHardDiskSettingData current = ims.getVirtualHardDiskSettingData(latest).getSettingData();
                state.setSourceBase(base.getPath());
                state.setSourceDiskUuid(base.getVirtualDiskId());
                if (null != current.getMaxInternalSize()) {
                    state.setCapacity(current.getMaxInternalSize().longValue());
                }
            }
        }
    }

    /** Lists the NICs of the settings into the ticket, labeled in their order. */
    public static void enumNics(Msvm_VirtualSystemSettingData settings, OperationTicket ticket) {
        ticket.getNicsTickets().clear();
        int index = 0;
        for (CIM_ResourceAllocationSettingData nic : nics(settings)) {
            index++;
            ticket.getNicsTickets().add(new NicTicket(StringUtils.getNicLabel(index), StringUtils.macAddress(nic.getAddress())));
        }
    }

    @SuppressWarnings("unchecked")
    private static <B extends MessageLiteOrBuilder> void backupAll(List<Attribute.HypervAttributeDescriptor> attributes, Object source, B builder,
            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) throws ActionException {
        for (Attribute.HypervAttributeDescriptor attribute : attributes) {
            Attribute.backup(attribute, source, builder, ticket);
        }
    }

    @SuppressWarnings("unchecked")
    private static <M extends MessageLite> void restoreAll(List<Attribute.HypervAttributeDescriptor> attributes, M backup, Object spec,
            com.ralvidex.nbr.controller.utils.Attribute.OperationTicket ticket) throws ActionException {
        for (Attribute.HypervAttributeDescriptor attribute : attributes) {
            Attribute.restore(attribute, backup, spec, ticket);
        }
    }

    /**
     * Builds the backup message of a VM: the VM-level settings from the live VM, the rest from the
     * snapshot. Each disk that a disk ticket covers is marked with the ticket's uuid, label and
     * capacity. The NICs are listed into the ticket as well.
     */
    public static void backup(Msvm_VirtualSystemSettingData vm, Msvm_VirtualSystemSettingData snapshot, OperationTicket ticket, HypervService service)
            throws HypervException, ActionException {
        final com.ralvidex.nbr.controller.utils.Attribute.OperationTicket attributes =
            new com.ralvidex.nbr.controller.utils.Attribute.OperationTicket(apiVersion(service));
        final Msvm_ImageManagementService ims = service.getImageManagementService();
        final HypervBackup.Vm.Builder backup = HypervBackup.Vm.newBuilder();

        final HypervBackup.Vm.Config.Builder config = HypervBackup.Vm.Config.newBuilder();
        backupAll(Attribute.VM_ONLY_ATTRIBUTES, vm, config, attributes);
        backupAll(Attribute.VM_SNAPSHOT_ATTRIBUTES, snapshot, config, attributes);
        if (null != vm.getElementName()) {
            config.setElementName(vm.getElementName());
        }
        backup.setConfig(config);

        int diskIndex = 0;
        for (CIM_ResourceAllocationSettingData resource : snapshot.getResourceAllocationSettingData()) {
            final HypervBackup.Vm.Resource.Builder device = HypervBackup.Vm.Resource.newBuilder()
                .setKind(resource.getClass().getSimpleName());
            backupAll(Attribute.RESOURCE_ATTRIBUTES, resource, device, attributes);
            for (CIM_SettingData feature : resource.getFeatureSettingData()) {
                final HypervBackup.Vm.Setting.Builder setting = HypervBackup.Vm.Setting.newBuilder()
                    .setKind(feature.getClass().getSimpleName());
                backupAll(Attribute.SETTING_ATTRIBUTES, feature, setting, attributes);
                device.addSettings(setting);
            }
            if (isVirtualHardDisk(resource) && null != resource.getHostResource() && 0 < resource.getHostResource().length) {
                diskIndex++;
                final String latest = resource.getHostResource()[0];
                final Msvm_VirtualHardDiskSettingData current = ims.getVirtualHardDiskSettingData(latest).getSettingData();
                final DiskTicket disk = findTicket(ticket.getDisksTickets(), baseOf(ims, latest).getPath(), latest);
                device.setDiskLabel(StringUtils.getDiskLabel(diskIndex)).setDiskType(current.getType());
                if (null != current.getMaxInternalSize()) {
                    device.setDiskCapacity(current.getMaxInternalSize().longValue());
                }
                if (null != disk && null != disk.getUuid()) {
                    device.setDiskUuid(disk.getUuid());
                }
            }
            backup.addResources(device);
        }
        for (Msvm_BootSourceSettingData boot : snapshot.getBootSourceSettingData()) {
            final HypervBackup.Vm.Setting.Builder setting = HypervBackup.Vm.Setting.newBuilder()
                .setKind(boot.getClass().getSimpleName());
            backupAll(Attribute.SETTING_ATTRIBUTES, boot, setting, attributes);
            backup.addBootSources(setting);
        }

        ticket.vmConfig = backup.build().toByteString();
        enumNics(snapshot, ticket);
    }

    private static Object newOfKind(String kind) throws ActionException {
        final Supplier<Object> supplier = KINDS.get(kind);
        if (null == supplier) {
            throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, "Unknown device kind " + kind);
        }
        return supplier.get();
    }

    private static String diskPath(OperationTicket ticket, String folder, int index, boolean isVhd) {
        final String name = null != ticket.getName() ? StringUtils.buildDiskName(ticket.getName(), index, isVhd) : StringUtils.buildDiskName(UUID.randomUUID().toString(), isVhd);
        return folder.endsWith("\\") ? folder + name : folder + "\\" + name;
    }

    /** The folder that the disk with label goes to; null when the disk is not mapped. */
    private static String diskFolder(OperationTicket ticket, String label) {
        if (null == ticket.getDisksMap() || ticket.getDisksMap().isEmpty()) {
            return ticket.getConfigPath();
        }
        return ticket.getDisksMap().get(label);
    }

    private static String createDisk(Msvm_ImageManagementService ims, OperationTicket ticket, String folder, int index, boolean isVhd, long capacity, int type,
            List<String> created) throws HypervException {
        final String path = diskPath(ticket, folder, index, isVhd);
        ims.createVirtualHardDisk(new Msvm_VirtualHardDiskSettingData()
                .setElementName(path.substring(path.lastIndexOf('\\') + 1))
                .setPath(path)
                .setType(ticket.isForceThinDisks() || VHD_TYPE_FIXED != type ? VHD_TYPE_DYNAMIC : VHD_TYPE_FIXED)
                .setFormat(isVhd ? 2 : 3)
                .setMaxInternalSize(BigInteger.valueOf(capacity)),
            null == ticket.getStopToken() ? null : ticket.getStopToken()::getStopFlag);
        created.add(path);
        return path;
    }

    /**
     * Defines a VM on the host from a backup message. Disks are created for the disks that the
     * tickets cover (or, for a flash boot, connected to the drives the tickets name); NICs are
     * connected to the switches of the NIC map. A failure removes what was created.
     */
    private static Msvm_ComputerSystem define(HypervBackup.Vm backup, OperationTicket ticket, HypervService service) throws HypervException, ActionException {
        final com.ralvidex.nbr.controller.utils.Attribute.OperationTicket attributes =
            new com.ralvidex.nbr.controller.utils.Attribute.OperationTicket(apiVersion(service));
        attributes.setFullRestore(ticket.isFullRestore());
        final Msvm_ImageManagementService ims = service.getImageManagementService();

        final Msvm_VirtualSystemSettingData settings = new Msvm_VirtualSystemSettingData();
        restoreAll(Attribute.VM_ONLY_ATTRIBUTES, backup.getConfig(), settings, attributes);
        restoreAll(Attribute.VM_SNAPSHOT_ATTRIBUTES, backup.getConfig(), settings, attributes);
        settings.setElementName(null != ticket.getName() ? ticket.getName() : backup.getConfig().getElementName());
        if (null != ticket.getConfigPath()) {
            settings.setConfigurationDataRoot(ticket.getConfigPath());
            settings.setSnapshotDataRoot(ticket.getConfigPath());
        }
        if (false == ticket.isFullRestore()) {
            // a copy of the VM must not pose as the original
            settings.setBIOSGUID("{" + UUID.randomUUID().toString().toUpperCase() + "}");
        }
        for (HypervBackup.Vm.Setting boot : backup.getBootSourcesList()) {
            final Msvm_BootSourceSettingData source = (Msvm_BootSourceSettingData) newOfKind(boot.getKind());
            restoreAll(Attribute.SETTING_ATTRIBUTES, boot, source, attributes);
            settings.getBootSourceSettingData().add(source);
        }

        final List<String> createdDisks = new ArrayList<>();
        Msvm_ComputerSystem vm = null;
        try {
            vm = service.getVirtualSystemManagementService().defineSystem(settings, Collections.emptyList());

            final Map<String, String> ids = new HashMap<>();
            final Map<String, String> nicLabels = new HashMap<>();
            final Map<CIM_ResourceAllocationSettingData, String> oldIds = new HashMap<>();
            final Map<CIM_ResourceAllocationSettingData, String> parents = new LinkedHashMap<>();
            final Map<String, CIM_ResourceAllocationSettingData> drives = new HashMap<>();
            int nicIndex = 0;
            int diskIndex = 0;
            for (HypervBackup.Vm.Resource device : backup.getResourcesList()) {
                checkStop(ticket.getStopToken());
                final CIM_ResourceAllocationSettingData resource = (CIM_ResourceAllocationSettingData) newOfKind(device.getKind());
                restoreAll(Attribute.RESOURCE_ATTRIBUTES, device, resource, attributes);
                for (HypervBackup.Vm.Setting feature : device.getSettingsList()) {
                    final CIM_SettingData setting = (CIM_SettingData) newOfKind(feature.getKind());
                    restoreAll(Attribute.SETTING_ATTRIBUTES, feature, setting, attributes);
                    resource.getFeatureSettingData().add(setting);
                }
                if (isNic(resource)) {
                    nicIndex++;
                    nicLabels.put(device.getInstanceId(), StringUtils.getNicLabel(nicIndex));
                    if (ticket.isGenerateMac()) {
                        resource.setAddress(null);
                    }
                }
                if (resource instanceof Msvm_EthernetPortAllocationSettingData) {
                    // the connection of a NIC: to the switch mapped for the NIC's label, or none
                    final String label = nicLabels.containsKey(device.getParent()) ? nicLabels.get(device.getParent()) : StringUtils.getNicLabel(nicIndex);
                    final String target = null == ticket.getNicsMap() ? null : ticket.getNicsMap().get(label);
                    resource.setHostResource(null == target ? null : new String[]{target});
                }
                if (isVirtualHardDisk(resource)) {
                    diskIndex++;
                    final DiskTicket disk = device.hasDiskUuid() ? ticket.getDisksTickets().get(device.getDiskUuid()) : null;
                    final String folder = diskFolder(ticket, device.getDiskLabel());
                    if (null == disk || (false == ticket.isFlashBoot() && null == folder)) {
                        // not restored: the drive stays empty
                        if (null != disk) {
                            disk.setSkip(true);
                        }
                        continue;
                    }
                    disk.setLabel(device.getDiskLabel());
                    if (ticket.isFlashBoot()) {
                        // the repository's drive takes the place of the disk file
                        final CIM_ResourceAllocationSettingData drive = drives.get(device.getParent());
                        if (null != drive) {
                            drive.setResourceSubType(StringUtils.PHYSICAL_DISK_DRIVE);
                            drive.setHostResource(disk.getTargetLatestFileName());
                        }
                        continue;
                    }
                    final String source = 0 < device.getHostResourceCount() ? device.getHostResource(0) : "disk.vhdx";
                    final long capacity = 0L != disk.getCapacity() ? disk.getCapacity() : device.getDiskCapacity();
                    disk.setCapacity(capacity);
                    disk.setTargetLatestFileName(createDisk(ims, ticket, folder, diskIndex, source.toLowerCase().endsWith(".vhd"), capacity, device.getDiskType(), createdDisks));
                    resource.setHostResource(disk.getTargetLatestFileName());
                }
                if (device.hasResourceType() && RESOURCE_TYPE_DISK_DRIVE == device.getResourceType() && device.hasInstanceId()) {
                    drives.put(device.getInstanceId(), resource);
                }
                parents.put(resource, device.hasParent() ? device.getParent() : null);
                if (device.hasInstanceId()) {
                    oldIds.put(resource, device.getInstanceId());
                }
            }

            // devices are added in the order of the backup; their parents are linked afterwards
            final Map<CIM_ResourceAllocationSettingData, CIM_ResourceAllocationSettingData> added = new LinkedHashMap<>();
            for (CIM_ResourceAllocationSettingData resource : parents.keySet()) {
                final CIM_ResourceAllocationSettingData result = service.getVirtualSystemManagementService()
                    .addResourceSettings(vm.getInstanceId(), Collections.singletonList(resource)).get(0);
                added.put(resource, result);
                if (oldIds.containsKey(resource)) {
                    ids.put(oldIds.get(resource), result.getInstanceID());
                }
            }
            final List<CIM_ResourceAllocationSettingData> linked = new ArrayList<>();
            for (Map.Entry<CIM_ResourceAllocationSettingData, String> entry : parents.entrySet()) {
                if (null != entry.getValue() && null != ids.get(entry.getValue())) {
                    final CIM_ResourceAllocationSettingData result = added.get(entry.getKey());
                    result.setParent(reference(ticket.getHost(), ids.get(entry.getValue())));
                    linked.add(result);
                }
            }
            if (false == linked.isEmpty()) {
                service.getVirtualSystemManagementService().modifyResourceSettings(vm.getInstanceId(), linked);
            }
            return vm;
        } catch (HypervException | ActionException | RuntimeException ex) {
            // nothing of a failed definition is left on the host
            if (null != vm) {
                try {
                    service.getVirtualSystemManagementService().destroySystem(vm.getInstanceId());
                } catch (HypervException ignore) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ignore);
                }
            }
            for (String disk : createdDisks) {
                try {
                    Msvm_ImageManagementService.deleteVirtualHardDisk(service.getConnection(), disk);
                } catch (HypervException ignore) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ignore);
                }
            }
            throw ex;
        }
    }

    /** Creates a VM from the backup; see {@link OperationTicket} for what the ticket decides. */
    public static Msvm_ComputerSystem restore(HypervBackup.Vm backup, OperationTicket ticket, HypervService service) throws ActionException {
        try {
            return define(backup, ticket, service);
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    /**
     * Brings the replica in line with the backup: a missing replica is created; an existing one
     * keeps its disks that the tickets name as target base, gets new disks for the others (those
     * are rebuilt), and gets the backed-up settings again when the version changed.
     */
    private static String replicateInto(HypervBackup.Vm backup, OperationTicket ticket, HypervService service) throws HypervException, ActionException {
        if (null == ticket.getVm()) {
            final Msvm_ComputerSystem replica = define(backup, ticket, service);
            for (DiskTicket disk : ticket.getDisksTickets().values()) {
                if (null != disk.getTargetLatestFileName()) {
                    disk.setTargetBaseFileName(disk.getTargetLatestFileName());
                } else {
                    disk.setSkip(true);
                }
            }
            return replica.getInstanceId().getInstanceId();
        }

        final Msvm_ComputerSystem replica = ticket.getVm();
        final Msvm_ImageManagementService ims = service.getImageManagementService();
        final List<Msvm_StorageAllocationSettingData> replicaDisks = virtualHardDisks(replica.getVirtualSystemSettingData());
        final List<String> createdDisks = new ArrayList<>();
        int diskIndex = 0;
        for (HypervBackup.Vm.Resource device : backup.getResourcesList()) {
            if (false == device.hasDiskUuid()) {
                continue;
            }
            checkStop(ticket.getStopToken());
            diskIndex++;
            final DiskTicket disk = ticket.getDisksTickets().get(device.getDiskUuid());
            if (null == disk) {
                continue;
            }
            disk.setLabel(device.getDiskLabel());
            Msvm_StorageAllocationSettingData existing = null;
            for (Msvm_StorageAllocationSettingData candidate : replicaDisks) {
                if (null != disk.getTargetBaseFileName() && candidate.getHostResource()[0].equalsIgnoreCase(disk.getTargetBaseFileName())) {
                    existing = candidate;
                }
            }
            if (null == existing && diskIndex <= replicaDisks.size()) {
                // a replica disk not known yet: the replica's disk in the same place, rebuilt
                existing = replicaDisks.get(diskIndex - 1);
                disk.setTargetBaseFileName(existing.getHostResource()[0]).setForceRebuild(true);
            }
            if (null != existing) {
                disk.setTargetLatestFileName(existing.getHostResource()[0]);
                continue;
            }
            final String folder = diskFolder(ticket, device.getDiskLabel());
            if (null == folder) {
                disk.setSkip(true);
                continue;
            }
            // a disk new to the replica: created, attached and rebuilt
            final String source = 0 < device.getHostResourceCount() ? device.getHostResource(0) : "disk.vhdx";
            final long capacity = 0L != disk.getCapacity() ? disk.getCapacity() : device.getDiskCapacity();
            final String path = createDisk(ims, ticket, folder, diskIndex, source.toLowerCase().endsWith(".vhd"), capacity, device.getDiskType(), createdDisks);
            attachFile(replica.getInstanceId(), path, service);
            disk.setCapacity(capacity).setTargetBaseFileName(path).setTargetLatestFileName(path).setForceRebuild(true);
        }

        if (ticket.isVersionChanged() || null != ticket.getName()) {
            final com.ralvidex.nbr.controller.utils.Attribute.OperationTicket attributes =
                new com.ralvidex.nbr.controller.utils.Attribute.OperationTicket(apiVersion(service));
            final Msvm_VirtualSystemSettingData settings = replica.getVirtualSystemSettingData();
            if (ticket.isVersionChanged()) {
                restoreAll(Attribute.VM_ONLY_ATTRIBUTES, backup.getConfig(), settings, attributes);
                restoreAll(Attribute.VM_SNAPSHOT_ATTRIBUTES, backup.getConfig(), settings, attributes);
            }
            if (null != ticket.getName()) {
                settings.setElementName(ticket.getName());
                replica.setElementName(ticket.getName());
            }
            service.getVirtualSystemManagementService().modifySystemSettings(settings);
        }
        return replica.getInstanceId().getInstanceId();
    }

    /** Replicates a VM from its backup into the replica (created when the ticket names none). */
    public static String replicateVmFromBackup(HypervBackup.Vm backup, OperationTicket ticket, HypervService service) throws ActionException {
        // every backed-up disk gets a ticket, keyed and named by its uuid
        for (HypervBackup.Vm.Resource device : backup.getResourcesList()) {
            if (device.hasDiskUuid() && false == ticket.getDisksTickets().containsKey(device.getDiskUuid())) {
                ticket.getDisksTickets().put(device.getDiskUuid(), new DiskTicket()
                    .setUuid(device.getDiskUuid())
                    .setBaseFileName(device.getDiskUuid())
                    .setCapacity(device.getDiskCapacity()));
            }
        }
        try {
            return replicateInto(backup, ticket, service);
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    /**
     * Replicates a running VM from its snapshot into the replica on the destination host. The disk
     * tickets are resolved from the snapshot first (latest files, new disks); disks not in the
     * disk map are skipped.
     */
    public static String replicate(Msvm_ComputerSystem source, Msvm_VirtualSystemSettingData snapshot, OperationTicket ticket, HypervService destination)
            throws ActionException {
        try {
            final HypervService sourceService = HypervService.create(snapshot.getConnection());
            final Map<String, String> disksMap = ticket.getDisksMap();
            // every disk of the source is resolved; the mapping only decides what is replicated
            ticket.setDisksMap(null);
            resolveDisks(snapshot, ticket, sourceService);
            ticket.setDisksMap(disksMap);
            final Map<String, DiskTicket> byBase = ticket.getDisksTickets();
            final Map<String, DiskTicket> byUuid = new HashMap<>();
            for (DiskTicket disk : byBase.values()) {
                byUuid.put(disk.getUuid(), disk);
            }
            backup(source.getVirtualSystemSettingData(), snapshot, ticket, sourceService);
            ticket.setDisksTickets(byUuid);
            try {
                return replicateInto(HypervBackup.Vm.parseFrom(ticket.getVmConfig()), ticket, destination);
            } finally {
                ticket.setDisksTickets(byBase);
            }
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        } catch (com.google.protobuf.InvalidProtocolBufferException ex) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }

    /** Renames the VM, connects its NICs as the NIC map says and gives them new MACs if asked. */
    public static void reconfig(String vmId, OperationTicket ticket, HypervService service) throws ActionException {
        try {
            final Msvm_ComputerSystem vm = service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(vmId));
            final Msvm_VirtualSystemSettingData settings = vm.getVirtualSystemSettingData();
            if (null != ticket.getName()) {
                settings.setElementName(ticket.getName());
                vm.setElementName(ticket.getName());
                service.getVirtualSystemManagementService().modifySystemSettings(settings);
            }
            final List<CIM_ResourceAllocationSettingData> changed = new ArrayList<>();
            int nicIndex = 0;
            for (CIM_ResourceAllocationSettingData resource : vm.getVirtualSystemSettingData().getResourceAllocationSettingData()) {
                checkStop(ticket.getStopToken());
                if (isNic(resource)) {
                    nicIndex++;
                    if (ticket.isGenerateMac()) {
                        resource.setAddress(null);
                        changed.add(resource);
                    }
                } else if (resource instanceof Msvm_EthernetPortAllocationSettingData && null != ticket.getNicsMap()) {
                    final String target = ticket.getNicsMap().get(StringUtils.getNicLabel(nicIndex));
                    resource.setHostResource(null == target ? null : new String[]{target});
                    changed.add(resource);
                }
            }
            if (false == changed.isEmpty()) {
                service.getVirtualSystemManagementService().modifyResourceSettings(vm.getInstanceId(), changed);
            }
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    /**
     * Turns the VM off and removes it with its disk files. A VM that is already gone is not an
     * error.
     */
    public static void delete(String vmId, IStopToken stopToken, HypervService service) throws ActionException {
        try {
            final Msvm_ComputerSystem vm;
            try {
                vm = service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(vmId));
            } catch (HypervException ex) {
                final ActionException translated = HypervActionException.translateHypervException(ex);
                if (translated instanceof HypervActionException
                        && HypervActionException.HypervFailureReason.RESOURCE_NOT_FOUND == ((HypervActionException) translated).getHypervReason()) {
                    return;
                }
                throw translated;
            }
            checkStop(stopToken);
            if (2 == vm.getEnabledState()) {
                vm.requestStateChange(3);
            }
            final List<String> files = new ArrayList<>();
            for (Msvm_StorageAllocationSettingData disk : virtualHardDisks(vm.getVirtualSystemSettingData())) {
                files.add(disk.getHostResource()[0]);
            }
            service.getVirtualSystemManagementService().destroySystem(vm.getInstanceId());
            for (String file : files) {
                try {
                    Msvm_ImageManagementService.deleteVirtualHardDisk(service.getConnection(), file);
                } catch (HypervException ex) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ex);
                }
            }
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    private static String attachFile(InstanceId vmId, String file, HypervService service) throws HypervException {
        final Msvm_ComputerSystem vm = service.getHypervVirtualMachineService().getVm(vmId);
        CIM_ResourceAllocationSettingData controller = null;
        final Set<String> used = new HashSet<>();
        for (CIM_ResourceAllocationSettingData resource : vm.getVirtualSystemSettingData().getResourceAllocationSettingData()) {
            if (null == controller && StringUtils.isController(resource.getResourceSubType()) && null != resource.getResourceSubType()
                    && resource.getResourceSubType().contains("SCSI")) {
                controller = resource;
            }
            if (null != resource.getResourceType() && RESOURCE_TYPE_DISK_DRIVE == resource.getResourceType()) {
                used.add(resource.getAddressOnParent());
            }
        }
        if (null == controller) {
            throw new HypervException(32773, "Virtual machine " + vmId + " has no SCSI controller");
        }
        int lun = 0;
        while (used.contains(String.valueOf(lun))) {
            lun++;
        }
        final CIM_ResourceAllocationSettingData drive = new CIM_ResourceAllocationSettingData();
        drive.setResourceType(RESOURCE_TYPE_DISK_DRIVE);
        drive.setResourceSubType("Microsoft:Hyper-V:Synthetic Disk Drive");
        drive.setAddressOnParent(String.valueOf(lun));
        drive.setParent(reference(service.getConnection().getHost(), controller.getInstanceID()));
        final CIM_ResourceAllocationSettingData addedDrive = service.getVirtualSystemManagementService()
            .addResourceSettings(vmId, Collections.singletonList(drive)).get(0);
        final Msvm_StorageAllocationSettingData disk = new Msvm_StorageAllocationSettingData();
        disk.setResourceType(31);
        disk.setResourceSubType(StringUtils.VIRTUAL_HARD_DISK);
        disk.setHostResource(file);
        disk.setParent(reference(service.getConnection().getHost(), addedDrive.getInstanceID()));
        service.getVirtualSystemManagementService().addResourceSettings(vmId, Collections.singletonList(disk));
        return "/dev/disk/by-path/vmbus-" + StringUtils.internalId(controller.getInstanceID()).replace('\\', '-').toLowerCase() + "-lun-" + lun;
    }

    /** Hot-adds the disk files to the (Transporter) VM; returns each file's device path in the VM. */
    public static Map<String, String> attach(String vmId, List<String> disks, HypervService service) throws ActionException {
        final Map<String, String> attached = new LinkedHashMap<>();
        try {
            for (String disk : disks) {
                attached.put(disk, attachFile(InstanceId.fromInstanceId(vmId), disk, service));
            }
            return attached;
        } catch (HypervException ex) {
            // what was attached is released again
            try {
                detach(vmId, new ArrayList<>(attached.keySet()), service);
            } catch (ActionException ignore) {
                PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ignore);
            }
            throw HypervActionException.translateHypervException(ex);
        }
    }

    /** Removes the disk files (and their drives) from the VM. */
    public static void detach(String vmId, List<String> disks, HypervService service) throws ActionException {
        try {
            final Msvm_ComputerSystem vm = service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(vmId));
            final List<String> removed = new ArrayList<>();
            for (Msvm_StorageAllocationSettingData disk : virtualHardDisks(vm.getVirtualSystemSettingData())) {
                for (String file : disks) {
                    if (disk.getHostResource()[0].equalsIgnoreCase(file)) {
                        removed.add(disk.getInstanceID());
                        final String drive = StringUtils.extractParentId(disk.getParent());
                        if (null != drive) {
                            removed.add(drive);
                        }
                    }
                }
            }
            if (false == removed.isEmpty()) {
                service.getVirtualSystemManagementService().removeResourceSettings(vm.getInstanceId(), removed);
            }
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    /** Mounts the disk files on the host itself; returns each file's device path on the host. */
    public static Map<String, String> attach(List<String> disks, boolean readOnly, HypervService service) throws ActionException {
        final Map<String, String> attached = new LinkedHashMap<>();
        try {
            final Msvm_ImageManagementService ims = service.getImageManagementService();
            for (String disk : disks) {
                attached.put(disk, ims.attachVirtualHardDisk(disk, readOnly));
            }
            return attached;
        } catch (HypervException ex) {
            try {
                detach(new ArrayList<>(attached.keySet()), service);
            } catch (ActionException ignore) {
                PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ignore);
            }
            throw HypervActionException.translateHypervException(ex);
        }
    }

    /** Unmounts the disk files from the host. */
    public static void detach(List<String> disks, HypervService service) throws ActionException {
        try {
            final Msvm_ImageManagementService ims = service.getImageManagementService();
            for (String disk : disks) {
                ims.detachVirtualHardDisk(disk);
            }
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    /** True while the VM runs from the repository's drives, that is until it is migrated to files. */
    public static boolean isFlashBooted(String vmId, HypervService service) throws ActionException {
        if (VmPresence.PRESENT != probeVmPresence(vmId, service)) {
            return false;
        }
        try {
            final Msvm_ComputerSystem vm = service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(vmId));
            for (CIM_ResourceAllocationSettingData resource : vm.getVirtualSystemSettingData().getResourceAllocationSettingData()) {
                if (StringUtils.PHYSICAL_DISK_DRIVE.equals(resource.getResourceSubType())) {
                    return true;
                }
            }
            return false;
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }

    /** Whether the host has the VM: a failed lookup other than "not found" gives UNKNOWN. */
    public static VmPresence probeVmPresence(String vmId, HypervService service) {
        try {
            service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(vmId));
            return VmPresence.PRESENT;
        } catch (HypervException ex) {
            final ActionException translated = HypervActionException.translateHypervException(ex);
            if (translated instanceof HypervActionException
                    && HypervActionException.HypervFailureReason.RESOURCE_NOT_FOUND == ((HypervActionException) translated).getHypervReason()) {
                return VmPresence.ABSENT;
            }
            PluginInfoService.getService().debug(PluginInfoService.Component.HYPERV, ex);
            return VmPresence.UNKNOWN;
        }
    }

    /** The host name of the cluster node that owns the VM; null when the host is in no cluster or the cluster has no such VM. */
    public static String findClusterOwnerHost(String vmId, HypervService service) throws ActionException {
        try {
            final HypervClusterService cluster = new HypervClusterService(service.getConnection());
            final List<MSCluster_Cluster> clusters = cluster.listClusters();
            if (clusters.isEmpty()) {
                return null;
            }
            final MSCluster_Resource resource = cluster.getClusterVmResource(vmId);
            if (null == resource || null == resource.getOwnerNode()) {
                return null;
            }
            return StringUtils.resolveHostName(clusters.get(0).getFqdn(), resource.getOwnerNode());
        } catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }
    }
}
