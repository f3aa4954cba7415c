package com.ralvidex.nbr.controller.physical.utils;

import com.company.product.api.plugin.plugins.physical.job.recovery.backup.DiskMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.physical.backup.remote.protocol.PhysicalBackup;
import com.ralvidex.nbr.controller.physical.execution.VmwareActionException;
import com.ralvidex.nbr.controller.utils.Attribute;
import com.ralvidex.nbr.controller.utils.HostUtils;
import com.vmware.vim25.ApplyStorageRecommendationResult;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.FileLocked;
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
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.StorageResourceManager;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.RecursiveToStringStyle;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Holds only static members and nested ticket types with no instance fields, so every method gets
 * its connection and target through its VmwareService and ticket arguments.
 */
public class VmwareVm {
    /**
     * Managed object type names written into hand-built ManagedObjectReference values; getVmFolder
     * reuses one reference object and switches it from the folder type to the datacenter type.
     */
    private static final String DATACENTER_MOREF_TYPE = "Datacenter";
    private static final String FOLDER_MOREF_TYPE = "Folder";
    private static final String VIRTUAL_MACHINE_MOREF_TYPE = "VirtualMachine";
    /**
     * Disk mode given to both RDM and flat backings in restoreDiskBacking.
     */
    private static final String PERSISTENT_DISK_ATTRIBUTE = "persistent";

    /**
     * Wait between power-on attempts while VM files are locked: 10 * 1000 = 10000 ms, slept in
     * one-second steps so a stop request is noticed within about a second.
     */
    private static final long POWER_ON_FILE_LOCKED_RETRY_INTERVAL = 10 * 1000L;
    /**
     * Overall window for lock retries in powerOn: 300 * 1000 = 300000 ms after the first attempt;
     * with 10-second waits this allows roughly 30 retries, fewer when each attempt itself takes
     * time.
     */
    private static final long POWER_ON_FILE_LOCKED_RETRY_TIMEOUT  = 300 * 1000L;

    /**
     * Device name used on a standard network backing in restoreNicBacking when no real network
     * could be resolved for a NIC.
     */
    private static final String STUB_NETWORK_LABEL = "4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5";

    /**
     * Keys into GUEST_OS_MAP for the generic fallbacks: the Linux key gives otherLinux64Guest and
     * is the starting id for every non-Windows host, the other key gives otherGuest64 for
     * non-Linux ids the host API is too old for.
     */
    private static final String OTHER_LINUX_GUEST_64 = "Linux";
    private static final String OTHER_GUEST_64 = "Other Operating System";
    /**
     * Keys whose GUEST_OS_MAP values are the default Windows ids: Windows Server 2012 maps to
     * windows8Server64Guest and Windows 8 maps to windows8_64Guest.
     */
    private static final String DEFAULT_WINDOWS_SERVER_OS = "Windows Server 2012";
    private static final String DEFAULT_WINDOWS_DESKTOP_OS = "Windows 8";

    /**
     * Guest ids grouped by the host API version that first lists them, split into Linux ids and
     * other ids. getGuestIdFromOsName compares the host API version string with each group's
     * version and replaces an id the host cannot take; Linux groups fall back to
     * otherLinux64Guest, other groups to a Windows fallback or otherGuest64. There is no
     * other-guest group for 5.1, so the 5.1 check only applies to Linux ids.
     */
    private static final List<String> LINUX_GUEST_64_VMWARE_API_5_0 = Arrays.asList("debian6_64Guest");
    private static final List<String> OTHER_GUEST_64_VMWARE_API_5_0 = Arrays.asList("windows8Server64Guest",
                                                                                    "windows8_64Guest",   "darwin10_64Guest",
                                                                                    "darwin11_64Guest",   "solaris11_64Guest");
    private static final List<String> LINUX_GUEST_64_VMWARE_API_5_1 = Arrays.asList("fedora64Guest",
                                                                                    "opensuse64Guest");
    private static final List<String> LINUX_GUEST_64_VMWARE_API_5_5 = Arrays.asList("debian7_64Guest",
                                                                                    "other3xLinux64Guest",
                                                                                    "rhel7_64Guest",
                                                                                    "sles12_64Guest");
    private static final List<String> OTHER_GUEST_64_VMWARE_API_5_5 = Arrays.asList("darwin12_64Guest",
                                                                                    "darwin13_64Guest",
                                                                                    "windowsHyperVGuest");
    private static final List<String> LINUX_GUEST_64_VMWARE_API_6_0 = Arrays.asList("debian8_64Guest",
                                                                                    "asianux5_64Guest",
                                                                                    "coreos64Guest");
    private static final List<String> OTHER_GUEST_64_VMWARE_API_6_0 = Arrays.asList("darwin14_64Guest",
                                                                                    "windows9Server64Guest",
                                                                                    "windows9_64Guest");
    private static final List<String> LINUX_GUEST_64_VMWARE_API_6_5 = Arrays.asList("asianux7_64Guest",
                                                                                    "centos6_64Guest",
                                                                                    "centos7_64Guest",
                                                                                    "debian9_64Guest",
                                                                                    "debian10_64Guest",
                                                                                    "oracleLinux6_64Guest",
                                                                                    "oracleLinux7_64Guest",
                                                                                    "vmwarePhoton64Guest");
    private static final List<String> OTHER_GUEST_64_VMWARE_API_6_5 = Arrays.asList("darwin15_64Guest",
                                                                                    "darwin16_64Guest");
    private static final List<String> LINUX_GUEST_64_VMWARE_API_6_7 = Arrays.asList("other4xLinux64Guest",
                                                                                    "asianux8_64Guest",
                                                                                    "centos8_64Guest",
                                                                                    "oracleLinux8_64Guest",
                                                                                    "rhel8_64Guest",
                                                                                    "sles15_64Guest",
                                                                                    "amazonlinux2_64Guest");
    private static final List<String> OTHER_GUEST_64_VMWARE_API_6_7 = Arrays.asList("darwin17_64Guest",
                                                                                    "darwin18_64Guest",
                                                                                    "freebsd11_64Guest",
                                                                                    "freebsd12_64Guest");

    private static final List<String> LINUX_GUEST_64_VMWARE_API_7_0 = Arrays.asList("debian11_64Guest");
    private static final List<String> OTHER_GUEST_64_VMWARE_API_7_0 = Arrays.asList("darwin19_64Guest");

    private static final List<String> LINUX_GUEST_64_VMWARE_API_7_0_1 = Arrays.asList("rhel9_64Guest",
                                                                                      "centos9_64Guest",
                                                                                      "oracleLinux9_64Guest",
                                                                                      "sles16_64Guest",
                                                                                      "asianux9_64Guest",
                                                                                      "other5xLinux64Guest",
                                                                                      "amazonlinux3_64Guest");
    private static final List<String> OTHER_GUEST_64_VMWARE_API_7_0_1 = Arrays.asList("windows2019srv_64Guest",
                                                                                      "windows2019srvNext_64Guest",
                                                                                      "freebsd13_64Guest",
                                                                                      "darwin20_64Guest",
                                                                                      "darwin21_64Guest");

    private static final List<String> LINUX_GUEST_64_VMWARE_API_8_0_0 = Arrays.asList("rockylinux_64Guest",
                                                                                      "almalinux_64Guest",
                                                                                      "other6xLinux64Guest",
                                                                                      "debian12_64Guest");
    private static final List<String> OTHER_GUEST_64_VMWARE_API_8_0_0 = Arrays.asList("darwin23_64Guest",
                                                                                      "darwin22_64Guest",
                                                                                      "freebsd14_64Guest",
                                                                                      "windows2022srvNext_64Guest",
                                                                                      "windows12_64Guest",
                                                                                      "windows11_64Guest");

    /**
     * Windows server and desktop ids that getWindowsFallbackGuestId can step down to an older id
     * of the same kind; ids outside these two lists get no Windows fallback and end as
     * otherGuest64.
     */
    private static final List<String> WINDOWS_SERVER_GUEST_64 = Arrays.asList("windows8Server64Guest",
                                                                              "windows9Server64Guest",
                                                                              "windows2019srv_64Guest",
                                                                              "windows2019srvNext_64Guest",
                                                                              "windows2022srvNext_64Guest");
    private static final List<String> WINDOWS_DESKTOP_GUEST_64 = Arrays.asList("windows8_64Guest",
                                                                               "windows9_64Guest",
                                                                               "windows11_64Guest",
                                                                               "windows12_64Guest");

    /**
     * Maps an operating system name, as built by getGuestIdFromOsName, to a 64-bit guest id.
     * Several names share one id, for example CentOS 4 and CentOS 5 both give centos64Guest and
     * AlmaLinux 8 and 9 both give almalinux_64Guest. It is a HashMap, so keySet order is not
     * defined, and the partial-match candidate in getGuestIdFromOsName depends on that order when
     * more than one key matches.
     */
    public static final HashMap<String, String> GUEST_OS_MAP = new HashMap<String, String>();
    static {
        // The two generic fallback entries; their ids are what getGuestIdFromOsName returns when
        // no better match is found.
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
        GUEST_OS_MAP.put("Windows Server 2019", "windows2019srv_64Guest");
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
     * Per-disk restore state shared between the caller and this class. restoreDiskBacking records
     * the capacity and reads targetLatestFileName to choose RDM over a flat disk, and
     * remapTargetDisks fills the target base and latest file names from the created VM. Setters
     * return this so calls can be chained.
     */
    public static class DiskTicket {
        private String uuid;
        private String baseFileName;
        private String latestFileName;

        /**
         * Target file names in datastore path form such as [ds1] vm/disk.vmdk; a non-null
         * targetLatestFileName before restore makes the disk an RDM whose device name is that
         * value, and remapTargetDisks leaves such tickets unchanged.
         */
        private String targetBaseFileName;
        private String targetLatestFileName;

        private String baseFileUuid;

        /**
         * Of these fields, capacity is the one written in this class, from the backup disk size in
         * bytes.
         */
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

        public DiskTicket setLatestFileName(String latestFileName) {
            this.latestFileName = latestFileName;
            return this;
        }

        /**
         * Returns the text between the first [ and the first ] of the target base file name, for
         * example [ds1] vm/disk.vmdk gives ds1; returns null while no target base name is set.
         */
        public String extractTargetDatastoreName() {
            if (null == targetBaseFileName) {
                return null;
            }

            return targetBaseFileName.substring(targetBaseFileName.indexOf('[') + 1, targetBaseFileName.indexOf(']'));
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
            this.deviceKey = key;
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
         * Setter for the forceRebuild flag read through forceRebuild(); returns the ticket for
         * chaining.
         */
        public DiskTicket setForceRbuild(boolean forceFlag) {
            this.forceRebuild = forceFlag;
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

        public DiskTicket setDiskType(String diskType) {
            this.diskType = diskType;
            return this;
        }

        public String getAdapterType() {
            return adapterType;
        }

        public DiskTicket setAdapterType(String adapterType) {
            this.adapterType = adapterType;
            return this;
        }
        
        public boolean shouldSkip() {
            return this.shouldSkip;
        }
        
        public DiskTicket setShouldSkip(boolean shouldSkip) {
            this.shouldSkip = shouldSkip;
            return this;
        }

        /**
         * Lists every field, including both file name pairs and both flags, for debug logging.
         */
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
     * Holds a file key with a label, two hash byte arrays and content bytes; the constructor sets
     * only the key, so the other fields start null.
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
            // Hashes are printed as byte lists through Arrays.toString, which prints null for an
            // unset hash.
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
     * Label and MAC pair collected on OperationTicket through addNic.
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
     * Mutable state for one VM restore, passed through restore, restoreDevices,
     * restoreDiskBacking, restoreNicBacking and remapTargetDisks. The fullRestore field and the
     * API version accessors come from Attribute.OperationTicket. Setters return this so
     * configuration can be chained.
     */
    public static class OperationTicket extends Attribute.OperationTicket {
        private String name;
        /**
         * nicsMap keys are backup NIC MACs and its values are target network identifiers or null;
         * disksMap lists target storage and controller type per disk identifier. The constructor
         * sets neither, so both must be given before restoreDevices, which reads them without a
         * null check.
         */
        private Map<String, String> nicsMap;
        private List<DiskMappingInfo> disksMap;
        /**
         * Disk tickets keyed by backup disk id, which restoreDiskBacking and orderDiskKeys use for
         * lookup. orderedDiskTickets is final and shared: restoreDevices clears it and appends one
         * ticket per disk device it creates, and remapTargetDisks reads it to pair tickets with
         * the VM's disks.
         */
        private Map<String, DiskTicket> disksTickets;
        private final List<DiskTicket> orderedDiskTickets = new ArrayList<>();
        private List<NicTicket> nicsTickets;
        private VirtualMachine vm;
        private Map<String, FileTicket> files;

        /**
         * forceThinDisks makes restoreDiskBacking ask for thin flat disks, and generateMac makes
         * restoreDevices let the server generate NIC MAC addresses.
         */
        private boolean versionChanged;
        private boolean forceReconfig;
        private boolean generateMac;

        /**
         * Target placement values. datastore is a datastore or storage pod identifier read by
         * VmwareDatastoreHolder; vmFolder and datacenter are MOR values for getVmFolder; cluster,
         * resourcePool and host are tried in that order to pick where the VM runs.
         */
        private String datastore;
        private String datacenter;
        private String vmFolder;
        private String host;
        private String cluster;
        private String resourcePool;

        private boolean forceThinDisks;

        /**
         * stopToken is handed to the create task so a stop request can end it; the CPU count,
         * cores per socket and memory go straight into the config spec, memory in MB.
         */
        private ByteString vmConfig;
        private String fsVmName;
        private IStopToken stopToken;
        private int numberOfCpus;
        private int numberOfCores;
        private long memorySize;

        /**
         * Creates the disk ticket map, NIC ticket list and file map; nicsMap and disksMap stay
         * null until set.
         */
        public OperationTicket() {
            disksTickets = new HashMap<>();
            nicsTickets = new ArrayList<>();
            files = new HashMap<>();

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
         * fullRestore is inherited; the override returns this ticket type so chained calls keep
         * the subclass.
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
         * The parameter is named fileName, but the callers in this class pass the backup disk id
         * as the key.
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

        /**
         * Replaces the whole map; orderDiskKeys and restoreDevices use whichever map is set when
         * restore runs.
         */
        public OperationTicket setDisksTickets(Map<String, DiskTicket> disksTickets) {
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

        /**
         * Appends to the list created in the constructor; there is no setter for the list itself.
         */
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
     * Builds the VM config from the backup and ticket, creates the VM and returns its MOR, or null
     * when the create task yields none. The ticket must hold nicsMap, disksMap, disk tickets and a
     * placement before the call; afterwards its disk tickets carry target file names.
     */
    public static ManagedObjectReference restore(PhysicalBackup.Host.Config backup, OperationTicket ticket, VmwareService service, TargetHostInfo targetHostInfo) throws ActionException {
        HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate;
        int count;

        // get console version to build configSpec according to it
        String apiVersion = service.getHostApiVersion(targetHostInfo);
        // The version is stored on the ticket first because getGuestIdFromOsName reads it from
        // there to replace guest ids the host does not know.
        ticket.setApiVersion(apiVersion);

        VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();

        VirtualMachineBootOptions bootOptions = new VirtualMachineBootOptions();

        // Any firmware value other than bios, compared in lower case, gives EFI; bios leaves
        // firmware unset.
        if (!backup.getBiosType().toLowerCase().equals(GuestOsDescriptorFirmwareType.BIOS.value())) {
           config.setFirmware(GuestOsDescriptorFirmwareType.EFI.value());
        }

        // Example: a CentOS host with version 7.9.2009 becomes centos7_64Guest, but on a host
        // reporting API 6.0 it drops to otherLinux64Guest because that id belongs to the 6.5
        // group.
        String guestOs = getGuestIdFromOsName(backup.getOsName(), backup.getOsVersion(), backup.getOsType(), ticket.getApiVersion());

        PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                "Guest OS Id for restore: [\"{0}\", \"{1}\", \"{2}\", \"{3}\"] -> guestOSId: \"{4}\"",
                new Object[]{backup.getOsName(), backup.getOsVersion(), backup.getOsType(), ticket.getApiVersion(), guestOs});

        config.setGuestId(guestOs);
        // The ticket name goes through VmwareStringUtils.escapeUrlChars before it is used as the
        // VM name.
        config.setName(VmwareStringUtils.escapeUrlChars(ticket.getName()));
        config.setNumCPUs(ticket.getNumberOfCpus());
        config.setNumCoresPerSocket(ticket.getNumberOfCores());
        config.setMemoryMB(ticket.getMemorySize());
        ArrayList<VirtualMachineBootOptionsBootableDevice> bootOrder =
                new ArrayList<VirtualMachineBootOptionsBootableDevice>();
                // restoreDevices fills this with disks whose backing has an empty file name,
                // grouped by storage pod MOR value; a non-empty map forces the Storage DRS path
                // below.
                disksToAllocate = new HashMap<String, ArrayList<PodDiskLocator>>();

        // restoreDevices also fills bootOrder in disk creation order and resets the ticket's
        // ordered disk tickets that remapTargetDisks relies on later.
        List<VirtualDeviceConfigSpec> devices = restoreDevices(backup, ticket, service, bootOrder, disksToAllocate);

        // Logs every device spec with its index, which is its position in the deviceChange array.
        StringBuffer drivesLog = new StringBuffer(MessageFormat.format("Restore \"{0}\" by backup devices:[", backup.getHostName()));
        count = 0;

        for (VirtualDeviceConfigSpec spec : devices) {
            drivesLog.append("\n\t");
            drivesLog.append(MessageFormat.format("Index = {0}, {1}", count,
                             ReflectionToStringBuilder.toString(spec.getDevice(), new RecursiveToStringStyle())));
            count++;
        }
        drivesLog.append("\n]");

        PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, drivesLog.toString(), new Object[0]);

                config.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));
        // An empty file info is set here so both creation paths can fill in the VM path name.
        config.setFiles(new VirtualMachineFileInfo());

        // Boot options are sent only when at least one disk was created.
        if (!bootOrder.isEmpty()) {
            bootOptions.setBootOrder(bootOrder.toArray(new VirtualMachineBootOptionsBootableDevice[0]));
            config.setBootOptions(bootOptions);
        }

        // Uses the ticket's folder when it exists, otherwise the datacenter's VM folder.
        final Folder folder = getVmFolder(ticket.getVmFolder(), ticket.getDatacenter(), service);

        VmwareTask task;
        final VmwareDatastoreHolder datastore = new VmwareDatastoreHolder(ticket.getDatastore(), service.getServerConnection());

        // Storage DRS placement is used when the VM's own datastore is a storage pod or any disk
        // targets a pod; otherwise the VM is created directly.
        if (datastore.isStoragePod() || !disksToAllocate.isEmpty()) {
            final StorageDrsPodSelectionSpec selectionSpec = new StorageDrsPodSelectionSpec();
            if (datastore.isStoragePod()) {
                // For a pod, the path has an empty datastore name and the pod MOR goes into the
                // selection spec so Storage DRS picks the datastore; for a plain datastore only
                // the disks on pods need placement.
                config.getFiles().setVmPathName("[]");
                selectionSpec.setStoragePod(datastore.getMor());
            } else {
                config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
            }
            if (!disksToAllocate.isEmpty()) {
                // One placement entry per storage pod, each listing that pod's disk locators; the
                // holder turns the map key back into a pod MOR. Example: two disks on pod p1 and
                // one on pod p2 give two entries with two and one locators.
                VmPodConfigForPlacement[] placement = new VmPodConfigForPlacement[disksToAllocate.keySet().size()];
                int index = 0;
                for (String storagePod : disksToAllocate.keySet()) {
                    VmwareDatastoreHolder holder = new VmwareDatastoreHolder(storagePod, service.getServerConnection());
                    placement[index] = new VmPodConfigForPlacement();
                    placement[index].setStoragePod(holder.getMor());
                    placement[index].setDisk(disksToAllocate.get(storagePod).toArray(new PodDiskLocator[0]));
                    index++;
                }
                selectionSpec.setInitialVmConfig(placement);
            }

            StoragePlacementSpec placementSpec = new StoragePlacementSpec();
            // A CREATE placement carries the full config spec and the target folder so the chosen
            // recommendation is applied as a VM creation.
            placementSpec.setType(StoragePlacementSpecPlacementType.CREATE.value());
            placementSpec.setFolder(folder.getMOR());
            placementSpec.setPodSelectionSpec(selectionSpec);
            placementSpec.setConfigSpec(config);

            // Compute placement follows the same precedence as the direct path: the cluster's root
            // resource pool, then an explicit resource pool, then the host together with its
            // parent compute resource's pool.
            if (null != ticket.getCluster()) {
                placementSpec.setResourcePool(service.newClusterObject(ticket.getCluster()).getResourcePool().getMOR());
            } else if (null != ticket.getResourcePool()) {
                placementSpec.setResourcePool(VmwareService.newResourcePoolMor(ticket.getResourcePool()));
            } else {
                HostSystem container = service.newHostObject(ticket.getHost());
                placementSpec.setHost(container.getMOR());
                placementSpec.setResourcePool(((ComputeResource) container.getParent()).getResourcePool().getMOR());
            }

            // Asks the server's StorageResourceManager for recommendations; both exception types
            // are turned into ActionException by translateVmwareException under the CreateVm[sdrs]
            // label.
            final StorageResourceManager manager = new StorageResourceManager(service.getServerConnection(), service.getServiceInstance().getServiceContent().getStorageResourceManager());
            StoragePlacementResult placementResult = null;
            try {
                placementResult = manager.recommendDatastores(placementSpec);
            } catch (RuntimeFault ex) {
                throw VmwareTask.translateVmwareException(ex, "CreateVm[sdrs]");
            } catch (RemoteException ex) {
                throw VmwareTask.translateVmwareException(ex, "CreateVm[sdrs]");
            }
            // A DRS fault fails the restore with the message of the first fault of the first VM;
            // if any link in that chain is null, the resulting NullPointerException is caught and
            // the failure is raised without a message.
            if (null != placementResult.getDrsFault()) {
                try {
                    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE, placementResult.getDrsFault().getFaultsByVm()[0].getFault()[0].getLocalizedMessage());
                } catch (NullPointerException ignore) {
                    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
                }
            }
            // A result with no recommendations is also a Storage DRS failure.
            if (null == placementResult.getRecommendations() || placementResult.getRecommendations().length < 1) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
            }

            // Only the first recommendation is applied; its key sits in a one-element array so the
            // anonymous task can pass it to applyStorageDrsRecommendation_Task.
            final String[] recommendation = new String[1];
            recommendation[0] = placementResult.getRecommendations()[0].getKey();
            task = new VmwareTask("CreateVm[sdrs]") {
                @Override
                protected Task action() throws RemoteException {
                    return manager.applyStorageDrsRecommendation_Task(recommendation);
                }

                @Override
                protected Object translateResult(Object result) {
                    // Applying the recommendation is what creates the VM, so its result carries
                    // the new VM's MOR; any other result type gives null, which skips
                    // remapTargetDisks.
                    if (result instanceof ApplyStorageRecommendationResult) {
                        return ((ApplyStorageRecommendationResult)result).getVm();
                    }
                    return null;
                }
            };
        } else {
            config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
            // Final copies so the anonymous task classes can capture them.
            final VirtualMachineConfigSpec finalConfig = config;
            final Folder finalFolder = folder;
            // Direct creation: with a cluster the VM goes into the cluster's root resource pool,
            // with a pool into that pool, otherwise into the host's parent compute resource pool,
            // pinned to that host.
            if (null != ticket.getCluster()) {
                final ClusterComputeResource container = service.newClusterObject(ticket.getCluster());
                task = new VmwareTask("CreateVm[cluster]") {
                    @Override
                    protected Task action() throws RemoteException {
                        return finalFolder.createVM_Task(finalConfig, container.getResourcePool(), null);
                    }
                };
            } else if (null != ticket.getResourcePool()) {
                final ResourcePool container = service.newResourcePoolObject(ticket.getResourcePool());
                task = new VmwareTask("CreateVm[pool]") {
                    @Override
                    protected Task action() throws RemoteException {
                        return finalFolder.createVM_Task(finalConfig, container, null);
                    }
                };
            } else {
                final HostSystem container = service.newHostObject(ticket.getHost());
                task = new VmwareTask("CreateVm[host]") {
                    @Override
                    protected Task action() throws RemoteException {
                        return finalFolder.createVM_Task(finalConfig, ((ComputeResource) container.getParent()).getResourcePool(), container);
                    }
                };
            }
        }
        // Runs the chosen task with the ticket's stop token. Target names are remapped only when a
        // MOR came back, because that step reads the created VM's device list.
        ManagedObjectReference vmMor = (ManagedObjectReference)task.execute(service, ticket.getStopToken());
        if (null != vmMor) {
            remapTargetDisks(vmMor.getValue(), ticket, service);
        }

        return vmMor;
    }

    /**
     * Builds the add specs for controllers, disks and NICs, in that order, and returns them, also
     * appending disk boot entries to bootOrder and pod-bound disks to disksToAllocate. Any
     * exception inside, including a backup disk that cannot be found, is wrapped as a
     * DEVICE_OPERATION VmwareActionException.
     */
    private static List<VirtualDeviceConfigSpec> restoreDevices(
            PhysicalBackup.Host.Config config,
            OperationTicket ticket,
            VmwareService service,
            ArrayList<VirtualMachineBootOptionsBootableDevice> bootOrder,
            HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate) throws ActionException {

        List<VirtualDeviceConfigSpec> devices = new ArrayList<>();
        
        try {
            List<DiskMappingInfo> diskMappingInfos = ticket.getDisksMap();

            // There is one controller type per distinct type among the mappings, in first-seen
            // order. Each first SCSI controller takes the next free SCSI bus, other first
            // controllers sit on bus 0, and each type has a fixed negative key.
            List<DiskMappingInfo.DISK_CONTROLLER_TYPE> controllerTypes = new ArrayList<>();
            // Collects the distinct controller types; disks later only reference controllers of
            // types collected here, so each referenced controller variable is set.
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
            // Only SCSI types take numbers from this counter, in first-seen order, so SAS then
            // ParaVirtual gives buses 0 and 1.
            int scsiBusNumber = 0;

            for (DiskMappingInfo.DISK_CONTROLLER_TYPE controllerType : controllerTypes) {
                VirtualDeviceConfigSpec diskSpec = new VirtualDeviceConfigSpec();
                diskSpec.setOperation(VirtualDeviceConfigSpecOperation.ADD);

                // Fixed negative keys mark new devices: SAS -1000, LSI parallel -2000, BusLogic
                // -3000, ParaVirtual -4000, SATA -5000, IDE -6000 and -6100, NVMe -7000. SCSI and
                // SATA disk keys are offsets from these values.
                if (controllerType == DiskMappingInfo.DISK_CONTROLLER_TYPE.SCSI_LSI_LOGIC_SAS) {
                    scsiSasCtrl = new VirtualLsiLogicSASController();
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
                    // IDE always adds both channels, bus 0 and bus 1, because each takes two disks
                    // and the disk loop places up to four.
                    ideCtrl1 = new VirtualIDEController();
                    ideCtrl1.setBusNumber(0);
                    ideCtrl1.setKey(-6000);
                    diskSpec.setDevice(ideCtrl1);
                    devices.add(diskSpec);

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

            // Per-type counters, each one more than the next unit number on the current
            // controller.
            int scsiSasKeyNum = 1;
            int scsiLogicKeyNum = 1;
            int scsiBusKeyNum = 1;
            int scsiParavirtualKeyNum = 1;
            int sataKeyNum = 1;
            int ideKeyNum = 1;
            int nvmeKeyNum = 1;

            List<PhysicalBackup.Host.Config.Disk> disksFromBackup = config.getDisksList();
            // Cleared so a second call, for example from restoreDisks, does not keep tickets from
            // an earlier run.
            ticket.getOrderedDiskTickets().clear();
            // Keys come boot disks first, as orderDiskKeys arranges; a key with no backup disk
            // throws and aborts the whole device build.
            for (String diskKey : orderDiskKeys(config, ticket)) {
                final PhysicalBackup.Host.Config.Disk disk = getDiskFromBackup(disksFromBackup, diskKey);
                if (null == disk) {
                    throw new Exception(String.format("Disk not found on backup. Skipping disk with label \"%s\"", diskKey));
                }
                // Each disk is added with a create file operation, so the server makes the disk's
                // file as part of the same change.
                VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
                spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.CREATE);
                VirtualDisk device = new VirtualDisk();
                String uuid = null;
                DiskMappingInfo diskInfo = null;
                // Matches on the normalized backup disk name, not the id; with several matching
                // mappings the last one wins because the loop does not stop.
                for (DiskMappingInfo diskMappingInfo : diskMappingInfos) {
                    if (diskMappingInfo.getDiskIdentifier().equals(VmwareStringUtils.normalizeDiskLabel(disk.getName()))) {
                        diskInfo = diskMappingInfo;
                    }
                }
                if (diskInfo != null) {
                    uuid = diskInfo.getTargetStorage();
                }
                // A disk without a mapping or with no target storage is skipped, so it gets no
                // device, no ordered ticket and no boot entry.
                if (null == uuid) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                            "Skipping disk with label \"{0}\"", new Object[]{disk.getName()});
                    continue;
                }

                // Unit 7 is reserved for the SCSI controller itself, so the counter jumps from 8
                // to 9. Example for SAS: counters 1 to 7 give units 0 to 6 and keys -999 to -993,
                // counter 9 gives unit 8, counter 16 gives unit 15; the sixteenth disk sees 17,
                // resets to 1 and moves to a new controller with key -900, so each controller
                // takes 15 disks.
                if (diskInfo.getDiskControllerType() == DiskMappingInfo.DISK_CONTROLLER_TYPE.SCSI_LSI_LOGIC_SAS) {
                    if (scsiSasKeyNum == 8) {
                        scsiSasKeyNum++;
                    } else if (scsiSasKeyNum == 17) {
                        scsiSasKeyNum = 1;
                        // createVirtualController appends the new controller's spec to devices
                        // before this disk's spec, so the controller precedes the disks that
                        // reference it.
                        scsiSasCtrl = (VirtualLsiLogicSASController) createVirtualController(scsiSasCtrl, devices);
                    }
                    device.setUnitNumber(scsiSasKeyNum -1);
                    device.setKey(scsiSasKeyNum + scsiSasCtrl.getKey());
                    scsiSasKeyNum++;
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
                    scsiLogicKeyNum++;
                    device.setControllerKey(scsiLogicCtrl.getKey());
                } else if (diskInfo.getDiskControllerType() == DiskMappingInfo.DISK_CONTROLLER_TYPE.SCSI_BUSLOGIC_PARALLEL) {
                    if (scsiBusKeyNum == 8) {
                        scsiBusKeyNum++;
                    } else if (scsiBusKeyNum == 17) {
                        scsiBusKeyNum = 1;
                        scsiBusCtrl = (VirtualBusLogicController) createVirtualController(scsiBusCtrl, devices);
                    }
                    device.setUnitNumber(scsiBusKeyNum - 1);
                    device.setKey(scsiBusKeyNum + scsiBusCtrl.getKey());
                    scsiBusKeyNum++;
                    device.setControllerKey(scsiBusCtrl.getKey());
                } else if (diskInfo.getDiskControllerType() == DiskMappingInfo.DISK_CONTROLLER_TYPE.SCSI_VMWARE_PARAVIRTUAL) {
                    if (scsiParavirtualKeyNum == 8) {
                        scsiParavirtualKeyNum++;
                    } else if (scsiParavirtualKeyNum == 17) {
                        scsiParavirtualKeyNum = 1;
                        scsiParavirtualCtrl = (ParaVirtualSCSIController) createVirtualController(scsiParavirtualCtrl, devices);
                    }
                    device.setUnitNumber(scsiParavirtualKeyNum - 1);
                    device.setKey(scsiParavirtualKeyNum + scsiParavirtualCtrl.getKey());
                    scsiParavirtualKeyNum++;
                    device.setControllerKey(scsiParavirtualCtrl.getKey());
                } else if (diskInfo.getDiskControllerType() == DiskMappingInfo.DISK_CONTROLLER_TYPE.SATA) {
                    // SATA has no reserved unit: counters 1 to 29 give units 0 to 28, and the
                    // thirtieth disk on a controller resets to 1 on a new controller whose key is
                    // 100 higher, for example -4900 after -5000.
                    if (sataKeyNum == 30) {
                        sataKeyNum = 1;
                        sataCtrl = (VirtualAHCIController) createVirtualController(sataCtrl, devices);
                    }
                    device.setUnitNumber(sataKeyNum - 1);
                    device.setKey(sataKeyNum + sataCtrl.getKey());
                    sataKeyNum++;
                    device.setControllerKey(sataCtrl.getKey());
                } else if (diskInfo.getDiskControllerType() == DiskMappingInfo.DISK_CONTROLLER_TYPE.IDE) {
                    // IDE disks use keys 601 to 604; the first two go to bus 0 units 0 and 1, the
                    // next two to bus 1 units 0 and 1.
                    device.setKey(ideKeyNum + 600);
                    if (ideKeyNum == 1 || ideKeyNum == 2) {
                        device.setControllerKey(ideCtrl1.getKey());
                        device.setUnitNumber(ideKeyNum - 1);
                    } else if (ideKeyNum == 3 || ideKeyNum == 4) {
                        device.setControllerKey(ideCtrl2.getKey());
                        device.setUnitNumber(ideKeyNum - 3);
                    } else {
                        // A fifth IDE disk is skipped; the counter is not advanced, so every later
                        // IDE disk is skipped as well.
                        PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                                "Maximum disks for IDE controller is 4. Skipping disk with label \"{0}\"",
                                new Object[]{disk.getName()});
                        continue;
                    }
                    ideKeyNum++;
                } else if (diskInfo.getDiskControllerType() == DiskMappingInfo.DISK_CONTROLLER_TYPE.NVME) {
                    // NVMe disks take unit n-1 and key 700+n on the single NVMe controller, with
                    // no per-controller limit here.
                    device.setUnitNumber(nvmeKeyNum - 1);
                    device.setKey(nvmeKeyNum + 700);
                    nvmeKeyNum++;
                    device.setControllerKey(nvmeCtrl.getKey());
                }

                // Size is in bytes; the KB value uses integer division, so 10737418240 bytes give
                // 10485760 KB.
                device.setCapacityInBytes(disk.getSize());
                device.setCapacityInKB(disk.getSize() / 1024);

                // The backing depends on the disk ticket: RDM when a target name exists, flat
                // otherwise; its file name is empty for a pod and the bracketed datastore name
                // otherwise.
                VmwareDatastoreHolder datastore = new VmwareDatastoreHolder(diskInfo.getTargetStorage(), service.getServerConnection());
                VirtualDeviceBackingInfo backing = restoreDiskBacking(disk, datastore, ticket);

                // An empty file name marks a storage pod target, so the disk is queued by pod MOR
                // value for Storage DRS placement, identified by its device key.
                if (((VirtualDeviceFileBackingInfo) backing).getFileName().isEmpty()) {
                    PodDiskLocator diskLocator = new PodDiskLocator();
                    diskLocator.setDiskId(device.getKey());
                    diskLocator.setDiskBackingInfo(backing);
                    if (null == disksToAllocate.get(datastore.getMor().getValue())) {
                        disksToAllocate.put(datastore.getMor().getValue(), new ArrayList<PodDiskLocator>());
                    }
                    disksToAllocate.get(datastore.getMor().getValue()).add(diskLocator);
                }

                device.setBacking(backing);
                spec.setDevice(device);
                devices.add(spec);

                // The ticket is added only after its device, keeping this list in step with the
                // disk device order that remapTargetDisks pairs against.
                ticket.getOrderedDiskTickets().add(ticket.getDisksTickets().get(diskKey));

                // must be in same order as created devices
                VirtualMachineBootOptionsBootableDiskDevice bootDevice =
                        new VirtualMachineBootOptionsBootableDiskDevice();
                bootDevice.setDeviceKey(device.getKey());
                bootOrder.add(bootDevice);
            }

            // NICs are added only when nicsMap has entries, and only for backup NICs whose MAC is
            // a key in it; each becomes an E1000 card.
            if (!ticket.getNicsMap().isEmpty()) {
                for (PhysicalBackup.Host.Config.Nic nic : config.getNicsList()) {
                    if (ticket.getNicsMap().containsKey(nic.getMac())) {
                        VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                        spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);

                        VirtualEthernetCard device = new VirtualE1000();
                        
                        // Keeping the backup MAC uses a manual address; with generateMac set the
                        // server generates one; a NIC without a MAC gets neither setting.
                        if (!ticket.shouldGenerateMac() && nic.hasMac()) {
                            device.setAddressType("manual");
                            device.setMacAddress(nic.getMac());

                        } else if (nic.hasMac()) {
                            device.setAddressType("generated");
                            device.setMacAddress("");
                        }
                        
                        // The backing is chosen from the nicsMap entry by restoreNicBacking.
                        VirtualDeviceBackingInfo backing = restoreNicBacking(nic, ticket, service);
                        device.setBacking(backing);
                        spec.setDevice(device);
                        devices.add(spec);
                    }
                }
            }
            return devices;

        } catch (Exception ex) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, ex);
        }
    }

    /**
     * Adds the devices restoreDevices builds from the backup to an existing VM through one
     * reconfigure task, then fills the ticket's target names from the reconfigured VM.
     */
    public static void restoreDisks(String vmMor, PhysicalBackup.Host.Config backup, OperationTicket ticket, VmwareService service) throws ActionException {
        final VirtualMachine vm = newObject(vmMor, service);
        final VirtualMachineConfigInfo config = vm.getConfig();
        // Fails early when the VM returns no config.
        if (null == config) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Empty VM config");
        }
        ArrayList<VirtualMachineBootOptionsBootableDevice> bootOrder = new ArrayList<VirtualMachineBootOptionsBootableDevice>();
        HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate = new HashMap<String, ArrayList<PodDiskLocator>>();
        final List<VirtualDeviceConfigSpec> devices = restoreDevices(backup, ticket, service, bootOrder, disksToAllocate);

        // The reconfigure spec always carries these boot options; they list the new disks when any
        // were created and have no boot order otherwise.
        final VirtualMachineBootOptions bootOptions = new VirtualMachineBootOptions();
        if (!bootOrder.isEmpty()) {
            bootOptions.setBootOrder(bootOrder.toArray(new VirtualMachineBootOptionsBootableDevice[0]));
            config.setBootOptions(bootOptions);
        }

        VmwareTask task = new VmwareTask("createRDMDisks") {
            @Override
            protected Task action() throws RemoteException {
                VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
                spec.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));
                spec.setBootOptions(bootOptions);
                return vm.reconfigVM_Task(spec);
            }
        };
        // Runs without a stop token; a failed task becomes an INTERNAL_ERROR, and on success the
        // new disks' target names are read back from the VM.
        task.execute(service, null);
        if (task.isSuccess()) {
            remapTargetDisks(vmMor, ticket, service);
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Cannot create RDM disks");
        }
    }

    /**
     * Returns the folder for the given folder MOR value, or the datacenter's VM folder when that
     * value is null or the folder no longer exists.
     */
    public static Folder getVmFolder(String folderMorId, String datacenterMorId, VmwareService service) throws ActionException {
        ManagedObjectReference mor = new ManagedObjectReference();
        Folder folder = null;
        if (folderMorId != null) {
            try {
                mor.setType(FOLDER_MOREF_TYPE);
                mor.setValue(folderMorId);
                folder = new Folder(service.getServerConnection(), mor);
                //check that the folder exists
                folder.getOverallStatus();
            } catch (Exception ex) {
                // Only a missing folder falls back to the datacenter; any other failure aborts.
                if (ex.getCause() instanceof ManagedObjectNotFound) {
                    folder = null;
                } else {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
                }

            }
        }
        if (folder == null) {
            try {
                // The same reference object is reset to the datacenter type and value.
                mor.setType(DATACENTER_MOREF_TYPE);
                mor.setValue(datacenterMorId);
                Datacenter datacenter = new Datacenter(service.getServerConnection(), mor);
                folder =  datacenter.getVmFolder();
            } catch (RemoteException ex) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
            }
        }
        return folder;
    }

    public static VirtualMachine newObject(String vmMor, VmwareService service) throws ActionException {
        return new VirtualMachine(service.getServerConnection(), newMor(vmMor));
    }

    /**
     * Builds a VirtualMachine-typed reference from a MOR value such as vm-42.
     */
    public static ManagedObjectReference newMor(String vmMor) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(VIRTUAL_MACHINE_MOREF_TYPE);
        mor.setValue(vmMor);

        return mor;
    }

    /**
     * Destroys the VM through a DeleteVm task that honours the stop token; the task result is not
     * returned.
     */
    public static void destroy(String vmMor, VmwareService service, IStopToken stopToken) throws ActionException {
        final VirtualMachine vm = new VirtualMachine(service.getServerConnection(), newMor(vmMor));
        new VmwareTask("DeleteVm") {
            @Override
            protected Task action() throws RemoteException {
                return vm.destroy_Task();
            }
        }.execute(service, stopToken);
    }

    /**
     * Returns the power-on task's success flag. A failure caused by a locked file is retried until
     * the deadline, a stop request raises StoppedActionException, and any other failure is
     * rethrown.
     */
    public static boolean powerOn(final VirtualMachine vm, VmwareService service, IStopToken stopToken) throws ActionException {
        // Retries power on while the VM files stay locked, until the timeout expires.
        final long deadline = System.currentTimeMillis() + POWER_ON_FILE_LOCKED_RETRY_TIMEOUT;
        while (true) {
            VmwareTask task = new VmwareTask("PowerOnVm") {
                @Override
                protected Task action() throws RemoteException {
                    return vm.powerOnVM_Task(null);
                }
            };
            // Each attempt makes a single call, so the retry timing is controlled only by this
            // loop.
            task.setActionRetries(0);

            try {
                task.execute(service, stopToken);
                return task.isSuccess();
            } catch (StoppedActionException ex) {
                throw ex;
            } catch (ActionException ex) {
                // Once the deadline passes, a lock error is rethrown like any other error.
                if (isCausedByFileLocked(ex) && (System.currentTimeMillis() < deadline)) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                            "PowerOnVm: VM files are still locked, will retry...", new Object[0]);
                    // Waits up to the interval in one-second sleeps, leaving early when the stop
                    // token asks to stop.
                    long spent = 0;
                    while (spent < POWER_ON_FILE_LOCKED_RETRY_INTERVAL &&
                           VmwareTask.shouldContinue(stopToken)) {
                        try {
                            Thread.sleep(1*1000L);
                            spent += 1*1000L;
                        } catch (InterruptedException ix) {
                            // The interrupt flag is restored and the wait ends; the next attempt
                            // starts unless the stop token says otherwise.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    // A stop during the wait ends the retries with StoppedActionException.
                    if (false == VmwareTask.shouldContinue(stopToken)) {
                        throw new StoppedActionException();
                    }
                } else {
                    throw ex;
                }
            }
        }
    }

    /**
     * Walks the cause chain, so a FileLocked fault wrapped at any depth counts.
     */
    private static boolean isCausedByFileLocked(Throwable th) {
        while (null != th) {
            if (th instanceof FileLocked) {
                return true;
            }
            th = th.getCause();
        }
        return false;
    }

    /**
     * Powers off the VM and returns the task's success flag. With fast set, the idle timeout
     * becomes 5 * 60 = 300 and the completion timeout 15 * 60 = 900, in the units VmwareTask uses.
     */
    public static boolean powerOff(final ManagedObjectReference vmMor, boolean fast, VmwareService service, IStopToken stopToken) throws ActionException {
        final VirtualMachine vm = newObject(vmMor.getValue(), service);
        VmwareTask task = new VmwareTask("PowerOffVm") {
            @Override
            protected Task action() throws RemoteException {
                return vm.powerOffVM_Task();
            }
        };
        if (fast) {
            task.setIdleTimeout(5 * 60).setCompletionTimeout(15 * 60);
        }
        task.execute(service, stopToken);
        return task.isSuccess();
    }

    /**
     * Builds the disk backing for one backup disk and records its size on the disk ticket, which
     * must exist for the disk id.
     */
    private static VirtualDeviceBackingInfo restoreDiskBacking(PhysicalBackup.Host.Config.Disk device, VmwareDatastoreHolder datastore, OperationTicket ticket) {
        VirtualDeviceBackingInfo backing;
        DiskTicket disk = ticket.getDiskTicket(device.getId());
        disk.setCapacity(device.getSize());
        //if a target exists, the disk is restored as RDM
        if (disk.getTargetLatestFileName() != null) {
            // RDM in virtual compatibility mode, pointing at the target device name from the
            // ticket.
            backing = new VirtualDiskRawDiskMappingVer1BackingInfo();
            ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).setCompatibilityMode("virtualMode");
            ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).setDiskMode(PERSISTENT_DISK_ATTRIBUTE);
            ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).setDeviceName(disk.getTargetLatestFileName());

        } else {
            // Otherwise a new flat disk; thin provisioning without eager scrubbing is applied only
            // when the ticket forces thin disks.
            backing = new VirtualDiskFlatVer2BackingInfo();
            ((VirtualDiskFlatVer2BackingInfo) backing).setDiskMode(PERSISTENT_DISK_ATTRIBUTE);
            if (ticket.isForceThinDisks()) {
            	((VirtualDiskFlatVer2BackingInfo)backing).setThinProvisioned(true); // Enable thin provision for Thin Provisioned disks
            	((VirtualDiskFlatVer2BackingInfo)backing).setEagerlyScrub(false); // Thin Provisioning set it false.
            }
        }

        // For a pod the file name is left empty, which restoreDevices reads as the signal to queue
        // the disk for Storage DRS; for a datastore only the bracketed datastore name is given.
        if (datastore.isStoragePod()) {
            ((VirtualDeviceFileBackingInfo) backing).setFileName("");
        } else {
            ((VirtualDeviceFileBackingInfo) backing).setFileName("[" + datastore.getDatastoreName() + "]");
        }

        return backing;
    }

    /**
     * Picks the NIC backing: distributed port group, then opaque network, then standard network.
     */
    private static VirtualDeviceBackingInfo restoreNicBacking(
            PhysicalBackup.Host.Config.Nic device, OperationTicket ticket, VmwareService service) throws ActionException {

        VmwareNetworkHolder networkHolder = null;
        // The map value is resolved into a network; if none is found the holder is dropped and the
        // standard backing below is used.
        if (ticket.getNicsMap().containsKey(device.getMac())) {
            networkHolder = new VmwareNetworkHolder(ticket.getNicsMap().get(device.getMac()),
                    service.getServerConnection());
            if (null == networkHolder.getNetwork()) {
                networkHolder = null;
            }
        }
        if (null != networkHolder) {
            // A distributed port group is attached by its port group key and its switch UUID.
            if (networkHolder.isDistributedPortgroup()) {
                VirtualEthernetCardDistributedVirtualPortBackingInfo backing =
                        new VirtualEthernetCardDistributedVirtualPortBackingInfo();
                DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
                port.setPortgroupKey(networkHolder.getPortgroup().getKey());
                port.setSwitchUuid(networkHolder.getDistributedSwitch().getUuid());
                backing.setPort(port);
                return backing;
            }
            // An opaque network is attached by its id and type.
            if (networkHolder.isOpaqueNetwork()) {
                VirtualEthernetCardOpaqueNetworkBackingInfo backing = new VirtualEthernetCardOpaqueNetworkBackingInfo();
                backing.setOpaqueNetworkId(networkHolder.getOpaqueNetworkId());
                backing.setOpaqueNetworkType(networkHolder.getOpaqueNetworkType());
                return backing;
            }
        }

        // Standard backing with auto-detect; the device name comes from the resolved network, the
        // raw map value, or STUB_NETWORK_LABEL when neither is available.
        VirtualEthernetCardNetworkBackingInfo backing = new VirtualEthernetCardNetworkBackingInfo();
        backing.setUseAutoDetect(true);
        if (null != networkHolder) {
            backing.setDeviceName(networkHolder.getNetwork().getName());
            backing.setNetwork(networkHolder.getMor());
        } else if (ticket.getNicsMap().containsKey(device.getMac())) {
            if (null != ticket.getNicsMap().get(device.getMac())) {
                backing.setDeviceName(ticket.getNicsMap().get(device.getMac()));
            } else {
                backing.setDeviceName(STUB_NETWORK_LABEL);
            }
        } else {
            PluginInfoService.getService().warn(PluginInfoService.Component.WSDK,
                    "Failed to get Network/DistributedVirtualPortgroup object for MOR/Network...", new Object[0]);
            backing.setDeviceName(STUB_NETWORK_LABEL);
            }
        
        return backing;
    }

    /**
     * Chooses a guest id from the backup OS name, version and type, then steps it down when the
     * host API version is older than the id's group. Returns null when osName is null.
     */
    private static String getGuestIdFromOsName(String osName, String osVersion, String osType, String apiVersion) {
        String guestId = null;
        if (osName != null) {
            String fullOsName = osName;

            // For non-Windows hosts known families get the map's spelling and the major version is
            // appended, so CentOS Linux with 7.9.2009 becomes CentOS 7; the starting id is
            // otherLinux64Guest.
            if (!HostUtils.isWindows(osType)) {

                if (isRedhat(fullOsName)) {
                    fullOsName = "Red Hat Enterprise Linux";
                } else if (isSuse(fullOsName)) {
                    fullOsName = "Suse Linux Enterprise Server";
                } else if (isCentos(fullOsName)) {
                    fullOsName = "CentOS";
                } else if (isDebian(fullOsName)) {
                    fullOsName = "Debian";
                }

                fullOsName = fullOsName + " " + extractOsVersion(osVersion);
                guestId = GUEST_OS_MAP.get(OTHER_LINUX_GUEST_64);
            } else {
                // Windows hosts start from the default server or desktop id, and their name is
                // matched unchanged, with no version appended.
                if (HostUtils.isWindowsServer(fullOsName)) {
                    guestId = GUEST_OS_MAP.get(DEFAULT_WINDOWS_SERVER_OS);
                } else {
                    guestId = GUEST_OS_MAP.get(DEFAULT_WINDOWS_DESKTOP_OS);
                }
            }

            String firstGuestIdCandidate = null;
            boolean exactMatchFound = false;
            // An exact key wins and stops the scan. Otherwise the first key met that contains the
            // name or is contained in it is kept; Ubuntu 22 contains Ubuntu and gives
            // ubuntu64Guest. When several keys match partially, HashMap order decides.
            for (String keyOs : GUEST_OS_MAP.keySet()) {
                if (fullOsName.equals(keyOs)) {
                    guestId = GUEST_OS_MAP.get(keyOs);
                    exactMatchFound = true;
                    break;
                } else if (firstGuestIdCandidate == null) {
                    if (fullOsName.contains(keyOs) || keyOs.contains(fullOsName)) { // More flexible option, search for guestId candidate.
                        firstGuestIdCandidate = GUEST_OS_MAP.get(keyOs);
                    }
                }
            }

            if (!exactMatchFound && firstGuestIdCandidate != null) {
                guestId = firstGuestIdCandidate;
            }
        }

        // Versions are compared with String.compareTo against each group's version. Example:
        // centos7_64Guest is in the 6.5 group, so with apiVersion 6.0 it becomes
        // otherLinux64Guest.
        if ((LINUX_GUEST_64_VMWARE_API_5_0.contains(guestId) && apiVersion.compareTo("5.0") < 0) ||
            (LINUX_GUEST_64_VMWARE_API_5_1.contains(guestId) && apiVersion.compareTo("5.1") < 0) ||
            (LINUX_GUEST_64_VMWARE_API_5_5.contains(guestId) && apiVersion.compareTo("5.5") < 0) ||
            (LINUX_GUEST_64_VMWARE_API_6_0.contains(guestId) && apiVersion.compareTo("6.0") < 0) ||
            (LINUX_GUEST_64_VMWARE_API_6_5.contains(guestId) && apiVersion.compareTo("6.5") < 0) ||
            (LINUX_GUEST_64_VMWARE_API_6_7.contains(guestId) && apiVersion.compareTo("6.7") < 0) ||
            (LINUX_GUEST_64_VMWARE_API_7_0.contains(guestId) && apiVersion.compareTo("7.0.0.0") < 0) ||
            (LINUX_GUEST_64_VMWARE_API_7_0_1.contains(guestId) && apiVersion.compareTo("7.0.1.0") < 0) ||
            (LINUX_GUEST_64_VMWARE_API_8_0_0.contains(guestId) && apiVersion.compareTo("8.0.0.0") < 0)) {

            guestId = GUEST_OS_MAP.get(OTHER_LINUX_GUEST_64); // Fallback

        } else if ((OTHER_GUEST_64_VMWARE_API_5_0.contains(guestId) && apiVersion.compareTo("5.0") < 0) ||
                   (OTHER_GUEST_64_VMWARE_API_5_5.contains(guestId) && apiVersion.compareTo("5.5") < 0) ||
                   (OTHER_GUEST_64_VMWARE_API_6_0.contains(guestId) && apiVersion.compareTo("6.0") < 0) ||
                   (OTHER_GUEST_64_VMWARE_API_6_5.contains(guestId) && apiVersion.compareTo("6.5") < 0) ||
                   (OTHER_GUEST_64_VMWARE_API_6_7.contains(guestId) && apiVersion.compareTo("6.7") < 0) ||
                   (OTHER_GUEST_64_VMWARE_API_7_0.contains(guestId) && apiVersion.compareTo("7.0.0.0") < 0) ||
                   (OTHER_GUEST_64_VMWARE_API_7_0_1.contains(guestId) && apiVersion.compareTo("7.0.1.0") < 0) ||
                   (OTHER_GUEST_64_VMWARE_API_8_0_0.contains(guestId) && apiVersion.compareTo("8.0.0.0") < 0)) {

            // Other ids use the Windows fallback when one exists and otherGuest64 otherwise, so a
            // darwin or freebsd id always gets otherGuest64.
            String windowsFallback = getWindowsFallbackGuestId(guestId, apiVersion);
            guestId = windowsFallback != null ? windowsFallback : GUEST_OS_MAP.get(OTHER_GUEST_64);
        }

        return guestId;
    }

  private static String getWindowsFallbackGuestId(String guestId, String apiVersion) {
      if (WINDOWS_SERVER_GUEST_64.contains(guestId)) {
          if (apiVersion.compareTo("7.0.1.0") >= 0) {
              return "windows2019srvNext_64Guest";
          } else if (apiVersion.compareTo("6.0") >= 0) {
              return "windows9Server64Guest";
          } else if (apiVersion.compareTo("5.0") >= 0) {
              return "windows8Server64Guest";
          }
          return GUEST_OS_MAP.get(DEFAULT_WINDOWS_SERVER_OS);
      } else if (WINDOWS_DESKTOP_GUEST_64.contains(guestId)) {
          // Desktop ids: 6.0 or newer gives windows9_64Guest, 5.0 or newer windows8_64Guest, older
          // the desktop default.
          if (apiVersion.compareTo("6.0") >= 0) {
              return "windows9_64Guest";
          } else if (apiVersion.compareTo("5.0") >= 0) {
              return "windows8_64Guest";
          }
          return GUEST_OS_MAP.get(DEFAULT_WINDOWS_DESKTOP_OS);
      }
      return null;
  }

    /**
     * Orders the disk ticket keys: boot disks in backup order, then other backup disks, then
     * ticket keys that match no backup disk, in the map's key order.
     */
    private static List<String> orderDiskKeys(PhysicalBackup.Host.Config config, OperationTicket ticket) {
        List<PhysicalBackup.Host.Config.Disk> disksFromBackup = config.getDisksList();
        List<String> bootKeys = new ArrayList<>();
        List<String> otherKeys = new ArrayList<>();
        List<String> unknownKeys = new ArrayList<>(ticket.getDisksTickets().keySet());
        for (PhysicalBackup.Host.Config.Disk disk : disksFromBackup) {
            // The remove call both filters out backup disks without a ticket and leaves
            // unknownKeys holding only ticket keys with no backup disk.
            if (false == unknownKeys.remove(disk.getId())) {
                continue;
            }
            if (checkDiskIsBoot(disk, config.getVolumesList())) {
                bootKeys.add(disk.getId());
            } else {
                otherKeys.add(disk.getId());
            }
        }
        List<String> orderedKeys = new ArrayList<>(bootKeys);
        orderedKeys.addAll(otherKeys);
        // These keys come last; restoreDevices finds no backup disk for them and throws.
        orderedKeys.addAll(unknownKeys);

        PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                "Disk creation order for \"{0}\": {1} (boot disks: {2})",
                new Object[]{config.getHostName(), orderedKeys, bootKeys});
        return orderedKeys;
    }

    /**
     * A disk counts as boot when any volume on it carries the boot flag.
     */
    private static boolean checkDiskIsBoot(PhysicalBackup.Host.Config.Disk disk, List<PhysicalBackup.Host.Config.Volume> volumes) {
        for (PhysicalBackup.Host.Config.Volume volume: volumes) {
            if (volume.getDiskId().equals(disk.getId()) && volume.getIsBoot()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills in target file names from the created VM. Only flat-ver2 disks are counted, so RDM
     * disks are skipped. The last such devices are paired in order with the tickets that have no
     * target name yet, so the VM's device order must match the order of getOrderedDiskTickets.
     * If that list is empty, the HashMap values are used, and their order is not defined.
     */
    public static void remapTargetDisks(String vmMor, OperationTicket ticket, VmwareService service) throws ActionException {
        final VirtualMachine vm = newObject(vmMor, service);
        if (null == vm.getConfig()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
        int i = 0;
        // A copy is used so removing RDM tickets below leaves the ticket's own collections
        // unchanged.
        List<DiskTicket> diskTicketList = ticket.getOrderedDiskTickets().isEmpty() ? new ArrayList<>(ticket.getDisksTickets().values())
                                                                                    : new ArrayList<>(ticket.getOrderedDiskTickets());
        // RDM tickets already carry their target name and have no flat-ver2 device to pair with.
        for (Iterator<DiskTicket> it = diskTicketList.iterator(); it.hasNext(); ) {
            if (null != it.next().getTargetLatestFileName()) {
                it.remove();
            }
        }
        // Disks that were already on the VM come before the added ones and are left untouched.
        int skip = -diskTicketList.size();
        // Example: three tickets and five flat disks on the VM make skip -3 + 5 = 2, so the first
        // two flat disks are passed over and the last three are paired with tickets 0, 1 and 2.
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualDisk && ((VirtualDisk) device).getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                skip++;
            }
        }
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (false == device instanceof VirtualDisk) {
                continue;
            }
            if (false == ((VirtualDisk) device).getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                continue;
            }
            // Post-decrement: the test uses the value before subtracting, so exactly skip disks
            // are passed over.
            if (skip-- > 0) {
                continue;
            }
            DiskTicket diskTicket = diskTicketList.get(i);
            // Only missing names are filled; the base name comes from the root of the backing's
            // parent chain and the latest name from the device's own backing.
            if (null == diskTicket.getTargetBaseFileName()) {
                diskTicket.setTargetBaseFileName(extractBaseFileName((VirtualDeviceFileBackingInfo)((VirtualDisk) device).getBacking()));
            }
            if (null == diskTicket.getTargetLatestFileName()) {
                diskTicket.setTargetLatestFileName(((VirtualDeviceFileBackingInfo)((VirtualDisk) device).getBacking()).getFileName());
            }

            i++;
        }
    }

    /**
     * Returns the file name of the root backing, or null for a backing type not listed here.
     * Example: a delta backing [ds] vm/vm-000001.vmdk whose parent [ds] vm/vm.vmdk has no parent
     * returns [ds] vm/vm.vmdk.
     */
    protected static String extractBaseFileName(VirtualDeviceBackingInfo backing) {
        // walk up the parent chain to the base disk file
        while (backing != null) {
            if (backing instanceof VirtualDiskFlatVer1BackingInfo) {
                if (null == ((VirtualDiskFlatVer1BackingInfo)backing).getParent()) {
                    return ((VirtualDiskFlatVer1BackingInfo)backing).getFileName();
                }
                backing = ((VirtualDiskFlatVer1BackingInfo)backing).getParent();
            } else if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
                if (null == ((VirtualDiskFlatVer2BackingInfo)backing).getParent()) {
                    return ((VirtualDiskFlatVer2BackingInfo)backing).getFileName();
                }
                backing = ((VirtualDiskFlatVer2BackingInfo)backing).getParent();
            } else if (backing instanceof VirtualDiskSparseVer1BackingInfo) {
                if (null == ((VirtualDiskSparseVer1BackingInfo)backing).getParent()) {
                    return ((VirtualDiskSparseVer1BackingInfo)backing).getFileName();
                }
                backing = ((VirtualDiskSparseVer1BackingInfo)backing).getParent();
            } else if (backing instanceof VirtualDiskSparseVer2BackingInfo) {
                if (null == ((VirtualDiskSparseVer2BackingInfo)backing).getParent()) {
                    return ((VirtualDiskSparseVer2BackingInfo)backing).getFileName();
                }
                backing = ((VirtualDiskSparseVer2BackingInfo)backing).getParent();
            } else if (backing instanceof VirtualDiskSeSparseBackingInfo) {
                if (null == ((VirtualDiskSeSparseBackingInfo)backing).getParent()) {
                    return ((VirtualDiskSeSparseBackingInfo)backing).getFileName();
                }
                backing = ((VirtualDiskSeSparseBackingInfo)backing).getParent();
            } else if (backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                if (null == ((VirtualDiskRawDiskMappingVer1BackingInfo)backing).getParent()) {
                    return ((VirtualDiskRawDiskMappingVer1BackingInfo)backing).getFileName();
                }
                backing = ((VirtualDiskRawDiskMappingVer1BackingInfo)backing).getParent();
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Linear search by disk id; returns null when no disk matches, which restoreDevices treats as
     * an error.
     */
    private static PhysicalBackup.Host.Config.Disk getDiskFromBackup(List<PhysicalBackup.Host.Config.Disk> disks, String diskIdentifier) {
        for (PhysicalBackup.Host.Config.Disk disk : disks) {
            if (disk.getId().equals(diskIdentifier)) {
                return disk;
            }
        }
        return null;
    }

    /**
     * Case-insensitive substring checks; getGuestIdFromOsName tries Red Hat, SUSE, CentOS and
     * Debian in that order and takes the first match.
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

    private static boolean isDebian(String osName) {
        osName = osName.toLowerCase();
        return osName.contains("debian");
    }
    
    /**
     * Keeps the part before the first dot, or failing that before the first parenthesis, trimmed;
     * 7.9.2009 gives 7, 22.04 gives 22, and 12 (x) gives 12.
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
     * Adds another controller of the same class as the full one, with bus number raised by 1 and
     * key by 100, and returns it so later disks use it. Example: a SAS controller on bus 0 with
     * key -1000 gives a new one on bus 1 with key -900. IDE and NVMe controllers are not handled
     * and give null.
     */
    private static VirtualController createVirtualController(final VirtualController controller, List<VirtualDeviceConfigSpec> devices) {
    

        VirtualDeviceConfigSpec diskSpec = new VirtualDeviceConfigSpec();
        diskSpec.setOperation(VirtualDeviceConfigSpecOperation.ADD);

        int currentBusNumber = controller.getBusNumber();
        int currentKey = controller.getKey();

        if (controller instanceof VirtualLsiLogicSASController) {
            VirtualLsiLogicSASController sasController = new VirtualLsiLogicSASController();
            sasController.setBusNumber(currentBusNumber + 1);
            sasController.setKey(currentKey + 100);
            sasController.setSharedBus(VirtualSCSISharing.NO_SHARING);
            diskSpec.setDevice(sasController);
            devices.add(diskSpec);
            return sasController;
        }

        if (controller instanceof VirtualLsiLogicController) {
            VirtualLsiLogicController logicController = new VirtualLsiLogicController();
            logicController.setBusNumber(currentBusNumber + 1);
            logicController.setKey(currentKey + 100);
            logicController.setSharedBus(VirtualSCSISharing.NO_SHARING);
            diskSpec.setDevice(logicController);
            devices.add(diskSpec);
            return logicController;
        }

        if (controller instanceof VirtualBusLogicController) {
            VirtualBusLogicController busController = new VirtualBusLogicController();
            busController.setBusNumber(currentBusNumber + 1);
            busController.setKey(currentKey + 100);
            busController.setSharedBus(VirtualSCSISharing.NO_SHARING);
            diskSpec.setDevice(busController);
            devices.add(diskSpec);
            return busController;
        }

        if (controller instanceof ParaVirtualSCSIController) {
            ParaVirtualSCSIController paraController = new ParaVirtualSCSIController();
            paraController.setBusNumber(currentBusNumber + 1);
            paraController.setKey(currentKey + 100);
            paraController.setSharedBus(VirtualSCSISharing.NO_SHARING);
            diskSpec.setDevice(paraController);
            devices.add(diskSpec);
            return paraController;
        }

        if (controller instanceof VirtualAHCIController) {
            VirtualAHCIController sataCtrl = new VirtualAHCIController();
            sataCtrl.setBusNumber(currentBusNumber + 1);
            sataCtrl.setKey(currentKey + 100);
            diskSpec.setDevice(sataCtrl);
            devices.add(diskSpec);
            return sataCtrl;
        }

        return null;
    }

    /**
     * Reports whether any disk of the VM is backed by a file whose name is in disks; a missing
     * config or any exception gives false, the exception being logged.
     */
    public static boolean testHotAdd(final String vmMor, final Collection<String> disks, final VmwareService service) {
        try {
            final VirtualMachineConfigInfo config = newObject(vmMor, service).getConfig();
            if (null == config) {
                return false;
            }
            for (VirtualDevice device : config.getHardware().getDevice()) {
                if (
                    (device instanceof VirtualDisk) &&
                    (device.getBacking() instanceof VirtualDeviceFileBackingInfo) &&
                    disks.contains(((VirtualDeviceFileBackingInfo)device.getBacking()).getFileName())
                   ) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.WSDK, ex);
            return false;
        }
    }

    /**
     * Decides by comparing the given datastore names with those reachable from the VM's host.
     */
    public static boolean requiresHotAdd(final String vmMor, final Collection<String> datastores, boolean hotAddOnly, final VmwareService service) {
        try {
            VirtualMachine vm = newObject(vmMor, service);
            // The host is read from the VM's runtime, so the answer reflects where the VM runs
            // now.
            HostSystem host = new HostSystem(service.getServerConnection(), vm.getRuntime().getHost());
            HashSet<String> reachable = new HashSet<String>();
            for(Datastore datastore : host.getDatastores()) {
                reachable.add(datastore.getName());
            }
            // With hotAddOnly every given datastore must be reachable, so an empty collection
            // gives true; otherwise one reachable datastore in the collection is enough. Any
            // exception is logged and gives false.
            if (hotAddOnly) {
                for(String datastore : datastores) {
                    if (false == reachable.contains(datastore)) {
                        return false;
                    }
                }
                return true;
            } else {
                for(String datastore : reachable) {
                    if (datastores.contains(datastore)) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.WSDK,
                    "Failed to check HotAdd support availability", ex);
            return false;
        }
    }
}
