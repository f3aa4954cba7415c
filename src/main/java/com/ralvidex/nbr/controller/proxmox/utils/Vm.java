package com.ralvidex.nbr.controller.proxmox.utils;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.plugins.proxmox.transporter.model.ProxmoxTransporterHostInfo;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.FirewallConfig;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.StorageContent;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.proxmox.backup.remote.protocol.ProxmoxBackup;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Operations on a Proxmox VM through the Proxmox API: power, freeze, lock and snapshot changes
 * (each as a task whose outcome is read back), creating a VM from a backed up configuration,
 * building the backup configuration, and resolving the disks of a source or target VM to their
 * volume files.
 */
public class Vm {

    /** Disk entries of a VM configuration: "scsi0", "sata1", "virtio2", "ide0", "efidisk0". */
    private static final Pattern DISK_KEY = Pattern.compile("^(scsi|sata|ide|virtio|efidisk)\\d+$");
    /** NIC entries of a VM configuration: "net0". */
    private static final Pattern NIC_KEY = Pattern.compile("^net\\d+$");
    /** "model=MAC" at the start of a NIC entry, for example "virtio=BC:24:11:00:00:01". */
    private static final Pattern NIC_MODEL_MAC = Pattern.compile("^([a-z0-9]+)(?:=([0-9A-Fa-f:]{17}))?");
    private static final Pattern SIZE = Pattern.compile("size=(\\d+)([KMGT]?)");
    private static final String LOCK_BACKUP = "backup";
    private static final String STATUS_RUNNING = "running";
    private static final String STATUS_STOPPED = "stopped";

    /** Whether a VM that a job created is still on its host. */
    public enum VmPresence {
        PRESENT, ABSENT, UNKNOWN
    }

    /** One disk of an operation: its identity, label, capacity and the source and target files. */
    public static class DiskTicket {
        private String uuid;
        private String label;
        private long capacity;
        private String baseFileName;
        private String baseFileUuid;
        private String latestFileName;
        private String targetBaseFileName;
        private String targetLatestFileName;
        private String storage;
        private boolean shouldMountNbd;
        private boolean supportCbt;
        private boolean shouldSkip;
        private boolean forceRebuild;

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

        /** The storage that already holds the disk (a flash boot's iSCSI storage). */
        public String getStorage() {
            return storage;
        }

        public DiskTicket setStorage(String storage) {
            this.storage = storage;
            return this;
        }

        public boolean shouldMountNbd() {
            return shouldMountNbd;
        }

        public DiskTicket setShouldMountNbd(boolean shouldMountNbd) {
            this.shouldMountNbd = shouldMountNbd;
            return this;
        }

        public boolean isSupportCbt() {
            return supportCbt;
        }

        public DiskTicket setSupportCbt(boolean supportCbt) {
            this.supportCbt = supportCbt;
            return this;
        }

        /** The disk has no counterpart on the target, so no data goes to it. */
        public boolean shouldSkip() {
            return shouldSkip;
        }

        public DiskTicket setShouldSkip(boolean shouldSkip) {
            this.shouldSkip = shouldSkip;
            return this;
        }

        /** The target file is not the base recorded before, so the base has to be rebuilt. */
        public boolean forceRebuild() {
            return forceRebuild;
        }

        public DiskTicket setForceRebuild(boolean forceRebuild) {
            this.forceRebuild = forceRebuild;
            return this;
        }

        @Override
        public String toString() {
            return "DiskTicket{uuid='" + uuid + "', label='" + label + "', capacity=" + capacity
                + ", baseFileName='" + baseFileName + "', baseFileUuid='" + baseFileUuid
                + "', latestFileName='" + latestFileName + "', targetBaseFileName='" + targetBaseFileName
                + "', targetLatestFileName='" + targetLatestFileName + "', storage='" + storage
                + "', shouldMountNbd=" + shouldMountNbd + ", supportCbt=" + supportCbt + '}';
        }
    }

    /** One NIC of a backed up VM: its configuration entry and MAC address. */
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
     * What an operation works on: the target name, host, node and pool, the bridge and VLAN of
     * each source MAC, the storage of each disk label and the disk tickets; for a backup it
     * receives the configuration and the NICs.
     */
    public static class OperationTicket {
        private String name;
        private String host;
        private String nodeId;
        private Map<String, String> nicsMap = new HashMap<>();
        private Map<String, String> vlanSpecs = new HashMap<>();
        private Map<String, String> disksMap = new HashMap<>();
        private Map<String, DiskTicket> disksTickets = new HashMap<>();
        private String poolId;
        private boolean generateMac;
        private IStopToken stopToken;
        private PluginEventListener eventListener;
        private boolean fullRestore;
        private boolean flashBoot;
        private boolean failback;
        private boolean sourceIsFrozenByManually;
        private VirtualMachineConfig vm;
        private ByteString vmConfig;
        private List<NicTicket> nicsTickets;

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

        public String getNodeId() {
            return nodeId;
        }

        public OperationTicket setNodeId(String nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public Map<String, String> getNicsMap() {
            return nicsMap;
        }

        public OperationTicket setNicsMap(Map<String, String> nicsMap) {
            this.nicsMap = null != nicsMap ? nicsMap : new HashMap<>();
            return this;
        }

        public Map<String, String> getVlanSpecs() {
            return vlanSpecs;
        }

        public OperationTicket setVlanSpecs(Map<String, String> vlanSpecs) {
            this.vlanSpecs = null != vlanSpecs ? vlanSpecs : new HashMap<>();
            return this;
        }

        /** The VLAN tag mapped for a source NIC (by MAC), else the given default. */
        public String resolveVlanTag(String nic, String defaultTag) {
            String tag = null != nic ? vlanSpecs.get(nic) : null;
            return null != tag ? tag : defaultTag;
        }

        public Map<String, String> getDisksMap() {
            return disksMap;
        }

        public OperationTicket setDisksMap(Map<String, String> disksMap) {
            this.disksMap = null != disksMap ? disksMap : new HashMap<>();
            return this;
        }

        public Map<String, DiskTicket> getDisksTickets() {
            return disksTickets;
        }

        public OperationTicket setDisksTickets(Map<String, DiskTicket> disksTickets) {
            this.disksTickets = disksTickets;
            return this;
        }

        public String getPoolId() {
            return poolId;
        }

        public OperationTicket setPoolId(String poolId) {
            this.poolId = poolId;
            return this;
        }

        public boolean isGenerateMac() {
            return generateMac;
        }

        public OperationTicket setGenerateMac(boolean generateMac) {
            this.generateMac = generateMac;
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

        public OperationTicket setFlashBoot() {
            this.flashBoot = true;
            return this;
        }

        public boolean isFailback() {
            return failback;
        }

        public OperationTicket setFailback(boolean failback) {
            this.failback = failback;
            return this;
        }

        public boolean isSourceIsFrozenByManually() {
            return sourceIsFrozenByManually;
        }

        public OperationTicket setSourceIsFrozenByManually(boolean sourceIsFrozenByManually) {
            this.sourceIsFrozenByManually = sourceIsFrozenByManually;
            return this;
        }

        /** The existing target VM (replica) that the operation updates instead of creating one. */
        public VirtualMachineConfig getVm() {
            return vm;
        }

        public OperationTicket setVm(VirtualMachineConfig vm) {
            this.vm = vm;
            return this;
        }

        public ByteString getVmConfig() {
            return vmConfig;
        }

        public OperationTicket setVmConfig(ByteString vmConfig) {
            this.vmConfig = vmConfig;
            return this;
        }

        public List<NicTicket> getNicsTickets() {
            return nicsTickets;
        }

        public OperationTicket setNicsTickets(List<NicTicket> nicsTickets) {
            this.nicsTickets = nicsTickets;
            return this;
        }
    }

    /* VM state as the configuration and status tell it. */

    public static boolean isRunning(VirtualMachineConfig vm) {
        return STATUS_RUNNING.equals(vm.getStatus()) && STATUS_RUNNING.equals(vm.getQmpStatus());
    }

    /** A frozen VM runs with halted CPUs: QEMU reports "prelaunch" or "paused". */
    public static boolean isFrozen(VirtualMachineConfig vm) {
        return STATUS_RUNNING.equals(vm.getStatus())
            && ("prelaunch".equals(vm.getQmpStatus()) || "paused".equals(vm.getQmpStatus()));
    }

    public static boolean isStopped(String status) {
        return STATUS_STOPPED.equals(status);
    }

    public static boolean isLockedForBackup(VirtualMachineConfig vm) {
        return LOCK_BACKUP.equals(vm.getLock());
    }

    public static boolean isVmTemplate(VirtualMachineConfig vm) {
        return vm.isTemplate();
    }

    /* Tasks. */

    private static TaskOutcome outcome(ProxmoxService service, String nodeId, String upId) {
        if (null == upId) {
            return TaskOutcome.acceptedWithoutTaskId();
        }
        String exitStatus = service.getTaskExitStatus(nodeId, upId);
        if (null == exitStatus) {
            return TaskOutcome.unavailable(upId);
        }
        return "OK".equals(exitStatus) ? TaskOutcome.succeeded(upId) : TaskOutcome.failed(upId, exitStatus);
    }

    private static VirtualMachineConfig config(ProxmoxService service, String nodeId, String vmId) throws Exception {
        return service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(nodeId, Long.valueOf(vmId))).getVmConfig();
    }

    /** Starts a stopped VM, or lets the CPUs of a frozen one run. */
    public static TaskOutcome powerOnVmWithOutcome(ProxmoxService service, String nodeId, String vmId) throws Exception {
        VirtualMachineRequest request = new VirtualMachineRequest(nodeId, vmId);
        if (isFrozen(config(service, nodeId, vmId))) {
            return outcome(service, nodeId, service.resumeVm(request));
        }
        return outcome(service, nodeId, service.startVm(request, false));
    }

    public static TaskOutcome powerOffVmWithOutcome(ProxmoxService service, String nodeId, String vmId) throws Exception {
        return outcome(service, nodeId, service.stopVm(new VirtualMachineRequest(nodeId, vmId)));
    }

    /** Starts a stopped VM with halted CPUs, so that its disks can be read while nothing writes. */
    public static TaskOutcome freezeVmWithOutcome(ProxmoxService service, String nodeId, String vmId) throws Exception {
        return outcome(service, nodeId, service.startVm(new VirtualMachineRequest(nodeId, vmId), true));
    }

    /** Undoes a freeze: the VM that was started halted is stopped again. */
    public static TaskOutcome unFreezeVmWithOutcome(ProxmoxService service, String nodeId, String vmId) throws Exception {
        if (!isFrozen(config(service, nodeId, vmId))) {
            return TaskOutcome.acceptedWithoutTaskId();
        }
        return outcome(service, nodeId, service.stopVm(new VirtualMachineRequest(nodeId, vmId)));
    }

    public static TaskOutcome lockVmForBackupWithOutcome(ProxmoxService service, String nodeId, String vmId) throws Exception {
        return outcome(service, nodeId, service.setVmLock(new VirtualMachineRequest(nodeId, vmId), LOCK_BACKUP));
    }

    public static TaskOutcome unlockVmWithOutcome(ProxmoxService service, String nodeId, String vmId) throws Exception {
        return outcome(service, nodeId, service.setVmLock(new VirtualMachineRequest(nodeId, vmId), null));
    }

    private static boolean succeeded(String operation, String vmId, TaskOutcome outcome) {
        if (!outcome.isSuccess()) {
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                "{0} of VM {1} failed: {2}", operation, vmId, outcome.getReason());
        }
        return outcome.isSuccess();
    }

    public static boolean powerOnVm(ProxmoxService service, String nodeId, String vmId) throws ProxmoxActionException {
        try {
            return succeeded("Power on", vmId, powerOnVmWithOutcome(service, nodeId, vmId));
        } catch (Exception ex) {
            throw ProxmoxActionException.translateProxmoxException(ex);
        }
    }

    public static boolean powerOffVm(ProxmoxService service, String nodeId, String vmId) throws ProxmoxActionException {
        try {
            return succeeded("Power off", vmId, powerOffVmWithOutcome(service, nodeId, vmId));
        } catch (Exception ex) {
            throw ProxmoxActionException.translateProxmoxException(ex);
        }
    }

    public static boolean unFreezeVm(ProxmoxService service, String nodeId, String vmId) throws ProxmoxActionException {
        try {
            return succeeded("Unfreeze", vmId, unFreezeVmWithOutcome(service, nodeId, vmId));
        } catch (Exception ex) {
            throw ProxmoxActionException.translateProxmoxException(ex);
        }
    }

    public static boolean unlockVm(ProxmoxService service, String nodeId, String vmId) throws ProxmoxActionException {
        try {
            return succeeded("Unlock", vmId, unlockVmWithOutcome(service, nodeId, vmId));
        } catch (Exception ex) {
            throw ProxmoxActionException.translateProxmoxException(ex);
        }
    }

    /** Takes a snapshot; the JSON gives node, vmid, snapname and description. */
    public static boolean createVmSnapshot(ProxmoxService service, String nodeId, String vmId, String snapshotConfig) throws Exception {
        return succeeded("Snapshot", vmId, outcome(service, nodeId, service.createVmSnapshot(snapshotConfig)));
    }

    /** Rolls the VM back to a snapshot; a failed task is logged and reported as false. */
    public static boolean rollbackVmToSnapshot(ProxmoxService service, String nodeId, String vmId, String snapshot,
                                               String snapshotConfig) throws Exception {
        return succeeded("Rollback to \"" + snapshot + "\"", vmId, outcome(service, nodeId, service.rollbackVmSnapshot(snapshotConfig)));
    }

    /** Rolls the VM back to a snapshot; a missing snapshot or a failed task throws. */
    public static void rollbackVmToSnapshotOrThrow(ProxmoxService service, String nodeId, String vmId, String snapshot,
                                                   String snapshotConfig) throws ProxmoxActionException {
        TaskOutcome outcome;
        try {
            outcome = outcome(service, nodeId, service.rollbackVmSnapshot(snapshotConfig));
        } catch (ProxmoxNotFoundException ex) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.SNAPSHOT_MISSING, ex);
        } catch (Exception ex) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.SNAPSHOT_REVERT_FAILED, ex);
        }
        if (!outcome.isSuccess()) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.SNAPSHOT_REVERT_FAILED, outcome.getReason());
        }
    }

    /* Identity. */

    /** True only when the VM with that id exists on the node and still carries this identifier. */
    public static boolean isConfirmedVm(String identifier, String nodeId, ProxmoxService service) {
        try {
            return VmPresence.PRESENT == probeVmPresence(identifier, nodeId, service);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * PRESENT when the VM exists with this identifier, ABSENT when it is gone or its id now
     * belongs to another VM, UNKNOWN when the host cannot tell.
     */
    public static VmPresence probeVmPresence(String identifier, String nodeId, ProxmoxService service) throws Exception {
        if (null == identifier || identifier.isEmpty()) {
            return VmPresence.ABSENT;
        }
        try {
            VirtualMachineConfig vm = service.getVirtualMachineConfig(
                new GetVirtualMachineConfigRequest(nodeId, ProxmoxIdentifierUtil.getVmIdAsLong(identifier))).getVmConfig();
            if (null == vm) {
                return VmPresence.ABSENT;
            }
            return identifier.equals(vm.getUuid()) ? VmPresence.PRESENT : VmPresence.ABSENT;
        } catch (ProxmoxNotFoundException ex) {
            return VmPresence.ABSENT;
        } catch (NumberFormatException ex) {
            return VmPresence.UNKNOWN;
        }
    }

    /* Backup. */

    /**
     * Builds the configuration that a backup stores: the VM entries as JSON (without its lock)
     * and the firewall; the NICs with their MACs go to the ticket.
     */
    public static void backup(GetVirtualMachineConfigResponse vmConfig, FirewallConfig firewallConfig, OperationTicket ticket)
        throws ProxmoxActionException {
        VirtualMachineConfig vm = vmConfig.getVmConfig();
        if (null == vm) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.RESOURCE_NOT_FOUND);
        }
        JsonObject json = new JsonObject();
        List<NicTicket> nics = new ArrayList<>();
        for (Map.Entry<String, String> entry : vm.getConfig().entrySet()) {
            if ("lock".equals(entry.getKey())) {
                continue;
            }
            json.addProperty(entry.getKey(), entry.getValue());
            if (NIC_KEY.matcher(entry.getKey()).matches()) {
                Matcher matcher = NIC_MODEL_MAC.matcher(entry.getValue());
                nics.add(new NicTicket(entry.getKey(), matcher.find() ? matcher.group(2) : null));
            }
        }
        ProxmoxBackup.Vm.Config.Builder config = ProxmoxBackup.Vm.Config.newBuilder().setJsonData(json.toString());
        if (null != firewallConfig) {
            if (null != firewallConfig.getAliases()) {
                config.setFirewallAliases(firewallConfig.getAliases());
            }
            if (null != firewallConfig.getIpset()) {
                config.setFirewallIpset(firewallConfig.getIpset());
            }
            if (null != firewallConfig.getRules()) {
                config.setFirewallRules(firewallConfig.getRules());
            }
            if (null != firewallConfig.getOptions()) {
                config.setFirewallOptions(firewallConfig.getOptions());
            }
        }
        ticket.setVmConfig(ProxmoxBackup.Vm.newBuilder().setConfig(config).build().toByteString());
        ticket.setNicsTickets(nics);
    }

    /* Disks. */

    private static boolean isDiskEntry(String key, String value) {
        return DISK_KEY.matcher(key).matches() && null != value && value.contains(":") && !value.contains("media=cdrom");
    }

    private static String volumeId(String value) {
        return value.split(",")[0];
    }

    /** The size of a disk entry in bytes ("size=32G"), or 0. */
    private static long capacity(String value) {
        Matcher matcher = SIZE.matcher(value);
        if (!matcher.find()) {
            return 0;
        }
        long size = Long.parseLong(matcher.group(1));
        switch (matcher.group(2)) {
            case "K": return size * 1024L;
            case "M": return size * 1024L * 1024;
            case "G": return size * 1024L * 1024 * 1024;
            case "T": return size * 1024L * 1024 * 1024 * 1024;
            default: return size;
        }
    }

    /** A disk kept as a file (qcow2, raw image) is read through NBD; block devices, iSCSI and RBD are not. */
    private static boolean isFileDisk(String path) {
        return null != path && path.startsWith("/") && !path.startsWith("/dev/");
    }

    private static String volumePath(ProxmoxService service, String nodeId, String value) throws ProxmoxActionException {
        String path = service.getVolumePath(nodeId, volumeId(value));
        if (null == path) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GET_DISK_PATH_FAILED, volumeId(value));
        }
        return path;
    }

    /**
     * Resolves the mapped disks of a source VM: each ticket (keyed by disk entry, for example
     * "scsi0") gets the volume file, label and capacity; a mapped disk without a ticket gets a new
     * one. A ticket whose disk is gone keeps no latest file.
     */
    public static void resolveDisks(OperationTicket ticket, GetVirtualMachineConfigResponse vmConfig, ProxmoxService service,
                                    String nodeId) throws ProxmoxActionException {
        VirtualMachineConfig vm = vmConfig.getVmConfig();
        for (Map.Entry<String, String> entry : vm.getConfig().entrySet()) {
            if (!isDiskEntry(entry.getKey(), entry.getValue()) || !ticket.getDisksMap().containsKey(entry.getKey())) {
                continue;
            }
            DiskTicket disk = ticket.getDisksTickets().get(entry.getKey());
            if (null == disk) {
                disk = new DiskTicket().setUuid(UUID.randomUUID().toString()).setBaseFileUuid(entry.getKey());
                ticket.getDisksTickets().put(entry.getKey(), disk);
            }
            String path = volumePath(service, nodeId, entry.getValue());
            if (null == disk.getBaseFileName()) {
                // a disk seen for the first time has its volume as its base
                disk.setBaseFileName(path);
            }
            disk.setLabel(entry.getKey())
                .setLatestFileName(path)
                .setCapacity(capacity(entry.getValue()))
                .setShouldMountNbd(isFileDisk(path))
                .setSupportCbt(!vm.isTemplate());
        }
    }

    /**
     * Resolves the disks of a backup state restored from the target, keyed by label, against the
     * source VM: a mapped disk that is still there gets its source disk, base file and capacity.
     */
    public static void resolveLabeledDisks(ProxmoxService service, GetVirtualMachineConfigResponse vmConfig,
                                           Map<String, DiskState> labeledDisks, Map<String, Boolean> vdiskMapping,
                                           String nodeId) throws ProxmoxActionException {
        VirtualMachineConfig vm = vmConfig.getVmConfig();
        for (DiskState disk : labeledDisks.values()) {
            String value = null != disk.getLabel() ? vm.get(disk.getLabel()) : null;
            if (!isDiskEntry(disk.getLabel(), value) || !vdiskMapping.containsKey(disk.getLabel())) {
                continue;
            }
            String path = volumePath(service, nodeId, value);
            disk.setSourceDiskUuid(disk.getLabel());
            disk.setSourceBase(path)
                .setSourceCurrent(path)
                .setCapacity(capacity(value));
            disk.setDriveLabel(StringUtils.getDriveLabel(disk.getLabel()));
            disk.setShouldMountNbd(isFileDisk(path));
            disk.setSupportCbt(!vm.isTemplate());
        }
    }

    /** Gives each ticket the volume file of the same label on the target VM. */
    public static void resolveTargetDisks(OperationTicket ticket, GetVirtualMachineConfigResponse targetVmConfig,
                                          ProxmoxService service, String nodeId) throws ProxmoxActionException {
        VirtualMachineConfig vm = targetVmConfig.getVmConfig();
        for (DiskTicket disk : ticket.getDisksTickets().values()) {
            String value = null != disk.getLabel() ? vm.get(disk.getLabel()) : null;
            if (!isDiskEntry(disk.getLabel(), value)) {
                disk.setShouldSkip(true);
                continue;
            }
            String path = volumePath(service, nodeId, value);
            disk.setTargetLatestFileName(path).setShouldMountNbd(isFileDisk(path));
            if (null == disk.getTargetBaseFileName()) {
                disk.setTargetBaseFileName(path);
            } else if (!disk.getTargetBaseFileName().equals(path)) {
                disk.setTargetBaseFileName(path).setForceRebuild(true);
            }
            if (0 == disk.getCapacity()) {
                disk.setCapacity(capacity(value));
            }
        }
    }

    /** As resolveTargetDisks, for the disks of a replica: base and latest are the replica's files. */
    public static void resolveReplicaDisks(OperationTicket ticket, GetVirtualMachineConfigResponse targetVmConfig,
                                           ProxmoxService service, String nodeId) throws ProxmoxActionException {
        VirtualMachineConfig vm = targetVmConfig.getVmConfig();
        for (DiskTicket disk : ticket.getDisksTickets().values()) {
            String value = null != disk.getLabel() ? vm.get(disk.getLabel()) : null;
            if (!isDiskEntry(disk.getLabel(), value)) {
                continue;
            }
            String path = volumePath(service, nodeId, value);
            disk.setTargetBaseFileName(path).setTargetLatestFileName(path).setShouldMountNbd(isFileDisk(path));
        }
    }

    /* Creating and changing VMs. */

    /**
     * The NIC entry for the target: the bridge mapped for the source MAC (no bridge drops the
     * NIC), the MAC kept unless a new one is generated, the VLAN tag mapped for the MAC.
     */
    private static String targetNic(OperationTicket ticket, String value) {
        Matcher matcher = NIC_MODEL_MAC.matcher(value);
        if (!matcher.find()) {
            return null;
        }
        String model = matcher.group(1);
        String mac = matcher.group(2);
        String bridge = null != mac ? ticket.getNicsMap().get(mac) : null;
        if (null == bridge || bridge.isEmpty()) {
            return null;
        }
        StringBuilder nic = new StringBuilder(model);
        if (!ticket.isGenerateMac() && null != mac) {
            nic.append('=').append(mac);
        }
        nic.append(",bridge=").append(bridge);
        String tag = ticket.resolveVlanTag(mac, null);
        if (null != tag && !tag.isEmpty()) {
            nic.append(",tag=").append(tag);
        }
        for (String option : value.split(",")) {
            if (!option.startsWith(model) && !option.startsWith("bridge=") && !option.startsWith("tag=")) {
                nic.append(',').append(option);
            }
        }
        return nic.toString();
    }

    /** The disk entry for the target: a new volume of the ticket's size on the mapped storage. */
    private static String targetDisk(OperationTicket ticket, DiskTicket disk, String value, ProxmoxService service)
        throws Exception {
        StringBuilder options = new StringBuilder();
        for (String option : value.split(",")) {
            if (option.contains(":") || option.startsWith("size=")) {
                continue;
            }
            options.append(',').append(option);
        }
        if (ticket.isFlashBoot() && null != disk.getStorage()) {
            List<StorageContent> contents = service.getStorageContents(ticket.getNodeId(), disk.getStorage());
            if (null == contents || contents.isEmpty()) {
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.ISCSI_FAILURE, disk.getStorage());
            }
            return contents.get(0).getVolid() + options;
        }
        String storage = ticket.getDisksMap().get(disk.getLabel());
        if (null == storage || storage.isEmpty()) {
            storage = volumeId(value).substring(0, volumeId(value).indexOf(':'));
        }
        long capacity = 0 != disk.getCapacity() ? disk.getCapacity() : capacity(value);
        return storage + ":0" + options + ",size=" + (capacity + 1023) / 1024 + "K";
    }

    /**
     * Creates a VM on the ticket's node from a backed up configuration: the ticket's name and
     * pool, each disk that has a ticket on its mapped storage, each NIC with a mapped bridge. A
     * recovery that is not a full (production) restore gets a new SMBIOS identity.
     */
    public static GetVirtualMachineConfigResponse createVm(OperationTicket ticket, ProxmoxBackup.Vm.Config config,
                                                           ProxmoxService service, ProxmoxTransporterHostInfo transporter,
                                                           boolean isMigratedFromVmware) throws ProxmoxActionException {
        try {
            JsonObject source = JsonParser.parseString(config.getJsonData()).getAsJsonObject();
            JsonObject target = new JsonObject();
            long vmId = service.getNextVmId();
            target.addProperty("vmid", vmId);
            target.addProperty("node", ticket.getNodeId());
            for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue().getAsString();
                if ("name".equals(key) || "lock".equals(key) || "template".equals(key) || "pool".equals(key)
                    || "digest".equals(key) || "parent".equals(key) || "vmgenid".equals(key)) {
                    continue;
                }
                if ("smbios1".equals(key) && !ticket.isFullRestore()) {
                    continue;
                }
                if (isDiskEntry(key, value)) {
                    DiskTicket disk = ticket.getDisksTickets().get(key);
                    if (null != disk) {
                        target.addProperty(key, targetDisk(ticket, disk, value, service));
                    }
                    continue;
                }
                if (NIC_KEY.matcher(key).matches() && !isMigratedFromVmware) {
                    String nic = targetNic(ticket, value);
                    if (null != nic) {
                        target.addProperty(key, nic);
                    }
                    continue;
                }
                target.addProperty(key, value);
            }
            if (null != ticket.getName()) {
                target.addProperty("name", ticket.getName());
            }
            if (null != ticket.getPoolId() && !ticket.getPoolId().isEmpty()) {
                target.addProperty("pool", ticket.getPoolId());
            }
            TaskOutcome outcome = outcome(service, ticket.getNodeId(), service.createVm(target.toString()));
            if (!outcome.isSuccess()) {
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, outcome.getReason());
            }
            return service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(ticket.getNodeId(), vmId));
        } catch (ProxmoxActionException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_CREATION_FAILED, ex);
        }
    }

    /**
     * Replicates a live VM: the existing replica is returned as it is, otherwise a replica is
     * created from the source configuration.
     */
    public static GetVirtualMachineConfigResponse replicate(OperationTicket ticket, VirtualMachineConfig sourceVmConfig,
                                                            ProxmoxService service, ProxmoxTransporterHostInfo transporter)
        throws ProxmoxActionException {
        if (null != ticket.getVm()) {
            return existing(ticket, service);
        }
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> entry : sourceVmConfig.getConfig().entrySet()) {
            json.addProperty(entry.getKey(), entry.getValue());
        }
        // Replica disks are created from the tickets, which are keyed by source file; the
        // configuration entries are looked up by label.
        Map<String, DiskTicket> byLabel = new HashMap<>();
        for (DiskTicket disk : ticket.getDisksTickets().values()) {
            if (null != disk.getLabel()) {
                byLabel.put(disk.getLabel(), disk);
            }
        }
        Map<String, DiskTicket> tickets = ticket.getDisksTickets();
        ticket.setDisksTickets(byLabel);
        try {
            return createVm(ticket, ProxmoxBackup.Vm.Config.newBuilder().setJsonData(json.toString()).build(), service, transporter, false);
        } finally {
            ticket.setDisksTickets(tickets);
        }
    }

    /** Replicates from a backup: the existing replica is returned, otherwise it is created. */
    public static GetVirtualMachineConfigResponse replicateFromBackup(OperationTicket ticket, ProxmoxBackup.Vm.Config config,
                                                                      ProxmoxService service, ProxmoxTransporterHostInfo transporter)
        throws ProxmoxActionException {
        if (null != ticket.getVm()) {
            return existing(ticket, service);
        }
        return createVm(ticket, config, service, transporter, false);
    }

    private static GetVirtualMachineConfigResponse existing(OperationTicket ticket, ProxmoxService service) throws ProxmoxActionException {
        try {
            return service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(ticket.getNodeId(), ticket.getVm().getVmId()));
        } catch (Exception ex) {
            throw ProxmoxActionException.translateProxmoxException(ex);
        }
    }

    /** Renames a VM and maps its NICs to the ticket's bridges and VLANs (a replica going live). */
    public static void reconfig(String vmId, OperationTicket ticket, ProxmoxService service) throws ProxmoxActionException {
        try {
            VirtualMachineConfig vm = config(service, ticket.getNodeId(), vmId);
            JsonObject changes = new JsonObject();
            if (null != ticket.getName() && !ticket.getName().isEmpty()) {
                changes.addProperty("name", ticket.getName());
            }
            for (Map.Entry<String, String> entry : vm.getConfig().entrySet()) {
                if (NIC_KEY.matcher(entry.getKey()).matches()) {
                    String nic = targetNic(ticket, entry.getValue());
                    changes.addProperty(entry.getKey(), null != nic ? nic : "");
                }
            }
            TaskOutcome outcome = outcome(service, ticket.getNodeId(),
                service.updateVmConfig(new VirtualMachineRequest(ticket.getNodeId(), vmId), changes.toString()));
            if (!outcome.isSuccess()) {
                throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, outcome.getReason());
            }
        } catch (ProxmoxActionException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UPDATE_FAILED, ex);
        }
    }
}
