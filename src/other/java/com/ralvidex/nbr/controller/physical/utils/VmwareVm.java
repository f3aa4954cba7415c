/*
 * Builds VMware virtual machines from a physical-host backup through the vim25 API, and also
 * powers them on or off and deletes them. restore turns the backup's host config and an
 * OperationTicket into a VirtualMachineConfigSpec. restoreDevices supplies the controller, disk
 * and NIC device specs, fills the boot order and collects the disks whose target is a storage pod.
 * restore then either asks Storage DRS for a placement or creates the VM directly in a cluster,
 * resource pool or host; restoreDisks reuses restoreDevices to add the same devices to an existing
 * VM by reconfiguring it. Both end in remapTargetDisks, which writes the created disk file names
 * back into the DiskTicket objects, following the order restoreDevices recorded in the ticket's
 * ordered disk list.
 */
package com.ralvidex.nbr.controller.physical.utils;

import com.company.product.api.plugin.plugins.physical.job.recovery.backup.DiskMappingInfo;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.physical.backup.remote.protocol.PhysicalBackup;
import com.ralvidex.nbr.controller.physical.execution.VmwareActionException;
import com.ralvidex.nbr.controller.utils.Attribute;
import com.ralvidex.nbr.controller.utils.HostUtils;
import com.vmware.vim25.ApplyStorageRecommendationResult;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.GuestOsDescriptorFirmwareType;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ParaVirtualSCSIController;
import com.vmware.vim25.PodDiskLocator;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.StorageDrsPodSelectionSpec;
import com.vmware.vim25.StoragePlacementResult;
import com.vmware.vim25.StoragePlacementSpec;
import com.vmware.vim25.StoragePlacementSpecPlacementType;
import com.vmware.vim25.VirtualAHCIController;
import com.vmware.vim25.VirtualBusLogicController;
import com.vmware.vim25.VirtualController;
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
import com.vmware.vim25.VirtualE1000;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualEthernetCardOpaqueNetworkBackingInfo;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualLsiLogicSASController;
import com.vmware.vim25.VirtualMachineBootOptions;
import com.vmware.vim25.VirtualMachineBootOptionsBootableDevice;
import com.vmware.vim25.VirtualMachineBootOptionsBootableDiskDevice;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualNVMEController;
import com.vmware.vim25.VirtualSCSISharing;
import com.vmware.vim25.VmPodConfigForPlacement;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.StorageResourceManager;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.RecursiveToStringStyle;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class VmwareVm {
    /**
     * Type strings for ManagedObjectReference values built by hand from a bare id: getVmFolder
     * uses the datacenter and folder types, and newMor uses the virtual machine type.
     */
    private static final String DATACENTER_MOREF_TYPE = "Datacenter";
    private static final String FOLDER_MOREF_TYPE = "Folder";
    private static final String VIRTUAL_MACHINE_MOREF_TYPE = "VirtualMachine";
    /**
     * Disk mode given to every restored disk backing, both the raw-mapped and the flat kind.
     */
    private static final String PERSISTENT_DISK_ATTRIBUTE = "persistent";
    /**
     * Device name put on a NIC's standard network backing when restoreNicBacking cannot resolve
     * the mapped network and has no mapped name to use instead.
     */
    private static final String STUB_NETWORK_LABEL = "4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5";
    /**
     * GUEST_OS_MAP keys for the generic guest ids. getGuestIdFromOsName starts every non-Windows
     * host from the Linux one, and returns one of the two when a name is newer than the server's
     * API version.
     */
    private static final String OTHER_LINUX_GUEST_64 = "Linux";
    private static final String OTHER_GUEST_64 = "Other Operating System";
    /**
     * Keys looked up in GUEST_OS_MAP as the starting guest id for Windows hosts, so both must stay
     * present there: server names start from windows8Server64Guest and desktop names from
     * windows8_64Guest until a better match is found.
     */
    private static final String DEFAULT_WINDOWS_SERVER_OS = "Windows Server 2012";
    private static final String DEFAULT_WINDOWS_DESKTOP_OS = "Windows 8";

    /**
     * Each list holds display names that need at least the API version in its suffix. When the
     * server reports an older version, getGuestIdFromOsName returns otherLinux64Guest for a name
     * on a Linux list and otherGuest64 for a name on an other list. List.contains compares with
     * equals, so only a name that is exactly equal to an entry falls back this way.
     */
    private static final List<String> LINUX_GUEST_64_VMWARE_API_5_0 = Arrays.asList("Debian 6");
    private static final List<String> OTHER_GUEST_64_VMWARE_API_5_0 = Arrays.asList("Windows 8 Server",
            "Windows Server 2012", "Windows 8", "Mac OS 10.6", "Mac OS 10.7", "Solaris 11");
    private static final List<String> LINUX_GUEST_64_VMWARE_API_5_1 = Arrays.asList("Fedora Linux", "OpenSUSE Linux");
    private static final List<String> LINUX_GUEST_64_VMWARE_API_5_5 = Arrays.asList("Debian 7", "Linux 3.x Kernel",
            "Red Hat Enterprise Linux 7", "Suse Linux Enterprise Server 12");
    private static final List<String> OTHER_GUEST_64_VMWARE_API_5_5 = Arrays.asList("Mac OS 10.8", "Mac OS 10.9");
    private static final List<String> LINUX_GUEST_64_VMWARE_API_6_0 = Arrays.asList("Debian 8", "Asianux Server 5",
            "CoreOS Linux");
    private static final List<String> OTHER_GUEST_64_VMWARE_API_6_0 = Arrays.asList("Mac OS 10.10",
            "Windows 10 Server", "Windows Server 2016", "Windows Server 2019", "Windows 10");
    private static final List<String> LINUX_GUEST_64_VMWARE_API_6_5 = Arrays.asList("Asianux Server 7", "CentOS 6", "CentOS 7",
            "Debian 9", "Debian 10", "Oracle 6", "Oracle 7", "VMware Photon");
    private static final List<String> OTHER_GUEST_64_VMWARE_API_6_5 = Arrays.asList("Mac OS 10.11", "Mac OS 10.12");
    private static final List<String> LINUX_GUEST_64_VMWARE_API_6_7 = Arrays.asList("Linux 4.x Kernel", "Asianux Server 8",
            "CentOS 8", "macOS 10.13", "macOS 10.14", "Oracle 8", "Red Hat Enterprise Linux 8", "Suse Linux Enterprise Server 15",
            "Amazon Linux 2");
    private static final List<String> OTHER_GUEST_64_VMWARE_API_6_7 = Arrays.asList("FreeBSD 11", "FreeBSD 12");
    private static final List<String> LINUX_GUEST_64_VMWARE_API_7_0_1 = Arrays.asList("Debian 11", "CentOS 9",
            "Red Hat Enterprise Linux 9", "Oracle 9", "Suse Linux Enterprise Server 16", "Asianux Server 9",
            "Linux 5.x Kernel", "Amazon Linux 3");
    private static final List<String> OTHER_GUEST_64_VMWARE_API_7_0_1 = Arrays.asList("Windows Server 2022",
            "Microsoft Windows Server 2022 Datacenter Evaluation", "FreeBSD 13", "macOS 10.16", "macOS 10.17");
    private static final List<String> LINUX_GUEST_64_VMWARE_API_8_0_0 = Arrays.asList("AlmaLinux 8", "AlmaLinux 9",
            "Debian 12");
    private static final List<String> OTHER_GUEST_64_VMWARE_API_8_0_0 = Arrays.asList("Windows 11", "Windows 12",
            "Windows Server 2025");

    /**
     * Maps a display OS name, as rebuilt by getGuestIdFromOsName, to a vSphere guestId string.
     * Several names share one id; for example "Windows Server 2016" and "Windows Server 2019" both
     * give windows9Server64Guest. Lookups try exact keys first and then substring matches, in the
     * HashMap's iteration order.
     */
    public static final HashMap<String, String> GUEST_OS_MAP = new HashMap<>();

    static {
        // The first two entries are the generic fallbacks that the constants above point to. The
        // block after them has no API-version list.
        GUEST_OS_MAP.put(OTHER_LINUX_GUEST_64, "otherLinux64Guest");
        GUEST_OS_MAP.put(OTHER_GUEST_64, "otherGuest64");
        GUEST_OS_MAP.put("Asianux Server 3", "asianux3_64Guest");
        GUEST_OS_MAP.put("Asianux Server 4", "asianux4_64Guest");
        GUEST_OS_MAP.put("CentOS 4", "centos64Guest");
        GUEST_OS_MAP.put("CentOS 5", "centos64Guest");
        GUEST_OS_MAP.put("Mac OS 10.5", "darwin64Guest");
        GUEST_OS_MAP.put("Debian 4", "debian4_64Guest");
        GUEST_OS_MAP.put("Debian 5", "debian5_64Guest");
        GUEST_OS_MAP.put("FreeBSD", "freebsd64Guest");
        GUEST_OS_MAP.put("Mandriva Linux", "mandriva64Guest");
        GUEST_OS_MAP.put("Oracle Linux 4", "oracleLinux64Guest");
        GUEST_OS_MAP.put("Oracle Linux 5", "oracleLinux64Guest");
        GUEST_OS_MAP.put("Linux 2.4x Kernel", "other24xLinux64Guest");
        GUEST_OS_MAP.put("Linux 2.6x Kernel", "other26xLinux64Guest");
        GUEST_OS_MAP.put("Red Hat Enterprise Linux 3", "rhel3_64Guest");
        GUEST_OS_MAP.put("Red Hat Enterprise Linux 4", "rhel4_64Guest");
        GUEST_OS_MAP.put("Red Hat Enterprise Linux 5", "rhel5_64Guest");
        GUEST_OS_MAP.put("Red Hat Enterprise Linux 6", "rhel6_64Guest");
        GUEST_OS_MAP.put("Suse Linux Enterprise Server 10", "sles10_64Guest");
        GUEST_OS_MAP.put("Suse Linux Enterprise Server 11", "sles11_64Guest");
        GUEST_OS_MAP.put("Suse Linux Enterprise Server 9", "sles64Guest");
        GUEST_OS_MAP.put("Solaris 10", "solaris10_64Guest");
        GUEST_OS_MAP.put("Turbolinux", "turboLinux64Guest");
        GUEST_OS_MAP.put("Ubuntu", "ubuntu64Guest");
        GUEST_OS_MAP.put("Windows 7", "windows7_64Guest");
        GUEST_OS_MAP.put("Windows Server 2008", "windows7Server64Guest");
        GUEST_OS_MAP.put("Windows Longhorn", "winLonghorn64Guest");
        GUEST_OS_MAP.put("Windows Server 2003, Enterprise Edition", "winNetEnterprise64Guest");
        GUEST_OS_MAP.put("Windows Server 2003, Standard Edition", "winNetStandard64Guest");
        GUEST_OS_MAP.put("Windows Server 2003, Datacenter Edition", "winNetDatacenter64Guest");
        GUEST_OS_MAP.put("Windows Vista", "winVista64Guest");
        GUEST_OS_MAP.put("Windows XP Professional Edition", "winXPPro64Guest");

        // From here each blank-line group holds the names of one API-version list pair, from 5.0
        // up to 8.0.0. A name added to a list also needs its entry here, or the lookup falls
        // through to the substring search.
        GUEST_OS_MAP.put("Mac OS 10.6", "darwin10_64Guest");
        GUEST_OS_MAP.put("Mac OS 10.7", "darwin11_64Guest");
        GUEST_OS_MAP.put("Debian 6", "debian6_64Guest");
        GUEST_OS_MAP.put("Solaris 11", "solaris11_64Guest");
        GUEST_OS_MAP.put("Windows 8", "windows8_64Guest");
        GUEST_OS_MAP.put("Windows 8 Server", "windows8Server64Guest");
        GUEST_OS_MAP.put("Windows Server 2012", "windows8Server64Guest");

        GUEST_OS_MAP.put("Fedora Linux", "fedora64Guest");
        GUEST_OS_MAP.put("OpenSUSE Linux", "opensuse64Guest");

        GUEST_OS_MAP.put("Mac OS 10.8", "darwin12_64Guest");
        GUEST_OS_MAP.put("Mac OS 10.9", "darwin13_64Guest");
        GUEST_OS_MAP.put("Debian 7", "debian7_64Guest");
        GUEST_OS_MAP.put("Linux 3.x Kernel", "other3xLinux64Guest");
        GUEST_OS_MAP.put("Red Hat Enterprise Linux 7", "rhel7_64Guest");
        GUEST_OS_MAP.put("Suse Linux Enterprise Server 12", "sles12_64Guest");

        GUEST_OS_MAP.put("Asianux Server 5", "asianux5_64Guest");
        GUEST_OS_MAP.put("CoreOS Linux", "coreos64Guest");
        GUEST_OS_MAP.put("Mac OS 10.10", "darwin14_64Guest");
        GUEST_OS_MAP.put("Debian 8", "debian8_64Guest");
        GUEST_OS_MAP.put("Windows 10 Server", "windows9Server64Guest");
        GUEST_OS_MAP.put("Windows Server 2016", "windows9Server64Guest");
        GUEST_OS_MAP.put("Windows Server 2019", "windows9Server64Guest");
        GUEST_OS_MAP.put("Windows 10", "windows9_64Guest");

        GUEST_OS_MAP.put("Asianux Server 7", "asianux7_64Guest");
        GUEST_OS_MAP.put("CentOS 6", "centos6_64Guest");
        GUEST_OS_MAP.put("CentOS 7", "centos7_64Guest");
        GUEST_OS_MAP.put("Mac OS 10.11", "darwin15_64Guest");
        GUEST_OS_MAP.put("Mac OS 10.12", "darwin16_64Guest");
        GUEST_OS_MAP.put("Debian 9", "debian9_64Guest");
        GUEST_OS_MAP.put("Debian 10", "debian10_64Guest");
        GUEST_OS_MAP.put("Oracle 6", "oracleLinux6_64Guest");
        GUEST_OS_MAP.put("Oracle 7", "oracleLinux7_64Guest");
        GUEST_OS_MAP.put("VMware Photon", "vmwarePhoton64Guest");

        GUEST_OS_MAP.put("Asianux Server 8", "asianux8_64Guest");
        GUEST_OS_MAP.put("CentOS 8", "centos8_64Guest");
        GUEST_OS_MAP.put("macOS 10.13", "darwin17_64Guest");
        GUEST_OS_MAP.put("macOS 10.14", "darwin18_64Guest");
        GUEST_OS_MAP.put("FreeBSD 11", "freebsd11_64Guest");
        GUEST_OS_MAP.put("FreeBSD 12", "freebsd12_64Guest");
        GUEST_OS_MAP.put("Oracle 8", "oracleLinux8_64Guest");
        GUEST_OS_MAP.put("Red Hat Enterprise Linux 8", "rhel8_64Guest");
        GUEST_OS_MAP.put("Suse Linux Enterprise Server 15", "sles15_64Guest");
        GUEST_OS_MAP.put("Linux 4.x Kernel", "other4xLinux64Guest");
        GUEST_OS_MAP.put("Amazon Linux 2", "amazonlinux2_64Guest");

        GUEST_OS_MAP.put("Debian 11", "debian11_64Guest");
        GUEST_OS_MAP.put("CentOS 9", "centos9_64Guest");
        GUEST_OS_MAP.put("Windows Server 2022", "windows2019srvNext_64Guest");
        GUEST_OS_MAP.put("FreeBSD 13", "freebsd13_64Guest");
        GUEST_OS_MAP.put("Red Hat Enterprise Linux 9", "rhel9_64Guest");
        GUEST_OS_MAP.put("Oracle 9", "oracleLinux9_64Guest");
        GUEST_OS_MAP.put("Suse Linux Enterprise Server 16", "sles16_64Guest");
        GUEST_OS_MAP.put("Asianux Server 9", "asianux9_64Guest");
        GUEST_OS_MAP.put("Linux 5.x Kernel", "other5xLinux64Guest");
        GUEST_OS_MAP.put("macOS 10.16", "darwin20_64Guest");
        GUEST_OS_MAP.put("macOS 10.17", "darwin21_64Guest");
        GUEST_OS_MAP.put("Amazon Linux 3", "amazonlinux3_64Guest");

        GUEST_OS_MAP.put("Debian 12", "debian12_64Guest");
        GUEST_OS_MAP.put("AlmaLinux 8", "almalinux_64Guest");
        GUEST_OS_MAP.put("AlmaLinux 9", "almalinux_64Guest");
        GUEST_OS_MAP.put("Windows 11", "windows11_64Guest");
        GUEST_OS_MAP.put("Windows 12", "windows12_64Guest");
        GUEST_OS_MAP.put("Windows Server 2025", "windows2022srvNext_64Guest");
    }

    /**
     * Per-disk state for one restore, stored in OperationTicket under the backup disk id, with
     * setters that return this for chaining. restoreDiskBacking records the backup disk size in
     * capacity. After the VM is created, remapTargetDisks fills in any target file names that are
     * still missing.
     */
    public static class DiskTicket {
        private String uuid;
        private String baseFileName;
        private String latestFileName;

        /**
         * Root file of the created disk's backing chain in "[datastore] path" form, as
         * extractBaseFileName returns it. extractTargetDatastoreName parses this value.
         */
        private String targetBaseFileName;
        /**
         * If this is non-null before restoreDevices runs, restoreDiskBacking adds a raw disk
         * mapping with this value as its device name. remapTargetDisks then leaves the ticket out
         * of its pairing.
         */
        private String targetLatestFileName;
        private String baseFileUuid;
        private int deviceKey;
        private String changeId;
        private long capacity;
        private String label;
        private int controllerKey;
        private int unitNumber;
        private String diskType;
        private String adapterType;
        private boolean shouldSkip;
        private boolean forceRebuild;

        public String getUuid() {
            return uuid;
        }

        public DiskTicket setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public String getBaseFileName() {
            return baseFileName;
        }

        public DiskTicket setBaseFileName(String baseFileName) {
            this.baseFileName = baseFileName;
            return this;
        }

        public String getLatestFileName() {
            return latestFileName;
        }

        public DiskTicket setLatestFileName(
                String latestFileName) {
            this.latestFileName = latestFileName;
            return this;
        }

        /**
         * Returns the text between the first '[' and the first ']', so "[ds01] vm/vm.vmdk" gives
         * "ds01", or null when no target name is set yet. A name with no ']' makes substring throw
         * StringIndexOutOfBoundsException, because the end index is -1.
         */
        public String extractTargetDatastoreName() {
            if (null == targetBaseFileName) {
                return null;
            }
            return targetBaseFileName.substring(
                    targetBaseFileName.indexOf('[') + 1,
                    targetBaseFileName.indexOf(']'));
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

        public String getBaseFileUuid() {
            return baseFileUuid;
        }

        public DiskTicket setBaseFileUuid(String baseFileUuid) {
            this.baseFileUuid = baseFileUuid;
            return this;
        }

        public int getDeviceKey() {
            return deviceKey;
        }

        public DiskTicket setDeviceKey(int key) {
            deviceKey = key;
            return this;
        }

        public String getChangeId() {
            return changeId;
        }

        public DiskTicket setChangeId(String changeId) {
            this.changeId = changeId;
            return this;
        }

        public long getCapacity() {
            return capacity;
        }

        public DiskTicket setCapacity(long capacity) {
            this.capacity = capacity;
            return this;
        }

        public String getLabel() {
            return label;
        }

        public DiskTicket setLabel(String label) {
            this.label = label;
            return this;
        }

        public boolean forceRebuild() {
            return forceRebuild;
        }

        /**
         * Sets the flag that forceRebuild() returns; the method name is kept as it stands.
         */
        public DiskTicket setForceRbuild(boolean forceFlag) {
            forceRebuild = forceFlag;
            return this;
        }

        public int getControllerKey() {
            return controllerKey;
        }

        public DiskTicket setControllerKey(int controllerKey) {
            this.controllerKey = controllerKey;
            return this;
        }

        public int getUnitNumber() {
            return unitNumber;
        }

        public DiskTicket setUnitNumber(int unitNumber) {
            this.unitNumber = unitNumber;
            return this;
        }

        public String getDiskType() {
            return diskType;
        }

        public DiskTicket setDiskType(
                String diskType) {
            this.diskType = diskType;
            return this;
        }

        public String getAdapterType() {
            return adapterType;
        }

        public DiskTicket setAdapterType(
                String adapterType) {
            this.adapterType = adapterType;
            return this;
        }

        public boolean shouldSkip() {
            return shouldSkip;
        }

        public DiskTicket setShouldSkip(boolean shouldSkip) {
            this.shouldSkip = shouldSkip;
            return this;
        }

        @Override
        public String toString() {
            return "DiskTicket{" +
                    "uuid='" + uuid + '\'' +
                    ", baseFileName='" + baseFileName + '\'' +
                    ", latestFileName='" + latestFileName + '\'' +
                    ", targetBaseFileName='" + targetBaseFileName + '\'' +
                    ", targetLatestFileName='" + targetLatestFileName + '\'' +
                    ", baseFileUuid='" + baseFileUuid + '\'' +
                    ", deviceKey=" + deviceKey +
                    ", changeId='" + changeId + '\'' +
                    ", capacity=" + capacity +
                    ", label='" + label + '\'' +
                    ", controllerKey=" + controllerKey +
                    ", unitNumber=" + unitNumber +
                    ", diskType='" + diskType + '\'' +
                    ", adapterType='" + adapterType + '\'' +
                    ", shouldSkip=" + shouldSkip +
                    ", forceRebuild=" + forceRebuild +
                    '}';
        }
    }

    /**
     * Per-file entry kept in OperationTicket.getFiles, holding a key, a label, two hash byte
     * arrays and the file content as a protobuf ByteString. toString prints the hashes through
     * Arrays.toString, so the bytes appear as signed numbers.
     */
    public static class FileTicket {
        private String key;
        private String label;
        private byte[] hash;
        private byte[] hashNew;
        private ByteString content;

        public FileTicket(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public FileTicket setKey(String key) {
            this.key = key;
            return this;
        }

        public String getLabel() {
            return label;
        }

        public FileTicket setLabel(String label) {
            this.label = label;
            return this;
        }

        public byte[] getHash() {
            return hash;
        }

        public FileTicket setHash(byte[] hash) {
            this.hash = hash;
            return this;
        }

        public byte[] getHashNew() {
            return hashNew;
        }

        public FileTicket setHashNew(byte[] hash) {
            this.hashNew = hash;
            return this;
        }

        public ByteString getContent() {
            return content;
        }

        public FileTicket setContent(ByteString content) {
            this.content = content;
            return this;
        }

        @Override
        public String toString() {
            return "FileTicket{" +
                    "key='" + key + '\'' +
                    ", label='" + label + '\'' +
                    ", hash=" + Arrays.toString(hash) +
                    ", hashNew=" + Arrays.toString(hashNew) +
                    ", content=" + content +
                    '}';
        }
    }

    /**
     * Label and MAC pair collected through OperationTicket.addNic; both fields can be replaced
     * after construction.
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

    /**
     * Inputs and results of one restore job, passed through restore, restoreDevices,
     * restoreDiskBacking, restoreNicBacking and remapTargetDisks. The API version and the
     * fullRestore flag are declared in Attribute.OperationTicket; restore stores the server API
     * version here before the guest id is chosen. Setters return this so they can be chained.
     */
    public static class OperationTicket extends Attribute.OperationTicket {
        private String name;
        /**
         * Keyed by backup NIC MAC, with the target network identifier as the value, which is
         * handed to VmwareNetworkHolder. Only backup NICs whose MAC is a key get a device. The map
         * must be set before restoreDevices runs, because that method calls isEmpty on it.
         */
        private Map<String, String> nicsMap;
        /**
         * Per-disk target choice. restoreDevices matches getDiskIdentifier against the normalized
         * backup disk name, and takes the controller type and the target datastore or pod
         * (getTargetStorage) from the match. A disk with no match, or with no target storage, is
         * skipped.
         */
        private List<DiskMappingInfo> disksMap;
        /**
         * Keyed by backup disk id. restoreDevices walks these keys in HashMap order, and fails as
         * a whole if a key has no disk in the backup.
         */
        private Map<String, DiskTicket> disksTickets = new HashMap<>();
        /**
         * Tickets in the order their disk devices were added. Each restoreDevices call clears and
         * refills the list, and remapTargetDisks reads it to pair tickets with the created disks.
         * It is final, so the list reference handed out by the getter stays the same.
         */
        private final List<DiskTicket> orderedDiskTickets = new ArrayList<>();
        private List<NicTicket> nicsTickets = new ArrayList<>();
        private VirtualMachine vm;
        private Map<String, FileTicket> files = new HashMap<>();
        private boolean versionChanged;
        private boolean forceReconfig;
        private boolean generateMac;
        private String datastore;
        private String datacenter;
        private String vmFolder;
        private String host;
        private String cluster;
        private String resourcePool;
        /**
         * When set, flat disk backings are made thin provisioned with eager scrub off; raw
         * mappings are not affected.
         */
        private boolean forceThinDisks;
        private ByteString vmConfig;
        private String fsVmName;
        /**
         * Passed to the VM-creation task in restore. restoreDisks runs its own task with no stop
         * token.
         */
        private IStopToken stopToken;
        private int numberOfCpus;
        private int numberOfCores;
        private long memorySize;

        public OperationTicket() {
            setForceReconfig(false);
        }

        public String getName() {
            return name;
        }

        public OperationTicket setName(String name) {
            this.name = name;
            return this;
        }

        public Map<String, String> getNicsMap() {
            return nicsMap;
        }

        public OperationTicket setNicsMap(Map<String, String> nicsMap) {
            this.nicsMap = nicsMap;
            return this;
        }

        public List<DiskMappingInfo> getDisksMap() {
            return disksMap;
        }

        public OperationTicket setDisksMap(List<DiskMappingInfo> disksMap) {
            this.disksMap = disksMap;
            return this;
        }

        public Map<String, FileTicket> getFiles() {
            return files;
        }

        public OperationTicket setFiles(Map<String, FileTicket> files) {
            this.files = files;
            return this;
        }

        public VirtualMachine getVm() {
            return vm;
        }

        public OperationTicket setVm(VirtualMachine vm) {
            this.vm = vm;
            return this;
        }

        public String getDatastore() {
            return datastore;
        }

        public OperationTicket setDatastore(String datastore) {
            this.datastore = datastore;
            return this;
        }

        public String getDatacenter() {
            return datacenter;
        }

        public OperationTicket setDatacenter(String datacenter) {
            this.datacenter = datacenter;
            return this;
        }

        public String getVmFolder() {
            return vmFolder;
        }

        public OperationTicket setVmFolder(String vmFolder) {
            this.vmFolder = vmFolder;
            return this;
        }

        public String getHost() {
            return host;
        }

        public OperationTicket setHost(String host) {
            this.host = host;
            return this;
        }

        public String getCluster() {
            return cluster;
        }

        public OperationTicket setCluster(String cluster) {
            this.cluster = cluster;
            return this;
        }

        public String getResourcePool() {
            return resourcePool;
        }

        public OperationTicket setResourcePool(String resourcePool) {
            this.resourcePool = resourcePool;
            return this;
        }

        public boolean isForceThinDisks() {
            return forceThinDisks;
        }

        public OperationTicket setForceThinDisks(boolean forceThinDisks) {
            this.forceThinDisks = forceThinDisks;
            return this;
        }

        public boolean shouldGenerateMac() {
            return generateMac;
        }

        public OperationTicket setGenerateMac(boolean generateMac) {
            this.generateMac = generateMac;
            return this;
        }

        /**
         * fullRestore is declared in the superclass. This override narrows the return type so that
         * chained setters keep returning OperationTicket.
         */
        public boolean isFullRestore() {
            return fullRestore;
        }

        @Override
        public OperationTicket setFullRestore(boolean fullRestore) {
            this.fullRestore = fullRestore;
            return this;
        }

        /**
         * Keyed by backup disk id; returns null when no ticket was registered for that id.
         */
        public DiskTicket getDiskTicket(String fileName) {
            return disksTickets.get(fileName);
        }

        public void setDiskTicket(String fileName, DiskTicket ticket) {
            disksTickets.put(fileName, ticket);
        }

        public Map<String, DiskTicket> getDisksTickets() {
            return disksTickets;
        }

        public OperationTicket setDisksTickets(
                Map<String, DiskTicket> disksTickets) {
            this.disksTickets = disksTickets;
            return this;
        }

        public List<DiskTicket> getOrderedDiskTickets() {
            return orderedDiskTickets;
        }

        public IStopToken getStopToken() {
            return stopToken;
        }

        public OperationTicket setStopToken(IStopToken stopToken) {
            this.stopToken = stopToken;
            return this;
        }

        public boolean isVersionChanged() {
            return versionChanged;
        }

        public OperationTicket setVersionChanged(boolean versionChanged) {
            this.versionChanged = versionChanged;
            return this;
        }

        public boolean getForceReconfig() {
            return forceReconfig;
        }

        public OperationTicket setForceReconfig(boolean forceReconfig) {
            this.forceReconfig = forceReconfig;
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

        public void addNic(NicTicket nic) {
            nicsTickets.add(nic);
        }

        public String getFsVmName() {
            return fsVmName;
        }

        public OperationTicket setFsVmName(String fsVmName) {
            this.fsVmName = fsVmName;
            return this;
        }

        public int getNumberOfCpus() {
            return numberOfCpus;
        }

        public OperationTicket setNumberOfCpus(int numberOfCpus) {
            this.numberOfCpus = numberOfCpus;
            return this;
        }

        public int getNumberOfCores() {
            return numberOfCores;
        }

        public OperationTicket setNumberOfCores(int numberOfCores) {
            this.numberOfCores = numberOfCores;
            return this;
        }

        public long getMemorySize() {
            return memorySize;
        }

        public OperationTicket setMemorySize(long memorySize) {
            this.memorySize = memorySize;
            return this;
        }
    }

    /**
     * Creates a VM from the backup config and the ticket, and returns its MOR, or null when the
     * task yields none. In that case the disk names are not remapped. Device building, storage
     * placement and the create task can each end in an ActionException.
     */
    public static ManagedObjectReference restore(
            final PhysicalBackup.Host.Config backup,
            final OperationTicket ticket,
            final VmwareService service) throws ActionException {

        // This must run before getGuestIdFromOsName, which compares the OS name against this
        // version string.
        ticket.setApiVersion(service.getApiVersion());

        VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();

        VirtualMachineBootOptions bootOptions = new VirtualMachineBootOptions();

        // Any firmware string other than "bios", compared in lower case, selects EFI. With "bios",
        // the firmware field is left unset on the spec.
        if (!backup.getBiosType().toLowerCase().equals(
                GuestOsDescriptorFirmwareType.BIOS.value())) {
            config.setFirmware(GuestOsDescriptorFirmwareType.EFI.value());
        }

        // May be null, for example when the backup has no OS name; the spec then carries no guest
        // id.
        config.setGuestId(getGuestIdFromOsName(backup.getOsName(), backup.getOsVersion(), backup.getOsType(),
                ticket.getApiVersion()));
        // The VM name is escaped by VmwareStringUtils before it goes into the spec.
        config.setName(VmwareStringUtils.escapeUrlChars(ticket.getName()));
        config.setNumCPUs(ticket.getNumberOfCpus());
        config.setNumCoresPerSocket(ticket.getNumberOfCores());
        config.setMemoryMB(ticket.getMemorySize());

        // Both are out-parameters filled by restoreDevices. bootOrder gets one bootable entry per
        // added disk, with boot disks at the front. disksToAllocate groups PodDiskLocators by
        // storage pod MOR value for disks whose target is a pod.
        final ArrayList<VirtualMachineBootOptionsBootableDevice> bootOrder = new ArrayList<>();
        final HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate = new HashMap<>();

        List<VirtualDeviceConfigSpec> devices = restoreDevices(backup, ticket, service, bootOrder, disksToAllocate);

        // Log for debugging purposes.
        StringBuffer drivesLog = new StringBuffer(MessageFormat.format("Restore \"{0}\" by backup devices:[",
                backup.getHostName()));
        // Writes each device spec at debug level, reflectively and recursively, together with its
        // index in the deviceChange array; the first controller appears as "Index = 0, ...".
        int count = 0;
        for (VirtualDeviceConfigSpec spec : devices) {
            drivesLog.append("\n\t");
            drivesLog.append(MessageFormat.format("Index = {0}, {1}", count,
                    ReflectionToStringBuilder.toString(spec.getDevice(), new RecursiveToStringStyle())));
            ++count;
        }
        drivesLog.append("\n]");
        PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, drivesLog.toString());

        // Controllers, disks and NICs are added as one list of ADD operations. Each disk points at
        // its controller through the negative temporary keys assigned in restoreDevices.
        config.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));

        // The file info is attached now so that both branches below can set the VM home path on
        // it.
        config.setFiles(new VirtualMachineFileInfo());

        // When no disk was added, the boot options are left off the spec entirely.
        if (!bootOrder.isEmpty()) {
            bootOptions.setBootOrder(bootOrder.toArray(new VirtualMachineBootOptionsBootableDevice[0]));
            config.setBootOptions(bootOptions);
        }

        VmwareTask task;

        // Uses the ticket's folder if it exists; otherwise it uses the datacenter's VM folder.
        final Folder folder = getVmFolder(ticket.getVmFolder(), ticket.getDatacenter(), service);

        // The ticket's datastore value may name a plain datastore or a storage pod; isStoragePod
        // decides which branch and home path apply.
        final VmwareDatastoreHolder datastore = new VmwareDatastoreHolder(ticket.getDatastore(),
                service.getServerConnection());

        // Storage DRS is used when the VM home target is a pod or when any disk targets a pod.
        // Only when neither is true is the VM created directly on the named datastore.
        if (datastore.isStoragePod() || !disksToAllocate.isEmpty()) {
            // sdrs scenario
            StorageDrsPodSelectionSpec selectionSpec = new StorageDrsPodSelectionSpec();

            if (datastore.isStoragePod()) {
                // "[]" leaves the home datastore for Storage DRS to choose. With a plain home
                // datastore but pod-targeted disks, the home stays on that datastore and only the
                // disks are placed.
                config.getFiles().setVmPathName("[]");
                selectionSpec.setStoragePod(datastore.getMor());
            } else {
                config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
            }

            if (!disksToAllocate.isEmpty()) {
                // Builds one VmPodConfigForPlacement per pod, each carrying the locators of its
                // disks. The keys are the pod MOR values collected in restoreDevices, and the
                // array follows HashMap key order.
                VmPodConfigForPlacement[] placement = new VmPodConfigForPlacement[disksToAllocate.keySet().size()];

                int index = 0;
                for (final String storagePod : disksToAllocate.keySet()) {
                    VmwareDatastoreHolder holder = new VmwareDatastoreHolder(storagePod, service.getServerConnection());
                    placement[index] = new VmPodConfigForPlacement();
                    placement[index].setStoragePod(holder.getMor());
                    placement[index].setDisk(disksToAllocate.get(storagePod).toArray(new PodDiskLocator[0]));
                    ++index;
                }

                selectionSpec.setInitialVmConfig(placement);
            }

            StoragePlacementSpec placementSpec = new StoragePlacementSpec();
            placementSpec.setType(StoragePlacementSpecPlacementType.CREATE.value());

            placementSpec.setFolder(folder.getMOR());
            placementSpec.setPodSelectionSpec(selectionSpec);
            placementSpec.setConfigSpec(config);
            // The resource pool is picked in this order: the cluster's root pool, then the
            // explicit resource pool, then the root pool of the host's parent compute resource,
            // with the host also pinned. The direct-creation branch below uses the same
            // precedence.
            if (null != ticket.getCluster()) {
                placementSpec.setResourcePool(service.newClusterObject(ticket.getCluster())
                        .getResourcePool().getMOR());
            } else if (null != ticket.getResourcePool()) {
                placementSpec.setResourcePool(VmwareService.newResourcePoolMor(ticket.getResourcePool()));
            } else {
                HostSystem container = service.newHostObject(ticket.getHost());
                placementSpec.setHost(container.getMOR());
                placementSpec.setResourcePool(((ComputeResource)container.getParent()).getResourcePool().getMOR());
            }

            final StorageResourceManager manager = new StorageResourceManager(service.getServerConnection(),
                    service.getServiceInstance().getServiceContent().getStorageResourceManager());

            // Both fault kinds are translated the same way under the "CreateVm[sdrs]" label, so
            // callers see one exception type.
            StoragePlacementResult placementResult = null;
            try {
                placementResult = manager.recommendDatastores(placementSpec);
            } catch (RuntimeFault ex) {
                throw VmwareTask.translateVmwareException(ex, "CreateVm[sdrs]");
            } catch (RemoteException ex) {
                throw VmwareTask.translateVmwareException(ex, "CreateVm[sdrs]");
            }

            // A DRS fault is reported with the message of the first fault of the first VM. If any
            // step of that chain is null, the NullPointerException is caught and an SDRS_FAILURE
            // without a message is thrown instead.
            if (null != placementResult.getDrsFault()) {
                try {
                    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE,
                            placementResult.getDrsFault().getFaultsByVm()[0].getFault()[0].getLocalizedMessage());
                } catch (NullPointerException ignore) {
                    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
                }
            }

            // Having no recommendation at all also ends the restore with SDRS_FAILURE before any
            // task runs.
            if (null == placementResult.getRecommendations() || placementResult.getRecommendations().length < 1) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
            }

            // Only the first recommendation's key is applied; any others are ignored.
            String[] recommendation = new String[1];
            recommendation[0] = placementResult.getRecommendations()[0].getKey();

            task = new VmwareTask("CreateVm[sdrs]") {

                @Override
                protected com.vmware.vim25.mo.Task action() throws RemoteException {
                    return manager.applyStorageDrsRecommendation_Task(recommendation);
                }

                // Applying the recommendation returns the created VM's MOR inside
                // ApplyStorageRecommendationResult. Any other result becomes null, which makes
                // restore skip remapping and return null.
                @Override
                protected Object translateResult(Object result) {

                    if (result instanceof ApplyStorageRecommendationResult) {
                        return ((ApplyStorageRecommendationResult) result).getVm();
                    }
                    return null;
                }
            };
        } else {
            // manual host scenario
            config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");

            // Direct creation: the VM home goes on the named datastore, and the anonymous tasks
            // below capture these final copies of the spec and the folder.
            final VirtualMachineConfigSpec finalConfig = config;
            final Folder finalFolder = folder;

            if (null != ticket.getCluster()) {
                final ClusterComputeResource container = service.newClusterObject(ticket.getCluster());

                task = new VmwareTask("CreateVm[cluster]") {

                    @Override
                    protected com.vmware.vim25.mo.Task action() throws RemoteException {
                        return finalFolder.createVM_Task(finalConfig, container.getResourcePool(), null);
                    }
                };
            } else if (null != ticket.getResourcePool()) {
                final ResourcePool container = service.newResourcePoolObject(ticket.getResourcePool());

                task = new VmwareTask("CreateVm[pool]") {

                    @Override
                    protected com.vmware.vim25.mo.Task action() throws RemoteException {
                        return finalFolder.createVM_Task(finalConfig, container, null);
                    }
                };
            } else {
                // The host's parent is cast to ComputeResource to get its root pool, and the host
                // itself is passed so the VM is registered on that host.
                final HostSystem container = service.newHostObject(ticket.getHost());

                task = new VmwareTask("CreateVm[host]") {
                    @Override
                    protected com.vmware.vim25.mo.Task action() throws RemoteException {
                        return finalFolder.createVM_Task(finalConfig,
                                ((ComputeResource) container.getParent()).getResourcePool(), container);
                    }
                };
            }
        }

        // execute runs the task with the ticket's stop token, and its result is cast to a MOR; for
        // the Storage DRS task that value comes from translateResult. Remapping needs the created
        // disks, so it runs only once a MOR is back.
        ManagedObjectReference vmMor = (ManagedObjectReference) task.execute(service, ticket.getStopToken());
        if (null != vmMor) {
            remapTargetDisks(vmMor.getValue(), ticket, service);
        }

        return vmMor;
    }

    /**
     * Builds the device list for a new or existing VM. It adds one controller per distinct
     * controller type in disksMap (two for IDE), one disk per disk ticket whose mapping has a
     * target, and one E1000 NIC per mapped backup NIC. As side effects it fills bootOrder,
     * disksToAllocate and the ticket's ordered disk list. Any exception is wrapped in a
     * VmwareActionException with reason DEVICE_OPERATION.
     */
    private static List<VirtualDeviceConfigSpec> restoreDevices(final PhysicalBackup.Host.Config config,
                                                                final OperationTicket ticket,
                                                                final VmwareService service,
                                                                ArrayList<VirtualMachineBootOptionsBootableDevice> bootOrder,
                                                                HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate) throws ActionException {

        List<VirtualDeviceConfigSpec> devices = new ArrayList<>();

        try {
            List<DiskMappingInfo> diskMappingInfos = ticket.getDisksMap();

            // Distinct types are kept in first-seen order, and that order sets the SCSI bus
            // numbers. For example, mappings [PARAVIRTUAL, SAS, PARAVIRTUAL] put the paravirtual
            // controller on bus 0 and SAS on bus 1.
            List<DiskMappingInfo.DISK_CONTROLLER_TYPE> controllerTypes = new ArrayList<>();

            for (DiskMappingInfo diskMappingInfo : diskMappingInfos) {
                if (!controllerTypes.contains(diskMappingInfo.getDiskControllerType())) {
                    controllerTypes.add(diskMappingInfo.getDiskControllerType());
                }
            }

            VirtualLsiLogicSASController scsiSasCtrl = null;
            VirtualLsiLogicController scsiLogicCtrl = null;
            VirtualBusLogicController scsiBusCtrl = null;
            ParaVirtualSCSIController scsiParavirtualCtrl = null;
            VirtualAHCIController sataCtrl = null;
            VirtualIDEController ideCtrl1 = null;
            VirtualIDEController ideCtrl2 = null;
            VirtualNVMEController nvmeCtrl = null;
            int scsiBusNumber = 0;

            // Each type gets a fixed negative temporary key: SAS -1000, LSI parallel -2000,
            // BusLogic -3000, paravirtual -4000, SATA -5000, IDE -6000 and -6100, NVMe -7000. SCSI
            // disk keys are offsets from these, and each extra SCSI controller adds 100.
            for (DiskMappingInfo.DISK_CONTROLLER_TYPE controllerType : controllerTypes) {
                VirtualDeviceConfigSpec diskSpec = new VirtualDeviceConfigSpec();
                diskSpec.setOperation(VirtualDeviceConfigSpecOperation.ADD);

                //create a controller for each used controller type
                if (controllerType == DiskMappingInfo.DISK_CONTROLLER_TYPE.SCSI_LSI_LOGIC_SAS) {
                    scsiSasCtrl = new VirtualLsiLogicSASController();
                    // The SCSI types share one bus counter, so each gets its own bus. SATA, IDE
                    // and NVMe each start at bus 0 on their own controller kind.
                    scsiSasCtrl.setBusNumber(scsiBusNumber++);
                    scsiSasCtrl.setKey(-1000);
                    scsiSasCtrl.setSharedBus(VirtualSCSISharing.NO_SHARING);

                    diskSpec.setDevice(scsiSasCtrl);
                    devices.add(diskSpec);
                } else if (controllerType == DiskMappingInfo.DISK_CONTROLLER_TYPE.SCSI_LSI_LOGIC_PARALLEL) {
                    scsiLogicCtrl = new VirtualLsiLogicController();
                    scsiLogicCtrl.setBusNumber(scsiBusNumber++);
                    scsiLogicCtrl.setKey(-2000);
                    scsiLogicCtrl.setSharedBus(VirtualSCSISharing.NO_SHARING);

                    diskSpec.setDevice(scsiLogicCtrl);
                    devices.add(diskSpec);
                } else if (controllerType == DiskMappingInfo.DISK_CONTROLLER_TYPE.SCSI_BUSLOGIC_PARALLEL) {
                    scsiBusCtrl = new VirtualBusLogicController();
                    scsiBusCtrl.setBusNumber(scsiBusNumber++);
                    scsiBusCtrl.setKey(-3000);
                    scsiBusCtrl.setSharedBus(VirtualSCSISharing.NO_SHARING);

                    diskSpec.setDevice(scsiBusCtrl);
                    devices.add(diskSpec);
                } else if (controllerType == DiskMappingInfo.DISK_CONTROLLER_TYPE.SCSI_VMWARE_PARAVIRTUAL) {
                    scsiParavirtualCtrl = new ParaVirtualSCSIController();
                    scsiParavirtualCtrl.setBusNumber(scsiBusNumber++);
                    scsiParavirtualCtrl.setKey(-4000);
                    scsiParavirtualCtrl.setSharedBus(VirtualSCSISharing.NO_SHARING);

                    diskSpec.setDevice(scsiParavirtualCtrl);
                    devices.add(diskSpec);
                } else if (controllerType == DiskMappingInfo.DISK_CONTROLLER_TYPE.SATA) {
                    sataCtrl = new VirtualAHCIController();
                    sataCtrl.setBusNumber(0);
                    sataCtrl.setKey(-5000);

                    diskSpec.setDevice(sataCtrl);
                    devices.add(diskSpec);
                } else if (controllerType == DiskMappingInfo.DISK_CONTROLLER_TYPE.IDE) {
                    // IDE always gets a pair of controllers, on buses 0 and 1, holding up to four
                    // disks between them.
                    ideCtrl1 = new VirtualIDEController();

                    ideCtrl1.setBusNumber(0);
                    ideCtrl1.setKey(-6000);

                    diskSpec.setDevice(ideCtrl1);
                    devices.add(diskSpec);


                    // The second IDE controller needs its own spec object, because diskSpec
                    // already carries the first one.
                    ideCtrl2 = new VirtualIDEController();
                    VirtualDeviceConfigSpec diskSpec2 = new VirtualDeviceConfigSpec();
                    diskSpec2.setOperation(VirtualDeviceConfigSpecOperation.ADD);

                    ideCtrl2.setBusNumber(1);
                    ideCtrl2.setKey(-6100);

                    diskSpec2.setDevice(ideCtrl2);
                    devices.add(diskSpec2);

                } else if (controllerType == DiskMappingInfo.DISK_CONTROLLER_TYPE.NVME) {
                    nvmeCtrl = new VirtualNVMEController();
                    nvmeCtrl.setBusNumber(0);
                    nvmeCtrl.setKey(-7000);

                    diskSpec.setDevice(nvmeCtrl);
                    devices.add(diskSpec);
                }
            }

            // Counters for the next disk slot on each controller type, starting at 1. The unit
            // number is the counter minus 1.
            int scsiSasKeyNum = 1;
            int scsiLogicKeyNum = 1;
            int scsiBusKeyNum = 1;
            int scsiParavirtualKeyNum = 1;

            int sataKeyNum = 1;
            int ideKeyNum = 1;
            int nvmeKeyNum = 1;

            final List<PhysicalBackup.Host.Config.Disk> disksFromBackup = config.getDisksList();
            // Cleared so that a repeated call, as from restoreDisks after restore, does not keep
            // tickets from an earlier device list.
            ticket.getOrderedDiskTickets().clear();

            // The keys come from a HashMap, so disk order, and with it unit numbers, device keys
            // and the ordered ticket list, follows the map's iteration order.
            for (String diskKey : ticket.getDisksTickets().keySet()) {
                PhysicalBackup.Host.Config.Disk disk = getDiskFromBackup(disksFromBackup, diskKey);
                if (null == disk) {
                    // A ticket id with no disk in the backup aborts the whole device list; the
                    // catch at the end wraps this plain Exception as DEVICE_OPERATION.
                    throw new Exception(String.format("Disk not found on backup. Skipping disk with label \"%s\"", diskKey));
                }

                VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
                spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.CREATE);

                VirtualDisk device = new VirtualDisk();

                String uuid = null;

                DiskMappingInfo diskInfo = null;

                // Every mapping is checked, so if several identifiers equal the normalized disk
                // name, the last one wins.
                for (DiskMappingInfo diskMappingInfo : diskMappingInfos) {
                    if (diskMappingInfo.getDiskIdentifier().equals(VmwareStringUtils.normalizeDiskLabel(disk.getName()))) {
                        diskInfo = diskMappingInfo;
                    }
                }

                if (diskInfo != null) {
                    uuid = diskInfo.getTargetStorage();
                }

                // A disk with no target is skipped before anything is recorded, so no device, boot
                // entry or ordered ticket exists for it.
                if (null == uuid) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                            "Skipping disk with label \"{0}\"", disk.getName());
                    continue;
                }

                // SCSI slot rule: counters 1 to 7 give units 0 to 6, and a counter of 8 is bumped
                // to 9, so unit 7 is never used. When the counter reaches 17, after unit 15, a new
                // controller is made and the counter resets. That gives 15 disks per controller:
                // the first SAS disk gets key -999 on controller -1000, and the sixteenth gets
                // unit 0, key -899, on controller -900.
                if (diskInfo.getDiskControllerType() == DiskMappingInfo.DISK_CONTROLLER_TYPE.SCSI_LSI_LOGIC_SAS) {
                    if (scsiSasKeyNum == 8) {
                        scsiSasKeyNum++;
                    } else if (scsiSasKeyNum == 17) {
                        scsiSasKeyNum = 1;
                        // createVirtualController appends the new controller spec after the disks
                        // already added. The returned controller replaces the current one for all
                        // later disks of this type.
                        scsiSasCtrl = (VirtualLsiLogicSASController) createVirtualController(scsiSasCtrl, devices);
                    }

                    device.setUnitNumber(scsiSasKeyNum - 1);
                    device.setKey(scsiSasKeyNum + scsiSasCtrl.getKey());
                    scsiSasKeyNum += 1;
                    device.setControllerKey(scsiSasCtrl.getKey());
                } else if (diskInfo.getDiskControllerType() == DiskMappingInfo.DISK_CONTROLLER_TYPE.SCSI_LSI_LOGIC_PARALLEL) {
                    if (scsiLogicKeyNum == 8) {
                        scsiLogicKeyNum++;
                    } else if (scsiLogicKeyNum == 17) {
                        scsiLogicKeyNum = 1;
                        scsiLogicCtrl = (VirtualLsiLogicController) createVirtualController(scsiLogicCtrl, devices);
                    }

                    device.setUnitNumber(scsiLogicKeyNum - 1);
                    device.setKey(scsiLogicKeyNum + scsiLogicCtrl.getKey());
                    scsiLogicKeyNum += 1;
                    device.setControllerKey(scsiLogicCtrl.getKey());
                } else if (diskInfo.getDiskControllerType() == DiskMappingInfo.DISK_CONTROLLER_TYPE.SCSI_BUSLOGIC_PARALLEL) {
                    if (scsiBusKeyNum == 8) {
                        scsiBusKeyNum++;
                    } else if (scsiBusKeyNum == 17){
                        scsiBusKeyNum = 1;
                        scsiBusCtrl = (VirtualBusLogicController) createVirtualController(scsiBusCtrl, devices);
                    }

                    device.setUnitNumber(scsiBusKeyNum - 1);
                    device.setKey(scsiBusKeyNum + scsiBusCtrl.getKey());
                    scsiBusKeyNum += 1;
                    device.setControllerKey(scsiBusCtrl.getKey());
                } else if (diskInfo.getDiskControllerType() == DiskMappingInfo.DISK_CONTROLLER_TYPE.SCSI_VMWARE_PARAVIRTUAL) {
                    if (scsiParavirtualKeyNum == 8) {
                        scsiParavirtualKeyNum++;
                    } else if (scsiParavirtualKeyNum == 17){
                        scsiParavirtualKeyNum = 1;
                        scsiParavirtualCtrl = (ParaVirtualSCSIController) createVirtualController(scsiParavirtualCtrl, devices);
                    }

                    device.setUnitNumber(scsiParavirtualKeyNum - 1);
                    device.setKey(scsiParavirtualKeyNum + scsiParavirtualCtrl.getKey());
                    scsiParavirtualKeyNum += 1;
                    device.setControllerKey(scsiParavirtualCtrl.getKey());
                } else if (diskInfo.getDiskControllerType() == DiskMappingInfo.DISK_CONTROLLER_TYPE.SATA) {
                    device.setUnitNumber(sataKeyNum - 1);
                    device.setKey(sataKeyNum + 500);

                    sataKeyNum ++;

                    device.setControllerKey(sataCtrl.getKey());
                } else if (diskInfo.getDiskControllerType() == DiskMappingInfo.DISK_CONTROLLER_TYPE.IDE) {

                    // IDE counters 1 and 2 go to the bus-0 controller as units 0 and 1, and
                    // counters 3 and 4 go to the bus-1 controller as units 0 and 1; the keys are
                    // 601 to 604.
                    device.setKey(ideKeyNum + 600);

                    if (ideKeyNum == 1 || ideKeyNum == 2) {
                        device.setControllerKey(ideCtrl1.getKey());
                        device.setUnitNumber(ideKeyNum - 1);
                    } else if (ideKeyNum == 3 || ideKeyNum == 4) {
                        device.setControllerKey(ideCtrl2.getKey());
                        device.setUnitNumber(ideKeyNum - 3);
                    } else {
                        // The counter is not advanced on a skip, so once a fifth IDE disk is
                        // reached, every later IDE disk is skipped as well, and none of them is
                        // added to the ordered tickets.
                        PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                                "Maximum disks for IDE controller is 4. Skipping disk with label \"{0}\"",
                                disk.getName());
                        continue;
                    }

                    ideKeyNum ++;
                } else if (diskInfo.getDiskControllerType() == DiskMappingInfo.DISK_CONTROLLER_TYPE.NVME) {
                    // NVMe uses one controller, with units from 0 and keys from 701. This method
                    // puts no limit on the count.
                    device.setUnitNumber(nvmeKeyNum - 1);
                    device.setKey(nvmeKeyNum + 700);

                    nvmeKeyNum ++;

                    device.setControllerKey(nvmeCtrl.getKey());
                }

                // Capacity is given both in bytes and in KB, and the KB value truncates:
                // 10737418240 bytes give 10485760 KB, while 1536 bytes give 1 KB.
                device.setCapacityInBytes(disk.getSize());
                device.setCapacityInKB(disk.getSize() / 1024);

                // The disk's own target comes from the mapping and may differ from the VM home
                // datastore. Whether it is a pod decides the backing file name.
                VmwareDatastoreHolder datastore = new VmwareDatastoreHolder(diskInfo.getTargetStorage(),
                        service.getServerConnection());

                VirtualDeviceBackingInfo backing = restoreDiskBacking(disk, datastore, ticket);

                // An empty file name marks a pod target. The disk is then registered for Storage
                // DRS under the pod's MOR value, using its temporary device key, and a non-empty
                // disksToAllocate is what sends restore down the Storage DRS path. The cast holds
                // because restoreDiskBacking returns only file backings.
                if (((VirtualDeviceFileBackingInfo) backing).getFileName().isEmpty()) {
                    PodDiskLocator diskLocator = new PodDiskLocator();
                    diskLocator.setDiskId(device.getKey());
                    diskLocator.setDiskBackingInfo(backing);

                    if (null == disksToAllocate.get(datastore.getMor().getValue())) {
                        disksToAllocate.put(datastore.getMor().getValue(),
                                new ArrayList<PodDiskLocator>());
                    }

                    disksToAllocate.get(datastore.getMor().getValue()).add(diskLocator);
                }

                device.setBacking(backing);
                spec.setDevice(device);
                devices.add(spec);
                // The ticket is appended in the same order as its disk spec, and remapTargetDisks
                // depends on that order.
                ticket.getOrderedDiskTickets().add(ticket.getDisksTickets().get(diskKey));

                VirtualMachineBootOptionsBootableDiskDevice bootDevice = new VirtualMachineBootOptionsBootableDiskDevice();
                bootDevice.setDeviceKey(device.getKey());

                // Boot disks are inserted at the front. If several disks are boot disks, the one
                // processed last ends up first.
                if (checkDiskIsBoot(disk, config.getVolumesList())) {
                    bootOrder.add(0, bootDevice);
                } else {
                    bootOrder.add(bootDevice);
                }
            }

            // Only backup NICs whose MAC is a key in nicsMap become devices; every NIC is created
            // as an E1000.
            if (!ticket.getNicsMap().isEmpty()) {
                for (PhysicalBackup.Host.Config.Nic nic : config.getNicsList()) {
                    if(ticket.getNicsMap().containsKey(nic.getMac())) {
                        VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                        spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);

                        VirtualEthernetCard device = new VirtualE1000();

                        // Without MAC generation, the backup MAC is kept as a manual address. With
                        // generation, the address is left for the server to assign. A backup NIC
                        // with no MAC keeps the card's default address type.
                        if (!ticket.shouldGenerateMac() && nic.hasMac()) {
                            device.setAddressType("manual");
                            device.setMacAddress(nic.getMac());
                        } else if (nic.hasMac()) {
                            device.setAddressType("generated");
                            device.setMacAddress("");
                        }

                        // The backing is chosen from the network mapped to this NIC's MAC; see
                        // restoreNicBacking.
                        VirtualDeviceBackingInfo backing = restoreNicBacking(nic, ticket, service);

                        device.setBacking(backing);

                        spec.setDevice(device);
                        devices.add(spec);
                    }
                }
            }
        } catch (Exception ex) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, ex);
        }

        return devices;
    }

    /**
     * Adds the backup's disks and NICs to an existing VM through one reconfigure task, then pairs
     * the new disks with their tickets. The same restoreDevices call refreshes the ticket's
     * ordered disk list first.
     */
    public static void restoreDisks(String vmMor, final PhysicalBackup.Host.Config backup,
                                    final OperationTicket ticket, VmwareService service) throws ActionException {

        VirtualMachine vm = newObject(vmMor, service);

        VirtualMachineConfigInfo config = vm.getConfig();
        if (null == config) {
            // A VM with no config fails with INTERNAL_ERROR before any device work starts.
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Empty VM config");
        }

        final ArrayList<VirtualMachineBootOptionsBootableDevice> bootOrder = new ArrayList<>();
        final HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate = new HashMap<>();

        final List<VirtualDeviceConfigSpec> devices = restoreDevices(backup, ticket,
                service, bootOrder, disksToAllocate);

        // The boot options are always sent with the spec below; when no disk was added, they carry
        // no boot order.
        final VirtualMachineBootOptions bootOptions = new VirtualMachineBootOptions();
        if (!bootOrder.isEmpty()) {
            bootOptions.setBootOrder(bootOrder.toArray(new VirtualMachineBootOptionsBootableDevice[0]));
            config.setBootOptions(bootOptions);
        }

        // The spec is built inside action, so it uses the device list and boot options as they
        // stand when the task runs.
        VmwareTask task = new VmwareTask("createRDMDisks") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
                spec.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));

                spec.setBootOptions(bootOptions);

                return vm.reconfigVM_Task(spec);
            }
        };
        // The task runs with no stop token. A failed task is reported through isSuccess and turned
        // into INTERNAL_ERROR instead of remapping.
        task.execute(service, null);

        if (task.isSuccess()) {
            remapTargetDisks(vmMor, ticket, service);
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Cannot create RDM disks");
        }
    }

    /**
     * Returns the folder named by folderMorId if it exists on the server, otherwise the VM folder
     * of the datacenter. The same MOR object is retyped and reused for the second lookup.
     */
    public static Folder getVmFolder(String folderMorId, String datacenterMorId,
                                     VmwareService service) throws ActionException {
        ManagedObjectReference mor = new ManagedObjectReference();
        Folder folder = null;
        if (folderMorId != null) {
            try {
                mor.setType(FOLDER_MOREF_TYPE);
                mor.setValue(folderMorId);
                folder = new Folder(service.getServerConnection(), mor);
                // Reading a property serves as an existence check: a folder that does not exist
                // shows up as an exception caused by ManagedObjectNotFound, which selects the
                // fallback.
                folder.getOverallStatus();
            } catch (Exception ex) {
                if (ex.getCause() instanceof ManagedObjectNotFound) {
                    folder = null;
                } else {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
                }
            }
        }
        // A null folderMorId or a missing folder ends up here, so datacenterMorId has to name a
        // real datacenter in those cases.
        if (folder == null) {
            try {
                mor.setType(DATACENTER_MOREF_TYPE);
                mor.setValue(datacenterMorId);

                Datacenter datacenter = new Datacenter(service.getServerConnection(), mor);
                folder = datacenter.getVmFolder();
            } catch (RemoteException ex) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
            }
        }

        return folder;
    }

    /**
     * Builds a VirtualMachine on the service connection from a bare MOR value, using the type set
     * in newMor.
     */
    public static VirtualMachine newObject(String vmMor,
                                           VmwareService service) throws ActionException {
        return new VirtualMachine(service.getServerConnection(), newMor(vmMor));
    }

    public static ManagedObjectReference newMor(String vmMor) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(VIRTUAL_MACHINE_MOREF_TYPE);
        mor.setValue(vmMor);

        return mor;
    }

    /**
     * Deletes the VM through destroy_Task and waits via VmwareTask, which honours the stop token.
     * The task's success is not reported back to the caller.
     */
    public static void destroy(String vmMor, final VmwareService service, IStopToken stopToken)
            throws ActionException {

        final VirtualMachine vm = new VirtualMachine(service.getServerConnection(),
                newMor(vmMor));

        VmwareTask task = new VmwareTask("DeleteVm") {

            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return vm.destroy_Task();
            }
        };
        task.execute(service, stopToken);
    }

    /**
     * Returns the task's success flag. execute can also throw ActionException, so callers must
     * handle both.
     */
    public static boolean powerOn(final VirtualMachine vm, final VmwareService service,
                                  IStopToken stopToken) throws ActionException {
        VmwareTask task = new VmwareTask("PowerOnVm") {

            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return vm.powerOnVM_Task(null);
            }
        };
        task.execute(service, stopToken);

        return task.isSuccess();
    }

    /**
     * Works from a MOR rather than a VirtualMachine, building the proxy through newObject.
     */
    public static boolean powerOff(final ManagedObjectReference vmMor, boolean fast,
                                   final VmwareService service, IStopToken stopToken) throws ActionException {
        final VirtualMachine vm = newObject(vmMor.getValue(), service);

        VmwareTask task = new VmwareTask("PowerOffVm") {

            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return vm.powerOffVM_Task();
            }
        };

        // With fast set, the idle timeout is 300 and the completion timeout 900; otherwise
        // VmwareTask's own limits apply.
        if (fast) {
            task.setIdleTimeout(300).setCompletionTimeout(900);
        }

        task.execute(service, stopToken);

        return task.isSuccess();
    }

    /**
     * Chooses the disk backing from the disk ticket, which is looked up by backup disk id, and
     * records the backup size in the ticket's capacity. A preset target latest name gives a raw
     * disk mapping in virtual compatibility mode; otherwise the disk gets a flat version-2
     * backing.
     */
    private static VirtualDeviceBackingInfo restoreDiskBacking(final PhysicalBackup.Host.Config.Disk device,
                                                               final VmwareDatastoreHolder datastore,
                                                               final OperationTicket ticket) throws ActionException,
            InstantiationException, IllegalAccessException {

        DiskTicket disk = ticket.getDiskTicket(device.getId());
        disk.setCapacity(device.getSize());

        VirtualDeviceBackingInfo backing = null;

        if (null != disk.getTargetLatestFileName()) {
            VirtualDiskRawDiskMappingVer1BackingInfo backingAsFlat
                    = new VirtualDiskRawDiskMappingVer1BackingInfo();

            backingAsFlat.setCompatibilityMode("virtualMode");
            backingAsFlat.setDiskMode(PERSISTENT_DISK_ATTRIBUTE);
            backingAsFlat.setDeviceName(disk.getTargetLatestFileName());

            backing = backingAsFlat;
        } else {
            VirtualDiskFlatVer2BackingInfo backingAsFlat =
                    new VirtualDiskFlatVer2BackingInfo();

            backingAsFlat.setDiskMode(PERSISTENT_DISK_ATTRIBUTE);

            // The thin settings apply only to flat disks; without the flag, provisioning is left
            // to the server's defaults.
            if (ticket.isForceThinDisks()) {
                backingAsFlat.setThinProvisioned(true);
                backingAsFlat.setEagerlyScrub(false);
            }

            backing = backingAsFlat;
        }

        // Pods get an empty file name, which restoreDevices reads as the mark for Storage DRS
        // placement. Datastores get "[name]" with no path, so only the datastore is fixed.
        if (datastore.isStoragePod()) {
            ((VirtualDeviceFileBackingInfo)backing).setFileName("");
        } else {
            ((VirtualDeviceFileBackingInfo)backing).setFileName("["
                    + datastore.getDatastoreName() + "]");
        }

        return backing;
    }

    /**
     * Chooses a NIC backing from the mapped network. A distributed portgroup gets a distributed
     * port backing, an opaque network gets an opaque backing, and anything else gets a standard
     * network backing with auto-detect. A holder whose network is null is treated as if none were
     * found.
     */
    private static VirtualDeviceBackingInfo restoreNicBacking(final PhysicalBackup.Host.Config.Nic device,
                                                              final OperationTicket ticket,
                                                              final VmwareService service) throws ActionException,
            InstantiationException, IllegalAccessException {

        VirtualDeviceBackingInfo backing = null;

        VmwareNetworkHolder networkHolder = null;

        if(ticket.getNicsMap().containsKey(device.getMac())) {
            networkHolder = new VmwareNetworkHolder(ticket.getNicsMap().get(device.getMac()),
                    service.getServerConnection());
            if (null == networkHolder.getNetwork()) {
                networkHolder = null;
            }
        }

        if (null != networkHolder) {
            if (networkHolder.isDistributedPortgroup()) {
                VirtualEthernetCardDistributedVirtualPortBackingInfo backingAsPortgroup
                        = new VirtualEthernetCardDistributedVirtualPortBackingInfo();

                DistributedVirtualSwitchPortConnection port
                        = new DistributedVirtualSwitchPortConnection();
                // A distributed port connection names both the portgroup key and the switch UUID.
                port.setPortgroupKey(networkHolder.getPortgroup().getKey());
                port.setSwitchUuid(networkHolder.getDistributedSwitch().getUuid());

                backingAsPortgroup.setPort(port);

                return backingAsPortgroup;
            } else if (networkHolder.isOpaqueNetwork()) {
                VirtualEthernetCardOpaqueNetworkBackingInfo backingAsOpaque
                        = new VirtualEthernetCardOpaqueNetworkBackingInfo();
                backingAsOpaque.setOpaqueNetworkId(networkHolder.getOpaqueNetworkId());
                backingAsOpaque.setOpaqueNetworkType(networkHolder.getOpaqueNetworkType());

                return backingAsOpaque;
            }
        }

        // Fallback backing. A resolved network supplies its name and MOR; otherwise the mapped
        // value is used as the device name, or the stub label when the MAC is unmapped or mapped
        // to null.
        VirtualEthernetCardNetworkBackingInfo backingAsNetwork =
                new VirtualEthernetCardNetworkBackingInfo();
        backingAsNetwork.setUseAutoDetect(true);
        if (null != networkHolder) {
            backingAsNetwork.setDeviceName(networkHolder.getNetwork().getName());
            backingAsNetwork.setNetwork(networkHolder.getMor());
        } else {
            if (!ticket.getNicsMap().containsKey(device.getMac())) {
                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK,
                        "Failed to get Network/DistributedVirtualPortgroup object for MOR/Network...");
                backingAsNetwork.setDeviceName(STUB_NETWORK_LABEL);
            } else {
                if (null != ticket.getNicsMap().get(device.getMac())) {
                    backingAsNetwork.setDeviceName(ticket.getNicsMap().get(device.getMac()));
                } else {
                    backingAsNetwork.setDeviceName(STUB_NETWORK_LABEL);
                }
            }
        }

        backing = backingAsNetwork;

        return backing;
    }

    /**
     * Turns backup OS details into a vSphere guest id, with a fallback at each step. Example: name
     * "Red Hat Enterprise Linux Server", version "7.9", a non-Windows type and API "6.5" rebuild
     * the name "Red Hat Enterprise Linux 7", pass the 5.5 check and match rhel7_64Guest exactly;
     * with API "5.1" the result is otherLinux64Guest. A null osName returns null.
     */
    private static String getGuestIdFromOsName(String osName, String osVersion, String osType, String apiVersion) {

        String fullOsName;
        String guestId = null;

        if (osName != null) {
            fullOsName = osName;

            // Non-Windows hosts are reduced to a family name plus the major version, starting from
            // otherLinux64Guest. Names that are not Red Hat, SUSE or CentOS keep their text, so
            // "Ubuntu" with version "22.04" becomes "Ubuntu 22".
            if (!HostUtils.isWindows(osType)) {
                if (isRedhat(fullOsName)) {
                    fullOsName = "Red Hat Enterprise Linux";
                } else if (isSuse(fullOsName)) {
                    fullOsName = "Suse Linux Enterprise Server";
                } else if (isCentos(fullOsName)) {
                    fullOsName = "CentOS";
                }

                fullOsName += " " + extractOsVersion(osVersion);
                guestId = GUEST_OS_MAP.get(OTHER_LINUX_GUEST_64);
            } else {
                // Windows names are kept whole. HostUtils.isWindowsServer picks the server or
                // desktop default until a better match is found.
                if (HostUtils.isWindowsServer(fullOsName)) {
                    guestId = GUEST_OS_MAP.get(DEFAULT_WINDOWS_SERVER_OS);
                } else {
                    guestId = GUEST_OS_MAP.get(DEFAULT_WINDOWS_DESKTOP_OS);
                }
            }

            // The versions are compared as strings, character by character; for example
            // "6.5".compareTo("6.7") is negative, so a name on the 6.7 list falls back on a 6.5
            // server.
            if ((LINUX_GUEST_64_VMWARE_API_5_0.contains(fullOsName) && apiVersion.compareTo("5.0") < 0)
                    || (LINUX_GUEST_64_VMWARE_API_5_1.contains(fullOsName) && apiVersion.compareTo("5.1") < 0)
                    || (LINUX_GUEST_64_VMWARE_API_5_5.contains(fullOsName) && apiVersion.compareTo("5.5") < 0)
                    || (LINUX_GUEST_64_VMWARE_API_6_0.contains(fullOsName) && apiVersion.compareTo("6.0") < 0)
                    || (LINUX_GUEST_64_VMWARE_API_6_5.contains(fullOsName) && apiVersion.compareTo("6.5") < 0)
                    || (LINUX_GUEST_64_VMWARE_API_6_7.contains(fullOsName) && apiVersion.compareTo("6.7") < 0)
                    || (LINUX_GUEST_64_VMWARE_API_7_0_1.contains(fullOsName) && apiVersion.compareTo("7.0.1.0") < 0)
                    || (LINUX_GUEST_64_VMWARE_API_8_0_0.contains(fullOsName) && apiVersion.compareTo("8.0.0.0") < 0)) {
                //if api version don't support guest OS change it to Linux
                return GUEST_OS_MAP.get(OTHER_LINUX_GUEST_64);
            } else if ((OTHER_GUEST_64_VMWARE_API_5_0.contains(fullOsName) && apiVersion.compareTo("5.0") < 0)
                    || (OTHER_GUEST_64_VMWARE_API_5_5.contains(fullOsName) && apiVersion.compareTo("5.5") < 0)
                    || (OTHER_GUEST_64_VMWARE_API_6_0.contains(fullOsName) && apiVersion.compareTo("6.0") < 0)
                    || (OTHER_GUEST_64_VMWARE_API_6_5.contains(fullOsName) && apiVersion.compareTo("6.5") < 0)
                    || (OTHER_GUEST_64_VMWARE_API_6_7.contains(fullOsName) && apiVersion.compareTo("6.7") < 0)
                    || (OTHER_GUEST_64_VMWARE_API_7_0_1.contains(fullOsName) && apiVersion.compareTo("7.0.1.0") < 0)
                    || (OTHER_GUEST_64_VMWARE_API_8_0_0.contains(fullOsName) && apiVersion.compareTo("8.0.0.0") < 0)) {
                //if api version don't support guest OS change it to Other Operating System
                return GUEST_OS_MAP.get(OTHER_GUEST_64);
            } else {
                // An exact key returns at once. Otherwise, the first key that contains the name or
                // is contained in it, in HashMap iteration order, is used: "Windows Server 2019
                // Datacenter" contains "Windows Server 2019" and gives windows9Server64Guest, and
                // "Ubuntu 22" gives ubuntu64Guest.
                String firstGuestIdCandidate = null;
                for (String keyOs : GUEST_OS_MAP.keySet()) {
                    if (fullOsName.equals(keyOs)) {
                        //exact match found. return it
                        return GUEST_OS_MAP.get(keyOs);
                    }

                    // Only the first substring candidate is kept, but the loop continues in case a
                    // later key matches exactly.
                    if (firstGuestIdCandidate == null
                    && (fullOsName.contains(keyOs) || keyOs.contains(fullOsName))) {
                        // find temp guest OS candidate using contains check
                        firstGuestIdCandidate = GUEST_OS_MAP.get(keyOs);
                    }
                }

                // if no exact match found check temp candidate
                if (firstGuestIdCandidate != null) {
                    guestId = firstGuestIdCandidate;
                }
            }
        }

        return guestId;
    }

    /**
     * A disk counts as bootable if any volume on it, matched by disk id, is flagged as a boot
     * volume.
     */
    private static boolean checkDiskIsBoot(PhysicalBackup.Host.Config.Disk disk, List<PhysicalBackup.Host.Config.Volume> volumes) {
        for (PhysicalBackup.Host.Config.Volume volume : volumes) {
            if (volume.getDiskId().equals(disk.getId()) && volume.getIsBoot()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills target base and latest file names on the disk tickets that do not have them yet. The
     * last flat-v2 disks of the VM are paired in order with the tickets that have no target name
     * yet, in the order restoreDevices created their devices, and RDM disks are passed over.
     */
    public static void remapTargetDisks(String vmMor, OperationTicket ticket, VmwareService service)
            throws ActionException {

        VirtualMachine vm = newObject(vmMor, service);

        // Without a config, no devices can be read, so remapping fails with INTERNAL_ERROR.
        if (null == vm.getConfig()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }

        int i = 0;
        DiskTicket diskTicket;
        // A copy, so that removing the raw-mapped tickets leaves the ticket's own ordered list
        // unchanged.
        List<VmwareVm.DiskTicket> diskTicketList = new ArrayList<>(ticket.getOrderedDiskTickets());
        // RDM tickets already carry their target name and have no flat-ver2 device to pair with.
        for (Iterator<DiskTicket> it = diskTicketList.iterator(); it.hasNext(); ) {
            if (null != it.next().getTargetLatestFileName()) {
                it.remove();
            }
        }
        // Disks that were already on the VM come before the added ones and are left untouched.
        int skip = -diskTicketList.size();
        // Counts the flat version-2 disks and subtracts the tickets still to pair. Example: the VM
        // has two old flat disks, and three disks were added, one of them raw-mapped. That leaves
        // 2 tickets, the server lists 4 flat disks, skip becomes 2, and the last two flat disks
        // are paired.
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualDisk && ((VirtualDisk) device).getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                skip++;
            }
        }
        // Second pass: walks the devices in the order the server lists them, passes over the first
        // skip flat disks and pairs each later one with the next ticket.
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualDisk
                    && ((VirtualDisk) device).getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                if (skip-- > 0) {
                    continue;
                }

                diskTicket = diskTicketList.get(i);

                // Only missing names are filled, so any target names the caller set beforehand are
                // kept.
                if (null == diskTicket.getTargetBaseFileName()) {
                    diskTicket.setTargetBaseFileName(extractBaseFileName((VirtualDeviceFileBackingInfo)
                            ((VirtualDisk) device).getBacking()));
                }
                if (null == diskTicket.getTargetLatestFileName()) {
                    diskTicket.setTargetLatestFileName(((VirtualDeviceFileBackingInfo)
                            ((VirtualDisk) device).getBacking()).getFileName());
                }

                ++i;
            }
        }
    }

    /**
     * Follows the parent chain of a disk backing down to its root and returns that file name. A
     * child "[ds] vm/vm-000001.vmdk" whose parent is "[ds] vm/vm.vmdk" gives the latter, and a
     * backing with no parent gives its own name.
     */
    protected static String extractBaseFileName(VirtualDeviceBackingInfo backing) {
        Object current = backing;

        do {
            if (current instanceof VirtualDiskFlatVer1BackingInfo) {
                if (null == ((VirtualDiskFlatVer1BackingInfo) current).getParent()) {
                    return ((VirtualDiskFlatVer1BackingInfo) current).getFileName();
                }
                current = ((VirtualDiskFlatVer1BackingInfo) current).getParent();
            } else if (current instanceof VirtualDiskFlatVer2BackingInfo) {
                if (null == ((VirtualDiskFlatVer2BackingInfo) current).getParent()) {
                    return ((VirtualDiskFlatVer2BackingInfo) current).getFileName();
                }
                current = ((VirtualDiskFlatVer2BackingInfo) current).getParent();
            } else if (current instanceof VirtualDiskSparseVer1BackingInfo) {
                if (null == ((VirtualDiskSparseVer1BackingInfo) current).getParent()) {
                    return ((VirtualDiskSparseVer1BackingInfo) current).getFileName();
                }
                current = ((VirtualDiskSparseVer1BackingInfo) current).getParent();
            } else if (current instanceof VirtualDiskSparseVer2BackingInfo) {
                if (null == ((VirtualDiskSparseVer2BackingInfo) current).getParent()) {
                    return ((VirtualDiskSparseVer2BackingInfo) current).getFileName();
                }
                current = ((VirtualDiskSparseVer2BackingInfo) current).getParent();
            } else if (current instanceof VirtualDiskSeSparseBackingInfo){
                if (null == ((VirtualDiskSeSparseBackingInfo) current).getParent()) {
                    return ((VirtualDiskSeSparseBackingInfo) current).getFileName();
                }
                current = ((VirtualDiskSeSparseBackingInfo) current).getParent();
            } else if (current instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                if (null == ((VirtualDiskRawDiskMappingVer1BackingInfo) current).getParent()) {
                    return ((VirtualDiskRawDiskMappingVer1BackingInfo) current).getFileName();
                }
                current = ((VirtualDiskRawDiskMappingVer1BackingInfo) current).getParent();
            } else {
                // Any backing kind not listed here, found at any depth of the chain, returns null.
                return null;
            }
        } while (null != current);

        return null;
    }

    /**
     * Returns the first backup disk whose id equals the identifier, or null when none does.
     */
    private static PhysicalBackup.Host.Config.Disk getDiskFromBackup(final List<PhysicalBackup.Host.Config.Disk> disks, final String diskIdentifier) {
        for (PhysicalBackup.Host.Config.Disk disk : disks) {
            if (disk.getId().equals(diskIdentifier)) {
                return disk;
            }
        }
        return null;
    }

    /**
     * The three family checks are case-insensitive substring tests, so "RHEL" or "SLES" in a name
     * is enough. The caller tests Red Hat first, then SUSE, then CentOS.
     */
    private static boolean isRedhat(String osName) {
        osName = osName.toLowerCase();
        return osName.contains("rhel") || osName.contains("redhat") || osName.contains("red hat");
    }

    private static boolean isSuse(String osName) {
        osName = osName.toLowerCase();
        return osName.contains("sles") || osName.contains("suse");
    }

    private static boolean isCentos(String osName) {
        osName = osName.toLowerCase();
        return osName.contains("centos");
    }

    /**
     * Keeps the major version. A dot takes precedence: "7.9 (Maipo)" gives "7" and "8 (Ootpa)"
     * gives "8". A version with neither a dot nor a bracket is only trimmed.
     */
    private static String extractOsVersion(String osVersion) {
        if (osVersion.contains(".")) {
           osVersion = osVersion.split("\\.")[0];
        } else if (osVersion.contains("(")) {
           osVersion = osVersion.split("\\(")[0];
        }

        return osVersion.trim();
    }

    /**
     * Appends a spec for a new controller of the same SCSI class, with bus number plus 1 and key
     * plus 100, so -1000 on bus 0 becomes -900 on bus 1, and returns it.
     */
    private static VirtualController createVirtualController(VirtualController virtualController, List<VirtualDeviceConfigSpec> devices) {
        VirtualDeviceConfigSpec diskSpec = new VirtualDeviceConfigSpec();
        diskSpec.setOperation(VirtualDeviceConfigSpecOperation.ADD);

        int currentBusNumber = virtualController.getBusNumber();
        int currentKey = virtualController.getKey();

        if (virtualController instanceof VirtualLsiLogicSASController) {
            VirtualLsiLogicSASController sasController = new VirtualLsiLogicSASController();
            sasController.setBusNumber(currentBusNumber + 1);
            sasController.setKey(currentKey + 100);
            sasController.setSharedBus(VirtualSCSISharing.NO_SHARING);

            diskSpec.setDevice(sasController);
            devices.add(diskSpec);

            return sasController;
        }

        if (virtualController instanceof VirtualLsiLogicController) {
            VirtualLsiLogicController logicController = new VirtualLsiLogicController();
            logicController.setBusNumber(currentBusNumber + 1);
            logicController.setKey(currentKey + 100);
            logicController.setSharedBus(VirtualSCSISharing.NO_SHARING);

            diskSpec.setDevice(logicController);
            devices.add(diskSpec);

            return logicController;
        }

        if (virtualController instanceof VirtualBusLogicController) {
            VirtualBusLogicController busController = new VirtualBusLogicController();
            busController.setBusNumber(currentBusNumber + 1);
            busController.setKey(currentKey + 100);
            busController.setSharedBus(VirtualSCSISharing.NO_SHARING);

            diskSpec.setDevice(busController);
            devices.add(diskSpec);

            return busController;
        }
        if (virtualController instanceof ParaVirtualSCSIController) {
            ParaVirtualSCSIController paraController = new ParaVirtualSCSIController();
            paraController.setBusNumber(currentBusNumber + 1);
            paraController.setKey(currentKey + 100);
            paraController.setSharedBus(VirtualSCSISharing.NO_SHARING);

            diskSpec.setDevice(paraController);
            devices.add(diskSpec);

            return paraController;
        }

        // Any other controller class gets no new controller and returns null; restoreDevices calls
        // this only for the four SCSI kinds.
        return null;
    }
}
