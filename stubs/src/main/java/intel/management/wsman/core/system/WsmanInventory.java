// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.system;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_MemorySettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ProcessorSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.hyperv.v2016.Msvm_VirtualSystemReferencePoint;
import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.model.mscluster.MSCluster_Resource;
import intel.management.wsman.core.model.storage.MSFT_iSCSISession;
import intel.management.wsman.core.model.storage.MSFT_iSCSITarget;
import intel.management.wsman.core.model.storage.MSFT_iSCSITargetPortal;
import intel.management.wsman.core.model.types.InstanceId;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-memory Hyper-V hosts that connections answer from. The start or a test registers the
 * hosts and fills them; the services change them as the host would.
 */
public final class WsmanInventory {
    private static final Map<String, Host> HOSTS = new ConcurrentHashMap<>();

    private WsmanInventory() {
    }

    /** Registers a host; username null accepts any credentials. */
    public static Host addHost(String name, HypervJavaConstants.HYPERV_VERSION version, String username, String password) {
        final Host host = new Host(name, version, username, password);
        HOSTS.put(name.toLowerCase(), host);
        return host;
    }

    public static Host find(String name) {
        return null == name ? null : HOSTS.get(name.toLowerCase());
    }

    /** Every registered host. */
    public static Collection<Host> hosts() {
        return HOSTS.values();
    }

    public static void clear() {
        HOSTS.clear();
    }

    /**
     * A copy of a setting as the host stores it for a snapshot or a new VM: every property, and the
     * devices, boot sources and features copied the same way.
     */
    public static <T> T copy(T source) {
        if (null == source) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            final T target = (T) source.getClass().getDeclaredConstructor().newInstance();
            for (java.lang.reflect.Method getter : source.getClass().getMethods()) {
                if (!getter.getName().startsWith("get") || 0 != getter.getParameterCount() || "getClass".equals(getter.getName())) {
                    continue;
                }
                try {
                    target.getClass().getMethod("set" + getter.getName().substring(3), getter.getReturnType()).invoke(target, getter.invoke(source));
                } catch (NoSuchMethodException ignore) {
                    // read-only property
                }
            }
            if (source instanceof Msvm_VirtualSystemSettingData) {
                final Msvm_VirtualSystemSettingData from = (Msvm_VirtualSystemSettingData) source;
                final Msvm_VirtualSystemSettingData to = (Msvm_VirtualSystemSettingData) target;
                to.setSystem(from.getSystem());
                from.getResourceAllocationSettingData().forEach(val -> to.getResourceAllocationSettingData().add(copy(val)));
                from.getBootSourceSettingData().forEach(val -> to.getBootSourceSettingData().add(copy(val)));
            }
            if (source instanceof intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData) {
                ((intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData) source).getFeatureSettingData()
                    .forEach(val -> ((intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData) target).getFeatureSettingData().add(copy(val)));
            }
            return target;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot copy " + source.getClass().getName(), ex);
        }
    }

    /** One host: its VMs, snapshots, reference points, disk files, iSCSI initiator and cluster. */
    public static final class Host {
        private final String name;
        private final HypervJavaConstants.HYPERV_VERSION version;
        private final String username;
        private final String password;
        private final Map<String, Msvm_ComputerSystem> vms = new LinkedHashMap<>();
        private final Map<String, Msvm_VirtualSystemSettingData> snapshots = new LinkedHashMap<>();
        private final Map<String, Msvm_VirtualSystemReferencePoint> referencePoints = new LinkedHashMap<>();
        private final Map<String, Msvm_VirtualHardDiskSettingData> disks = new LinkedHashMap<>();
        private final Map<String, String> hostAttachedDisks = new LinkedHashMap<>();
        private final Map<String, List<MSFT_iSCSITarget>> exportedTargets = new LinkedHashMap<>();
        private final List<MSFT_iSCSITargetPortal> portals = new ArrayList<>();
        private final List<MSFT_iSCSISession> sessions = new ArrayList<>();
        private final List<MSCluster_Cluster> clusters = new ArrayList<>();
        private final List<MSCluster_Resource> clusterResources = new ArrayList<>();
        private final Map<String, Long> driveNumbers = new LinkedHashMap<>();
        private final Map<String, String> remediationNotices = new LinkedHashMap<>();
        private boolean iscsiServiceRunning;
        private int sequence;

        private Host(String name, HypervJavaConstants.HYPERV_VERSION version, String username, String password) {
            this.name = name;
            this.version = version;
            this.username = username;
            this.password = password;
        }

        public String getName() {
            return name;
        }

        public HypervJavaConstants.HYPERV_VERSION getVersion() {
            return version;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        /** VMs by their lower-case id. */
        public Map<String, Msvm_ComputerSystem> getVms() {
            return vms;
        }

        /** Snapshots by their lower-case InstanceID. */
        public Map<String, Msvm_VirtualSystemSettingData> getSnapshots() {
            return snapshots;
        }

        /** Reference points by their lower-case InstanceID. */
        public Map<String, Msvm_VirtualSystemReferencePoint> getReferencePoints() {
            return referencePoints;
        }

        /** Virtual hard disk files by their lower-case path. */
        public Map<String, Msvm_VirtualHardDiskSettingData> getDisks() {
            return disks;
        }

        /** Disk files mounted on the host itself, path to the mounted device path. */
        public Map<String, String> getHostAttachedDisks() {
            return hostAttachedDisks;
        }

        /** What an iSCSI portal ("address:port") exports. */
        public Map<String, List<MSFT_iSCSITarget>> getExportedTargets() {
            return exportedTargets;
        }

        public List<MSFT_iSCSITargetPortal> getPortals() {
            return portals;
        }

        public List<MSFT_iSCSISession> getSessions() {
            return sessions;
        }

        public List<MSCluster_Cluster> getClusters() {
            return clusters;
        }

        public List<MSCluster_Resource> getClusterResources() {
            return clusterResources;
        }

        /** Host drive numbers of the iSCSI disks, by "target/serial". */
        public Map<String, Long> getDriveNumbers() {
            return driveNumbers;
        }

        /** What the host repaired for the disk of an iSCSI session, by session id. */
        public Map<String, String> getRemediationNotices() {
            return remediationNotices;
        }

        public boolean isIscsiServiceRunning() {
            return iscsiServiceRunning;
        }

        public void setIscsiServiceRunning(boolean running) {
            this.iscsiServiceRunning = running;
        }

        public synchronized int nextSequence() {
            return ++sequence;
        }

        /** The WMI reference to a device of this host, as a device's Parent names it. */
        private String reference(CIM_ResourceAllocationSettingData device) {
            return "\\\\" + name + "\\root\\virtualization\\v2:Msvm_ResourceAllocationSettingData.InstanceID=\""
                + device.getInstanceID().replace("\\", "\\\\") + "\"";
        }

        /** The id of the VM of that name, as the director looks it up in the host's inventory; null when there is none. */
        public String vmId(String name) {
            return vms.values().stream().filter(vm -> name.equals(vm.getElementName()))
                .map(vm -> vm.getInstanceId().getInstanceId()).findFirst().orElse(null);
        }

        /** The InstanceID of the VM's newest snapshot, as the director looks it up; null when it has none. */
        public String lastSnapshot(String vmId) {
            String last = null;
            for (Msvm_VirtualSystemSettingData snapshot : snapshots.values()) {
                if (vmId.equalsIgnoreCase(snapshot.getVirtualSystemIdentifier())) {
                    last = snapshot.getInstanceID();
                }
            }
            return last;
        }

        /**
         * Adds a realized VM with standard checkpoints, its processors, memory (MB) and, on a SCSI
         * controller, a disk drive with a virtual hard disk of that capacity (bytes) for each disk file
         * path, as the host reports a VM that it runs.
         */
        public Msvm_ComputerSystem addVm(String id, String name, int cpus, long memory, long capacity, String... diskFiles) {
            final Msvm_VirtualSystemSettingData settingData = new Msvm_VirtualSystemSettingData();
            settingData.setInstanceID("Microsoft:" + id);
            settingData.setElementName(name);
            settingData.setVirtualSystemType("Microsoft:Hyper-V:System:Realized");
            settingData.setVirtualSystemIdentifier(id);
            // 5: standard checkpoints
            settingData.setUserSnapshotType(5);
            final Msvm_ProcessorSettingData processor = new Msvm_ProcessorSettingData();
            processor.setVirtualQuantity(BigInteger.valueOf(cpus));
            processor.setInstanceID("Microsoft:" + id + "\\processor");
            final Msvm_MemorySettingData memorySetting = new Msvm_MemorySettingData();
            memorySetting.setVirtualQuantity(BigInteger.valueOf(memory));
            memorySetting.setInstanceID("Microsoft:" + id + "\\memory");
            settingData.getResourceAllocationSettingData().add(processor);
            settingData.getResourceAllocationSettingData().add(memorySetting);
            // 6: the SCSI controller that holds a disk drive (17) for each virtual hard disk file (31)
            final CIM_ResourceAllocationSettingData controller = new CIM_ResourceAllocationSettingData();
            controller.setResourceType(6);
            controller.setResourceSubType("Microsoft:Hyper-V:Synthetic SCSI Controller");
            controller.setInstanceID("Microsoft:" + id + "\\scsi-0");
            if (0 < diskFiles.length) {
                settingData.getResourceAllocationSettingData().add(controller);
            }
            for (int i = 0; i < diskFiles.length; i++) {
                final CIM_ResourceAllocationSettingData drive = new CIM_ResourceAllocationSettingData();
                drive.setResourceType(17);
                drive.setResourceSubType("Microsoft:Hyper-V:Synthetic Disk Drive");
                drive.setParent(reference(controller));
                drive.setAddressOnParent(String.valueOf(i));
                drive.setInstanceID("Microsoft:" + id + "\\drive-" + (i + 1));
                settingData.getResourceAllocationSettingData().add(drive);
                final Msvm_StorageAllocationSettingData disk = new Msvm_StorageAllocationSettingData();
                disk.setResourceType(31);
                disk.setResourceSubType("Microsoft:Hyper-V:Virtual Hard Disk");
                disk.setParent(reference(drive));
                disk.setHostResource(new String[] { diskFiles[i] });
                disk.setInstanceID("Microsoft:" + id + "\\disk-" + (i + 1));
                settingData.getResourceAllocationSettingData().add(disk);
                disks.put(diskFiles[i].toLowerCase(), new Msvm_VirtualHardDiskSettingData().setPath(diskFiles[i])
                        .setMaxInternalSize(BigInteger.valueOf(capacity)).setVirtualDiskId("disk-" + (i + 1)));
            }
            final Msvm_ComputerSystem vm = new Msvm_ComputerSystem(InstanceId.fromInstanceId(id));
            vm.setElementName(name);
            vm.setVirtualSystemSettingData(settingData);
            vms.put(id.toLowerCase(), vm);
            return vm;
        }
    }
}
