package com.ralvidex.nbr.controller.vmware.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup.Vm;
import com.vmware.vim25.ArrayUpdateOperation;
import com.vmware.vim25.CryptoKeyId;
import com.vmware.vim25.Description;
import com.vmware.vim25.HostCpuIdInfo;
import com.vmware.vim25.ID;
import com.vmware.vim25.KeyProviderId;
import com.vmware.vim25.LatencySensitivity;
import com.vmware.vim25.LatencySensitivitySensitivityLevel;
import com.vmware.vim25.ManagedByInfo;
import com.vmware.vim25.ReplicationConfigSpec;
import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.ScheduledHardwareUpgradeInfo;
import com.vmware.vim25.SharesInfo;
import com.vmware.vim25.SharesLevel;
import com.vmware.vim25.ToolsConfigInfo;
import com.vmware.vim25.VAppIPAssignmentInfo;
import com.vmware.vim25.VAppOvfSectionInfo;
import com.vmware.vim25.VAppOvfSectionSpec;
import com.vmware.vim25.VAppProductInfo;
import com.vmware.vim25.VAppProductSpec;
import com.vmware.vim25.VAppPropertyInfo;
import com.vmware.vim25.VAppPropertySpec;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBusSlotInfo;
import com.vmware.vim25.VirtualDeviceConnectInfo;
import com.vmware.vim25.VirtualDeviceDeviceGroupInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDevicePciBusSlotInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskVFlashCacheConfigInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardResourceAllocation;
import com.vmware.vim25.VirtualMachineAffinityInfo;
import com.vmware.vim25.VirtualMachineBootOptions;
import com.vmware.vim25.VirtualMachineBootOptionsBootableDevice;
import com.vmware.vim25.VirtualMachineBootOptionsBootableDiskDevice;
import com.vmware.vim25.VirtualMachineBootOptionsBootableEthernetDevice;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineConsolePreferences;
import com.vmware.vim25.VirtualMachineCpuIdInfoSpec;
import com.vmware.vim25.VirtualMachineDefaultPowerOpInfo;
import com.vmware.vim25.VirtualMachineDefinedProfileSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachineFlagInfo;
import com.vmware.vim25.VirtualMachineForkConfigInfo;
import com.vmware.vim25.VirtualMachineGuestIntegrityInfo;
import com.vmware.vim25.VirtualMachineGuestMonitoringModeInfo;
import com.vmware.vim25.VirtualMachineNetworkShaperInfo;
import com.vmware.vim25.VirtualMachineProfileRawData;
import com.vmware.vim25.VirtualMachineProfileSpec;
import com.vmware.vim25.VirtualMachineSgxInfo;
import com.vmware.vim25.VirtualMachineVMCIDevice;
import com.vmware.vim25.VirtualMachineVMCIDeviceFilterInfo;
import com.vmware.vim25.VirtualMachineVMCIDeviceFilterSpec;
import com.vmware.vim25.VirtualMachineVcpuConfig;
import com.vmware.vim25.VirtualMachineVideoCard;
import com.vmware.vim25.VirtualMachineVirtualDeviceGroups;
import com.vmware.vim25.VirtualMachineVirtualDeviceGroupsDeviceGroup;
import com.vmware.vim25.VirtualMachineVirtualDeviceSwap;
import com.vmware.vim25.VirtualMachineVirtualDeviceSwapDeviceSwapInfo;
import com.vmware.vim25.VirtualMachineVirtualNuma;
import com.vmware.vim25.VirtualMachineVirtualPMem;
import com.vmware.vim25.VirtualPCIPassthroughDeviceBackingInfo;
import com.vmware.vim25.VirtualPCIPassthroughDvxBackingInfo;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualSCSISharing;
import com.vmware.vim25.VirtualSriovEthernetCard;
import com.vmware.vim25.VirtualSriovEthernetCardSriovBackingInfo;
import com.vmware.vim25.VirtualTPM;
import com.vmware.vim25.VirtualUSB;
import com.vmware.vim25.VirtualUSBControllerPciBusSlotInfo;
import com.vmware.vim25.VirtualVmxnet3;
import com.vmware.vim25.VmConfigInfo;
import com.vmware.vim25.VmConfigSpec;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Objects;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Every member is static, and the lists, map and descriptor arrays are all filled by the static
 * initializer below when the class is loaded, before any descriptor can be read from the arrays.
 */
public class Attribute extends com.ralvidex.nbr.controller.utils.Attribute {

    /** Linux 32-bit VM generic. */
    private static final String OTHER_LINUX_GUEST_32 = "otherLinuxGuest";
    /** Linux 64-bit VM generic. */
    private static final String OTHER_LINUX_GUEST_64 = "otherLinux64Guest";
    /** Other OS VM (generic) 32-bit. */
    private static final String OTHER_GUEST_32 = "otherGuest";
    /** Other OS VM (generic) 64-bit. */
    private static final String OTHER_GUEST_64 = "otherGuest64";

    /** Linux Guest OSs added in Vmware API 5.0. */
    private static final List<String> LINUX_GUEST_32_VMWARE_API_5_0 = Arrays.asList("debian6Guest");
    /**
     * 64-bit counterpart of the list above. Each per-version list holds guest ids that
     * GuestId.verifiedGuestId and GuestId.record replace with a generic id when the ticket's API
     * version is older than the version the list is named after, and leave alone otherwise.
     */
    private static final List<String> LINUX_GUEST_64_VMWARE_API_5_0 = Arrays.asList("debian6_64Guest");
    /** Other OSs Guest added in Vmware API 5.0. */
    private static final List<String> OTHER_GUEST_32_VMWARE_API_5_0 = Arrays.asList("windows8Guest", "darwin10Guest",
                                                                                    "darwin11Guest", "eComStation2Guest",
                                                                                    "vmkernelGuest", "vmkernel5Guest");
    /**
     * On an API version below 5.0 any id in this list is replaced by otherGuest64 for the spec and
     * written as other-64 on the VMX line; from 5.0 on it passes through unchanged.
     */
    private static final List<String> OTHER_GUEST_64_VMWARE_API_5_0 = Arrays.asList("windows8Server64Guest", "windows8_64Guest",
                                                                                    "darwin10_64Guest", "darwin11_64Guest",
                                                                                    "solaris11_64Guest");

    /** Linux Guest OSs added in Vmware API 5.1. */
    private static final List<String> LINUX_GUEST_32_VMWARE_API_5_1 = Arrays.asList("fedoraGuest", "opensuseGuest");
    /**
     * Only the Linux families have a 5.1 pair; no other-guest list is tagged 5.1, so the 5.1
     * threshold can only ever produce otherLinuxGuest or otherLinux64Guest.
     */
    private static final List<String> LINUX_GUEST_64_VMWARE_API_5_1 = Arrays.asList("fedora64Guest", "opensuse64Guest");

    /** Linux ESXi 5.5 Guest OSs. */
    private static final List<String> LINUX_GUEST_32_VMWARE_API_5_5 = Arrays.asList("debian7Guest", "genericLinuxGuest",
                                                                                     "mandrakeGuest", "other3xLinuxGuest",
                                                                                     "rhel7Guest" ,"sles12Guest");
    /**
     * Example: rhel7_64Guest on a 5.1 ticket is below 5.5 and becomes otherLinux64Guest; on a 5.5
     * or later ticket it is kept as rhel7_64Guest.
     */
    private static final List<String> LINUX_GUEST_64_VMWARE_API_5_5 = Arrays.asList("debian7_64Guest", "other3xLinux64Guest",
                                                                                     "rhel7_64Guest", "sles12_64Guest");
    /** Other ESXi 5.5 Guest OSs. */
    private static final List<String> OTHER_GUEST_64_VMWARE_API_5_5 = Arrays.asList("darwin12_64Guest", "darwin13_64Guest",
                                                                                    "windowsHyperVGuest");
    /** Linux ESXi 6.0 Guest OSs. */
    private static final List<String> LINUX_GUEST_32_VMWARE_API_6_0 = Arrays.asList("debian8Guest");
    /**
     * These 64-bit ids are kept from API 6.0 on; on an older target each falls back to
     * otherLinux64Guest.
     */
    private static final List<String> LINUX_GUEST_64_VMWARE_API_6_0 = Arrays.asList("debian8_64Guest", "asianux5_64Guest",
                                                                                     "coreos64Guest");
    /** Other ESXi 6.0 Guest OSs. */
    private static final List<String> OTHER_GUEST_32_VMWARE_API_6_0 = Arrays.asList("vmkernel6Guest", "windows9Guest");
    /**
     * 64-bit other-guest ids tagged 6.0; on an older target they become otherGuest64 in the spec
     * and other-64 in the VMX file.
     */
    private static final List<String> OTHER_GUEST_64_VMWARE_API_6_0 = Arrays.asList("darwin14_64Guest",
                                                                                    "windows9Server64Guest",
                                                                                    "windows9_64Guest");
    /** Linux ESXi 6.5 Guest OSs. */
    private static final List<String> LINUX_GUEST_32_VMWARE_API_6_5 = Arrays.asList("centos6Guest", "centos7Guest",
                                                                                     "debian9Guest", "debian10Guest",
                                                                                     "oracleLinux6Guest", "oracleLinux7Guest");
    /**
     * 64-bit Linux ids checked against the 6.5 threshold; a 6.0 target gets otherLinux64Guest
     * instead.
     */
    private static final List<String> LINUX_GUEST_64_VMWARE_API_6_5 = Arrays.asList("asianux7_64Guest",
                                                                                     "centos6_64Guest", "centos7_64Guest",
                                                                                     "debian9_64Guest", "debian10_64Guest",
                                                                                     "oracleLinux6_64Guest", "oracleLinux7_64Guest",
                                                                                     "vmwarePhoton64Guest");
    /** Other ESXi 6.5 Guest OSs. */
    private static final List<String> OTHER_GUEST_32_VMWARE_API_6_5 = Arrays.asList("vmkernel65Guest");
    /**
     * Other-guest 64-bit ids checked against 6.5; there is no 5.1 list for this family, so only
     * the listed thresholds apply.
     */
    private static final List<String> OTHER_GUEST_64_VMWARE_API_6_5 = Arrays.asList("darwin15_64Guest", "darwin16_64Guest");
    /** Linux ESXi 6.7 Guest OSs. */
    private static final List<String> LINUX_GUEST_32_VMWARE_API_6_7 = Arrays.asList("other4xLinuxGuest");
    /**
     * Every id in this list falls back to otherLinux64Guest on a target below 6.7, since
     * membership here alone decides the generic id.
     */
    private static final List<String> LINUX_GUEST_64_VMWARE_API_6_7 = Arrays.asList("other4xLinux64Guest",
                                                                                     "asianux8_64Guest", "centos8_64Guest",
                                                                                     "darwin17_64Guest", "darwin18_64Guest",
                                                                                     "oracleLinux8_64Guest", "rhel8_64Guest",
                                                                                     "sles15_64Guest", "amazonlinux2_64Guest");
    /** Other ESXi 6.7 Guest OSs. */
    private static final List<String> OTHER_GUEST_32_VMWARE_API_6_7 = Arrays.asList("freebsd11Guest", "freebsd12Guest");
    /**
     * The FreeBSD ids tagged 6.7 sit in the other-guest lists, so below 6.7 they fall back to
     * otherGuest or otherGuest64 rather than a Linux id.
     */
    private static final List<String> OTHER_GUEST_64_VMWARE_API_6_7 = Arrays.asList("freebsd11_64Guest", "freebsd12_64Guest");
    /** Linux ESXi 7.0 Guest OSs. */
    private static final List<String> LINUX_GUEST_32_VMWARE_API_7_0 = Arrays.asList("debian11Guest");
    private static final List<String> LINUX_GUEST_64_VMWARE_API_7_0 = Arrays.asList("debian11_64Guest");
    /** Other ESXi 7.0 Guest OSs. */
    private static final List<String> OTHER_GUEST_32_VMWARE_API_7_0 = Arrays.asList("vmkernel7Guest");
    private static final List<String> OTHER_GUEST_64_VMWARE_API_7_0 = Arrays.asList("darwin19_64Guest");

    /** Linux ESXi 7.0.1 Guest OSs. */
    private static final List<String> LINUX_GUEST_32_VMWARE_API_7_0_1 = Arrays.asList("other5xLinuxGuest");
    private static final List<String> LINUX_GUEST_64_VMWARE_API_7_0_1 = Arrays.asList("rhel9_64Guest",
                                                                                      "centos9_64Guest",
                                                                                      "oracleLinux9_64Guest",
                                                                                      "sles16_64Guest",
                                                                                      "asianux9_64Guest",
                                                                                      "other5xLinux64Guest",
                                                                                      "amazonlinux3_64Guest");
    /** Other ESXi 7.0.1 Guest OSs. */
    private static final List<String> OTHER_GUEST_32_VMWARE_API_7_0_1 = Arrays.asList("freebsd13Guest");
    private static final List<String> OTHER_GUEST_64_VMWARE_API_7_0_1 = Arrays.asList("windows2019srvNext_64Guest",
                                                                                      "freebsd13_64Guest",
                                                                                      "darwin20_64Guest",
                                                                                      "darwin21_64Guest");

    /** Linux ESXi 8.0.0 Guest OSs. */
    private static final List<String> LINUX_GUEST_32_VMWARE_API_8_0_0 = Arrays.asList("other6xLinuxGuest",
                                                                                      "debian12Guest");
    private static final List<String> LINUX_GUEST_64_VMWARE_API_8_0_0 = Arrays.asList("rockylinux_64Guest",
                                                                                      "almalinux_64Guest",
                                                                                      "other6xLinux64Guest",
                                                                                      "debian12_64Guest");
    /** Other ESXi 8.0.0 Guest OSs. */
    private static final List<String> OTHER_GUEST_32_VMWARE_API_8_0_0 = Arrays.asList("vmkernel8Guest",
                                                                                       "freebsd14Guest");
    private static final List<String> OTHER_GUEST_64_VMWARE_API_8_0_0 = Arrays.asList("darwin23_64Guest",
                                                                                      "darwin22_64Guest",
                                                                                      "freebsd14_64Guest",
                                                                                      "windows2022srvNext_64Guest",
                                                                                      "windows12_64Guest",
                                                                                      "windows11_64Guest");

    /**
     * Four megabytes expressed in kilobytes; VideoRamSizeInKB.restore writes the same 4096 when a
     * backed-up size is zero or negative.
     */
    public final static long DEFAULT_VIDEO_RAM_KB = 4096;

    // VMX file symbol escaping definitions
    public static final String VMX_BREAK_LINE_CHARS = "|0A";
    /**
     * Escape written in place of a double quote inside a quoted VMX value, so an embedded quote
     * cannot end the value early; the Annotation record applies the same substitution.
     */
    public static final String VMX_DOUBLE_QUOTES_CHARS = "|22";
    /**
     * Escape for a literal vertical bar. Bars must be escaped before the other characters:
     * Annotation.record does so and turns a"b into a|22b, whereas escaping the quote first would
     * let the new bar become |7C and give a|7C22b.
     */
    public static final String VMX_VERTICAL_BAR_CHARS = "|7C";

    /** VMware Guest OS Map. */
    public static final HashMap<String, String> GUESTOS_MAP = new HashMap<>();

    // VM config attribute descriptors (VMware specific)
    public static final VmwareAttributeDescriptor VM_ATTRIBUTES[];

    // NIC device config attribute descriptors (VMware specific)
    public static final VmwareAttributeDescriptor DEVICE_ATTRIBUTES[];

    // NIC device backing config attribute descriptors (VMware specific)
    public static final VmwareAttributeDescriptor BACKING_ATTRIBUTES[];


	static {
		// Maps a vSphere API guest id to the value GuestId.record writes on the VMX guestOS line.
		// Most entries drop the Guest suffix, lowercase the rest and turn the 64-bit marker into a
		// -64 tail, e.g. rhel6_64Guest becomes rhel6-64; an id with no entry is written as other.
		GUESTOS_MAP.put("asianux3Guest", "asianux3");
		GUESTOS_MAP.put("asianux3_64Guest", "asianux3-64");
		GUESTOS_MAP.put("asianux4Guest", "asianux4");
		GUESTOS_MAP.put("asianux4_64Guest", "asianux4-64");
		GUESTOS_MAP.put("centosGuest", "centos");
		GUESTOS_MAP.put("centos64Guest", "centos-64");
		GUESTOS_MAP.put("darwinGuest", "darwin");
		GUESTOS_MAP.put("darwin64Guest", "darwin-64");
		GUESTOS_MAP.put("debian4Guest", "debian4");
		GUESTOS_MAP.put("debian4_64Guest", "debian4-64");
		GUESTOS_MAP.put("debian5Guest", "debian5");
		GUESTOS_MAP.put("debian5_64Guest", "debian5-64");
		GUESTOS_MAP.put("dosGuest", "dos");
		// Some ids map to the generic other value instead of a name of their own, as here and for
		// unixWare7Guest and eComStation2Guest.
		GUESTOS_MAP.put("eComStationGuest", "other");
		GUESTOS_MAP.put("freebsdGuest", "freebsd");
		GUESTOS_MAP.put("freebsd64Guest", "freebsd-64");
		GUESTOS_MAP.put("mandriva64Guest", "mandriva-64");
		GUESTOS_MAP.put("mandrivaGuest", "mandriva");
		GUESTOS_MAP.put("netware4Guest", "netware4");
		GUESTOS_MAP.put("netware5Guest", "netware5");
		GUESTOS_MAP.put("netware6Guest", "netware6");
		GUESTOS_MAP.put("nld9Guest", "nld9");
		GUESTOS_MAP.put("oesGuest", "oes");
		GUESTOS_MAP.put("openServer5Guest", "openserver5");
		GUESTOS_MAP.put("openServer6Guest", "openserver6");
		GUESTOS_MAP.put("oracleLinuxGuest", "oracle");
		GUESTOS_MAP.put("oracleLinux64Guest", "oracle-64");
		// The value here is not derived from the key by the usual suffix rule, so this table is
		// the only place the VMX name is defined.
		GUESTOS_MAP.put("os2Guest", "os2experimental");
		GUESTOS_MAP.put("other24xLinuxGuest", "other24xlinux");
		GUESTOS_MAP.put("other24xLinux64Guest", "other24xlinux-64");
		GUESTOS_MAP.put("other26xLinuxGuest", "other26xlinux");
		GUESTOS_MAP.put("other26xLinux64Guest", "other26xlinux-64");
		// The four generic fallback ids map to otherlinux, otherlinux-64, other and other-64,
		// exactly the strings GuestId.record writes when it applies a version fallback, so both
		// paths agree on the name.
		GUESTOS_MAP.put("otherLinuxGuest", "otherlinux");
		GUESTOS_MAP.put("otherLinux64Guest", "otherlinux-64");
		GUESTOS_MAP.put("otherGuest", "other");
		GUESTOS_MAP.put("otherGuest64", "other-64");
		GUESTOS_MAP.put("redhatGuest", "redhat");
		GUESTOS_MAP.put("rhel2Guest", "rhel2");
		GUESTOS_MAP.put("rhel3Guest", "rhel3");
		GUESTOS_MAP.put("rhel3_64Guest", "rhel3-64");
		GUESTOS_MAP.put("rhel4Guest", "rhel4");
		GUESTOS_MAP.put("rhel4_64Guest", "rhel4-64");
		GUESTOS_MAP.put("rhel5Guest", "rhel5");
		GUESTOS_MAP.put("rhel5_64Guest", "rhel5-64");
		GUESTOS_MAP.put("rhel6Guest", "rhel6");
		GUESTOS_MAP.put("rhel6_64Guest", "rhel6-64");
		GUESTOS_MAP.put("sjdsGuest", "sjds");
		GUESTOS_MAP.put("sles10Guest", "sles10");
		GUESTOS_MAP.put("sles10_64Guest", "sles10-64");
		GUESTOS_MAP.put("sles11Guest", "sles11");
		GUESTOS_MAP.put("sles11_64Guest", "sles11-64");
		GUESTOS_MAP.put("slesGuest", "sles");
		GUESTOS_MAP.put("sles64Guest", "sles-64");
		GUESTOS_MAP.put("solaris10Guest", "solaris10");
		GUESTOS_MAP.put("solaris10_64Guest", "solaris10-64");
		GUESTOS_MAP.put("solaris6Guest", "solaris6");
		GUESTOS_MAP.put("solaris7Guest", "solaris7");
		GUESTOS_MAP.put("solaris8Guest", "solaris8");
		GUESTOS_MAP.put("solaris9Guest", "solaris9");
		GUESTOS_MAP.put("suseGuest", "suse");
		GUESTOS_MAP.put("suse64Guest", "suse-64");
		GUESTOS_MAP.put("turboLinuxGuest", "turbolinux");
		GUESTOS_MAP.put("turboLinux64Guest", "turbolinux-64");
		GUESTOS_MAP.put("ubuntuGuest", "ubuntu");
		GUESTOS_MAP.put("ubuntu64Guest", "ubuntu-64");
		GUESTOS_MAP.put("unixWare7Guest", "other");
		GUESTOS_MAP.put("win2000AdvServGuest", "win2000advserv");
		GUESTOS_MAP.put("win2000ProGuest", "win2000pro");
		GUESTOS_MAP.put("win2000ServGuest", "win2000serv");
		GUESTOS_MAP.put("win31Guest", "win31");
		GUESTOS_MAP.put("win95Guest", "win95");
		GUESTOS_MAP.put("win98Guest", "win98");
		GUESTOS_MAP.put("windows7Guest", "windows7");
		GUESTOS_MAP.put("windows7_64Guest", "windows7-64");
		GUESTOS_MAP.put("windows7Server64Guest", "windows7srv-64");
		GUESTOS_MAP.put("winLonghornGuest", "longhorn");
		GUESTOS_MAP.put("winLonghorn64Guest", "longhorn-64");
		GUESTOS_MAP.put("winMeGuest", "winme");
		GUESTOS_MAP.put("winNetEnterpriseGuest", "winnetenterprise");
		GUESTOS_MAP.put("winNetEnterprise64Guest", "winnetenterprise-64");
		GUESTOS_MAP.put("winNetBusinessGuest", "winnetbusiness");
		GUESTOS_MAP.put("winNetStandardGuest", "winnetstandard");
		GUESTOS_MAP.put("winNetStandard64Guest", "winnetstandard-64");
		GUESTOS_MAP.put("winNetDatacenterGuest", "winnetdatacenter");
		GUESTOS_MAP.put("winNetDatacenter64Guest", "winnetdatacenter-64");
		GUESTOS_MAP.put("winNetWebGuest", "winnetweb");
		GUESTOS_MAP.put("winNTGuest", "winnt");
		GUESTOS_MAP.put("winVistaGuest", "winvista");
		GUESTOS_MAP.put("winVista64Guest", "winvista-64");
		GUESTOS_MAP.put("winXPHomeGuest", "winxphome");
		GUESTOS_MAP.put("winXPProGuest", "winxppro");
		GUESTOS_MAP.put("winXPPro64Guest", "winxppro-64");
		// From here the entries cover the ids in the per-version lists above; every id in those
		// lists has a key in this map, so an id that passes the version check still gets its own
		// VMX name.
		GUESTOS_MAP.put("darwin10Guest", "darwin10");
		GUESTOS_MAP.put("darwin10_64Guest", "darwin10-64");
		GUESTOS_MAP.put("darwin11Guest", "darwin11");
		GUESTOS_MAP.put("darwin11_64Guest", "darwin11-64");
		GUESTOS_MAP.put("debian6Guest", "debian6");
		GUESTOS_MAP.put("debian6_64Guest", "debian6-64");
		GUESTOS_MAP.put("eComStation2Guest", "other");
		GUESTOS_MAP.put("solaris11_64Guest", "solaris11-64");
		GUESTOS_MAP.put("vmkernelGuest", "vmkernel");
		GUESTOS_MAP.put("vmkernel5Guest", "vmkernel5");
		GUESTOS_MAP.put("windows8Guest", "windows8");
		GUESTOS_MAP.put("windows8_64Guest", "windows8-64");
		GUESTOS_MAP.put("windows8Server64Guest", "windows8srv-64");
		GUESTOS_MAP.put("fedoraGuest", "fedora");
		GUESTOS_MAP.put("fedora64Guest", "fedora-64");
		GUESTOS_MAP.put("opensuseGuest", "opensuse");
		GUESTOS_MAP.put("opensuse64Guest", "opensuse-64");
		GUESTOS_MAP.put("darwin12_64Guest", "darwin12-64");
		GUESTOS_MAP.put("darwin13_64Guest", "darwin13-64");
		GUESTOS_MAP.put("debian7Guest", "debian7");
		GUESTOS_MAP.put("debian7_64Guest", "debian7-64");
		// The value keeps camel case, unlike most entries; record writes it verbatim.
		GUESTOS_MAP.put("genericLinuxGuest", "genericLinux");
		GUESTOS_MAP.put("mandrakeGuest", "mandrake");
		GUESTOS_MAP.put("other3xLinux64Guest", "other3xlinux-64");
		GUESTOS_MAP.put("other3xLinuxGuest", "other3xlinux");
		GUESTOS_MAP.put("rhel7Guest", "rhel7");
		GUESTOS_MAP.put("rhel7_64Guest", "rhel7-64");
		GUESTOS_MAP.put("sles12Guest", "sles12");
		GUESTOS_MAP.put("sles12_64Guest", "sles12-64");
		GUESTOS_MAP.put("windowsHyperVGuest", "windowshyperv");
		GUESTOS_MAP.put("asianux5_64Guest", "asianux5-64");
		GUESTOS_MAP.put("coreos64Guest", "coreos-64");
		GUESTOS_MAP.put("darwin14_64Guest", "darwin14-64");
		GUESTOS_MAP.put("debian8Guest", "debian8");
		GUESTOS_MAP.put("debian8_64Guest", "debian8-64");
		GUESTOS_MAP.put("vmkernel6Guest", "vmkernel6");
		GUESTOS_MAP.put("windows9Guest", "windows9");
		GUESTOS_MAP.put("windows9Server64Guest", "windows9srv-64");
		GUESTOS_MAP.put("windows9_64Guest", "windows9-64");
		GUESTOS_MAP.put("asianux7_64Guest", "asianux7-64");
		GUESTOS_MAP.put("centos6Guest", "centos6");
		GUESTOS_MAP.put("centos6_64Guest", "centos6-64");
		GUESTOS_MAP.put("centos7Guest", "centos7");
		GUESTOS_MAP.put("centos7_64Guest", "centos7-64");
		GUESTOS_MAP.put("darwin15_64Guest", "darwin15-64");
		GUESTOS_MAP.put("darwin16_64Guest", "darwin16-64");
		GUESTOS_MAP.put("debian9Guest", "debian9");
		GUESTOS_MAP.put("debian9_64Guest", "debian9-64");
		GUESTOS_MAP.put("debian10Guest", "debian10");
		GUESTOS_MAP.put("debian10_64Guest", "debian10-64");
		GUESTOS_MAP.put("oracleLinux6Guest", "oraclelinux6");
		GUESTOS_MAP.put("oracleLinux6_64Guest", "oraclelinux6-64");
		GUESTOS_MAP.put("oracleLinux7Guest", "oraclelinux7");
		GUESTOS_MAP.put("oracleLinux7_64Guest", "oraclelinux7-64");
		GUESTOS_MAP.put("vmkernel65Guest", "vmkernel65");
		GUESTOS_MAP.put("vmwarePhoton64Guest", "vmware-photon-64");
		GUESTOS_MAP.put("asianux8_64Guest", "asianux8-64");
		GUESTOS_MAP.put("centos8_64Guest", "centos8-64");
		GUESTOS_MAP.put("darwin17_64Guest", "darwin17-64");
		GUESTOS_MAP.put("darwin18_64Guest", "darwin18-64");
		GUESTOS_MAP.put("freebsd11Guest", "freebsd11");
		GUESTOS_MAP.put("freebsd11_64Guest", "freebsd11-64");
		GUESTOS_MAP.put("freebsd12Guest", "freebsd12");
		GUESTOS_MAP.put("freebsd12_64Guest", "freebsd12-64");
		GUESTOS_MAP.put("oracleLinux8_64Guest", "oraclelinux8-64");
		GUESTOS_MAP.put("rhel8_64Guest", "rhel8-64");
		GUESTOS_MAP.put("sles15_64Guest", "sles15-64");
		GUESTOS_MAP.put("other4xLinuxGuest", "other4xlinux");
		GUESTOS_MAP.put("other4xLinux64Guest", "other4xlinux-64");
		GUESTOS_MAP.put("amazonlinux2_64Guest", "amazonlinux2-64");
		GUESTOS_MAP.put("debian11Guest", "debian11");
		GUESTOS_MAP.put("debian11_64Guest", "debian11-64");
		GUESTOS_MAP.put("vmkernel7Guest", "vmkernel7");
		GUESTOS_MAP.put("darwin19_64Guest", "darwin19-64");
		GUESTOS_MAP.put("windows2019srvNext_64Guest", "windows2019srvnext-64");
		GUESTOS_MAP.put("freebsd13Guest", "freebsd13");
		GUESTOS_MAP.put("freebsd13_64Guest", "freebsd13-64");
		GUESTOS_MAP.put("rhel9_64Guest", "rhel9-64");
		GUESTOS_MAP.put("centos9_64Guest", "centos9-64");
		GUESTOS_MAP.put("oracleLinux9_64Guest", "oraclelinux9-64");
		GUESTOS_MAP.put("sles16_64Guest", "sles16-64");
		GUESTOS_MAP.put("asianux9_64Guest", "asianux9-64");
		GUESTOS_MAP.put("other5xLinuxGuest", "other5xlinux");
		GUESTOS_MAP.put("other5xLinux64Guest", "other5xlinux-64");
		GUESTOS_MAP.put("darwin20_64Guest", "darwin20-64");
		GUESTOS_MAP.put("darwin21_64Guest", "darwin21-64");
		GUESTOS_MAP.put("amazonlinux3_64Guest", "amazonlinux3-64");
		GUESTOS_MAP.put("windows11_64Guest", "windows11-64");
		GUESTOS_MAP.put("windows12_64Guest", "windows12-64");
		// The value keeps the capital N of the key, unlike windows2019srvnext-64 above; record
		// writes it as stored.
		GUESTOS_MAP.put("windows2022srvNext_64Guest", "windows2022srvNext-64");
		GUESTOS_MAP.put("freebsd14Guest", "freebsd14");
		GUESTOS_MAP.put("freebsd14_64Guest", "freebsd14-64");
		GUESTOS_MAP.put("debian12Guest", "debian12");
		GUESTOS_MAP.put("debian12_64Guest", "debian12-64");
		// Values for the 6.x Linux ids keep camel case as well.
		GUESTOS_MAP.put("other6xLinuxGuest", "other6xLinux");
		GUESTOS_MAP.put("other6xLinux64Guest", "other6xLinux-64");
		GUESTOS_MAP.put("darwin22_64Guest", "darwin22-64");
		GUESTOS_MAP.put("darwin23_64Guest", "darwin23-64");
		GUESTOS_MAP.put("vmkernel8Guest", "vmkernel8");
		GUESTOS_MAP.put("rockylinux_64Guest", "rockylinux-64");
		GUESTOS_MAP.put("almalinux_64Guest", "almalinux-64");

		// Descriptors for VirtualMachineConfigSpec properties. Entries with no body use the
		// inherited steps; anonymous subclasses override equals, backupEquals, replicate, backup,
		// restore or record where the value is a structured object, needs API-version gating or is
		// applied only on a full restore. setVmwareRecordName marks the entries the VMX recorder
		// writes.
		VM_ATTRIBUTES = new VmwareAttributeDescriptor[] {
		new VmwareAttributeDescriptor<>("AlternateGuestName", true).setVmwareRecordName("guestOSAltName"),
		new VmwareAttributeDescriptor<String, VirtualMachineConfigSpec, String, Vm.Config.Builder>("Annotation", true) {
			// Writes the annotation as one quoted VMX value; a null annotation adds no line.
			@Override
			public void record(String val, ArrayList<String> config, OperationTicket ticket) throws ActionException {
				if (null != val) {
					// Escape order is bar, newline, quote: the text line one, a newline, then say
					// "hi" becomes annotation = "line one|0Asay |22hi|22". Escaping bars first
					// keeps the bars introduced by |0A and |22 from being escaped a second time.
					config.add("annotation = \"" + val.replaceAll("\\|", "|7C").replaceAll("\n", "|0A").replaceAll("\"", "|22") + "\"");
				}
			}
		}.setVmwareRecordName("annotation"),
		new VmwareAttributeDescriptor<VirtualMachineBootOptions, VirtualMachineConfigSpec, Vm.Config.BootOptions, Vm.Config.Builder>("BootOptions", true) {
			// Live-to-live comparison. The four fields present in every version are compared
			// first; network boot protocol joins from 6.0, EFI secure boot from 6.5 and the boot
			// order from 5.0, so on a 4.1 ticket two VMs with different boot orders still compare
			// equal.
			@Override
			public boolean equals(VirtualMachineBootOptions val1, VirtualMachineBootOptions val2, OperationTicket ticket) {
				if (   attributesEqual(val1.getBootDelay(), val2.getBootDelay())
					&& attributesEqual(val1.getBootRetryDelay(), val2.getBootRetryDelay())
					&& attributesEqual(val1.isBootRetryEnabled(), val2.isBootRetryEnabled())
					&& attributesEqual(val1.isEnterBIOSSetup(), val2.isEnterBIOSSetup())) {
					// Each version test short-circuits: on a 5.5 ticket compareTo("6.0") is
					// negative, so protocol differences are not looked at.
					if (ticket.getApiVersion().compareTo("6.0") < 0 || attributesEqual(val1.getNetworkBootProtocol(),val2.getNetworkBootProtocol())) {
						if (ticket.getApiVersion().compareTo("6.5") < 0 || attributesEqual(val1.isEfiSecureBootEnabled(),val2.isEfiSecureBootEnabled())) {
							if (ticket.getApiVersion().compareTo("5.0") >= 0) {
								// Null on both sides means neither VM has an explicit order, which
								// counts as equal.
								if (null == val1.getBootOrder() && null == val2.getBootOrder()) {
									return true;
								}
								else if (   null == val1.getBootOrder() && null != val2.getBootOrder()
									     || null != val1.getBootOrder() && null == val2.getBootOrder()
										 || val1.getBootOrder().length != val2.getBootOrder().length) {
									// Exactly one side null, or arrays of different length, is a
									// difference; the length test is only reached when both arrays
									// are non-null because the earlier terms catch every null
									// case.
									return false;
								}
								for (int i = 0; i < val1.getBootOrder().length; i++) {
									// Elements are compared in order with each device's own
									// equals, so the same devices in another order differ.
									if (false == val1.getBootOrder()[i].equals(val2.getBootOrder()[i])) {
										return false;
									}
								}
							}
							// Reached with every compared field equal; below 5.0 the boot order is
							// never examined.
							return true;
						}
					}
				}
				// One of the base fields, the protocol or the secure-boot flag differed.
				return false;
			}
			@Override
			public boolean backupEquals(Vm.Config.BootOptions val1, VirtualMachineBootOptions val2, OperationTicket ticket) {
				// Mirrors equals, but against the backup message. An absent repeated field reads
				// as an empty list, so its count is checked.
				if (   attributesEqualOrDefault(val1.getBootDelay(), val2.getBootDelay())
					&& attributesEqualOrDefault(val1.getBootRetryDelay(), val2.getBootRetryDelay())
					&& attributesEqualOrDefault(val1.getBootRetryEnabled(), val2.isBootRetryEnabled())
					&& attributesEqualOrDefault(val1.getEnterBiosSetup(), val2.isEnterBIOSSetup())) {
					if (ticket.getApiVersion().compareTo("6.0") < 0 || attributesEqualOrDefault(val1.getNetworkBootProtocol(),val2.getNetworkBootProtocol())) {
						if (ticket.getApiVersion().compareTo("6.5") < 0 || attributesEqualOrDefault(val1.getEfiSecureBootEnabled(),val2.isEfiSecureBootEnabled())) {
							if (ticket.getApiVersion().compareTo("5.0") >= 0) {
								// An empty backup list matches a null live order; otherwise
								// presence and length must agree before elements are compared.
								if (0 == val1.getBootOrderCount() && null == val2.getBootOrder()) {
									return true;
								}
								else if (   0 == val1.getBootOrderCount() && null != val2.getBootOrder()
										 || 0 != val1.getBootOrderCount() && null == val2.getBootOrder()
										 || val1.getBootOrderCount() != val2.getBootOrder().length) {
									return false;
								}
								for (int i = 0; i < val1.getBootOrderCount(); i++) {
									// Elements are matched pairwise by position through
									// bootDeviceEquals, which uses the stored class name and key.
									if (false == bootDeviceEquals(val1.getBootOrder(i), val2.getBootOrder()[i])) {
										return false;
									}
								}
							}
							// Below 5.0 the boot order is skipped, as in equals.
							return true;
						}
					}
				}
				return false;
			}
			// Matches one backed-up boot entry against one live boot device. A null live element
			// never matches; otherwise the type string must match and disk or ethernet entries
			// must also carry the same device key.
			private boolean bootDeviceEquals(Vm.Config.BootOptions.BootDevice backup, VirtualMachineBootOptionsBootableDevice device) {
				// The class name stored by backup must equal the live element's class name
				// exactly, so a disk entry never matches an ethernet entry even when both carry
				// the same key.
				if (null == device || false == backup.getType().equals(device.getClass().getName())) {
					return false;
				}
				if (device instanceof VirtualMachineBootOptionsBootableDiskDevice) {
					// Disk entries also need the same device key; the backup stores the key only
					// for disk and ethernet devices.
					return backup.getDeviceKey() == ((VirtualMachineBootOptionsBootableDiskDevice) device).getDeviceKey();
				}
				if (device instanceof VirtualMachineBootOptionsBootableEthernetDevice) {
					return backup.getDeviceKey() == ((VirtualMachineBootOptionsBootableEthernetDevice) device).getDeviceKey();
				}
				// Any other bootable device class has no key in the backup, so matching the type
				// is enough.
				return true;
			}
			// Copies the live options into a fresh object for the new spec field by field, leaving
			// null fields unset and dropping fields the target API version lacks.
			@Override
			public void replicate(VirtualMachineBootOptions val, VirtualMachineConfigSpec spec, OperationTicket ticket) {
				VirtualMachineBootOptions options = new VirtualMachineBootOptions();
				if (null != val.getBootDelay()) {
					options.setBootDelay(val.getBootDelay());
				}
				if (null != val.getBootRetryDelay()) {
					options.setBootRetryDelay(val.getBootRetryDelay());
				}
				if (null != val.isBootRetryEnabled()) {
					options.setBootRetryEnabled(val.isBootRetryEnabled());
				}
				if (null != val.isEnterBIOSSetup()) {
					options.setEnterBIOSSetup(val.isEnterBIOSSetup());
				}
				// The boot order is carried over only for a 5.0 or later target.
				if (    ticket.getApiVersion().compareTo("5.0") >= 0
					 && null != val.getBootOrder())
				{
					options.setBootOrder(val.getBootOrder());
				}
				// Network boot protocol only from 6.0.
				if (    ticket.getApiVersion().compareTo("6.0") >= 0
					 && null != val.getNetworkBootProtocol())
				{
					options.setNetworkBootProtocol(val.getNetworkBootProtocol());
				}
				// EFI secure boot only from 6.5; on a 6.0 target the flag is left out of the spec.
				if (    ticket.getApiVersion().compareTo("6.5") >= 0
					 && null != val.isEfiSecureBootEnabled())
				{
					options.setEfiSecureBootEnabled(val.isEfiSecureBootEnabled());
				}
				// The spec always receives an options object, even when every source field was
				// null.
				spec.setBootOptions(options);
			}
			// Converts the live options into the backup message. Each field is written only when
			// non-null, so the backup's has flags record which fields the source actually set, and
			// restore can tell unset from false or zero.
			@Override
			public void backup(VirtualMachineBootOptions val, Vm.Config.Builder builder, OperationTicket ticket) {
				Vm.Config.BootOptions.Builder options = Vm.Config.BootOptions.newBuilder();
				if (null != val.getBootDelay()) {
					options.setBootDelay(val.getBootDelay());
				}
				if (null != val.getBootRetryDelay()) {
					options.setBootRetryDelay(val.getBootRetryDelay());
				}
				if (null != val.isBootRetryEnabled()) {
					options.setBootRetryEnabled(val.isBootRetryEnabled());
				}
				if (null != val.isEnterBIOSSetup()) {
					options.setEnterBiosSetup(val.isEnterBIOSSetup());
				}
				if (    ticket.getApiVersion().compareTo("5.0") >= 0
					 && null != val.getBootOrder())
				{
					// Each boot device becomes a message with its class name and, for disk and
					// ethernet devices, its key; appending preserves the boot order.
					for (int i = 0; i < val.getBootOrder().length; i++) {
						Vm.Config.BootOptions.BootDevice.Builder bootDevice = Vm.Config.BootOptions.BootDevice.newBuilder();
						// The class name is what restore later loads with Class.forName, so an
						// entry whose class cannot be found at restore time is dropped from the
						// rebuilt order.
						bootDevice.setType(val.getBootOrder()[i].getClass().getName());
						if (val.getBootOrder()[i] instanceof VirtualMachineBootOptionsBootableDiskDevice) {
							bootDevice.setDeviceKey(((VirtualMachineBootOptionsBootableDiskDevice) val.getBootOrder()[i]).getDeviceKey());
						}
						else if (val.getBootOrder()[i] instanceof VirtualMachineBootOptionsBootableEthernetDevice) {
							bootDevice.setDeviceKey(((VirtualMachineBootOptionsBootableEthernetDevice) val.getBootOrder()[i]).getDeviceKey());
						}
						options.addBootOrder(bootDevice);
					}
				}
				if (    ticket.getApiVersion().compareTo("6.0") >= 0
					 && null != val.getNetworkBootProtocol())
				{
					options.setNetworkBootProtocol(val.getNetworkBootProtocol());
				}
				if (    ticket.getApiVersion().compareTo("6.5") >= 0
					 && null != val.isEfiSecureBootEnabled())
				{
					options.setEfiSecureBootEnabled(val.isEfiSecureBootEnabled());
				}
				// Stored even when no field was set, so the backup always carries a BootOptions
				// message after this step.
				builder.setBootOptions(options);
			}
			// Rebuilds options from the backup, using has checks so fields absent from the backup
			// stay unset in the spec instead of taking protobuf default values.
			@Override
			public void restore(Vm.Config.BootOptions val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				VirtualMachineBootOptions options = new VirtualMachineBootOptions();
				if (val.hasBootDelay()) {
					options.setBootDelay(val.getBootDelay());
				}
				if (val.hasBootRetryDelay()) {
					options.setBootRetryDelay(val.getBootRetryDelay());
				}
				if (val.hasBootRetryEnabled()) {
					options.setBootRetryEnabled(val.getBootRetryEnabled());
				}
				if (val.hasEnterBiosSetup()) {
					options.setEnterBIOSSetup(val.getEnterBiosSetup());
				}
				// The boot order is rebuilt only for a 5.0 or later target and only when the
				// backup holds entries.
				if (    ticket.getApiVersion().compareTo("5.0") >= 0
					 && val.getBootOrderCount() > 0)
				{
					ArrayList<VirtualMachineBootOptionsBootableDevice> bootOrder = new ArrayList<>(val.getBootOrderCount());
					for (int i = 0; i < val.getBootOrderCount(); i++) {
						try {
							// Instantiates the device class by the stored name; a name that cannot
							// be found or instantiated skips that entry, so a three-entry backup
							// with one unknown class restores a two-entry order.
							VirtualMachineBootOptionsBootableDevice bootDevice = (VirtualMachineBootOptionsBootableDevice) Class.forName(val.getBootOrder(i).getType()).newInstance();
							if (bootDevice instanceof VirtualMachineBootOptionsBootableDiskDevice) {
								((VirtualMachineBootOptionsBootableDiskDevice) bootDevice).setDeviceKey(val.getBootOrder(i).getDeviceKey());
							}
							else if (bootDevice instanceof VirtualMachineBootOptionsBootableEthernetDevice) {
								((VirtualMachineBootOptionsBootableEthernetDevice) bootDevice).setDeviceKey(val.getBootOrder(i).getDeviceKey());
							}
							// Devices of classes other than disk and ethernet are added without a
							// key.
							bootOrder.add(bootDevice);
						}
						catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
						}
					}
					// Leaves the order unset when every entry was skipped, instead of setting an
					// empty array.
					if (false == bootOrder.isEmpty()) {
						options.setBootOrder(bootOrder.toArray(new VirtualMachineBootOptionsBootableDevice[0]));
					}
				}
				// Network protocol and secure boot follow the same version gates as replicate.
				if (    ticket.getApiVersion().compareTo("6.0") >= 0
					 && val.hasNetworkBootProtocol())
				{
					options.setNetworkBootProtocol(val.getNetworkBootProtocol());
				}
				if (    ticket.getApiVersion().compareTo("6.5") >= 0
					 && val.hasEfiSecureBootEnabled())
				{
					options.setEfiSecureBootEnabled(val.getEfiSecureBootEnabled());
				}
				// The spec always receives an options object, possibly with no fields set.
				spec.setBootOptions(options);
			}
			// Writes the backed-up BIOS settings as VMX lines: a delay of 5000 gives
			// bios.bootDelay = "5000" and an enabled retry gives bios.bootRetry.enabled = "TRUE".
			// Boot order and network protocol produce no line here.
			@Override
			public void record(Vm.Config.BootOptions val, ArrayList<String> config, OperationTicket ticket) throws ActionException {
				if (val.hasBootDelay()) {
					config.add("bios.bootDelay = \"" + val.getBootDelay() + "\"");
				}
				if (val.hasBootRetryDelay()) {
					config.add("bios.bootRetry.delay = \"" + val.getBootRetryDelay() + "\"");
				}
				if (val.hasBootRetryEnabled()) {
					config.add("bios.bootRetry.enabled = \"" + (val.getBootRetryEnabled() ? "TRUE" : "FALSE") + "\"");
				}
				if (val.hasEnterBiosSetup()) {
					config.add("bios.forceSetupOnce = \"" + (val.getEnterBiosSetup() ? "TRUE" : "FALSE") + "\"");
				}
				// Secure boot is written only for a 6.5 or later ticket, matching restore.
				if (    ticket.getApiVersion().compareTo("6.5") >= 0
					 && val.hasEfiSecureBootEnabled())
				{
					config.add("uefi.secureBoot.enabled = \"" + (val.getEfiSecureBootEnabled() ? "TRUE" : "FALSE") + "\"");
				}
			}
		},
		new VmwareAttributeDescriptor<VirtualMachineConsolePreferences, VirtualMachineConfigSpec, Vm.Config.ConsolePreferences, Vm.Config.Builder>("ConsolePreferences", true) {
			// Console preferences compare equal when all three flags match.
			@Override
			public boolean equals(VirtualMachineConsolePreferences val1, VirtualMachineConsolePreferences val2, OperationTicket ticket) {
				return attributesEqual(val1.isCloseOnPowerOffOrSuspend(), val2.isCloseOnPowerOffOrSuspend())
					&& attributesEqual(val1.isEnterFullScreenOnPowerOn(), val2.isEnterFullScreenOnPowerOn())
					&& attributesEqual(val1.isPowerOnWhenOpened(), val2.isPowerOnWhenOpened());
			}
			// The same three flags, read from the backup and compared through
			// attributesEqualOrDefault.
			@Override
			public boolean backupEquals(Vm.Config.ConsolePreferences val1, VirtualMachineConsolePreferences val2, OperationTicket ticket) {
				return attributesEqualOrDefault(val1.getCloseOnPowerOffOrSuspend(), val2.isCloseOnPowerOffOrSuspend())
					&& attributesEqualOrDefault(val1.getEnterFullScreenOnPowerOn(), val2.isEnterFullScreenOnPowerOn())
					&& attributesEqualOrDefault(val1.getPowerOnWhenOpened(), val2.isPowerOnWhenOpened());
			}
			// Only non-null flags are written, so flags unset on the live VM stay unset in the
			// backup.
			@Override
			public void backup(VirtualMachineConsolePreferences val, Vm.Config.Builder builder, OperationTicket ticket) {
				Vm.Config.ConsolePreferences.Builder console = Vm.Config.ConsolePreferences.newBuilder();
				if (null != val.isPowerOnWhenOpened()) {
					console.setPowerOnWhenOpened(val.isPowerOnWhenOpened());
				}
				if (null != val.isEnterFullScreenOnPowerOn()) {
					console.setEnterFullScreenOnPowerOn(val.isEnterFullScreenOnPowerOn());
				}
				if (null != val.isCloseOnPowerOffOrSuspend()) {
					console.setCloseOnPowerOffOrSuspend(val.isCloseOnPowerOffOrSuspend());
				}
				builder.setConsole(console);
			}
			// Sets only the flags the backup has and always hands the spec a preferences object.
			@Override
			public void restore(Vm.Config.ConsolePreferences val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				VirtualMachineConsolePreferences console = new VirtualMachineConsolePreferences();
				if (val.hasPowerOnWhenOpened()) {
					console.setPowerOnWhenOpened(val.getPowerOnWhenOpened());
				}
				if (val.hasEnterFullScreenOnPowerOn()) {
					console.setEnterFullScreenOnPowerOn(val.getEnterFullScreenOnPowerOn());
				}
				if (val.hasCloseOnPowerOffOrSuspend()) {
					console.setCloseOnPowerOffOrSuspend(val.getCloseOnPowerOffOrSuspend());
				}
				spec.setConsolePreferences(console);
			}
		},
		new VmwareAttributeDescriptor<VirtualMachineAffinityInfo, VirtualMachineConfigSpec, Vm.Config.AffinityInfo, Vm.Config.Builder>("CpuAffinity") {
			// Writes the CPU affinity set only when the live VM has one; with a null set the
			// backup field stays unset.
			@Override
			public void backup(VirtualMachineAffinityInfo val, Vm.Config.Builder builder, OperationTicket ticket) {
				if (null != val.getAffinitySet()) {
					Vm.Config.AffinityInfo.Builder affinity = Vm.Config.AffinityInfo.newBuilder();
					for (int i = 0; i < val.getAffinitySet().length; i++) {
						affinity.addAffinitySet(val.getAffinitySet()[i]);
					}
					builder.setCpuAffinity(affinity);
				}
			}
			// Copies the repeated protobuf ints into a primitive array; an empty backup list
			// yields an empty array, which is still set on the spec.
			private void setCpuAffinity(Vm.Config.AffinityInfo val, VirtualMachineConfigSpec spec) {
				VirtualMachineAffinityInfo affinity = new VirtualMachineAffinityInfo();
				int[] affinitySet = new int[val.getAffinitySetCount()];
				for (int i = 0; i < val.getAffinitySetCount(); i++) {
					affinitySet[i] = val.getAffinitySet(i);
				}
				affinity.setAffinitySet(affinitySet);
				spec.setCpuAffinity(affinity);
			}
			@Override
			public void restore(Vm.Config.AffinityInfo val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Applied only when the ticket reports a full restore; otherwise the spec's CPU
				// affinity is not set by this step.
				if (false == ticket.isFullRestore()) {
					return;
				}
				setCpuAffinity(val, spec);
			}
		},
		new VmwareAttributeDescriptor<ResourceAllocationInfo, VirtualMachineConfigSpec, Vm.Config.ResourceAllocationInfo, Vm.Config.Builder>("CpuAllocation", true) {
			// Equal when expandable flag, limit, overhead limit and reservation match and the
			// shares are null on both sides or equal in count and level.
			@Override
			public boolean equals(ResourceAllocationInfo val1, ResourceAllocationInfo val2, OperationTicket ticket) {
				if (   attributesEqual(val1.isExpandableReservation(), val2.isExpandableReservation())
					&& attributesEqual(val1.getLimit(), val2.getLimit())
					&& attributesEqual(val1.getOverheadLimit(), val2.getOverheadLimit())
					&& attributesEqual(val1.getReservation(), val2.getReservation()))
				{
					// Shares null on only one side counts as different.
					return (null == val1.getShares() && null == val2.getShares())
						|| ( null != val1.getShares()
							&& null != val2.getShares()
							&& attributesEqual(val1.getShares().getShares(), val2.getShares().getShares())
						    && attributesEqual(val1.getShares().getLevel(), val2.getShares().getLevel()));
				}
				return false;
			}
			// Compares only expandable flag, limit, reservation and shares, the fields backup
			// stores; the overhead limit, which backup never writes, is left out.
			@Override
			public boolean backupEquals(Vm.Config.ResourceAllocationInfo val1, ResourceAllocationInfo val2, OperationTicket ticket) {
				if (   attributesEqualOrDefault(val1.getExpandableReservation(), val2.isExpandableReservation())
					&& attributesEqualOrDefault(val1.getLimit(), val2.getLimit())
					&& attributesEqualOrDefault(val1.getReservation(), val2.getReservation()))
				{
					// Levels are compared by lowercased enum name, so SharesLevel.HIGH and the
					// protobuf level high both read as high.
					return (null == val1.getShares() && null == val2.getShares())
						|| ( null != val1.getShares()
							&& null != val2.getShares()
							&& attributesEqualOrDefault(val1.getShares().getShares(), val2.getShares().getShares())
						    && attributesEqualOrDefault(val1.getShares().getLevel().name().toLowerCase(), val2.getShares().getLevel().name().toLowerCase()));
				}
				return false;
			}
			@Override
			public void backup(ResourceAllocationInfo val, Vm.Config.Builder builder, OperationTicket ticket) {
				// Writes reservation, limit, expandable flag and shares when non-null; the
				// overhead limit is not copied.
				Vm.Config.ResourceAllocationInfo.Builder allocation = Vm.Config.ResourceAllocationInfo.newBuilder();
				if (null != val.isExpandableReservation()) {
					allocation.setExpandableReservation(val.isExpandableReservation());
				}
				if (null != val.getLimit()) {
					allocation.setLimit(val.getLimit());
				}
				if (null != val.getReservation()) {
					allocation.setReservation(val.getReservation());
				}
				if (null != val.getShares()) {
					SharesLevel vmwareLevel = val.getShares().getLevel();
					// Starts at custom; LOW, NORMAL and HIGH are mapped to their protobuf names,
					// and any other level, such as CUSTOM, stays custom.
					Vm.SharesInfo.Level backupLevel = Vm.SharesInfo.Level.custom;
				    if (vmwareLevel.equals(SharesLevel.LOW)) {
				    	backupLevel = Vm.SharesInfo.Level.low;
				    }
				    else if (vmwareLevel.equals(SharesLevel.NORMAL)) {
				    	backupLevel = Vm.SharesInfo.Level.normal;
				    }
				    else if (vmwareLevel.equals(SharesLevel.HIGH)) {
				    	backupLevel = Vm.SharesInfo.Level.high;
				    }
					Vm.SharesInfo.Builder shares = Vm.SharesInfo.newBuilder();
					shares.setLevel(backupLevel);
					// The share count is stored alongside the level, so a custom level keeps its
					// explicit number.
					shares.setShares(val.getShares().getShares());
					allocation.setShares(shares);
				}
				builder.setCpuAllocation(allocation);
			}
			@Override
			public void restore(Vm.Config.ResourceAllocationInfo val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Rebuilds the allocation from the fields the backup has; absent fields stay
				// unset.
				ResourceAllocationInfo allocation = new ResourceAllocationInfo();
				if (val.hasExpandableReservation()) {
					allocation.setExpandableReservation(val.getExpandableReservation());
				}
				if (val.hasLimit()) {
					allocation.setLimit(val.getLimit());
				}
				if (val.hasReservation()) {
					allocation.setReservation(val.getReservation());
				}
				if (val.hasShares()) {
					SharesInfo info = new SharesInfo();
					if (val.getShares().hasLevel()) {
						// Four separate tests, of which at most one matches; each protobuf level
						// maps back to the SharesLevel of the same name.
						if (val.getShares().getLevel() == Vm.SharesInfo.Level.low) {
							info.setLevel(SharesLevel.LOW);
						}
						if (val.getShares().getLevel() == Vm.SharesInfo.Level.normal) {
							info.setLevel(SharesLevel.NORMAL);
						}
						if (val.getShares().getLevel() == Vm.SharesInfo.Level.high) {
							info.setLevel(SharesLevel.HIGH);
						}
						if (val.getShares().getLevel() == Vm.SharesInfo.Level.custom) {
							info.setLevel(SharesLevel.CUSTOM);
						}
					}
					// The share count is restored independently of the level.
					if (val.getShares().hasShares()) {
						info.setShares(val.getShares().getShares());
					}
					allocation.setShares(info);
				}
				// The spec always gets an allocation object, possibly empty.
				spec.setCpuAllocation(allocation);
			}
		},
		new VmwareAttributeDescriptor<HostCpuIdInfo[], VirtualMachineConfigSpec, List<Vm.Config.HostCpuIdInfo>, Vm.Config.Builder>("CpuFeatureMask", "CpuFeatureMask", "CpuFeatureMaskList", false) {
			@Override
			public void backup(HostCpuIdInfo[] val, Vm.Config.Builder builder, OperationTicket ticket) {
				// Each non-null feature mask becomes one repeated entry; null elements are
				// skipped, so positions in the backup can differ from those in the live array.
				for (int i = 0; i < val.length; i++) {
					HostCpuIdInfo info = val[i];
					if (null != info) {
						Vm.Config.HostCpuIdInfo.Builder feature = Vm.Config.HostCpuIdInfo.newBuilder();
						if (null != info.getEax()) {
							feature.setEax(info.getEax());
						}
						if (null != info.getEbx()) {
							feature.setEbx(info.getEbx());
						}
						if (null != info.getEcx()) {
							feature.setEcx(info.getEcx());
						}
						if (null != info.getEdx()) {
							feature.setEdx(info.getEdx());
						}
						if (null != info.getVendor()) {
							feature.setVendor(info.getVendor());
						}
						// The level is copied without a null check, unlike the register and vendor
						// strings.
						feature.setLevel(info.getLevel());
						builder.addCpuFeatureMask(feature);
					}
				}
			}
			@Override
			public void restore(List<Vm.Config.HostCpuIdInfo> val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Feature masks are restored only on a full restore.
				if (false == ticket.isFullRestore()) {
					return;
				}
				setCpuFeatureMask(val, spec);
			}
			// Wraps each backed-up CPUID entry in a VirtualMachineCpuIdInfoSpec, keeping backup
			// order; only the fields the backup has are set on the HostCpuIdInfo.
			private void setCpuFeatureMask(List<Vm.Config.HostCpuIdInfo> val, VirtualMachineConfigSpec spec) {
				VirtualMachineCpuIdInfoSpec[] features = new VirtualMachineCpuIdInfoSpec[val.size()];
				int i = 0;
				for (Vm.Config.HostCpuIdInfo id : val) {
					HostCpuIdInfo info = new HostCpuIdInfo();
					if (id.hasEax()) {
						info.setEax(id.getEax());
					}
					if (id.hasEbx()) {
						info.setEbx(id.getEbx());
					}
					if (id.hasEcx()) {
						info.setEcx(id.getEcx());
					}
					if (id.hasEdx()) {
						info.setEdx(id.getEdx());
					}
					if (id.hasVendor()) {
						info.setVendor(id.getVendor());
					}
					if (id.hasLevel()) {
						info.setLevel(id.getLevel());
					}
					features[i] = new VirtualMachineCpuIdInfoSpec();
					// The post-increment stores first and advances after, so n entries fill
					// indices 0 to n-1.
					features[i++].setInfo(info);
				}
				spec.setCpuFeatureMask(features);
			}
		},
		new VmwareAttributeDescriptor<>("CpuHotAddEnabled", true).setVmwareRecordName("vcpu.hotadd"),
		new VmwareAttributeDescriptor<>("CpuHotRemoveEnabled", true).setVmwareRecordName("vcpu.hotremove"),
		new VmwareAttributeDescriptor<VirtualMachineFileInfo, VirtualMachineConfigSpec, Vm.Config.FileInfo, Vm.Config.Builder>("Files") {
			// Both steps do nothing, so VM file locations are neither written to the backup nor
			// applied to a restored spec by this descriptor.
			@Override
			public void backup(VirtualMachineFileInfo val, Vm.Config.Builder builder, OperationTicket ticket) {
			}
			@Override
			public void restore(Vm.Config.FileInfo val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
			}
		},
		new Vmware50AttributeDescriptor<>("Firmware", true).setVmwareRecordName("firmware"),
		new VmwareAttributeDescriptor<VirtualMachineFlagInfo, VirtualMachineConfigSpec, Vm.Config.FlagInfo, Vm.Config.Builder>("Flags", true) {
			// Equal only when every listed flag matches; fault tolerance type joins from 6.0, CBRC
			// from 6.5, and VBS and VVTD from 6.7. On a 6.5 ticket VBS differences are therefore
			// ignored.
			@Override
			public boolean equals(VirtualMachineFlagInfo val1, VirtualMachineFlagInfo val2, OperationTicket ticket) {
				return attributesEqual(val1.isDisableAcceleration(), val2.isDisableAcceleration())
					&& attributesEqual(val1.isDiskUuidEnabled(), val2.isDiskUuidEnabled())
					&& attributesEqual(val1.isEnableLogging(), val2.isEnableLogging())
					&& attributesEqual(val1.getHtSharing(), val2.getHtSharing())
					&& attributesEqual(val1.getMonitorType(), val2.getMonitorType())
					&& attributesEqual(val1.isRecordReplayEnabled(), val2.isRecordReplayEnabled())
					&& attributesEqual(val1.isRunWithDebugInfo(), val2.isRunWithDebugInfo())
					&& attributesEqual(val1.isSnapshotDisabled(), val2.isSnapshotDisabled())
					&& attributesEqual(val1.isSnapshotLocked(), val2.isSnapshotLocked())
					&& attributesEqual(val1.getSnapshotPowerOffBehavior(), val2.getSnapshotPowerOffBehavior())
					&& attributesEqual(val1.isUseToe(), val2.isUseToe())
					&& attributesEqual(val1.getVirtualExecUsage(), val2.getVirtualExecUsage())
					&& attributesEqual(val1.getVirtualMmuUsage(), val2.getVirtualMmuUsage())
					&& (ticket.getApiVersion().compareTo("6.0") < 0 || attributesEqual(val1.getFaultToleranceType(), val2.getFaultToleranceType()))
					&& (ticket.getApiVersion().compareTo("6.5") < 0 || attributesEqual(val1.isCbrcCacheEnabled(), val2.isCbrcCacheEnabled()))
					&& (ticket.getApiVersion().compareTo("6.7") < 0 || attributesEqual(val1.isVbsEnabled(), val2.isVbsEnabled()))
					&& (ticket.getApiVersion().compareTo("6.7") < 0 || attributesEqual(val1.isVvtdEnabled(), val2.isVvtdEnabled()));
			}
			@Override
			public boolean backupEquals(Vm.Config.FlagInfo val1, VirtualMachineFlagInfo val2, OperationTicket ticket) {
				// Same comparison against the backup, leaving out runWithDebugInfo and
				// snapshotDisabled, which backup never writes.
				return attributesEqualOrDefault(val1.getDisableAcceleration(), val2.isDisableAcceleration())
					&& attributesEqualOrDefault(val1.getDiskUuidEnabled(), val2.isDiskUuidEnabled())
					&& attributesEqualOrDefault(val1.getEnableLogging(), val2.isEnableLogging())
					&& attributesEqualOrDefault(val1.getHtSharing(), val2.getHtSharing())
					&& attributesEqualOrDefault(val1.getMonitorType(), val2.getMonitorType())
					&& attributesEqualOrDefault(val1.getRecordReplayEnabled(), val2.isRecordReplayEnabled())
					&& attributesEqualOrDefault(val1.getSnapshotLocked(), val2.isSnapshotLocked())
					&& attributesEqualOrDefault(val1.getSnapshotPowerOffBehavior(), val2.getSnapshotPowerOffBehavior())
					&& attributesEqualOrDefault(val1.getUseToe(), val2.isUseToe())
					&& attributesEqualOrDefault(val1.getVirtualExecUsage(), val2.getVirtualExecUsage())
					&& attributesEqualOrDefault(val1.getVirtualMmuUsage(), val2.getVirtualMmuUsage())
					&& (ticket.getApiVersion().compareTo("6.0") < 0 || attributesEqualOrDefault(val1.getFaultToleranceType(), val2.getFaultToleranceType()))
					&& (ticket.getApiVersion().compareTo("6.5") < 0 || attributesEqualOrDefault(val1.getCbrcCacheEnabled(), val2.isCbrcCacheEnabled()))
					&& (ticket.getApiVersion().compareTo("6.7") < 0 || attributesEqualOrDefault(val1.getVbsEnabled(), val2.isVbsEnabled()))
					&& (ticket.getApiVersion().compareTo("6.7") < 0 || attributesEqualOrDefault(val1.getVvtdEnabled(), val2.isVvtdEnabled()));
			}
			@Override
			public void replicate(VirtualMachineFlagInfo val, VirtualMachineConfigSpec spec, OperationTicket ticket) {
				// Copies each non-null flag into a new object; CBRC is copied only from 6.5 and
				// VBS and VVTD only from 6.7.
				VirtualMachineFlagInfo flags = new VirtualMachineFlagInfo();
				if (null != val.isDisableAcceleration()) {
					flags.setDisableAcceleration(val.isDisableAcceleration());
				}
				if (null != val.isEnableLogging()) {
					flags.setEnableLogging(val.isEnableLogging());
				}
				if (null != val.isUseToe()) {
					flags.setUseToe(val.isUseToe());
				}
				if (null != val.getMonitorType()) {
					flags.setMonitorType(val.getMonitorType());
				}
				if (null != val.getHtSharing()) {
					flags.setHtSharing(val.getHtSharing());
				}
				if (null != val.isSnapshotLocked()) {
					flags.setSnapshotLocked(val.isSnapshotLocked());
				}
				if (null != val.isDiskUuidEnabled()) {
					flags.setDiskUuidEnabled(val.isDiskUuidEnabled());
				}
				if (null != val.getVirtualMmuUsage()) {
					flags.setVirtualMmuUsage(val.getVirtualMmuUsage());
				}
				if (null != val.getVirtualExecUsage()) {
					flags.setVirtualExecUsage(val.getVirtualExecUsage());
				}
				if (null != val.getSnapshotPowerOffBehavior()) {
					flags.setSnapshotPowerOffBehavior(val.getSnapshotPowerOffBehavior());
				}
				if (null != val.isRecordReplayEnabled()) {
					flags.setRecordReplayEnabled(val.isRecordReplayEnabled());
				}
				if (    ticket.getApiVersion().compareTo("6.5") >= 0
					 && null != val.isCbrcCacheEnabled())
				{
					flags.setCbrcCacheEnabled(val.isCbrcCacheEnabled());
				}
				if (    ticket.getApiVersion().compareTo("6.7") >= 0
					 && null != val.isVbsEnabled())
				{
					flags.setVbsEnabled(val.isVbsEnabled());
				}
				if (    ticket.getApiVersion().compareTo("6.7") >= 0
					 && null != val.isVvtdEnabled())
				{
					flags.setVvtdEnabled(val.isVvtdEnabled());
				}
				spec.setFlags(flags);
			}
			@Override
			public void backup(VirtualMachineFlagInfo val, Vm.Config.Builder builder, OperationTicket ticket) {
				// Writes the same flags, with the same version gates, as replicate copies, so
				// every flag restore can set has a backup field.
				Vm.Config.FlagInfo.Builder flags = Vm.Config.FlagInfo.newBuilder();
				if (null != val.isDisableAcceleration()) {
					flags.setDisableAcceleration(val.isDisableAcceleration());
				}
				if (null != val.isEnableLogging()) {
					flags.setEnableLogging(val.isEnableLogging());
				}
				if (null != val.isUseToe()) {
					flags.setUseToe(val.isUseToe());
				}
				if (null != val.getMonitorType()) {
					flags.setMonitorType(val.getMonitorType());
				}
				if (null != val.getHtSharing()) {
					flags.setHtSharing(val.getHtSharing());
				}
				if (null != val.isSnapshotLocked()) {
					flags.setSnapshotLocked(val.isSnapshotLocked());
				}
				if (null != val.isDiskUuidEnabled()) {
					flags.setDiskUuidEnabled(val.isDiskUuidEnabled());
				}
				if (null != val.getVirtualMmuUsage()) {
					flags.setVirtualMmuUsage(val.getVirtualMmuUsage());
				}
				if (null != val.getVirtualExecUsage()) {
					flags.setVirtualExecUsage(val.getVirtualExecUsage());
				}
				if (null != val.getSnapshotPowerOffBehavior()) {
					flags.setSnapshotPowerOffBehavior(val.getSnapshotPowerOffBehavior());
				}
				if (null != val.isRecordReplayEnabled()) {
					flags.setRecordReplayEnabled(val.isRecordReplayEnabled());
				}
				if (    ticket.getApiVersion().compareTo("6.5") >= 0
					 && null != val.isCbrcCacheEnabled()) {
					flags.setCbrcCacheEnabled(val.isCbrcCacheEnabled());
				}
				if (    ticket.getApiVersion().compareTo("6.7") >= 0
					 && null != val.isVbsEnabled()) {
					flags.setVbsEnabled(val.isVbsEnabled());
				}
				if (    ticket.getApiVersion().compareTo("6.7") >= 0
					 && null != val.isVvtdEnabled()) {
					flags.setVvtdEnabled(val.isVvtdEnabled());
				}
				builder.setFlags(flags);
			}
			@Override
			public void restore(Vm.Config.FlagInfo val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Sets only the flags the backup has; the version gates are checked against the
				// restore ticket, so a backup from a 6.7 host restored to a 6.5 target drops VBS
				// and VVTD.
				VirtualMachineFlagInfo flags = new VirtualMachineFlagInfo();
				if (val.hasDisableAcceleration()) {
					flags.setDisableAcceleration(val.getDisableAcceleration());
				}
				if (val.hasEnableLogging()) {
					flags.setEnableLogging(val.getEnableLogging());
				}
				if (val.hasUseToe()) {
					flags.setUseToe(val.getUseToe());
				}
				if (val.hasMonitorType()) {
					flags.setMonitorType(val.getMonitorType());
				}
				if (val.hasHtSharing()) {
					flags.setHtSharing(val.getHtSharing());
				}
				if (val.hasSnapshotLocked()) {
					flags.setSnapshotLocked(val.getSnapshotLocked());
				}
				if (val.hasDiskUuidEnabled()) {
					flags.setDiskUuidEnabled(val.getDiskUuidEnabled());
				}
				if (val.hasVirtualMmuUsage()) {
					flags.setVirtualMmuUsage(val.getVirtualMmuUsage());
				}
				if (val.hasVirtualExecUsage()) {
					flags.setVirtualExecUsage(val.getVirtualExecUsage());
				}
				if (val.hasSnapshotPowerOffBehavior()) {
					flags.setSnapshotPowerOffBehavior(val.getSnapshotPowerOffBehavior());
				}
				if (val.hasRecordReplayEnabled()) {
					flags.setRecordReplayEnabled(val.getRecordReplayEnabled());
				}
				if (    ticket.getApiVersion().compareTo("6.5") >= 0
					 && val.hasCbrcCacheEnabled())
				{
					flags.setCbrcCacheEnabled(val.getCbrcCacheEnabled());
				}
				if (    ticket.getApiVersion().compareTo("6.7") >= 0
					 && val.hasVbsEnabled())
				{
					flags.setVbsEnabled(val.getVbsEnabled());
				}
				if (    ticket.getApiVersion().compareTo("6.7") >= 0
					 && val.hasVvtdEnabled())
				{
					flags.setVvtdEnabled(val.getVvtdEnabled());
				}
				spec.setFlags(flags);
			}
		},
		new Vmware50AttributeDescriptor<>("GuestAutoLockEnabled", true),
		new VmwareAttributeDescriptor<String, VirtualMachineConfigSpec, String, Vm.Config.Builder>("GuestId", true) {
			// Falls back to a generic guest id when the target API version does not know the given one
			private String verifiedGuestId(String val, OperationTicket ticket) {
				if (    (Attribute.LINUX_GUEST_32_VMWARE_API_5_0.contains(val) && ticket.getApiVersion().compareTo("5.0") < 0)
					 || (Attribute.LINUX_GUEST_32_VMWARE_API_5_1.contains(val) && ticket.getApiVersion().compareTo("5.1") < 0)
					 || (Attribute.LINUX_GUEST_32_VMWARE_API_5_5.contains(val) && ticket.getApiVersion().compareTo("5.5") < 0)
					 || (Attribute.LINUX_GUEST_32_VMWARE_API_6_0.contains(val) && ticket.getApiVersion().compareTo("6.0") < 0)
					 || (Attribute.LINUX_GUEST_32_VMWARE_API_6_5.contains(val) && ticket.getApiVersion().compareTo("6.5") < 0)
					 || (Attribute.LINUX_GUEST_32_VMWARE_API_6_7.contains(val) && ticket.getApiVersion().compareTo("6.7") < 0)
					 || (Attribute.LINUX_GUEST_32_VMWARE_API_7_0.contains(val) && ticket.getApiVersion().compareTo("7.0.0.0") < 0)
					 || (Attribute.LINUX_GUEST_32_VMWARE_API_7_0_1.contains(val) && ticket.getApiVersion().compareTo("7.0.1.0") < 0)
					 || (Attribute.LINUX_GUEST_32_VMWARE_API_8_0_0.contains(val) && ticket.getApiVersion().compareTo("8.0.0.0") < 0))
				{
					// The four branches are tried in order, 32-bit Linux first, and the first
					// match picks the generic id.
					val = "otherLinuxGuest";
				}
				else if (   (Attribute.LINUX_GUEST_64_VMWARE_API_5_0.contains(val) && ticket.getApiVersion().compareTo("5.0") < 0)
					     || (Attribute.LINUX_GUEST_64_VMWARE_API_5_1.contains(val) && ticket.getApiVersion().compareTo("5.1") < 0)
						 || (Attribute.LINUX_GUEST_64_VMWARE_API_5_5.contains(val) && ticket.getApiVersion().compareTo("5.5") < 0)
						 || (Attribute.LINUX_GUEST_64_VMWARE_API_6_0.contains(val) && ticket.getApiVersion().compareTo("6.0") < 0)
						 || (Attribute.LINUX_GUEST_64_VMWARE_API_6_5.contains(val) && ticket.getApiVersion().compareTo("6.5") < 0)
						 || (Attribute.LINUX_GUEST_64_VMWARE_API_6_7.contains(val) && ticket.getApiVersion().compareTo("6.7") < 0)
						 || (Attribute.LINUX_GUEST_64_VMWARE_API_7_0.contains(val) && ticket.getApiVersion().compareTo("7.0.0.0") < 0)
						 || (Attribute.LINUX_GUEST_64_VMWARE_API_7_0_1.contains(val) && ticket.getApiVersion().compareTo("7.0.1.0") < 0)
						 || (Attribute.LINUX_GUEST_64_VMWARE_API_8_0_0.contains(val) && ticket.getApiVersion().compareTo("8.0.0.0") < 0))
				{
					// 64-bit Linux ids fall back to the generic 64-bit Linux id.
					val = "otherLinux64Guest";
				}
				else if (   (Attribute.OTHER_GUEST_32_VMWARE_API_5_0.contains(val) && ticket.getApiVersion().compareTo("5.0") < 0)
					     || (Attribute.OTHER_GUEST_32_VMWARE_API_6_0.contains(val) && ticket.getApiVersion().compareTo("6.0") < 0)
						 || (Attribute.OTHER_GUEST_32_VMWARE_API_6_5.contains(val) && ticket.getApiVersion().compareTo("6.5") < 0)
						 || (Attribute.OTHER_GUEST_32_VMWARE_API_6_7.contains(val) && ticket.getApiVersion().compareTo("6.7") < 0)
						 || (Attribute.OTHER_GUEST_32_VMWARE_API_7_0.contains(val) && ticket.getApiVersion().compareTo("7.0.0.0") < 0)
						 || (Attribute.OTHER_GUEST_32_VMWARE_API_7_0_1.contains(val) && ticket.getApiVersion().compareTo("7.0.1.0") < 0)
						 || (Attribute.OTHER_GUEST_32_VMWARE_API_8_0_0.contains(val) && ticket.getApiVersion().compareTo("8.0.0.0") < 0))
				{
					// No 5.1 or 5.5 list exists for 32-bit other guests, so only the thresholds
					// listed in this branch apply.
					val = "otherGuest";
				}
				else if (   (Attribute.OTHER_GUEST_64_VMWARE_API_5_0.contains(val) && ticket.getApiVersion().compareTo("5.0") < 0 )
					     || (Attribute.OTHER_GUEST_64_VMWARE_API_5_5.contains(val) && ticket.getApiVersion().compareTo("5.5") < 0)
						 || (Attribute.OTHER_GUEST_64_VMWARE_API_6_0.contains(val) && ticket.getApiVersion().compareTo("6.0") < 0)
						 || (Attribute.OTHER_GUEST_64_VMWARE_API_6_5.contains(val) && ticket.getApiVersion().compareTo("6.5") < 0)
						 || (Attribute.OTHER_GUEST_64_VMWARE_API_6_7.contains(val) && ticket.getApiVersion().compareTo("6.7") < 0)
						 || (Attribute.OTHER_GUEST_64_VMWARE_API_7_0.contains(val) && ticket.getApiVersion().compareTo("7.0.0.0") < 0)
						 || (Attribute.OTHER_GUEST_64_VMWARE_API_7_0_1.contains(val) && ticket.getApiVersion().compareTo("7.0.1.0") < 0)
						 || (Attribute.OTHER_GUEST_64_VMWARE_API_8_0_0.contains(val) && ticket.getApiVersion().compareTo("8.0.0.0") < 0))
				{
					 // Last fallback, the generic 64-bit other-guest id.
					 val = "otherGuest64";
				}
				return val;
			}
			@Override
			public void replicate(String val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Replication and restore run the same check, so both paths give an older target
				// the same substitute id.
				spec.setGuestId(verifiedGuestId(val, ticket));
			}
			@Override
			public void restore(String val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Restore applies the check against the restore ticket, so a backup from a newer
				// host gets a generic id on an older one.
				spec.setGuestId(verifiedGuestId(val, ticket));
			}
			@Override
			public void record(String val, ArrayList<String> config, OperationTicket ticket) throws ActionException {
				// guest stays null unless a version fallback applies; the four fallback strings
				// equal the GUESTOS_MAP values of the generic ids verifiedGuestId would
				// substitute.
				String guest = null;
				if (    (Attribute.LINUX_GUEST_32_VMWARE_API_5_0.contains(val) && ticket.getApiVersion().compareTo("5.0") < 0)
					 || (Attribute.LINUX_GUEST_32_VMWARE_API_5_1.contains(val) && ticket.getApiVersion().compareTo("5.1") < 0)
					 || (Attribute.LINUX_GUEST_32_VMWARE_API_5_5.contains(val) && ticket.getApiVersion().compareTo("5.5") < 0)
					 || (Attribute.LINUX_GUEST_32_VMWARE_API_6_0.contains(val) && ticket.getApiVersion().compareTo("6.0") < 0)
					 || (Attribute.LINUX_GUEST_32_VMWARE_API_6_5.contains(val) && ticket.getApiVersion().compareTo("6.5") < 0)
					 || (Attribute.LINUX_GUEST_32_VMWARE_API_6_7.contains(val) && ticket.getApiVersion().compareTo("6.7") < 0)
					 || (Attribute.LINUX_GUEST_32_VMWARE_API_7_0.contains(val) && ticket.getApiVersion().compareTo("7.0.0.0") < 0)
					 || (Attribute.LINUX_GUEST_32_VMWARE_API_7_0_1.contains(val) && ticket.getApiVersion().compareTo("7.0.1.0") < 0)
					 || (Attribute.LINUX_GUEST_32_VMWARE_API_8_0_0.contains(val) && ticket.getApiVersion().compareTo("8.0.0.0") < 0)) {
					// Same tests as verifiedGuestId, yielding VMX names directly instead of API
					// ids.
					guest = "otherlinux";
				}
				else if (   (Attribute.LINUX_GUEST_64_VMWARE_API_5_0.contains(val) && ticket.getApiVersion().compareTo("5.0") < 0)
					     || (Attribute.LINUX_GUEST_64_VMWARE_API_5_1.contains(val) && ticket.getApiVersion().compareTo("5.1") < 0)
						 || (Attribute.LINUX_GUEST_64_VMWARE_API_5_5.contains(val) && ticket.getApiVersion().compareTo("5.5") < 0)
						 || (Attribute.LINUX_GUEST_64_VMWARE_API_6_0.contains(val) && ticket.getApiVersion().compareTo("6.0") < 0)
						 || (Attribute.LINUX_GUEST_64_VMWARE_API_6_5.contains(val) && ticket.getApiVersion().compareTo("6.5") < 0)
						 || (Attribute.LINUX_GUEST_64_VMWARE_API_6_7.contains(val) && ticket.getApiVersion().compareTo("6.7") < 0)
						 || (Attribute.LINUX_GUEST_64_VMWARE_API_7_0.contains(val) && ticket.getApiVersion().compareTo("7.0.0.0") < 0)
						 || (Attribute.LINUX_GUEST_64_VMWARE_API_7_0_1.contains(val) && ticket.getApiVersion().compareTo("7.0.1.0") < 0)
						 || (Attribute.LINUX_GUEST_64_VMWARE_API_8_0_0.contains(val) && ticket.getApiVersion().compareTo("8.0.0.0") < 0)) {
					guest = "otherlinux-64";
				}
				else if (   (Attribute.OTHER_GUEST_32_VMWARE_API_5_0.contains(val) && ticket.getApiVersion().compareTo("5.0") < 0)
					     || (Attribute.OTHER_GUEST_32_VMWARE_API_6_0.contains(val) && ticket.getApiVersion().compareTo("6.0") < 0)
						 || (Attribute.OTHER_GUEST_32_VMWARE_API_6_5.contains(val) && ticket.getApiVersion().compareTo("6.5") < 0)
						 || (Attribute.OTHER_GUEST_32_VMWARE_API_6_7.contains(val) && ticket.getApiVersion().compareTo("6.7") < 0)
						 || (Attribute.OTHER_GUEST_32_VMWARE_API_7_0.contains(val) && ticket.getApiVersion().compareTo("7.0.0.0") < 0)
						 || (Attribute.OTHER_GUEST_32_VMWARE_API_7_0_1.contains(val) && ticket.getApiVersion().compareTo("7.0.1.0") < 0)
						 || (Attribute.OTHER_GUEST_32_VMWARE_API_8_0_0.contains(val) && ticket.getApiVersion().compareTo("8.0.0.0") < 0)) {
					guest = "other";
				}
				else if (   (Attribute.OTHER_GUEST_64_VMWARE_API_5_0.contains(val) && ticket.getApiVersion().compareTo("5.0") < 0 )
					     || (Attribute.OTHER_GUEST_64_VMWARE_API_5_5.contains(val) && ticket.getApiVersion().compareTo("5.5") < 0)
						 || (Attribute.OTHER_GUEST_64_VMWARE_API_6_0.contains(val) && ticket.getApiVersion().compareTo("6.0") < 0)
						 || (Attribute.OTHER_GUEST_64_VMWARE_API_6_5.contains(val) && ticket.getApiVersion().compareTo("6.5") < 0)
						 || (Attribute.OTHER_GUEST_64_VMWARE_API_6_7.contains(val) && ticket.getApiVersion().compareTo("6.7") < 0)
						 || (Attribute.OTHER_GUEST_64_VMWARE_API_7_0.contains(val) && ticket.getApiVersion().compareTo("7.0.0.0") < 0)
						 || (Attribute.OTHER_GUEST_64_VMWARE_API_7_0_1.contains(val) && ticket.getApiVersion().compareTo("7.0.1.0") < 0)
						 || (Attribute.OTHER_GUEST_64_VMWARE_API_8_0_0.contains(val) && ticket.getApiVersion().compareTo("8.0.0.0") < 0)) {
					 guest = "other-64";
				}
				// No fallback applied, so the id is translated through GUESTOS_MAP; ubuntu64Guest,
				// for example, gives ubuntu-64.
				if (null == guest) {
					guest = Attribute.GUESTOS_MAP.get(val);
					if (null == guest) {
						// Ids with no map entry, including a null id, are written as other.
						guest = "other";
					}
				}
				// vmwareRecordName is guestOS, set just below, so the line reads guestOS =
				// "ubuntu-64".
				config.add(vmwareRecordName + " = \"" + guest + "\"");
			}
		}.setVmwareRecordName("guestOS"),
		new VmwareAttributeDescriptor<String, VirtualMachineConfigSpec, String, Vm.Config.Builder>("InstanceUuid") {
			// The instance UUID is set only on a full restore; otherwise this step leaves it unset
			// in the spec.
			@Override
			public void restore(String val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				if (ticket.isFullRestore()) {
					spec.setInstanceUuid(val);
				}
			}
			@Override
			public void record(String val, ArrayList<String> config, OperationTicket ticket) throws ActionException {
				if (ticket.isFullRestore()) {
					// Dashes become spaces, e.g. aaaa-bbbb becomes aaaa bbbb, on a vc.uuid line;
					// nothing is written unless the restore is full.
					config.add("vc.uuid = \"" + val.replace('-', ' ') + "\"");
				}
			}
		},
		new VmwareAttributeDescriptor<String, VirtualMachineConfigSpec, String, Vm.Config.Builder>("LocationId") {
			// Backup values go through the inherited replicate step, the same one used for live
			// values.
			@Override
			public void replicateFromBackup(String val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				super.replicate(val, spec, ticket);
			}
			@Override
			public void restore(String val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// The location id is restored only on a full restore.
				if (ticket.isFullRestore()) {
					spec.setLocationId(val);
				}
			}
			@Override
			public void record(String val, ArrayList<String> config, OperationTicket ticket) throws ActionException {
				if (ticket.isFullRestore()) {
					// Written as uuid.location with dashes replaced by spaces, like the other UUID
					// records.
					config.add("uuid.location = \"" + val.replace('-', ' ') + "\"");
				}
			}
		},
		new Vmware50AttributeDescriptor<ManagedByInfo, VirtualMachineConfigSpec, Vm.Config.ManagedByInfo, Vm.Config.Builder>("ManagedBy", true) {
			// Equal when extension key and type both match.
			@Override
			public boolean equals(ManagedByInfo val1, ManagedByInfo val2, OperationTicket ticket) {
				return attributesEqual(val1.getExtensionKey(), val2.getExtensionKey())
					&& attributesEqual(val1.getType(), val2.getType());
			}
			@Override
			public boolean backupEquals(Vm.Config.ManagedByInfo val1, ManagedByInfo val2, OperationTicket ticket) {
				return attributesEqualOrDefault(val1.getExtensionKey(), val2.getExtensionKey())
					&& attributesEqualOrDefault(val1.getType(), val2.getType());
			}
			@Override
			public void backup(ManagedByInfo val, Vm.Config.Builder builder, OperationTicket ticket) {
				// Writes type and extension key only when non-null.
				Vm.Config.ManagedByInfo.Builder managed = Vm.Config.ManagedByInfo.newBuilder();
				if (null != val.getType()) {
					managed.setType(val.getType());
				}
				if (null != val.getExtensionKey()) {
					managed.setExtensionKey(val.getExtensionKey());
				}
				builder.setManagedBy(managed);
			}
			@Override
			public void restore(Vm.Config.ManagedByInfo val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Always sets a ManagedByInfo on the spec, even when the backup has neither field.
				ManagedByInfo managed = new ManagedByInfo();
				if (val.hasType()) {
					managed.setType(val.getType());
				}
				if (val.hasExtensionKey()) {
					managed.setExtensionKey(val.getExtensionKey());
				}
				spec.setManagedBy(managed);
			}
		},
		new Vmware50AttributeDescriptor<>("MaxMksConnections", true),
		new VmwareAttributeDescriptor<VirtualMachineAffinityInfo, VirtualMachineConfigSpec, Vm.Config.AffinityInfo, Vm.Config.Builder>("MemoryAffinity") {
			// Same pattern as CpuAffinity: nothing is written when the live affinity set is null.
			@Override
			public void backup(VirtualMachineAffinityInfo val, Vm.Config.Builder builder, OperationTicket ticket) {
				if (null != val.getAffinitySet()) {
					Vm.Config.AffinityInfo.Builder affinity = Vm.Config.AffinityInfo.newBuilder();
					for (int i = 0; i < val.getAffinitySet().length; i++) {
						affinity.addAffinitySet(val.getAffinitySet()[i]);
					}
					builder.setMemoryAffinity(affinity);
				}
			}
			@Override
			public void restore(Vm.Config.AffinityInfo val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Memory affinity is applied only on a full restore.
				if (false == ticket.isFullRestore()) {
					return;
				}
				VirtualMachineAffinityInfo affinity = new VirtualMachineAffinityInfo();
				// Sized from the backup's repeated count, so an empty list sets an empty affinity
				// set.
				int[] affinitySet = new int[val.getAffinitySetCount()];
				for (int i = 0; i < val.getAffinitySetCount(); i++) {
					affinitySet[i] = val.getAffinitySet(i);
				}
				affinity.setAffinitySet(affinitySet);
				spec.setMemoryAffinity(affinity);
			}
		},
		new VmwareAttributeDescriptor<ResourceAllocationInfo, VirtualMachineConfigSpec, Vm.Config.ResourceAllocationInfo, Vm.Config.Builder>("MemoryAllocation", true) {
			// Same rules as CpuAllocation.equals, applied to the memory allocation.
			@Override
			public boolean equals(ResourceAllocationInfo val1, ResourceAllocationInfo val2, OperationTicket ticket) {
				if (   attributesEqual(val1.isExpandableReservation(), val2.isExpandableReservation())
					&& attributesEqual(val1.getLimit(), val2.getLimit())
					&& attributesEqual(val1.getOverheadLimit(), val2.getOverheadLimit())
					&& attributesEqual(val1.getReservation(), val2.getReservation()))
				{
					return (null == val1.getShares() && null == val2.getShares())
						|| (   null != val1.getShares()
							&& null != val2.getShares()
							&& attributesEqual(val1.getShares().getShares(), val2.getShares().getShares())
						    && attributesEqual(val1.getShares().getLevel(), val2.getShares().getLevel()));
				}
				return false;
			}
			@Override
			public boolean backupEquals(Vm.Config.ResourceAllocationInfo val1, ResourceAllocationInfo val2, OperationTicket ticket) {
				// The overhead limit is again left out, because backup does not store it.
				if (   attributesEqualOrDefault(val1.getExpandableReservation(), val2.isExpandableReservation())
					&& attributesEqualOrDefault(val1.getLimit(), val2.getLimit())
					&& attributesEqualOrDefault(val1.getReservation(), val2.getReservation()))
				{
					return (null == val1.getShares() && null == val2.getShares())
						|| (   null != val1.getShares()
							&& null != val2.getShares()
							&& attributesEqualOrDefault(val1.getShares().getShares(), val2.getShares().getShares())
						    && attributesEqualOrDefault(val1.getShares().getLevel().name().toLowerCase(), val2.getShares().getLevel().name().toLowerCase()));
				}
				return false;
			}
			@Override
			public void backup(ResourceAllocationInfo val, Vm.Config.Builder builder, OperationTicket ticket) {
				// Same conversion as CpuAllocation.backup, written to the memory allocation field.
				Vm.Config.ResourceAllocationInfo.Builder allocation = Vm.Config.ResourceAllocationInfo.newBuilder();
				if (null != val.isExpandableReservation()) {
					allocation.setExpandableReservation(val.isExpandableReservation());
				}
				if (null != val.getLimit()) {
					allocation.setLimit(val.getLimit());
				}
				if (null != val.getReservation()) {
					allocation.setReservation(val.getReservation());
				}
				if (null != val.getShares()) {
					SharesLevel vmwareLevel = val.getShares().getLevel();
					// Levels other than LOW, NORMAL and HIGH are stored as custom.
					Vm.SharesInfo.Level backupLevel = Vm.SharesInfo.Level.custom;
				    if (vmwareLevel.equals(SharesLevel.LOW)) {
				    	backupLevel = Vm.SharesInfo.Level.low;
				    }
				    else if (vmwareLevel.equals(SharesLevel.NORMAL)) {
				    	backupLevel = Vm.SharesInfo.Level.normal;
				    }
				    else if (vmwareLevel.equals(SharesLevel.HIGH)) {
				    	backupLevel = Vm.SharesInfo.Level.high;
				    }
					Vm.SharesInfo.Builder shares = Vm.SharesInfo.newBuilder();
					shares.setLevel(backupLevel);
					shares.setShares(val.getShares().getShares());
					allocation.setShares(shares);
				}
				builder.setMemoryAllocation(allocation);
			}
			@Override
			public void restore(Vm.Config.ResourceAllocationInfo val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Rebuilds the memory allocation, setting only fields the backup has.
				ResourceAllocationInfo allocation = new ResourceAllocationInfo();
				if (val.hasExpandableReservation()) {
					allocation.setExpandableReservation(val.getExpandableReservation());
				}
				if (val.hasLimit()) {
					allocation.setLimit(val.getLimit());
				}
				if (val.hasReservation()) {
					allocation.setReservation(val.getReservation());
				}
				if (val.hasShares()) {
					SharesInfo info = new SharesInfo();
					if (val.getShares().hasLevel()) {
						if (val.getShares().getLevel() == Vm.SharesInfo.Level.low) {
							info.setLevel(SharesLevel.LOW);
						}
						if (val.getShares().getLevel() == Vm.SharesInfo.Level.normal) {
							info.setLevel(SharesLevel.NORMAL);
						}
						if (val.getShares().getLevel() == Vm.SharesInfo.Level.high) {
							info.setLevel(SharesLevel.HIGH);
						}
						if (val.getShares().getLevel() == Vm.SharesInfo.Level.custom) {
							info.setLevel(SharesLevel.CUSTOM);
						}
					}
					if (val.getShares().hasShares()) {
						info.setShares(val.getShares().getShares());
					}
					allocation.setShares(info);
				}
				spec.setMemoryAllocation(allocation);
			}
		},
		new VmwareAttributeDescriptor<>("MemoryHotAddEnabled", true).setVmwareRecordName("mem.hotadd"),
		new Vmware50AttributeDescriptor<Boolean, VirtualMachineConfigSpec, Boolean, Vm.Config.Builder>("MemoryReservationLockedToMax", true) {
			// Always writes false whatever the source value, so replication from a live VM turns
			// the reservation lock off.
			@Override
			public void replicate(Boolean val, VirtualMachineConfigSpec spec, OperationTicket ticket) {
				spec.setMemoryReservationLockedToMax(false);
			}
			@Override
			public void replicateFromBackup(Boolean val, VirtualMachineConfigSpec virtualMachineConfigSpec, OperationTicket ticket) throws ActionException {
				// The backup path forces false as well.
				virtualMachineConfigSpec.setMemoryReservationLockedToMax(false);
			}
		},
		new VmwareAttributeDescriptor<String, VirtualMachineConfigSpec, String, Vm.Config.Builder>("Name", false) {
			// Empty restore: the backed-up VM name is not applied by this descriptor.
			@Override
			public void restore(String val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
			}
		},
		new VmwareAttributeDescriptor<VirtualMachineNetworkShaperInfo, VirtualMachineConfigSpec, Vm.Config.NetworkShaperInfo, Vm.Config.Builder>("NetworkShaper", true) {
			@Override
			public boolean equals(VirtualMachineNetworkShaperInfo val1, VirtualMachineNetworkShaperInfo val2, OperationTicket ticket) {
				// From API 5.5 the shaper is treated as equal without being examined, matching
				// replicate and restore, which skip it there; below 5.5 all four fields count.
				if (ticket.getApiVersion().compareTo("5.5") >= 0) {
					return true;
				}
				return attributesEqual(val1.getAverageBps(), val2.getAverageBps())
					&& attributesEqual(val1.getBurstSize(), val2.getBurstSize())
					&& attributesEqual(val1.isEnabled(), val2.isEnabled())
					&& attributesEqual(val1.getPeakBps(), val2.getPeakBps());
			}
			@Override
			public boolean backupEquals(Vm.Config.NetworkShaperInfo val1, VirtualMachineNetworkShaperInfo val2, OperationTicket ticket) {
				// Same 5.5 cut-off on the backup side.
				if (ticket.getApiVersion().compareTo("5.5") >= 0) {
					return true;
				}
				return attributesEqualOrDefault(val1.getAverageBps(), val2.getAverageBps())
					&& attributesEqualOrDefault(val1.getBurstSize(), val2.getBurstSize())
					&& attributesEqualOrDefault(val1.getEnabled(), val2.isEnabled())
					&& attributesEqualOrDefault(val1.getPeakBps(), val2.getPeakBps());
			}
			@Override
			public void replicate(VirtualMachineNetworkShaperInfo val, VirtualMachineConfigSpec spec, OperationTicket ticket) {
				if (ticket.getApiVersion().compareTo("5.5") >= 0) {
					// Nothing is set from 5.5 on; below it the live shaper object is handed to the
					// spec as it is.
					return;
				}
				spec.setNetworkShaper(val);
			}
			@Override
			public void backup(VirtualMachineNetworkShaperInfo val, Vm.Config.Builder builder, OperationTicket ticket) {
				// Backup writes the four shaper fields regardless of API version; only the
				// comparisons, replicate and restore apply the 5.5 cut-off.
				Vm.Config.NetworkShaperInfo.Builder shaper = Vm.Config.NetworkShaperInfo.newBuilder();
				if (null != val.isEnabled()) {
					shaper.setEnabled(val.isEnabled());
				}
				if (null != val.getAverageBps()) {
					shaper.setAverageBps(val.getAverageBps());
				}
				if (null != val.getBurstSize()) {
					shaper.setBurstSize(val.getBurstSize());
				}
				if (null != val.getPeakBps()) {
					shaper.setPeakBps(val.getPeakBps());
				}
				builder.setNetworkShaper(shaper);
			}
			@Override
			public void restore(Vm.Config.NetworkShaperInfo val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Restoring to a 5.5 or later target sets no shaper.
				if (ticket.getApiVersion().compareTo("5.5") >= 0) {
					return;
				}
				VirtualMachineNetworkShaperInfo shaper = new VirtualMachineNetworkShaperInfo();
				if (val.hasEnabled()) {
					shaper.setEnabled(val.getEnabled());
				}
				if (val.hasAverageBps()) {
					shaper.setAverageBps(val.getAverageBps());
				}
				if (val.hasBurstSize()) {
					shaper.setBurstSize(val.getBurstSize());
				}
				if (val.hasPeakBps()) {
					shaper.setPeakBps(val.getPeakBps());
				}
				spec.setNetworkShaper(shaper);
			}
		},
		new VmwareAttributeDescriptor<Short, VirtualMachineConfigSpec, Integer, Vm.Config.Builder>("NpivDesiredNodeWwns") {
			// The backup holds an Integer and the spec takes a short; shortValue keeps the low 16
			// bits, so 70000 would become 4464. Applied on a full restore only.
			@Override
			public void restore(Integer val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				if (ticket.isFullRestore()) {
					spec.setNpivDesiredNodeWwns(val.shortValue());
				}
			}
		},
		new VmwareAttributeDescriptor<Short, VirtualMachineConfigSpec, Integer, Vm.Config.Builder>("NpivDesiredPortWwns") {
			// Same narrowing and full-restore rule for the desired port WWN count.
			@Override
			public void restore(Integer val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				if (ticket.isFullRestore()) {
					spec.setNpivDesiredPortWwns(val.shortValue());
				}
			}
		},
		new VmwareAttributeDescriptor<long[], VirtualMachineConfigSpec, List<Long>, Vm.Config.Builder>("NpivNodeWorldWideName", "NpivNodeWorldWideName", "NpivNodeWorldWideNameList", false) {
			// The backup name NpivNodeWorldWideNameList targets the repeated field's list
			// accessor; each long is appended in order.
			@Override
			public void backup(long[] vals, Vm.Config.Builder builder, OperationTicket ticket) {
				for (long val : vals) {
					builder.addNpivNodeWorldWideName(val);
				}
			}
			@Override
			public void restore(List<Long> vals, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Skipped unless the restore is full and the backup holds at least one name, so an
				// empty list never sets an empty array on the spec.
				if (ticket.isFullRestore() && vals.size() > 0) {
					setNpivNodeWorldWideName(vals, spec);
				}
			}
			// Unboxes the list into the primitive array the spec setter takes.
			private void setNpivNodeWorldWideName(List<Long> vals, VirtualMachineConfigSpec spec) {
				long[] values = new long[vals.size()];
				int i = 0;
				for (Long val : vals) {
					values[i++] = val;
				}
				spec.setNpivNodeWorldWideName(values);
			}
		},
		new VmwareAttributeDescriptor<Boolean, VirtualMachineConfigSpec, Boolean, Vm.Config.Builder>("NpivOnNonRdmDisks", false) {
			@Override
			public void restore(Boolean val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				if (ticket.isFullRestore()) {
					spec.setNpivOnNonRdmDisks(val);
				}
			}
		},
		new VmwareAttributeDescriptor<long[], VirtualMachineConfigSpec, List<Long>, Vm.Config.Builder>("NpivPortWorldWideName", "NpivPortWorldWideName", "NpivPortWorldWideNameList", false) {
			@Override
			public void backup(long[] vals, Vm.Config.Builder builder, OperationTicket ticket) {
				// Port names are appended the same way as node names.
				for (long val : vals) {
					builder.addNpivPortWorldWideName(val);
				}
			}
			@Override
			public void restore(List<Long> vals, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Same full-restore and non-empty rule as the node names, with the conversion
				// written inline.
				if (ticket.isFullRestore() && vals.size() > 0) {
					long[] values = new long[vals.size()];
					int i = 0;
					for (Long val : vals) {
						values[i++] = val;
					}
					spec.setNpivPortWorldWideName(values);
				}
			}
		},
		new VmwareAttributeDescriptor<Boolean, VirtualMachineConfigSpec, Boolean, Vm.Config.Builder>("NpivTemporaryDisabled", false) {
			@Override
			public void backup(Boolean val, Vm.Config.Builder builder, OperationTicket ticket) {
				// Stored only when the builder already holds a desired node or port WWN count, so
				// it depends on those entries having been backed up first; VM_ATTRIBUTES lists
				// both before this one.
				if (   builder.hasNpivDesiredNodeWwns()
					|| builder.hasNpivDesiredPortWwns()) {
					builder.setNpivTemporaryDisabled(val);
				}
			}
			@Override
			public void restore(Boolean val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Full restore only.
				if (ticket.isFullRestore()) {
					spec.setNpivTemporaryDisabled(val);
				}
			}
		},
		new VmwareAttributeDescriptor<String, VirtualMachineConfigSpec, String, Vm.Config.Builder>("NpivWorldWideNameOp") {
			@Override
			public void restore(String val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Full restore only, like the other NPIV entries.
				if (ticket.isFullRestore()) {
					spec.setNpivWorldWideNameOp(val);
				}
			}
		},
		new VmwareAttributeDescriptor<String, VirtualMachineConfigSpec, String, Vm.Config.Builder>("NpivWorldWideNameType") {
			@Override
			public void restore(String val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Full restore only.
				if (ticket.isFullRestore()) {
					spec.setNpivWorldWideNameType(val);
				}
			}
		},
		new VmwareAttributeDescriptor<VirtualMachineDefaultPowerOpInfo, VirtualMachineConfigSpec, Vm.Config.DefaultPowerOpInfo, Vm.Config.Builder>("DefaultPowerOps", "PowerOpInfo", "DefaultPowerOps", true) {
			// The second name, PowerOpInfo, matches the spec setter that restore and replicate
			// call. Equal when all seven power-op fields match.
			@Override
			public boolean equals(VirtualMachineDefaultPowerOpInfo val1, VirtualMachineDefaultPowerOpInfo val2, OperationTicket ticket) {
				return attributesEqual(val1.getDefaultPowerOffType(), val2.getDefaultPowerOffType())
					&& attributesEqual(val1.getDefaultResetType(), val2.getDefaultResetType())
					&& attributesEqual(val1.getDefaultSuspendType(), val2.getDefaultSuspendType())
					&& attributesEqual(val1.getPowerOffType(), val2.getPowerOffType())
					&& attributesEqual(val1.getResetType(), val2.getResetType())
					&& attributesEqual(val1.getStandbyAction(), val2.getStandbyAction())
					&& attributesEqual(val1.getSuspendType(), val2.getSuspendType());
			}
			@Override
			public boolean backupEquals(Vm.Config.DefaultPowerOpInfo val1, VirtualMachineDefaultPowerOpInfo val2, OperationTicket ticket) {
				return attributesEqualOrDefault(val1.getDefaultPowerOffType(), val2.getDefaultPowerOffType())
					&& attributesEqualOrDefault(val1.getDefaultResetType(), val2.getDefaultResetType())
					&& attributesEqualOrDefault(val1.getDefaultSuspendType(), val2.getDefaultSuspendType())
					&& attributesEqualOrDefault(val1.getPowerOffType(), val2.getPowerOffType())
					&& attributesEqualOrDefault(val1.getResetType(), val2.getResetType())
					&& attributesEqualOrDefault(val1.getStandbyAction(), val2.getStandbyAction())
					&& attributesEqualOrDefault(val1.getSuspendType(), val2.getSuspendType());
			}
			@Override
			public void backup(VirtualMachineDefaultPowerOpInfo val, Vm.Config.Builder builder, OperationTicket ticket) {
				// Each of the seven fields is written only when non-null.
				Vm.Config.DefaultPowerOpInfo.Builder info = Vm.Config.DefaultPowerOpInfo.newBuilder();
				if (null != val.getDefaultPowerOffType()) {
					info.setDefaultPowerOffType(val.getDefaultPowerOffType());
				}
				if (null != val.getDefaultResetType()) {
					info.setDefaultResetType(val.getDefaultResetType());
				}
				if (null != val.getDefaultSuspendType()) {
					info.setDefaultSuspendType(val.getDefaultSuspendType());
				}
				if (null != val.getPowerOffType()) {
					info.setPowerOffType(val.getPowerOffType());
				}
				if (null != val.getResetType()) {
					info.setResetType(val.getResetType());
				}
				if (null != val.getSuspendType()) {
					info.setSuspendType(val.getSuspendType());
				}
				if (null != val.getStandbyAction()) {
					info.setStandbyAction(val.getStandbyAction());
				}
				builder.setDefaultPowerOps(info);
			}
			@Override
			public void restore(Vm.Config.DefaultPowerOpInfo val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Restored into the spec's power-op info, setting only fields the backup has.
				VirtualMachineDefaultPowerOpInfo info = new VirtualMachineDefaultPowerOpInfo();
				if (val.hasDefaultPowerOffType()) {
					info.setDefaultPowerOffType(val.getDefaultPowerOffType());
				}
				if (val.hasDefaultResetType()) {
					info.setDefaultResetType(val.getDefaultResetType());
				}
				if (val.hasDefaultSuspendType()) {
					info.setDefaultSuspendType(val.getDefaultSuspendType());
				}
				if (val.hasPowerOffType()) {
					info.setPowerOffType(val.getPowerOffType());
				}
				if (val.hasResetType()) {
					info.setResetType(val.getResetType());
				}
				if (val.hasSuspendType()) {
					info.setSuspendType(val.getSuspendType());
				}
				if (val.hasStandbyAction()) {
					info.setStandbyAction(val.getStandbyAction());
				}
				spec.setPowerOpInfo(info);
			}
			@Override
			public void replicate(VirtualMachineDefaultPowerOpInfo val, VirtualMachineConfigSpec virtualMachineConfigSpec, OperationTicket ticket) throws ActionException {
				// The live value is handed to the spec unchanged.
				virtualMachineConfigSpec.setPowerOpInfo(val);
			}
			@Override
			public void record(Vm.Config.DefaultPowerOpInfo val, ArrayList<String> config, OperationTicket ticket) throws ActionException {
                // Writes powerType lines for power-off, reset, suspend and standby; the three
                // default-type fields get no VMX line.
                if (val.hasPowerOffType()) {
                    config.add("powerType.powerOff = \"" + val.getPowerOffType() + "\"");
                }
                if (val.hasResetType()) {
                    config.add("powerType.reset = \"" + val.getResetType() + "\"");
                }
                if (val.hasSuspendType()) {
                    config.add("powerType.suspend = \"" + val.getSuspendType() + "\"");
                }
                if (val.hasStandbyAction()) {
                    config.add("powerType.standBy = \"" + val.getStandbyAction() + "\"");
                }
            }
		},
		new VmwareAttributeDescriptor<>("SwapPlacement", true),
		new VmwareAttributeDescriptor<ToolsConfigInfo, VirtualMachineConfigSpec, Vm.Config.ToolsConfigInfo, Vm.Config.Builder>("Tools", true) {
			@Override
			public void replicate(ToolsConfigInfo val, VirtualMachineConfigSpec spec, OperationTicket ticket) {
				// Clears fields the target API lacks on the source object itself before passing
				// that same object to the spec: install type below 6.5 and sync-time-allowed below
				// 7.0.1.0. The caller's ToolsConfigInfo is therefore modified.
				if (ticket.getApiVersion().compareTo("6.5") < 0) {
					val.setToolsInstallType(null);
				}
				if (ticket.getApiVersion().compareTo("7.0.1.0") < 0) {
					val.setSyncTimeWithHostAllowed(null);
				}
				spec.setTools(val);
			}
			@Override
			public boolean equals(ToolsConfigInfo val1, ToolsConfigInfo val2, OperationTicket ticket) {
				// Nine fields are always compared, including the tools version; install type joins
				// from 6.5 and sync-time-allowed from 7.0.1.0.
				boolean val = attributesEqual(val1.isAfterPowerOn(), val2.isAfterPowerOn())
					       && attributesEqual(val1.isAfterResume(), val2.isAfterResume())
					       && attributesEqual(val1.isBeforeGuestReboot(), val2.isBeforeGuestReboot())
					       && attributesEqual(val1.isBeforeGuestShutdown(), val2.isBeforeGuestShutdown())
					       && attributesEqual(val1.isBeforeGuestStandby(), val2.isBeforeGuestStandby())
					       && attributesEqual(val1.getPendingCustomization(), val2.getPendingCustomization())
					       && attributesEqual(val1.isSyncTimeWithHost(), val2.isSyncTimeWithHost())
					       && attributesEqual(val1.getToolsUpgradePolicy(), val2.getToolsUpgradePolicy())
					       && attributesEqual(val1.getToolsVersion(), val2.getToolsVersion());
				if (ticket.getApiVersion().compareTo("6.5") >= 0) {
					val = val && attributesEqual(val1.getToolsInstallType(), val2.getToolsInstallType());
				}
				if (ticket.getApiVersion().compareTo("7.0.1.0") >= 0) {
					val = val && attributesEqual(val1.isSyncTimeWithHostAllowed(), val2.isSyncTimeWithHostAllowed());
				}
				return val;
			}
			@Override
			public boolean backupEquals(Vm.Config.ToolsConfigInfo val1, ToolsConfigInfo val2, OperationTicket ticket) {
				// The backup comparison covers the same always-compared fields except the tools
				// version.
				boolean val = attributesEqualOrDefault(val1.getAfterPowerOn(), val2.isAfterPowerOn())
				            && attributesEqualOrDefault(val1.getAfterResume(), val2.isAfterResume())
		                    && attributesEqualOrDefault(val1.getBeforeGuestReboot(), val2.isBeforeGuestReboot())
		                    && attributesEqualOrDefault(val1.getBeforeGuestShutdown(), val2.isBeforeGuestShutdown())
		                    && attributesEqualOrDefault(val1.getBeforeGuestStandby(), val2.isBeforeGuestStandby())
		                    && attributesEqualOrDefault(val1.getPendingCustomization(), val2.getPendingCustomization())
		                    && attributesEqualOrDefault(val1.getSyncTimeWithHost(), val2.isSyncTimeWithHost())
		                    && attributesEqualOrDefault(val1.getToolsUpgradePolicy(), val2.getToolsUpgradePolicy());

				if (ticket.getApiVersion().compareTo("6.5") >= 0) {
					val = val && attributesEqualOrDefault(val1.getToolsInstallType(), val2.getToolsInstallType());
				}
				if (ticket.getApiVersion().compareTo("7.0.1.0") >= 0) {
					val = val && attributesEqualOrDefault(val1.getSyncTimeWithHostAllowed(), val2.isSyncTimeWithHostAllowed());
				}
				return val;
			}
			@Override
			public void backup(ToolsConfigInfo val, Vm.Config.Builder builder, OperationTicket ticket) {
				// Writes every non-null field, including install type, customization key and
				// sync-time-allowed, without version checks; restore applies the gates instead.
				Vm.Config.ToolsConfigInfo.Builder info = Vm.Config.ToolsConfigInfo.newBuilder();
				if (null != val.isAfterPowerOn()) {
					info.setAfterPowerOn(val.isAfterPowerOn());
				}
				if (null != val.isAfterResume()) {
					info.setAfterResume(val.isAfterResume());
				}
				if (null != val.isBeforeGuestReboot()) {
					info.setBeforeGuestReboot(val.isBeforeGuestReboot());
				}
				if (null != val.isBeforeGuestShutdown()) {
					info.setBeforeGuestShutdown(val.isBeforeGuestShutdown());
				}
				if (null != val.isBeforeGuestStandby()) {
					info.setBeforeGuestStandby(val.isBeforeGuestStandby());
				}
				if (null != val.isSyncTimeWithHost()) {
					info.setSyncTimeWithHost(val.isSyncTimeWithHost());
				}
				if (null != val.getPendingCustomization()) {
					info.setPendingCustomization(val.getPendingCustomization());
				}
				if (null != val.getToolsUpgradePolicy()) {
					info.setToolsUpgradePolicy(val.getToolsUpgradePolicy());
				}
				if (null != val.getToolsVersion()) {
					info.setToolsVersion(val.getToolsVersion());
				}
				if (null != val.getToolsInstallType()) {
					info.setToolsInstallType(val.getToolsInstallType());
				}
				if (null != val.getCustomizationKeyId()) {
					// The customization key is copied with its provider id only when both the
					// provider and its id are non-null.
					Vm.CryptoKeyId.Builder crypto = Vm.CryptoKeyId.newBuilder();
					crypto.setKeyId(val.getCustomizationKeyId().getKeyId());
					if (   null != val.getCustomizationKeyId().getProviderId()
						&& null != val.getCustomizationKeyId().getProviderId().getId()) {
						crypto.setProviderId(val.getCustomizationKeyId().getProviderId().getId());
					}
					info.setCustomizationKeyId(crypto);
				}
				if (null != val.isSyncTimeWithHostAllowed()) {
					info.setSyncTimeWithHostAllowed(val.isSyncTimeWithHostAllowed());
				}
				builder.setTools(info);
			}
			@Override
			public void restore(Vm.Config.ToolsConfigInfo val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Sets the base fields the backup has, then the version-gated ones.
				ToolsConfigInfo tools = new ToolsConfigInfo();
				if (val.hasAfterPowerOn()) {
					tools.setAfterPowerOn(val.getAfterPowerOn());
				}
				if (val.hasAfterResume()) {
					tools.setAfterResume(val.getAfterResume());
				}
				if (val.hasBeforeGuestReboot()) {
					tools.setBeforeGuestReboot(val.getBeforeGuestReboot());
				}
				if (val.hasBeforeGuestShutdown()) {
					tools.setBeforeGuestShutdown(val.getBeforeGuestShutdown());
				}
				if (val.hasBeforeGuestStandby()) {
					tools.setBeforeGuestStandby(val.getBeforeGuestStandby());
				}
				if (val.hasSyncTimeWithHost()) {
					tools.setSyncTimeWithHost(val.getSyncTimeWithHost());
				}
				if (val.hasPendingCustomization()) {
					tools.setPendingCustomization(val.getPendingCustomization());
				}
				if (val.hasToolsUpgradePolicy()) {
					tools.setToolsUpgradePolicy(val.getToolsUpgradePolicy());
				}
				if (val.hasToolsVersion()) {
					tools.setToolsVersion(val.getToolsVersion());
				}
				// Install type and customization key need a 6.5 target; the key additionally needs
				// a full restore.
				if (ticket.getApiVersion().compareTo("6.5") >= 0) {
					if (val.hasToolsInstallType()) {
						tools.setToolsInstallType(val.getToolsInstallType());
					}
					if (ticket.isFullRestore() && val.hasCustomizationKeyId()) {
						CryptoKeyId crypto = new CryptoKeyId();
						crypto.setKeyId(val.getCustomizationKeyId().getKeyId());
						if (val.getCustomizationKeyId().hasProviderId()) {
							// The provider wrapper is created only when the backup recorded a
							// provider id.
							KeyProviderId provider = new KeyProviderId();
							provider.setId(val.getCustomizationKeyId().getProviderId());
							crypto.setProviderId(provider);
						}
						tools.setCustomizationKeyId(crypto);
					}
				}
				if (ticket.getApiVersion().compareTo("7.0.1.0") >= 0) {
					if (val.hasSyncTimeWithHostAllowed()) {
						tools.setSyncTimeWithHostAllowed(val.getSyncTimeWithHostAllowed());
					}
				}
				spec.setTools(tools);
			}
		},
		new VmwareAttributeDescriptor<String, VirtualMachineConfigSpec, String, Vm.Config.Builder>("Uuid") {
			// The BIOS UUID is set only on a full restore.
			@Override
			public void restore(String val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				if (ticket.isFullRestore()) {
					spec.setUuid(val);
				}
			}
			@Override
			public void record(String val, ArrayList<String> config, OperationTicket ticket) throws ActionException {
				if (ticket.isFullRestore()) {
					// Recorded as uuid.bios with dashes turned into spaces, only on a full
					// restore.
					config.add("uuid.bios = \"" + val.replace('-', ' ') + "\"");
				}
			}
		},
		new VmwareAttributeDescriptor<VmConfigInfo, VirtualMachineConfigSpec, Vm.Config.VmConfigInfo, Vm.Config.Builder>("VAppConfig") {
			// Copies the vApp configuration: EULAs, transports, boot flags, IP assignment, and
			// each OVF section, product and property, skipping null array elements.
			@Override
			public void backup(VmConfigInfo val, Vm.Config.Builder builder, OperationTicket ticket) {
				Vm.Config.VmConfigInfo.Builder vapp = Vm.Config.VmConfigInfo.newBuilder();
				if (null != val.getEula()) {
					for (int i = 0; i < val.getEula().length; i++) {
						vapp.addEula(val.getEula()[i]);
					}
				}
				if (null != val.getOvfEnvironmentTransport()) {
					for (int i = 0; i < val.getOvfEnvironmentTransport().length; i++) {
						vapp.addOvfEnvironmentTransport(val.getOvfEnvironmentTransport()[i]);
					}
				}
				// The two boot settings are copied without null checks, unlike the other fields.
				vapp.setInstallBootRequired(val.isInstallBootRequired());
				vapp.setInstallBootStopDelay(val.getInstallBootStopDelay());
				if (null != val.getIpAssignment()) {
					Vm.Config.VmConfigInfo.IPAssignmentInfo.Builder ip = Vm.Config.VmConfigInfo.IPAssignmentInfo.newBuilder();
					if (null != val.getIpAssignment().getSupportedAllocationScheme()) {
						for (int i = 0; i < val.getIpAssignment().getSupportedAllocationScheme().length; i++) {
							ip.addSupportedAllocationScheme(val.getIpAssignment().getSupportedAllocationScheme()[i]);
						}
					}
					if (null != val.getIpAssignment().getSupportedIpProtocol()) {
						for (int i = 0; i < val.getIpAssignment().getSupportedIpProtocol().length; i++) {
							ip.addSupportedIpProtocol(val.getIpAssignment().getSupportedIpProtocol()[i]);
						}
					}
					if (null != val.getIpAssignment().getIpAllocationPolicy()) {
						ip.setIpAllocationPolicy(val.getIpAssignment().getIpAllocationPolicy());
					}
					if (null != val.getIpAssignment().getIpProtocol()) {
						ip.setIpProtocol(val.getIpAssignment().getIpProtocol());
					}
					vapp.setIpAssignment(ip);
				}
				if (null != val.getOvfSection()) {
					for (int i = 0; i < val.getOvfSection().length; i++) {
						VAppOvfSectionInfo spec = val.getOvfSection()[i];
						if (null != spec) {
							Vm.Config.VmConfigInfo.OvfSectionInfo.Builder ovf = Vm.Config.VmConfigInfo.OvfSectionInfo.newBuilder();
							if (null != spec.isAtEnvelopeLevel()) {
								ovf.setAtEnvelopeLevel(spec.isAtEnvelopeLevel());
							}
							if (null != spec.getContents()) {
								ovf.setContents(spec.getContents());
							}
							if (null != spec.getKey()) {
								ovf.setKey(spec.getKey());
							}
							if (null != spec.getNamespace()) {
								ovf.setNamespace(spec.getNamespace());
							}
							if (null != spec.getType()) {
								ovf.setType(spec.getType());
							}
							vapp.addOvfSection(ovf);
						}
					}
				}
				if (null != val.getProduct()) {
					for (int i = 0; i < val.getProduct().length; i++) {
						VAppProductInfo spec = val.getProduct()[i];
						if (null != spec) {
							Vm.Config.VmConfigInfo.ProductInfo.Builder product = Vm.Config.VmConfigInfo.ProductInfo.newBuilder();
							if (null != spec.getAppUrl()) {
								product.setAppUrl(spec.getAppUrl());
							}
							if (null != spec.getClassId()) {
								product.setClassId(spec.getClassId());
							}
							if (null != spec.getFullVersion()) {
								product.setFullVersion(spec.getFullVersion());
							}
							if (null != spec.getInstanceId()) {
								product.setInstanceId(spec.getInstanceId());
							}
							if (null != spec.getName()) {
								product.setName(spec.getName());
							}
							if (null != spec.getProductUrl()) {
								product.setProductUrl(spec.getProductUrl());
							}
							if (null != spec.getVendor()) {
								product.setVendor(spec.getVendor());
							}
							if (null != spec.getVendorUrl()) {
								product.setVendorUrl(spec.getVendorUrl());
							}
							if (null != spec.getVersion()) {
								product.setVersion(spec.getVersion());
							}
							// The product key is written even when no other product field is set.
							product.setKey(spec.getKey());
							vapp.addProduct(product);
						}
					}
				}
				if (null != val.getProperty()) {
					for (int i = 0; i < val.getProperty().length; i++) {
						VAppPropertyInfo spec = val.getProperty()[i];
						if (null != spec) {
							Vm.Config.VmConfigInfo.PropertyInfo.Builder property = Vm.Config.VmConfigInfo.PropertyInfo.newBuilder();
							if (null != spec.getCategory()) {
								property.setCategory(spec.getCategory());
							}
							if (null != spec.getClassId()) {
								property.setClassId(spec.getClassId());
							}
							if (null != spec.getDefaultValue()) {
								property.setDefaultValue(spec.getDefaultValue());
							}
							if (null != spec.getDescription()) {
								property.setDescription(spec.getDescription());
							}
							if (null != spec.getId()) {
								property.setId(spec.getId());
							}
							if (null != spec.getInstanceId()) {
								property.setInstanceId(spec.getInstanceId());
							}
							if (null != spec.getLabel()) {
								property.setLabel(spec.getLabel());
							}
							if (null != spec.getType()) {
								property.setType(spec.getType());
							}
							if (null != spec.isUserConfigurable()) {
								property.setUserConfigurable(spec.isUserConfigurable());
							}
							if (null != spec.getValue()) {
								property.setValue(spec.getValue());
							}
							// The property type reference is stored only for a 5.1 or later
							// ticket.
							if (    ticket.getApiVersion().compareTo("5.1") >= 0
								 && null != spec.getTypeReference())
							{
								property.setTypeReference(spec.getTypeReference());
							}
							// The property key is written unconditionally, like the product key.
							property.setKey(spec.getKey());
							vapp.addProperty(property);
						}
					}
				}
				builder.setVAppConfig(vapp);
			}
			// Builds a VmConfigSpec from the backup; only non-empty repeated fields and fields the
			// backup has are set.
			private void setVappConfig(Vm.Config.VmConfigInfo val, VirtualMachineConfigSpec spec, OperationTicket ticket) {
				VmConfigSpec vapp = new VmConfigSpec();
				if (val.getEulaCount() > 0) {
					vapp.setEula(val.getEulaList().toArray(new String[0]));
				}
				if (val.getOvfEnvironmentTransportCount() > 0) {
					vapp.setOvfEnvironmentTransport(val.getOvfEnvironmentTransportList().toArray(new String[0]));
				}
				if (val.hasInstallBootRequired()) {
					vapp.setInstallBootRequired(val.getInstallBootRequired());
				}
				if (val.hasInstallBootStopDelay()) {
					vapp.setInstallBootStopDelay(val.getInstallBootStopDelay());
				}
				if (val.hasIpAssignment()) {
					VAppIPAssignmentInfo assignment = new VAppIPAssignmentInfo();
					if (val.getIpAssignment().getSupportedAllocationSchemeCount() > 0) {
						assignment.setSupportedAllocationScheme(val.getIpAssignment().getSupportedAllocationSchemeList().toArray(new String[0]));
					}
					if (val.getIpAssignment().getSupportedIpProtocolCount() > 0) {
						assignment.setSupportedIpProtocol(val.getIpAssignment().getSupportedIpProtocolList().toArray(new String[0]));
					}
					if (val.getIpAssignment().hasIpAllocationPolicy()) {
						assignment.setIpAllocationPolicy(val.getIpAssignment().getIpAllocationPolicy());
					}
					if (val.getIpAssignment().hasIpProtocol()) {
						assignment.setIpProtocol(val.getIpAssignment().getIpProtocol());
					}
					vapp.setIpAssignment(assignment);
				}
				if (val.getOvfSectionCount() > 0) {
					VAppOvfSectionSpec[] ovf = new VAppOvfSectionSpec[val.getOvfSectionCount()];
					int i = 0;
					for (Vm.Config.VmConfigInfo.OvfSectionInfo info : val.getOvfSectionList()) {
						VAppOvfSectionInfo ovfInfo = new VAppOvfSectionInfo();
						if (info.hasAtEnvelopeLevel()) {
							ovfInfo.setAtEnvelopeLevel(info.getAtEnvelopeLevel());
						}
						if (info.hasContents()) {
							ovfInfo.setContents(info.getContents());
						}
						if (info.hasKey()) {
							ovfInfo.setKey(info.getKey());
						}
						if (info.hasNamespace()) {
							ovfInfo.setNamespace(info.getNamespace());
						}
						if (info.hasType()) {
							ovfInfo.setType(info.getType());
						}
						// Every OVF section becomes a spec with operation ADD, so sections are
						// submitted as new entries.
						ovf[i] = new VAppOvfSectionSpec();
						ovf[i].setInfo(ovfInfo);
						ovf[i++].setOperation(ArrayUpdateOperation.ADD);
					}
					vapp.setOvfSection(ovf);
				}
				if (val.getProductCount() > 0) {
					VAppProductSpec[] product = new VAppProductSpec[val.getProductCount()];
					int i = 0;
					for (Vm.Config.VmConfigInfo.ProductInfo info : val.getProductList()) {
						VAppProductInfo productInfo = new VAppProductInfo();
						if (info.hasAppUrl()) {
							productInfo.setAppUrl(info.getAppUrl());
						}
						if (info.hasClassId()) {
							productInfo.setClassId(info.getClassId());
						}
						if (info.hasFullVersion()) {
							productInfo.setFullVersion(info.getFullVersion());
						}
						if (info.hasInstanceId()) {
							productInfo.setInstanceId(info.getInstanceId());
						}
						if (info.hasName()) {
							productInfo.setName(info.getName());
						}
						if (info.hasProductUrl()) {
							productInfo.setProductUrl(info.getProductUrl());
						}
						if (info.hasVendor()) {
							productInfo.setVendor(info.getVendor());
						}
						if (info.hasVendorUrl()) {
							productInfo.setVendorUrl(info.getVendorUrl());
						}
						if (info.hasVersion()) {
							productInfo.setVersion(info.getVersion());
						}
						if (info.hasKey()) {
							productInfo.setKey(info.getKey());
						}
						// Products are wrapped with operation ADD the same way.
						product[i] = new VAppProductSpec();
						product[i].setInfo(productInfo);
						product[i++].setOperation(ArrayUpdateOperation.ADD);
					}
					vapp.setProduct(product);
				}
				if (val.getPropertyCount() > 0) {
					VAppPropertySpec[] property = new VAppPropertySpec[val.getPropertyCount()];
					int i = 0;
					for (Vm.Config.VmConfigInfo.PropertyInfo info : val.getPropertyList()) {
						VAppPropertyInfo propertyInfo = new VAppPropertyInfo();
						if (info.hasCategory()) {
							propertyInfo.setCategory(info.getCategory());
						}
						if (info.hasClassId()) {
							propertyInfo.setClassId(info.getClassId());
						}
						if (info.hasDefaultValue()) {
							propertyInfo.setDefaultValue(info.getDefaultValue());
						}
						if (info.hasDescription()) {
							propertyInfo.setDescription(info.getDescription());
						}
						if (info.hasId()) {
							propertyInfo.setId(info.getId());
						}
						if (info.hasInstanceId()) {
							propertyInfo.setInstanceId(info.getInstanceId());
						}
						if (info.hasLabel()) {
							propertyInfo.setLabel(info.getLabel());
						}
						if (info.hasType()) {
							propertyInfo.setType(info.getType());
						}
						if (info.hasUserConfigurable()) {
							propertyInfo.setUserConfigurable(info.getUserConfigurable());
						}
						if (info.hasValue()) {
							propertyInfo.setValue(info.getValue());
						}
						if (info.hasKey()) {
							propertyInfo.setKey(info.getKey());
						}
						// The type reference is restored only for a 5.1 or later target.
						if (    ticket.getApiVersion().compareTo("5.1") >= 0
							 && info.hasTypeReference())
						{
							propertyInfo.setTypeReference(info.getTypeReference());
						}
						property[i] = new VAppPropertySpec();
						property[i].setInfo(propertyInfo);
						// Properties are wrapped with operation ADD too.
						property[i++].setOperation(ArrayUpdateOperation.ADD);
					}
					vapp.setProperty(property);
				}
				spec.setVAppConfig(vapp);
			}
			@Override
			public void restore(Vm.Config.VmConfigInfo val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// The vApp configuration is applied only on a full restore.
				if (false == ticket.isFullRestore()) {
					return;
				}
				setVappConfig(val, spec, ticket);
			}
		},
		new VmwareAttributeDescriptor<>("VAssertsEnabled", true),
		new VmwareAttributeDescriptor<>("Version"),
		new Vmware51AttributeDescriptor<LatencySensitivity, VirtualMachineConfigSpec, Vm.Config.LatencySensitivity, Vm.Config.Builder>("LatencySensitivity", true) {
			@Override
			public boolean equals(LatencySensitivity val1, LatencySensitivity val2, OperationTicket ticket) {
				// From 5.5 only the level is compared; below it the numeric sensitivity counts
				// too.
				if (ticket.getApiVersion().compareTo("5.5") >= 0) {
					return attributesEqual(val1.getLevel(), val2.getLevel());
				}
				return attributesEqual(val1.getLevel(), val2.getLevel())
				    	&& attributesEqual(val1.getSensitivity(), val2.getSensitivity());
			}
			@Override
			public boolean backupEquals(Vm.Config.LatencySensitivity val1, LatencySensitivity val2, OperationTicket ticket) {
				if (ticket.getApiVersion().compareTo("5.5") >= 0) {
					// Backup levels are compared by lowercased enum name, so HIGH and high match.
					return attributesEqualOrDefault(val1.getLevel().name().toLowerCase(), val2.getLevel().name().toLowerCase());
				}
				return attributesEqual(val1.getLevel().name().toLowerCase(), val2.getLevel().name().toLowerCase())
			    	&& attributesEqual(val1.getSensitivity(), val2.getSensitivity());
			}
			@Override
			public void replicate(LatencySensitivity val, VirtualMachineConfigSpec spec, OperationTicket ticket) {
				// The level is always copied; the numeric sensitivity only below 5.5.
				LatencySensitivity latency = new LatencySensitivity();
				latency.setLevel(val.getLevel());
				if (ticket.getApiVersion().compareTo("5.5") < 0) {
					latency.setSensitivity(val.getSensitivity());
				}
				spec.setLatencySensitivity(latency);
			}
			@Override
			public void backup(LatencySensitivity val, Vm.Config.Builder builder, OperationTicket ticket) {
				Vm.Config.LatencySensitivity.Builder info = Vm.Config.LatencySensitivity.newBuilder();
				if (null != val.getSensitivity()) {
					info.setSensitivity(val.getSensitivity());
				}
				if (null != val.getLevel()) {
					// Maps HIGH, LOW, MEDIUM and NORMAL by name; any other level is stored as
					// custom.
					switch (val.getLevel()) {
						case HIGH: {
							info.setLevel(Vm.Config.LatencySensitivity.Level.high);
							break;
						}
						case LOW: {
							info.setLevel(Vm.Config.LatencySensitivity.Level.low);
							break;
						}
						case MEDIUM: {
							info.setLevel(Vm.Config.LatencySensitivity.Level.medium);
							break;
						}
						case NORMAL: {
							info.setLevel(Vm.Config.LatencySensitivity.Level.normal);
							break;
						}
						default:
							info.setLevel(Vm.Config.LatencySensitivity.Level.custom);
					}
				}
				builder.setLatencySensitivity(info);
			}
			@Override
			public void restore(Vm.Config.LatencySensitivity val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				LatencySensitivity latency = new LatencySensitivity();
				// Sensitivity is restored only for targets below 5.5, matching replicate.
				if (ticket.getApiVersion().compareTo("5.5") < 0) {
					if (val.hasSensitivity()) {
						latency.setSensitivity(val.getSensitivity());
					}
				}
				if (val.hasLevel()) {
					switch (val.getLevel()) {
						case high: {
							latency.setLevel(LatencySensitivitySensitivityLevel.HIGH);
							break;
						}
						case low: {
							latency.setLevel(LatencySensitivitySensitivityLevel.LOW);
							break;
						}
						case medium: {
							latency.setLevel(LatencySensitivitySensitivityLevel.MEDIUM);
							break;
						}
						case normal: {
							latency.setLevel(LatencySensitivitySensitivityLevel.NORMAL);
							break;
						}
						// Unmatched protobuf levels become CUSTOM.
						default: {
							latency.setLevel(LatencySensitivitySensitivityLevel.CUSTOM);
						}
					}
				}
				spec.setLatencySensitivity(latency);
			}
		},
		new Vmware51AttributeDescriptor<>("NestedHVEnabled", "NestedHVEnabled", "NestedHvEnabled", false),
		new Vmware51AttributeDescriptor<ScheduledHardwareUpgradeInfo, VirtualMachineConfigSpec, Vm.Config.ScheduledHardwareUpgradeInfo, Vm.Config.Builder>("ScheduledHardwareUpgradeInfo") {
			// Equal when upgrade policy and version key match.
			@Override
			public boolean equals(ScheduledHardwareUpgradeInfo val1, ScheduledHardwareUpgradeInfo val2, OperationTicket ticket) {
				return attributesEqual(val1.getUpgradePolicy(), val2.getUpgradePolicy())
					&& attributesEqual(val1.getVersionKey(), val2.getVersionKey());
			}
			@Override
			public boolean backupEquals(Vm.Config.ScheduledHardwareUpgradeInfo val1, ScheduledHardwareUpgradeInfo val2, OperationTicket ticket) {
				return attributesEqualOrDefault(val1.getUpgradePolicy(), val2.getUpgradePolicy())
					&& attributesEqualOrDefault(val1.getVersionKey(), val2.getVersionKey());
			}
			@Override
			public void backup(ScheduledHardwareUpgradeInfo val, Vm.Config.Builder builder, OperationTicket ticket) {
				// Both fields are written only when non-null.
				Vm.Config.ScheduledHardwareUpgradeInfo.Builder info = Vm.Config.ScheduledHardwareUpgradeInfo.newBuilder();
				if (null != val.getUpgradePolicy()) {
					info.setUpgradePolicy(val.getUpgradePolicy());
				}
				if (null != val.getVersionKey()) {
					info.setVersionKey(val.getVersionKey());
				}
				builder.setScheduledHardwareUpgradeInfo(info);
			}
			@Override
			public void restore(Vm.Config.ScheduledHardwareUpgradeInfo val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Always sets an upgrade info on the spec, with only the recorded fields.
				ScheduledHardwareUpgradeInfo info = new ScheduledHardwareUpgradeInfo();
				if (val.hasUpgradePolicy()) {
					info.setUpgradePolicy(val.getUpgradePolicy());
				}
				if (val.hasVersionKey()) {
					info.setVersionKey(val.getVersionKey());
				}
				spec.setScheduledHardwareUpgradeInfo(info);
			}
		},
		new Vmware51AttributeDescriptor<>("VPMCEnabled", "VPMCEnabled", "VPmcEnabled", true),
		new Vmware55AttributeDescriptor<VirtualMachineProfileSpec[], VirtualMachineConfigSpec, Vm.Config.Profiles, Vm.Config.Builder>("VmProfile", "VmProfile", "Profiles", false) {
			// Stores each profile's class name and, for defined profiles, its id, extension key
			// and object data.
			@Override
			public void backup(VirtualMachineProfileSpec[] val, Vm.Config.Builder builder, OperationTicket ticket) {
				Vm.Config.Profiles.Builder info = Vm.Config.Profiles.newBuilder();
				for (VirtualMachineProfileSpec profile : val) {
					Vm.Config.Profiles.Profile.Builder record = Vm.Config.Profiles.Profile.newBuilder();
					// The class name lets restore re-create the same profile subclass by
					// reflection.
					record.setType(profile.getClass().getName());
					if (profile instanceof VirtualMachineDefinedProfileSpec) {
						VirtualMachineDefinedProfileSpec defined = (VirtualMachineDefinedProfileSpec) profile;
						if (null != defined.getProfileId()) {
							record.setId(defined.getProfileId());
						}
						if (null != defined.getProfileData()) {
							if (null != defined.getProfileData().getExtensionKey()) {
								record.setExtensionKey(defined.getProfileData().getExtensionKey());
							}
							if (null != defined.getProfileData().getObjectData()) {
								record.setObjectData(defined.getProfileData().getObjectData());
							}
						}
					}
					info.addValues(record);
				}
				builder.setVmProfile(info);
			}
			@Override
			public void restore(Vm.Config.Profiles val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				// Re-creates each profile from its stored class name; entries whose class cannot
				// be loaded or instantiated are skipped.
				ArrayList<VirtualMachineProfileSpec> profiles = new ArrayList<>(val.getValuesCount());
				for (int i = 0; i < val.getValuesCount(); i++) {
					try {
						VirtualMachineProfileSpec profile = (VirtualMachineProfileSpec) Class.forName(val.getValues(i).getType()).newInstance();
						if (profile instanceof VirtualMachineDefinedProfileSpec) {
							if (val.getValues(i).hasId()) {
								((VirtualMachineDefinedProfileSpec) profile).setProfileId(val.getValues(i).getId());
							}
							// Raw data is attached only when the backup recorded an extension key
							// or object data.
							if (val.getValues(i).hasExtensionKey() || val.getValues(i).hasObjectData()) {
								VirtualMachineProfileRawData data = new VirtualMachineProfileRawData();
								if (val.getValues(i).hasExtensionKey()) {
									data.setExtensionKey(val.getValues(i).getExtensionKey());
								}
								if (val.getValues(i).hasObjectData()) {
									data.setObjectData(val.getValues(i).getObjectData());
								}
								((VirtualMachineDefinedProfileSpec) profile).setProfileData(data);
							}
						}
						profiles.add(profile);
					}
					catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
					}
				}
				// Always sets the array, so a backup with no profiles, or none that could be
				// built, sets an empty profile list.
				spec.setVmProfile(profiles.toArray(new VirtualMachineProfileSpec[0]));
			}
		},
		new Vmware60AttributeDescriptor<>("MessageBusTunnelEnabled", true),
		new Vmware60AttributeDescriptor<VirtualMachineForkConfigInfo, VirtualMachineConfigSpec, Vm.Config.ForkConfigInfo, Vm.Config.Builder>("ForkConfigInfo") {
			// Writes child group id, child type and parent flag when non-null; the parent group id
			// only for a 6.5 or later ticket.
			@Override
			public void backup(VirtualMachineForkConfigInfo val, Vm.Config.Builder builder, OperationTicket ticket) {
				Vm.Config.ForkConfigInfo.Builder fc = Vm.Config.ForkConfigInfo.newBuilder();
				if (null != val.getChildForkGroupId()) {
					fc.setChildForkGroupId(val.getChildForkGroupId());
				}
				if (null != val.getChildType()) {
					fc.setChildType(val.getChildType());
				}
				if (null != val.isParentEnabled()) {
					fc.setParentEnabled(val.isParentEnabled());
				}
				if (    ticket.getApiVersion().compareTo("6.5") >= 0
					 && null != val.getParentForkGroupId()) {
					fc.setParentForkGroupId(val.getParentForkGroupId());
				}
				builder.setForkConfigInfo(fc);
			}
			// Empty restore: fork settings are backed up but not applied.
			@Override
			public void restore(Vm.Config.ForkConfigInfo val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
			}
		},
		new Vmware60AttributeDescriptor<ReplicationConfigSpec, VirtualMachineConfigSpec, Vm.Config.RepConfig, Vm.Config.Builder>("RepConfig", false) {
			// Replication config is not written to the backup.
			@Override
			public void backup(ReplicationConfigSpec val, Vm.Config.Builder builder, OperationTicket ticket) {
			}
			@Override
			public void restore(Vm.Config.RepConfig val, VirtualMachineConfigSpec spec, OperationTicket ticket) {
				// Restore sets the spec's replication config to null.
				spec.setRepConfig(null);
			}
		},
		new Vmware65AttributeDescriptor<VirtualMachineGuestIntegrityInfo, VirtualMachineConfigSpec, Boolean, Vm.Config.Builder>("GuestIntegrityInfo", "GuestIntegrityInfo", "GuestIntegrityEnabled", false) {
			// Only the enabled flag is stored, under GuestIntegrityEnabled, which is why the
			// backup type is Boolean.
			@Override
			public void backup(VirtualMachineGuestIntegrityInfo val, Vm.Config.Builder builder, OperationTicket ticket) {
				builder.setGuestIntegrityEnabled(val.isEnabled());
			}
			// Restore does nothing for this flag.
			@Override
			public void restore(Boolean val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
			}
		},
		new Vmware65AttributeDescriptor<CryptoKeyId, VirtualMachineConfigSpec, Vm.CryptoKeyId, Vm.Config.Builder>("KeyId") {
			// Stores the key id and, when both are present, its provider id.
			@Override
			public void backup(CryptoKeyId val, Vm.Config.Builder builder, OperationTicket ticket) {
				Vm.CryptoKeyId.Builder crypto = Vm.CryptoKeyId.newBuilder();
				crypto.setKeyId(val.getKeyId());
				if (   null != val.getProviderId()
					&& null != val.getProviderId().getId()) {
					crypto.setProviderId(val.getProviderId().getId());
				}
				builder.setKeyId(crypto);
			}
			// The encryption key is not applied on restore by this descriptor.
			@Override
			public void restore(Vm.CryptoKeyId val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
			}
		},
		new Vmware65AttributeDescriptor<String, VirtualMachineConfigSpec, String, Vm.Config.Builder>("MigrateEncryption") {
			// The migration encryption mode is not restored.
			@Override
			public void restore(String val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
			}
		},
		new Vmware70AttributeDescriptor<VirtualMachineGuestMonitoringModeInfo, VirtualMachineConfigSpec, Vm.Config.VirtualMachineGuestMonitoringModeInfo, Vm.Config.Builder>("GuestMonitoringModeInfo", false) {
			@Override
			public void backup(VirtualMachineGuestMonitoringModeInfo val, Vm.Config.Builder builder, OperationTicket ticket) throws ActionException {
				// Writes the appliance and file fields when non-null.
				Vm.Config.VirtualMachineGuestMonitoringModeInfo.Builder info = Vm.Config.VirtualMachineGuestMonitoringModeInfo.newBuilder();
				if (null != val.getGmmFile()) {
					info.setGmmFile(val.getGmmFile());
				}
				if (null != val.getGmmAppliance()) {
					info.setGmmAppliance(val.getGmmAppliance());
				}
				builder.setGuestMonitoringModeInfo(info);
			}
			@Override
			public void restore(Vm.Config.VirtualMachineGuestMonitoringModeInfo val, VirtualMachineConfigSpec virtualMachineConfigSpec, OperationTicket ticket) throws ActionException {
				if (!ticket.isFullRestore()) {
					return;
				}
				if (ticket.getApiVersion().compareTo("7.0.0.0") < 0) {
					return;
				}
				VirtualMachineGuestMonitoringModeInfo guestMonitoringModeInfo = new VirtualMachineGuestMonitoringModeInfo();
				if (val.hasGmmAppliance()) {
					guestMonitoringModeInfo.setGmmAppliance(val.getGmmAppliance());
				}
				if (val.hasGmmFile()) {
					guestMonitoringModeInfo.setGmmFile(val.getGmmFile());
				}
				virtualMachineConfigSpec.setGuestMonitoringModeInfo(guestMonitoringModeInfo);
			}
		},
		new Vmware70AttributeDescriptor<VirtualMachineSgxInfo, VirtualMachineConfigSpec, Vm.Config.VirtualMachineSgxInfo, Vm.Config.Builder>("SgxInfo", true) {
			// Equal when EPC size, FLC mode, key hash and attestation flag all match.
			@Override
			public boolean equals(VirtualMachineSgxInfo val1, VirtualMachineSgxInfo val2, OperationTicket ticket) {
				return attributesEqual(val1.getEpcSize(), val2.getEpcSize())
					&& attributesEqual(val1.getFlcMode(), val2.getFlcMode())
					&& attributesEqual(val1.getLePubKeyHash(), val2.getLePubKeyHash())
					&& attributesEqual(val1.isRequireAttestation(), val2.isRequireAttestation());
			}
			@Override
			public boolean backupEquals(Vm.Config.VirtualMachineSgxInfo val1, VirtualMachineSgxInfo val2, OperationTicket ticket) {
				return attributesEqualOrDefault(val1.getEpcSize(), val2.getEpcSize())
						 && attributesEqualOrDefault(val1.getFlcMode(), val2.getFlcMode())
						 && attributesEqualOrDefault(val1.getLePubKeyHash(), val2.getLePubKeyHash())
						 && attributesEqualOrDefault(val1.getRequireAttestation(), val2.isRequireAttestation());
			}
			@Override
			public void replicate(VirtualMachineSgxInfo val, VirtualMachineConfigSpec virtualMachineConfigSpec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("7.0.0.0") < 0) {
					return;
				}
				VirtualMachineSgxInfo sgxInfo = new VirtualMachineSgxInfo();
				sgxInfo.setFlcMode(val.getFlcMode());
				sgxInfo.setLePubKeyHash(val.getLePubKeyHash());
				sgxInfo.setEpcSize(val.getEpcSize());
				if (ticket.getApiVersion().compareTo("8.0.0.0") >= 0) {
					sgxInfo.setRequireAttestation(val.isRequireAttestation());
				}
				virtualMachineConfigSpec.setSgxInfo(sgxInfo);
			}
			@Override
			public void backup(VirtualMachineSgxInfo val, Vm.Config.Builder builder, OperationTicket ticket) throws ActionException {
				Vm.Config.VirtualMachineSgxInfo.Builder sgxInfo = Vm.Config.VirtualMachineSgxInfo.newBuilder();
				if (val != null) {
					// The EPC size is written without a null check; the other fields only when
					// non-null.
					sgxInfo.setEpcSize(val.getEpcSize());
					if (val.getFlcMode() != null) {
						sgxInfo.setFlcMode(val.getFlcMode());
					}
					if (val.getLePubKeyHash() != null) {
						sgxInfo.setLePubKeyHash(val.getLePubKeyHash());
					}
					if (val.isRequireAttestation() != null) {
						sgxInfo.setRequireAttestation(val.isRequireAttestation());
					}
				}
				builder.setSgxInfo(sgxInfo);
			}
			@Override
			public void restore(Vm.Config.VirtualMachineSgxInfo val, VirtualMachineConfigSpec virtualMachineConfigSpec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("7.0.0.0") < 0) {
					return;
				}
				VirtualMachineSgxInfo sgxInfo = new VirtualMachineSgxInfo();
				if (val != null) {
					sgxInfo.setEpcSize(val.getEpcSize());
					if (val.hasFlcMode()) {
						sgxInfo.setFlcMode(val.getFlcMode());
					}
					if (val.hasLePubKeyHash()) {
						sgxInfo.setLePubKeyHash(val.getLePubKeyHash());
					}
					if (val.hasRequireAttestation() && ticket.getApiVersion().compareTo("8.0.0.0") >= 0) {
						sgxInfo.setRequireAttestation(val.getRequireAttestation());
					}
				}
				virtualMachineConfigSpec.setSgxInfo(sgxInfo);
			}
		},
		new Vmware70AttributeDescriptor<VirtualMachineVcpuConfig[], VirtualMachineConfigSpec, Vm.Config.VirtualMachineVcpuConfigs, Vm.Config.Builder>("VcpuConfig", true) {
			@Override
			public void replicate(VirtualMachineVcpuConfig[] val, VirtualMachineConfigSpec virtualMachineConfigSpec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("7.0.0.0") < 0) {
					return;
				}
				VirtualMachineVcpuConfig[] arr = new VirtualMachineVcpuConfig[val.length];
				for (int i = 0; i < val.length; i++) {
					VirtualMachineVcpuConfig vCpuConfig = new VirtualMachineVcpuConfig();
					LatencySensitivity latencySensitivity = new LatencySensitivity();
					latencySensitivity.setLevel(val[i].getLatencySensitivity().getLevel());
					latencySensitivity.setSensitivity(val[i].getLatencySensitivity().getSensitivity());
					vCpuConfig.setLatencySensitivity(latencySensitivity);
					arr[i] = vCpuConfig;
				}
				virtualMachineConfigSpec.setVcpuConfig(arr);
			}
			@Override
			public void backup(VirtualMachineVcpuConfig[] val, Vm.Config.Builder builder, OperationTicket ticket) throws ActionException {
				Vm.Config.VirtualMachineVcpuConfigs.Builder vcpuConfigs = Vm.Config.VirtualMachineVcpuConfigs.newBuilder();
				for (int i = 0; i < val.length; i++) {
					Vm.Config.VirtualMachineVcpuConfigs.VirtualMachineVcpuConfig.Builder vcpuConfig = Vm.Config.VirtualMachineVcpuConfigs.VirtualMachineVcpuConfig.newBuilder();
					Vm.Config.LatencySensitivity.Builder info = Vm.Config.LatencySensitivity.newBuilder();
					// vCPU entries whose latency level is null are left out entirely, so the
					// backup can hold fewer entries than the live array.
					if (null != val[i].getLatencySensitivity().getSensitivity()) {
						info.setSensitivity(val[i].getLatencySensitivity().getSensitivity());
					}
					if (null != val[i].getLatencySensitivity().getLevel()) {
						switch (val[i].getLatencySensitivity().getLevel()) {
							case HIGH: {
								info.setLevel(Vm.Config.LatencySensitivity.Level.high);
								break;
							}
							case LOW: {
								info.setLevel(Vm.Config.LatencySensitivity.Level.low);
								break;
							}
							case MEDIUM: {
								info.setLevel(Vm.Config.LatencySensitivity.Level.medium);
								break;
							}
							case NORMAL: {
								info.setLevel(Vm.Config.LatencySensitivity.Level.normal);
								break;
							}
							default:
								info.setLevel(Vm.Config.LatencySensitivity.Level.custom);
						}
						vcpuConfig.setLatencySensitivity(info);
						vcpuConfigs.addValues(vcpuConfig);
					}
				}
				builder.setVcpuConfig(vcpuConfigs);
			}
			@Override
			public void restore(Vm.Config.VirtualMachineVcpuConfigs val, VirtualMachineConfigSpec virtualMachineConfigSpec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("7.0.0.0") < 0) {
					return;
				}
				List<Vm.Config.VirtualMachineVcpuConfigs.VirtualMachineVcpuConfig> vcpus = val.getValuesList();
				VirtualMachineVcpuConfig[] vmVcpus = new VirtualMachineVcpuConfig[vcpus.size()];
				for (int i = 0; i < vcpus.size(); i++) {
					VirtualMachineVcpuConfig vcpuConfig = new VirtualMachineVcpuConfig();
					LatencySensitivity latencySensitivity = new LatencySensitivity();
					Vm.Config.LatencySensitivity info = vcpus.get(i).getLatencySensitivity();
					latencySensitivity.setSensitivity(info.getSensitivity());
					if (info.getLevel() != null) {
						switch (info.getLevel()) {
							case high:
								latencySensitivity.setLevel(LatencySensitivitySensitivityLevel.HIGH);
								break;
							case low:
								latencySensitivity.setLevel(LatencySensitivitySensitivityLevel.LOW);
								break;
							case medium:
								latencySensitivity.setLevel(LatencySensitivitySensitivityLevel.MEDIUM);
								break;
							case normal:
								latencySensitivity.setLevel(LatencySensitivitySensitivityLevel.NORMAL);
								break;
							// Unmatched levels become CUSTOM, as in LatencySensitivity.restore.
							default:
								latencySensitivity.setLevel(LatencySensitivitySensitivityLevel.CUSTOM);
								break;
						}
					}
					vcpuConfig.setLatencySensitivity(latencySensitivity);
					vmVcpus[i] = vcpuConfig;
				}
				virtualMachineConfigSpec.setVcpuConfig(vmVcpus);
			}
		},
		new Vmware701AttributeDescriptor<Boolean, VirtualMachineConfigSpec, Boolean, Vm.Config.Builder>("SevEnabled", false) {
			// Written only when non-null.
			@Override
			public void backup(Boolean val, Vm.Config.Builder builder, OperationTicket ticket) throws ActionException {
				if (null != val) {
					builder.setSevEnabled(val);
				}
			}
			@Override
			public void restore(Boolean val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("7.0.1.0") >= 0 && ticket.isFullRestore()) {
					spec.setSevEnabled(val);
					return;
				}
			}
		},
		new Vmware702AttributeDescriptor<Boolean, VirtualMachineConfigSpec, Boolean, Vm.Config.Builder>("PmemFailoverEnabled", true) {
			@Override
			public void backup(Boolean val, Vm.Config.Builder builder, OperationTicket ticket) throws ActionException {
				if (null != val) {
					builder.setPmemFailoverEnabled(val);
				}
			}
			@Override
			public void restore(Boolean val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("7.0.2.0") < 0) {
					return;
				}
				spec.setPmemFailoverEnabled(val);
			}
			@Override
			public void replicate(Boolean val, VirtualMachineConfigSpec virtualMachineConfigSpec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("7.0.2.0") < 0) {
					return;
				}
				virtualMachineConfigSpec.setPmemFailoverEnabled(val);
			}
		},
		new Vmware702AttributeDescriptor<String, VirtualMachineConfigSpec, String, Vm.Config.Builder>("FtEncryptionMode", true) {
			@Override
			public void backup(String val, Vm.Config.Builder builder, OperationTicket ticket) throws ActionException {
				if (null != val) {
					builder.setFtEncryptionMode(val);
				}
			}
			@Override
			public void restore(String val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("7.0.2.0") < 0) {
					return;
				}
				spec.setFtEncryptionMode(val);
			}
			@Override
			public void replicate(String val, VirtualMachineConfigSpec virtualMachineConfigSpec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("7.0.2.0") < 0) {
					return;
				}
				virtualMachineConfigSpec.setFtEncryptionMode(val);
			}
		},
		new Vmware703AttributeDescriptor<VirtualMachineVirtualPMem, VirtualMachineConfigSpec, Vm.Config.VirtualMachineVirtualPMem, Vm.Config.Builder>("Pmem", true) {
			@Override
			public void backup(VirtualMachineVirtualPMem val, Vm.Config.Builder builder, OperationTicket ticket) throws ActionException {
				// Only the snapshot mode is stored.
				Vm.Config.VirtualMachineVirtualPMem.Builder info = Vm.Config.VirtualMachineVirtualPMem.newBuilder();
				if (null != val.getSnapshotMode()) {
					info.setSnapshotMode(val.getSnapshotMode());
				}
				builder.setPmem(info);
			}
			@Override
			public void restore(Vm.Config.VirtualMachineVirtualPMem val, VirtualMachineConfigSpec virtualMachineConfigSpec, OperationTicket ticket) throws ActionException {
				if (!ticket.isFullRestore()) {
					return;
				}
				if (ticket.getApiVersion().compareTo("7.0.3.0") < 0) {
					return;
				}
				VirtualMachineVirtualPMem pMem = new VirtualMachineVirtualPMem();
				if (val.hasSnapshotMode()) {
					pMem.setSnapshotMode(val.getSnapshotMode());
				}
				virtualMachineConfigSpec.setPmem(pMem);
			}
			@Override
			public void replicate(VirtualMachineVirtualPMem val, VirtualMachineConfigSpec virtualMachineConfigSpec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("7.0.3.0") < 0) {
					return;
				}
				virtualMachineConfigSpec.setPmem(val);
			}
		},
		new Vmware800AttributeDescriptor<Boolean, VirtualMachineConfigSpec, Boolean, Vm.Config.Builder>("RebootPowerOff", false) {
			@Override
			public void backup(Boolean val, Vm.Config.Builder builder, OperationTicket ticket) throws ActionException {
				if (null != val) {
					builder.setRebootPowerOff(val);
				}
			}
			@Override
			public void restore(Boolean val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				spec.setRebootPowerOff(val);
			}
		},
		new Vmware800AttributeDescriptor<String, VirtualMachineConfigSpec, String, Vm.Config.Builder>("MotherboardLayout", true) {
			// Written only when non-null; restore and replicate both need 8.0.0.0.
			@Override
			public void backup(String val, Vm.Config.Builder builder, OperationTicket ticket) throws ActionException {
				if (null != val) {
					builder.setMotherboardLayout(val);
				}
			}
			@Override
			public void restore(String val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				spec.setMotherboardLayout(val);
			}
			@Override
			public void replicate(String val, VirtualMachineConfigSpec virtualMachineConfigSpec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				virtualMachineConfigSpec.setMotherboardLayout(val);
			}
		},
		new Vmware800AttributeDescriptor<Boolean, VirtualMachineConfigSpec, Boolean, Vm.Config.Builder>("VmxStatsCollectionEnabled", true) {
			@Override
			public void backup(Boolean val, Vm.Config.Builder builder, OperationTicket ticket) throws ActionException {
				if (null != val) {
					builder.setVmxStatsCollectionEnabled(val);
				}
			}
			@Override
			public void restore(Boolean val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				spec.setVmxStatsCollectionEnabled(val);
			}
			@Override
			public void replicate(Boolean val, VirtualMachineConfigSpec virtualMachineConfigSpec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				virtualMachineConfigSpec.setVmxStatsCollectionEnabled(val);
			}
		},
		new Vmware800AttributeDescriptor<Long, VirtualMachineConfigSpec, Long, Vm.Config.Builder>("VmOpNotificationTimeout", true) {
			// Same pattern for the notification timeout.
			@Override
			public void backup(Long val, Vm.Config.Builder builder, OperationTicket ticket) throws ActionException {
				if (null != val) {
					builder.setVmOpNotificationTimeout(val);
				}
			}
			@Override
			public void restore(Long val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				spec.setVmOpNotificationTimeout(val);
			}
			@Override
			public void replicate(Long val, VirtualMachineConfigSpec virtualMachineConfigSpec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				virtualMachineConfigSpec.setVmOpNotificationTimeout(val);
			}
		},
		new Vmware800AttributeDescriptor<Integer, VirtualMachineConfigSpec, Integer, Vm.Config.Builder>("SimultaneousThreads", true) {
			// Same pattern for the thread count.
			@Override
			public void backup(Integer val, Vm.Config.Builder builder, OperationTicket ticket) throws ActionException {
				if (null != val) {
					builder.setSimultaneousThreads(val);
				}
			}
			@Override
			public void restore(Integer val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				spec.setSimultaneousThreads(val);
			}
			@Override
			public void replicate(Integer val, VirtualMachineConfigSpec virtualMachineConfigSpec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				virtualMachineConfigSpec.setSimultaneousThreads(val);
			}
		},
		new Vmware800AttributeDescriptor<VirtualMachineVirtualNuma, VirtualMachineConfigSpec, Vm.Config.VirtualMachineVirtualNuma, Vm.Config.Builder>("VirtualNuma", true) {
			// Equal when cores per NUMA node and the hot-add exposure flag match.
			@Override
			public boolean equals(VirtualMachineVirtualNuma val1, VirtualMachineVirtualNuma val2, OperationTicket ticket) {
				return attributesEqual(val1.getCoresPerNumaNode(), val2.getCoresPerNumaNode())
						&& attributesEqual(val1.isExposeVnumaOnCpuHotadd(), val2.isExposeVnumaOnCpuHotadd());
			}

			@Override
			public void backup(VirtualMachineVirtualNuma val, Vm.Config.Builder builder, OperationTicket ticket) throws ActionException {
				Vm.Config.VirtualMachineVirtualNuma.Builder info = Vm.Config.VirtualMachineVirtualNuma.newBuilder();
				// A null value still produces an empty message in the builder.
				if (val != null) {
					if (val.getCoresPerNumaNode() != null) {
						info.setCoresPerNumaNode(val.getCoresPerNumaNode());
					}
					if (val.isExposeVnumaOnCpuHotadd() != null) {
						info.setExposeVnumaOnCpuHotadd(val.isExposeVnumaOnCpuHotadd());
					}
				}
				builder.setVirtualNuma(info);
			}
			@Override
			public void restore(Vm.Config.VirtualMachineVirtualNuma val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				VirtualMachineVirtualNuma virtualNuma = new VirtualMachineVirtualNuma();
				if (val != null) {
					if (val.hasExposeVnumaOnCpuHotadd()) {
						virtualNuma.setExposeVnumaOnCpuHotadd(val.getExposeVnumaOnCpuHotadd());
					}
					if (val.hasCoresPerNumaNode()) {
						virtualNuma.setCoresPerNumaNode(val.getCoresPerNumaNode());
					}
				}
				spec.setVirtualNuma(virtualNuma);
			}
			@Override
			public void replicate(VirtualMachineVirtualNuma val, VirtualMachineConfigSpec virtualMachineConfigSpec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				// Replicate copies both fields unconditionally into a fresh object.
				VirtualMachineVirtualNuma virtualNuma = new VirtualMachineVirtualNuma();
				virtualNuma.setCoresPerNumaNode(val.getCoresPerNumaNode());
				virtualNuma.setExposeVnumaOnCpuHotadd(val.isExposeVnumaOnCpuHotadd());
				virtualMachineConfigSpec.setVirtualNuma(virtualNuma);
			}
		},
		new Vmware800AttributeDescriptor<VirtualMachineVirtualDeviceSwap, VirtualMachineConfigSpec, Vm.Config.VirtualMachineVirtualDeviceSwap, Vm.Config.Builder>("DeviceSwap", true) {
			@Override
			public boolean equals(VirtualMachineVirtualDeviceSwap val1, VirtualMachineVirtualDeviceSwap val2, OperationTicket ticket) {
				// Compares the three fields of the LSI-to-PVSCSI swap info directly.
				return attributesEqual(val1.getLsiToPvscsi().status, val2.getLsiToPvscsi().status)
						&& attributesEqual(val1.getLsiToPvscsi().enabled, val2.getLsiToPvscsi().enabled)
						&& attributesEqual(val1.getLsiToPvscsi().applicable, val2.getLsiToPvscsi().applicable);
			}
			@Override
			public void backup(VirtualMachineVirtualDeviceSwap val, Vm.Config.Builder builder, OperationTicket ticket) throws ActionException {
				Vm.Config.VirtualMachineVirtualDeviceSwap.Builder info = Vm.Config.VirtualMachineVirtualDeviceSwap.newBuilder();
				if (val != null) {
					// Copies each non-null field of the swap info; a null swap info still yields
					// an empty sub-message.
					Vm.Config.VirtualMachineVirtualDeviceSwapDeviceSwapInfo.Builder lsiToPvscsiSwapInfo = Vm.Config.VirtualMachineVirtualDeviceSwapDeviceSwapInfo.newBuilder();
					if (val.getLsiToPvscsi() != null) {
						String status = val.getLsiToPvscsi().getStatus();
						if (status != null) {
							lsiToPvscsiSwapInfo.setStatus(status);
						}
						Boolean enabled = val.getLsiToPvscsi().isEnabled();
						if (enabled != null) {
							lsiToPvscsiSwapInfo.setEnabled(enabled);
						}
						Boolean applicable = val.getLsiToPvscsi().isApplicable();
						if (applicable != null) {
							lsiToPvscsiSwapInfo.setApplicable(applicable);
						}
					}
					info.setLsiToPvscsi(lsiToPvscsiSwapInfo);
				}
				builder.setDeviceSwap(info);
			}
			@Override
			public void restore(Vm.Config.VirtualMachineVirtualDeviceSwap val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				if (!ticket.isFullRestore()) {
					return;
				}
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				VirtualMachineVirtualDeviceSwap deviceSwap = new VirtualMachineVirtualDeviceSwap();
				if (val != null) {
					VirtualMachineVirtualDeviceSwapDeviceSwapInfo deviceSwapInfo = new VirtualMachineVirtualDeviceSwapDeviceSwapInfo();
					if (val.hasLsiToPvscsi()) {
						if (val.getLsiToPvscsi().hasStatus()) {
							deviceSwapInfo.setStatus(val.getLsiToPvscsi().getStatus());
						}
						if (val.getLsiToPvscsi().hasEnabled()) {
							deviceSwapInfo.setEnabled(val.getLsiToPvscsi().getEnabled());
						}
						if (val.getLsiToPvscsi().hasApplicable()) {
							deviceSwapInfo.setApplicable(val.getLsiToPvscsi().getApplicable());
						}
					}
					deviceSwap.setLsiToPvscsi(deviceSwapInfo);
				}
				spec.setDeviceSwap(deviceSwap);
			}
			@Override
			public void replicate(VirtualMachineVirtualDeviceSwap val, VirtualMachineConfigSpec virtualMachineConfigSpec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				// Replicates into fresh objects, copying all three fields.
				VirtualMachineVirtualDeviceSwap deviceSwap = new VirtualMachineVirtualDeviceSwap();
				VirtualMachineVirtualDeviceSwapDeviceSwapInfo deviceSwapInfo = new VirtualMachineVirtualDeviceSwapDeviceSwapInfo();
				deviceSwapInfo.setStatus(val.getLsiToPvscsi().getStatus());
				deviceSwapInfo.setApplicable(val.getLsiToPvscsi().isApplicable());
				deviceSwapInfo.setEnabled(val.getLsiToPvscsi().isEnabled());
				deviceSwap.setLsiToPvscsi(deviceSwapInfo);
				virtualMachineConfigSpec.setDeviceSwap(deviceSwap);
			}
		},
		new Vmware800AttributeDescriptor<VirtualMachineVirtualDeviceGroups, VirtualMachineConfigSpec, Vm.Config.VirtualMachineVirtualDeviceGroups, Vm.Config.Builder>("DeviceGroups", true) {
			@Override
			public boolean equals(VirtualMachineVirtualDeviceGroups val1, VirtualMachineVirtualDeviceGroups val2, OperationTicket ticket) {
				// Groups are compared by position: counts must match, then each pair needs the
				// same instance key, label and summary.
				if (val1.getDeviceGroupLength() != val2.getDeviceGroupLength()) {
					return false;
				}
				for (int i = 0; i < val1.getDeviceGroupLength(); i++) {
					VirtualMachineVirtualDeviceGroupsDeviceGroup deviceGroup1 = val1.getDeviceGroup(i);
					VirtualMachineVirtualDeviceGroupsDeviceGroup deviceGroup2 = val2.getDeviceGroup(i);
					boolean isEqual = (deviceGroup1.getGroupInstanceKey() == deviceGroup2.getGroupInstanceKey()) && Objects.equals(deviceGroup1.getDeviceInfo().getLabel(), deviceGroup2.getDeviceInfo().getLabel()) && Objects.equals(deviceGroup1.getDeviceInfo().getSummary(), deviceGroup2.getDeviceInfo().getSummary());
					if (!isEqual) {
						return false;
					}
				}
				return true;
			}
			@Override
			public void backup(VirtualMachineVirtualDeviceGroups val, Vm.Config.Builder builder, OperationTicket ticket) throws ActionException {
				Vm.Config.VirtualMachineVirtualDeviceGroups.Builder info = Vm.Config.VirtualMachineVirtualDeviceGroups.newBuilder();
				if (val != null){
					if (ticket.getApiVersion().compareTo("8.0.0.0") >= 0) {
						if (null != val.getDeviceGroup()) {
							for (int i = 0; i < val.getDeviceGroupLength(); i++) {
								Vm.Config.VirtualMachineVirtualDeviceGroupsDeviceGroup.Builder deviceGroupInfo = Vm.Config.VirtualMachineVirtualDeviceGroupsDeviceGroup.newBuilder();
								VirtualMachineVirtualDeviceGroupsDeviceGroup deviceGroupVal = val.getDeviceGroup(i);
								deviceGroupInfo.setGroupInstanceKey(deviceGroupVal.getGroupInstanceKey());
								Vm.Config.Description.Builder descriptionInfo = Vm.Config.Description.newBuilder();
								if (deviceGroupVal.getDeviceInfo() != null) {
									// Label and summary are read straight from the description's
									// fields.
									descriptionInfo.setLabel(deviceGroupVal.getDeviceInfo().label);
									descriptionInfo.setSummary(deviceGroupVal.getDeviceInfo().summary);
								}
								deviceGroupInfo.setDeviceInfo(descriptionInfo);
								info.addDeviceGroup(deviceGroupInfo);
							}
						}
					}
				}
				builder.setDeviceGroups(info);
			}
			@Override
			public void restore(Vm.Config.VirtualMachineVirtualDeviceGroups val, VirtualMachineConfigSpec spec, OperationTicket ticket) throws ActionException {
				if (!ticket.isFullRestore()) {
					return;
				}
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				VirtualMachineVirtualDeviceGroups deviceGroupsInfo = new VirtualMachineVirtualDeviceGroups();
				if (val != null && val.getDeviceGroupCount() > 0) {
					ArrayList<VirtualMachineVirtualDeviceGroupsDeviceGroup> deviceGroups = new ArrayList<>(val.getDeviceGroupCount());
					for (int i = 0; i < val.getDeviceGroupCount(); i++) {
						VirtualMachineVirtualDeviceGroupsDeviceGroup deviceGroup = new VirtualMachineVirtualDeviceGroupsDeviceGroup();
						Description description = new Description();
						if (val.getDeviceGroup(i).hasDeviceInfo()) {
							description.setLabel(val.getDeviceGroup(i).getDeviceInfo().getLabel());
							description.setSummary(val.getDeviceGroup(i).getDeviceInfo().getSummary());
						}
						deviceGroup.setDeviceInfo(description);
						deviceGroup.setGroupInstanceKey(val.getDeviceGroup(i).getGroupInstanceKey());
						deviceGroups.add(deviceGroup);
					}
					deviceGroupsInfo.setDeviceGroup(deviceGroups.toArray(new VirtualMachineVirtualDeviceGroupsDeviceGroup[0]));
				}
				spec.setDeviceGroups(deviceGroupsInfo);
			}
			@Override
			public void replicate(VirtualMachineVirtualDeviceGroups val, VirtualMachineConfigSpec virtualMachineConfigSpec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				VirtualMachineVirtualDeviceGroups deviceGroups = new VirtualMachineVirtualDeviceGroups();
				// Rebuilds each group with its key, label and summary.
				ArrayList<VirtualMachineVirtualDeviceGroupsDeviceGroup> deviceGroupArray = new ArrayList<>(val.getDeviceGroupLength());
				for (VirtualMachineVirtualDeviceGroupsDeviceGroup deviceGroupVal : val.getDeviceGroup()) {
					VirtualMachineVirtualDeviceGroupsDeviceGroup deviceGroup = new VirtualMachineVirtualDeviceGroupsDeviceGroup();
					deviceGroup.setGroupInstanceKey(deviceGroupVal.getGroupInstanceKey());
					Description deviceInfo = new Description();
					deviceInfo.setSummary(deviceGroupVal.getDeviceInfo().summary);
					deviceInfo.setLabel(deviceGroupVal.getDeviceInfo().label);
					deviceGroup.setDeviceInfo(deviceInfo);
					deviceGroupArray.add(deviceGroup);
				}
				deviceGroups.setDeviceGroup(deviceGroupArray.toArray(new VirtualMachineVirtualDeviceGroupsDeviceGroup[0]));
				virtualMachineConfigSpec.setDeviceGroups(deviceGroups);
			}
		},
		new Vmware801AttributeDescriptor<>("FixedPassthruHotPlugEnabled", true)
		};

		// Descriptors for virtual devices. The second type parameter names the device class whose
		// setter a step calls, so entries typed for VirtualDisk, VirtualUSB or another subclass
		// call setters that exist only on devices of that kind.
		DEVICE_ATTRIBUTES = new VmwareAttributeDescriptor[] {
		new VmwareAttributeDescriptor<>("Key", true),
		new VmwareAttributeDescriptor<>("ControllerKey", true),
		new VmwareAttributeDescriptor<>("UnitNumber", true),
		new VmwareAttributeDescriptor<VirtualDeviceConnectInfo, VirtualDevice, Vm.Device.VirtualDeviceConnectInfo, Vm.Device.Builder>("Connectable", true) {
			// Equal when guest control and start-connected match, plus migrate-connect from 6.7.
			@Override
			public boolean equals(VirtualDeviceConnectInfo val1, VirtualDeviceConnectInfo val2, OperationTicket ticket) {
				return   attributesEqual(val1.isAllowGuestControl(), val2.isAllowGuestControl())
					      && attributesEqual(val1.isStartConnected(), val2.isStartConnected())
					      && (   ticket.getApiVersion().compareTo("6.7") < 0
						          || attributesEqual(val1.getMigrateConnect(), val2.getMigrateConnect()));
			}
			// The backup side reads guest control from the AllowGuest field.
			@Override
			public boolean backupEquals(Vm.Device.VirtualDeviceConnectInfo val1, VirtualDeviceConnectInfo val2, OperationTicket ticket) {
				return   attributesEqualOrDefault(val1.getAllowGuest(), val2.isAllowGuestControl())
					      && attributesEqualOrDefault(val1.getStartConnected(), val2.isStartConnected())
					      && (   ticket.getApiVersion().compareTo("6.7") < 0
					          || attributesEqualOrDefault(val1.getMigrateConnect(), val2.getMigrateConnect()));
			}
			@Override
			public void replicate(VirtualDeviceConnectInfo val, VirtualDevice spec, OperationTicket ticket) {
				// Copies start-connected and guest control, and migrate-connect from 6.7, into a
				// fresh object.
				VirtualDeviceConnectInfo connect = new VirtualDeviceConnectInfo();
				connect.setStartConnected(val.isStartConnected());
				connect.setAllowGuestControl(val.isAllowGuestControl());
				if (ticket.getApiVersion().compareTo("6.7") >= 0) {
					connect.setMigrateConnect(val.getMigrateConnect());
				}
				spec.setConnectable(connect);
			}
			@Override
			public void backup(VirtualDeviceConnectInfo val, Vm.Device.Builder builder, OperationTicket ticket) {
				// Guest control and start-connected are written without null checks;
				// migrate-connect only from 6.7 and when present.
				Vm.Device.VirtualDeviceConnectInfo.Builder connect = Vm.Device.VirtualDeviceConnectInfo.newBuilder();
				connect.setAllowGuest(val.isAllowGuestControl())
				              .setStartConnected(val.isStartConnected());
				if (    ticket.getApiVersion().compareTo("6.7") >= 0
					 && null != val.getMigrateConnect()) {
					connect.setMigrateConnect(val.getMigrateConnect());
				}
				builder.setConnectable(connect);
			}
			@Override
			public void restore(Vm.Device.VirtualDeviceConnectInfo val, VirtualDevice spec, OperationTicket ticket) throws ActionException {
				// Restores the flags the backup has; migrate-connect needs 6.7.
				VirtualDeviceConnectInfo connect = new VirtualDeviceConnectInfo();
				if (val.hasStartConnected()) {
					connect.setStartConnected(val.getStartConnected());
				}
				if (val.hasAllowGuest()) {
					connect.setAllowGuestControl(val.getAllowGuest());
				}
				if (    ticket.getApiVersion().compareTo("6.7") >= 0
					 && val.hasMigrateConnect()) {
					connect.setMigrateConnect(val.getMigrateConnect());
				}
				spec.setConnectable(connect);
			}
		},
		new VmwareAttributeDescriptor<Description, VirtualDevice, Vm.Device.Description, Vm.Device.Builder>("DeviceInfo") {
			// Equal when label and summary match.
			@Override
			public boolean equals(Description val1, Description val2, OperationTicket ticket) {
				return   attributesEqual(val1.getLabel(), val2.getLabel())
					&& attributesEqual(val1.getSummary(), val2.getSummary());
			}
			@Override
			public boolean backupEquals(Vm.Device.Description val1, Description val2, OperationTicket ticket) {
				return   attributesEqualOrDefault(val1.getLabel(), val2.getLabel())
					  && attributesEqualOrDefault(val1.getSummary(), val2.getSummary());
			}
			@Override
			public void backup(Description val, Vm.Device.Builder builder, OperationTicket ticket) {
				// Label and summary are written only when non-null.
				Vm.Device.Description.Builder desc = Vm.Device.Description.newBuilder();
				if (null != val.getLabel()) {
					desc.setLabel(val.getLabel());
				}
				if (null != val.getSummary()) {
					desc.setSummary(val.getSummary());
				}
				builder.setDeviceInfo(desc);
			}
			@Override
			public void restore(Vm.Device.Description val, VirtualDevice spec, OperationTicket ticket) throws ActionException {
				// Always sets a Description, even when the backup has neither field.
				Description desc = new Description();
				if (val.hasLabel()) {
					desc.setLabel(val.getLabel());
				}
				if (val.hasSummary()) {
					desc.setSummary(val.getSummary());
				}
				spec.setDeviceInfo(desc);
			}
		},
		new VmwareAttributeDescriptor<>("CapacityInKB", "CapacityInKB", "CapacityInKb", true),
		new VmwareAttributeDescriptor<>("AddressType"),
		new VmwareAttributeDescriptor<>("MacAddress", true).setRespectDefault(true),
		new VmwareAttributeDescriptor<Object, VirtualDevice, String, Vm.Device.Builder>("Product", true) {
			// Product ids may be strings or integers on the live device; integers are stored as
			// decimal strings, e.g. 42 becomes "42", and any other type fails with
			// ATTRIBUTE_OPERATION.
			@Override
			public void backup(Object val, Vm.Device.Builder builder, OperationTicket ticket) throws ActionException {
				if (val instanceof String) {
					builder.setProduct((String) val);
				}
				else if (val instanceof Integer) {
					builder.setProduct(((Integer) val).toString());
				}
				else {
					throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, backupName());
				}
			}
			@Override
			public boolean backupEquals(String val1, Object val2, OperationTicket ticket) {
				// Compares by the live value's type: string to string, or integer against the
				// parsed stored string, where a non-numeric stored string throws
				// NumberFormatException; a live value of any other type counts as equal.
				if (val2 instanceof String) {
					return val1.equals((String) val2);
				}
				else if (val2 instanceof Integer) {
					return Integer.parseInt(val1) == ((Integer) val2).intValue();
				}
				else {
					return true;
				}
			}
			// Finds a setter named set plus vmSetterName() taking String, Integer or int, tried in
			// that order; the first one found decides whether the backup string is parsed.
			@Override
			public void restore(String val, VirtualDevice spec, OperationTicket ticket) throws ActionException {
				ArrayList<Class> toCheck = new ArrayList<>(3);
				toCheck.add(String.class);
				toCheck.add(Integer.class);
				toCheck.add(int.class);
				Method setter = null;
				boolean castToInt = false;
				for (Class check : toCheck) {
					try {
						// getMethod throws when no public method has that exact parameter type, so
						// the loop moves on to the next candidate.
						setter = spec.getClass().getMethod("set" + vmSetterName(), check);
						castToInt = !check.equals(String.class);
					}
					catch (SecurityException | NoSuchMethodException | IllegalArgumentException ex) {
						setter = null;
						continue;
					}
					// Stops at the first matching parameter type.
					break;
				}
				if (null == setter) {
					// No setter of any of the three types exists on this device class.
					throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, vmSetterName());
				}
				try {
					if (castToInt) {
						// Integer.parseInt turns "42" into 42 for an Integer or int setter; a
						// non-numeric string throws NumberFormatException, which the catch below
						// does not list.
						setter.invoke(spec, Integer.parseInt(val));
					}
					else {
						setter.invoke(spec, val);
					}
				}
				catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | SecurityException ex) {
					// Reflection failures are wrapped with the setter name.
					throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, vmSetterName(), ex);
				}
			}
		},
		new VmwareAttributeDescriptor<Object, VirtualDevice, String, Vm.Device.Builder>("Vendor", true) {
			// Same string-or-integer rule as Product, for the vendor id.
			@Override
			public void backup(Object val, Vm.Device.Builder builder, OperationTicket ticket) throws ActionException {
				if (val instanceof String) {
					builder.setVendor((String) val);
				}
				else if (val instanceof Integer) {
					builder.setVendor(((Integer) val).toString());
				}
				else {
					throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, backupName());
				}
			}
			// Same setter search as Product.restore, applied to the vendor setter.
			@Override
			public void restore(String val, VirtualDevice spec, OperationTicket ticket) throws ActionException {
				ArrayList<Class> toCheck = new ArrayList<>(3);
				toCheck.add(String.class);
				toCheck.add(Integer.class);
				toCheck.add(int.class);
				Method setter = null;
				boolean castToInt = false;
				for (Class check : toCheck) {
					try {
						setter = spec.getClass().getMethod("set" + vmSetterName(), check);
						castToInt = !check.equals(String.class);
					}
					catch (SecurityException | NoSuchMethodException | IllegalArgumentException ex) {
						setter = null;
						continue;
					}
					break;
				}
				if (null == setter) {
					throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, vmSetterName());
				}
				try {
					if (castToInt) {
						setter.invoke(spec, Integer.parseInt(val));
					}
					else {
						setter.invoke(spec, val);
					}
				}
				catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | SecurityException ex) {
					throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, vmSetterName(), ex);
				}
			}
		},
		new VmwareAttributeDescriptor<>("WakeOnLanEnabled", true),
		new VmwareAttributeDescriptor<>("HotAddRemove", true),
		new VmwareAttributeDescriptor<>("AutoConnectDevices", "AutoConnectDevices", "AutoConnect", true),
		new VmwareAttributeDescriptor<>("EhciEnabled", true),
		new VmwareAttributeDescriptor<>("YieldOnPoll", true),
		new VmwareAttributeDescriptor<>("Enable3DSupport", "Enable3DSupport", "Enable3D", true),
		new VmwareAttributeDescriptor<>("AllowUnrestrictedCommunication", true),
		new VmwareAttributeDescriptor<>("BusNumber", true),
		new VmwareAttributeDescriptor<>("ScsiCtlrUnitNumber", true),
		new VmwareAttributeDescriptor<>("UseAutoDetect", true),
		new VmwareAttributeDescriptor<Integer, VirtualMachineVideoCard, Integer, Vm.Device.Builder>("NumDisplays", "NumDisplays", "Displays", true) {
			// Sets the display count only when the device's own autodetect flag is null or false,
			// so the result depends on whether that flag is already on the spec when this runs;
			// UseAutoDetect comes earlier in DEVICE_ATTRIBUTES.
			@Override
			public void replicate(Integer val, VirtualMachineVideoCard spec, OperationTicket ticket) throws ActionException {
				if (   null == spec.isUseAutoDetect()
					 || false == spec.isUseAutoDetect().booleanValue()) {
					spec.setNumDisplays(val);
				}
			}
			@Override
			public void replicateFromBackup(Integer val, VirtualMachineVideoCard spec, OperationTicket ticket) throws ActionException {
				// Backup values go through the same autodetect rule.
				replicate(val, spec, ticket);
			}
		},
		new VmwareAttributeDescriptor<Long, VirtualMachineVideoCard, Long, Vm.Device.Builder>("VideoRamSizeInKB", "VideoRamSizeInKB", "RamSize", true) {
			@Override
			public void replicate(Long val, VirtualMachineVideoCard spec, OperationTicket ticket) throws ActionException {
				// Video RAM is set only when autodetect is off or unset.
				if (   null == spec.isUseAutoDetect()
					 || false == spec.isUseAutoDetect().booleanValue()) {
					spec.setVideoRamSizeInKB(val);
				}
			}
			@Override
			public void replicateFromBackup(Long val, VirtualMachineVideoCard spec, OperationTicket ticket) throws ActionException {
				replicate(val, spec, ticket);
			}
			@Override
			public void restore(Long val, VirtualMachineVideoCard spec, OperationTicket ticket) throws ActionException {
				// A zero or negative backed-up size becomes 4096 KB, the value of
				// DEFAULT_VIDEO_RAM_KB; restore does not look at autodetect.
				if (val <= 0) {
					val = 4096L;
				}
				spec.setVideoRamSizeInKB(val);
			}
		},
		new VmwareAttributeDescriptor<>("Id", true),
		new VmwareAttributeDescriptor<SharesInfo, VirtualDisk, Vm.SharesInfo, Vm.Device.Builder>("Shares", true) {
			// Null on both sides is equal, null on one side is not; otherwise share count and
			// level ordinal must match.
			@Override
			public boolean equals(SharesInfo val1, SharesInfo val2, OperationTicket ticket) {
				if (null == val1) {
				    return null == val2;
				}
				else if (null == val2) {
				    return false;
				}
			    return val1.getShares() == val2.getShares()
			    		&& val1.getLevel().ordinal() == val2.getLevel().ordinal();
			}
			@Override
			public boolean backupEquals(Vm.SharesInfo val1, SharesInfo val2, OperationTicket ticket) {
				// Same null rules, with levels compared by lowercased name.
				if (null == val1) {
				    return null == val2;
				}
				else if (null == val2) {
				    return false;
				}
			    return val1.getShares() == val2.getShares()
			    	&& attributesEqual(val1.getLevel().name().toLowerCase(), val2.getLevel().name().toLowerCase());
			}
			@Override
			public void backup(SharesInfo val, Vm.Device.Builder builder, OperationTicket ticket) {
				Vm.SharesInfo.Builder info = Vm.SharesInfo.newBuilder();
				// Maps LOW, NORMAL and HIGH by name; any other level is stored as custom.
				SharesLevel vmwareLevel = val.getLevel();
				Vm.SharesInfo.Level backupLevel = Vm.SharesInfo.Level.custom;
				if (vmwareLevel.equals(SharesLevel.LOW)) {
					backupLevel = Vm.SharesInfo.Level.low;
				}
				else if (vmwareLevel.equals(SharesLevel.NORMAL)) {
					backupLevel = Vm.SharesInfo.Level.normal;
				}
				else if (vmwareLevel.equals(SharesLevel.HIGH)) {
					backupLevel = Vm.SharesInfo.Level.high;
				}
				info.setLevel(backupLevel);
				info.setShares(val.getShares());
				builder.setShares(info);
			}
			@Override
			public void restore(Vm.SharesInfo val, VirtualDisk spec, OperationTicket ticket) throws ActionException {
				// Always sets a SharesInfo on the disk; an unset level or count stays unset.
				SharesInfo info = new SharesInfo();
				if (val.hasLevel()) {
					if (val.getLevel() == Vm.SharesInfo.Level.low) {
						info.setLevel(SharesLevel.LOW);
					}
					if (val.getLevel() == Vm.SharesInfo.Level.normal) {
						info.setLevel(SharesLevel.NORMAL);
					}
					if (val.getLevel() == Vm.SharesInfo.Level.high) {
						info.setLevel(SharesLevel.HIGH);
					}
					if (val.getLevel() == Vm.SharesInfo.Level.custom) {
						info.setLevel(SharesLevel.CUSTOM);
					}
				}
				if (val.hasShares()) {
					info.setShares(val.getShares());
				}
				spec.setShares(info);
			}
		},
		new VmwareAttributeDescriptor<VirtualSCSISharing, VirtualSCSIController, Vm.Device.Sharing, Vm.Device.Builder>("SharedBus", true) {
			@Override
			public void backup(VirtualSCSISharing val, Vm.Device.Builder builder, OperationTicket ticket) {
				// Three separate tests; a sharing value other than the three listed writes
				// nothing.
				if (val.equals(VirtualSCSISharing.NO_SHARING)) {
					builder.setSharedBus(Vm.Device.Sharing.NoSharing);
				}
				if (val.equals(VirtualSCSISharing.PHYSICAL_SHARING)) {
					builder.setSharedBus(Vm.Device.Sharing.PhysicalSharing);
				}
				if (val.equals(VirtualSCSISharing.VIRTUAL_SHARING)) {
					builder.setSharedBus(Vm.Device.Sharing.VirtualSharing);
				}
			}
			@Override
			public void restore(Vm.Device.Sharing val, VirtualSCSIController spec, OperationTicket ticket) throws ActionException {
				// Maps the protobuf value back; an unmatched value leaves the controller's setting
				// unchanged.
				if (val == Vm.Device.Sharing.NoSharing) {
					spec.setSharedBus(VirtualSCSISharing.NO_SHARING);
				}
				if (val == Vm.Device.Sharing.PhysicalSharing) {
					spec.setSharedBus(VirtualSCSISharing.PHYSICAL_SHARING);
				}
				if (val == Vm.Device.Sharing.VirtualSharing) {
					spec.setSharedBus(VirtualSCSISharing.VIRTUAL_SHARING);
				}
			}
		},
		new VmwareAttributeDescriptor<int[], VirtualController, List<Integer>, Vm.Device.Builder>("Device", "Device", "DevicesList", false) {
			// Stores the controller's child device keys, in order, under DevicesList.
			@Override
			public void backup(int[] val, Vm.Device.Builder builder, OperationTicket ticket) {
				for (int i = 0; i < val.length; i++) {
					builder.addDevices(val[i]);
				}
			}
			@Override
			public void restore(List<Integer> val, VirtualController spec, OperationTicket ticket) throws ActionException {
				// Unboxes the keys into the array the controller setter takes; an empty list sets
				// an empty array.
				int[] devices = new int[val.size()];
				int i = 0;
				for (Integer device : val) {
					devices[i++] = device;
				}
				spec.setDevice(devices);
			}
		},
		new VmwareAttributeDescriptor<String[], VirtualUSB, List<String>, Vm.Device.Builder>("Family", "Family", "FamilyList", true) {
			// Each USB family string is appended in order.
			@Override
			public void backup(String[] val, Vm.Device.Builder builder, OperationTicket ticket) {
				for (int i = 0; i < val.length; i++) {
					builder.addFamily(val[i]);
				}
			}
			@Override
			public boolean backupEquals(List<String> val1, String[] val2, OperationTicket ticket) {
				// Order-sensitive: the same families in another order differ.
				return Arrays.equals(val1.toArray(new String[val1.size()]), val2);
			}
			@Override
			public void restore(List<String> val, VirtualUSB spec, OperationTicket ticket) throws ActionException {
				spec.setFamily(val.toArray(new String[0]));
			}
		},
		new VmwareAttributeDescriptor<String[], VirtualUSB, List<String>, Vm.Device.Builder>("Speed", "Speed", "SpeedList", true) {
			@Override
			public void backup(String[] val, Vm.Device.Builder builder, OperationTicket ticket) {
				// USB speeds are appended in order.
				for (int i = 0; i < val.length; i++) {
					builder.addSpeed(val[i]);
				}
			}
			@Override
			public boolean backupEquals(List<String> val1, String[] val2, OperationTicket ticket) {
				// Copies into an array and compares order-sensitively, like Family.
				String[] values = new String[val1.size()];
				int i = 0;
				for (String val : val1) {
					values[i++] = val;
				}
				return Arrays.equals(values, val2);
			}
			@Override
			public void restore(List<String> val, VirtualUSB spec, OperationTicket ticket) throws ActionException {
				// An empty backup list sets an empty speed array.
				spec.setSpeed(val.toArray(new String[0]));
			}
		},
		new Vmware51AttributeDescriptor<>("Use3DRenderer", true),
		new Vmware51AttributeDescriptor<VirtualDeviceBusSlotInfo, VirtualDevice, Vm.Device.VirtualDeviceBusSlotInfo, Vm.Device.Builder>("SlotInfo", true) {
			// Slot infos must be of exactly the same class; USB controller slots compare both PCI
			// and EHCI slot numbers, plain PCI slots compare the PCI number, and any other slot
			// class never compares equal.
			@Override
			public boolean equals(VirtualDeviceBusSlotInfo val1, VirtualDeviceBusSlotInfo val2, OperationTicket ticket) {
				if (false == val1.getClass().equals(val2.getClass())) {
					return false;
				}
				else if (val1 instanceof VirtualUSBControllerPciBusSlotInfo) {
					return   attributesEqual(((VirtualUSBControllerPciBusSlotInfo) val1).getPciSlotNumber(), ((VirtualUSBControllerPciBusSlotInfo) val2).getPciSlotNumber())
						      && attributesEqual(((VirtualUSBControllerPciBusSlotInfo) val1).getEhciPciSlotNumber(), ((VirtualUSBControllerPciBusSlotInfo) val2).getEhciPciSlotNumber());
				}
				else if (val1 instanceof VirtualDevicePciBusSlotInfo) {
					return   attributesEqual(((VirtualDevicePciBusSlotInfo) val1).getPciSlotNumber(), ((VirtualDevicePciBusSlotInfo) val2).getPciSlotNumber());
				}
				return false;
			}
			@Override
			public boolean backupEquals(Vm.Device.VirtualDeviceBusSlotInfo val1, VirtualDeviceBusSlotInfo val2, OperationTicket ticket) {
				// Backup stores the class name, which must equal the live class name exactly.
				if (false == val1.getType().equals(val2.getClass().getName())) {
					return false;
				}
				else {
					boolean isSame = true;
					try {
						Class type = Class.forName(val1.getType());
						if (type.equals(VirtualUSBControllerPciBusSlotInfo.class)) {
							isSame = attributesEqualOrDefault(val1.getPciSlotNumber(), ((VirtualUSBControllerPciBusSlotInfo) val2).getPciSlotNumber());
							// The EHCI slot is compared only when the backup recorded one.
							if (isSame && val1.hasEhciPciSlotNumber()) {
								isSame = attributesEqualOrDefault(val1.getEhciPciSlotNumber(), ((VirtualUSBControllerPciBusSlotInfo) val2).getEhciPciSlotNumber());
							}
						}
						else if (type.equals(VirtualDevicePciBusSlotInfo.class)) {
							isSame = attributesEqualOrDefault(val1.getPciSlotNumber(), ((VirtualDevicePciBusSlotInfo) val2).getPciSlotNumber());
						}
						else {
							return false;
						}
						return isSame;
					}
					catch (ClassNotFoundException ex) {
						// A stored class name that cannot be loaded is treated as equal.
						return true;
					}
				}
			}
			@Override
			public void replicate(VirtualDeviceBusSlotInfo val, VirtualDevice spec, OperationTicket ticket) throws ActionException {
				// The live slot info is handed to the spec unchanged.
				spec.setSlotInfo(val);
			}
			@Override
			public void backup(VirtualDeviceBusSlotInfo val, Vm.Device.Builder builder, OperationTicket ticket) {
				// Only USB controller and PCI slot infos are backed up; for any other slot class
				// the field stays unset.
				Vm.Device.VirtualDeviceBusSlotInfo.Builder info = null;
				if (val instanceof VirtualUSBControllerPciBusSlotInfo) {
					info = Vm.Device.VirtualDeviceBusSlotInfo.newBuilder();
					info.setType(val.getClass().getName());
					info.setPciSlotNumber(((VirtualUSBControllerPciBusSlotInfo) val).getPciSlotNumber());
					if (null != ((VirtualUSBControllerPciBusSlotInfo) val).getEhciPciSlotNumber()) {
						info.setEhciPciSlotNumber(((VirtualUSBControllerPciBusSlotInfo) val).getEhciPciSlotNumber());
					}
				}
				else if (val instanceof VirtualDevicePciBusSlotInfo) {
					info = Vm.Device.VirtualDeviceBusSlotInfo.newBuilder();
					info.setType(val.getClass().getName());
					info.setPciSlotNumber(((VirtualDevicePciBusSlotInfo) val).getPciSlotNumber());
				}
				if (null != info) {
					builder.setSlotInfo(info);
				}
			}
			@Override
			public void restore(Vm.Device.VirtualDeviceBusSlotInfo val, VirtualDevice spec, OperationTicket ticket) throws ActionException {
				// Slot info is restored only for 5.1 or later targets.
				if (ticket.getApiVersion().compareTo("5.1") < 0) {
					return;
				}
				try {
					// Re-creates the slot info from its stored class name; a class that cannot be
					// loaded or instantiated leaves the slot unset.
					VirtualDeviceBusSlotInfo info = (VirtualDeviceBusSlotInfo) Class.forName(val.getType()).newInstance();
					if (info instanceof VirtualUSBControllerPciBusSlotInfo) {
						((VirtualUSBControllerPciBusSlotInfo) info).setPciSlotNumber(val.getPciSlotNumber());
						if (val.hasEhciPciSlotNumber()) {
							((VirtualUSBControllerPciBusSlotInfo) info).setEhciPciSlotNumber(val.getEhciPciSlotNumber());
						}
					}
					else if (info instanceof VirtualDevicePciBusSlotInfo) {
						((VirtualDevicePciBusSlotInfo) info).setPciSlotNumber(val.getPciSlotNumber());
					}
					spec.setSlotInfo(info);
				}
				catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
				}
			}
		}.setRespectDefault(true),
		new Vmware55AttributeDescriptor<>("CapacityInBytes", true).setRespectDefault(true),
		new Vmware55AttributeDescriptor<VirtualDiskVFlashCacheConfigInfo, VirtualDisk, Vm.Device.VFlashCacheConfigInfo, Vm.Device.Builder>("VFlashCacheConfigInfo") {
			// Copies each non-null vFlash cache field into the backup.
			@Override
			public void backup(VirtualDiskVFlashCacheConfigInfo val, Vm.Device.Builder builder, OperationTicket ticket) {
				Vm.Device.VFlashCacheConfigInfo.Builder info = Vm.Device.VFlashCacheConfigInfo.newBuilder();
				if (null != val.getBlockSizeInKB()) {
					info.setBlockSizeInKb(val.getBlockSizeInKB());
				}
				if (null != val.getReservationInMB()) {
					info.setReservationInMb(val.getReservationInMB());
				}
				if (null != val.getCacheConsistencyType()) {
					info.setCacheConsistencyType(val.getCacheConsistencyType());
				}
				if (null != val.getCacheMode()) {
					info.setCacheMode(val.getCacheMode());
				}
				if (null != val.getVFlashModule()) {
					info.setVFlashModule(val.getVFlashModule());
				}
				builder.setVFlashCacheConfigInfo(info);
			}
			// Sets only fields the backup has on a fresh cache config and attaches it to the disk.
			private void setVFlashControlConfigInfo(Vm.Device.VFlashCacheConfigInfo val, VirtualDisk spec) {
				VirtualDiskVFlashCacheConfigInfo info = new VirtualDiskVFlashCacheConfigInfo();
				if (val.hasBlockSizeInKb()) {
					info.setBlockSizeInKB(val.getBlockSizeInKb());
				}
				if (val.hasReservationInMb()) {
					info.setReservationInMB(val.getReservationInMb());
				}
				if (val.hasCacheConsistencyType()) {
					info.setCacheConsistencyType(val.getCacheConsistencyType());
				}
				if (val.hasCacheMode()) {
					info.setCacheMode(val.getCacheMode());
				}
				if (val.hasVFlashModule()) {
					info.setVFlashModule(val.getVFlashModule());
				}
				spec.setVFlashCacheConfigInfo(info);
			}
			@Override
			public void restore(Vm.Device.VFlashCacheConfigInfo val, VirtualDisk spec, OperationTicket ticket) throws ActionException {
				if (false == ticket.isFullRestore()) {
					return;
				}
				if (ticket.getApiVersion().compareTo("7.0.0.0") >= 0) {
					return;
				}
				setVFlashControlConfigInfo(val, spec);
			}
		},
		new Vmware55AttributeDescriptor<>("AllowGuestOSMtuChange", "AllowGuestOSMtuChange", "AllowGuestOsMtuChange", false),
		new Vmware55AttributeDescriptor<VirtualSriovEthernetCardSriovBackingInfo, VirtualSriovEthernetCard, Vm.Device.SriovBacking, Vm.Device.Builder>("SriovBacking") {
			@Override
			public void backup(VirtualSriovEthernetCardSriovBackingInfo val, Vm.Device.Builder builder, OperationTicket ticket) {
				// Copies the physical and virtual function backings and the function index; vendor
				// ids are written without null checks, other fields only when non-null.
				Vm.Device.SriovBacking.Builder info = Vm.Device.SriovBacking.newBuilder();
				if (null != val.getPhysicalFunctionBacking()) {
					Vm.Device.SriovBacking.VirtualPCIPassthroughDevice.Builder physical = Vm.Device.SriovBacking.VirtualPCIPassthroughDevice.newBuilder();
					if (null != val.getPhysicalFunctionBacking().getDeviceId()) {
						physical.setDeviceId(val.getPhysicalFunctionBacking().getDeviceId());
					}
					if (null != val.getPhysicalFunctionBacking().getId()) {
						physical.setId(val.getPhysicalFunctionBacking().getId());
					}
					if (null != val.getPhysicalFunctionBacking().getSystemId()) {
						physical.setSystemId(val.getPhysicalFunctionBacking().getSystemId());
					}
					physical.setVendorId(val.getPhysicalFunctionBacking().getVendorId());
					info.setPhysicalFunctionBacking(physical);
				}
				if (null != val.getVirtualFunctionBacking()) {
					Vm.Device.SriovBacking.VirtualPCIPassthroughDevice.Builder virtual = Vm.Device.SriovBacking.VirtualPCIPassthroughDevice.newBuilder();
					if (null != val.getVirtualFunctionBacking().getDeviceId()) {
						virtual.setDeviceId(val.getVirtualFunctionBacking().getDeviceId());
					}
					if (null != val.getVirtualFunctionBacking().getId()) {
						virtual.setId(val.getVirtualFunctionBacking().getId());
					}
					if (null != val.getVirtualFunctionBacking().getSystemId()) {
						virtual.setSystemId(val.getVirtualFunctionBacking().getSystemId());
					}
					virtual.setVendorId(val.getVirtualFunctionBacking().getVendorId());
					info.setVirtualFunctionBacking(virtual);
				}
				if (null != val.getVirtualFunctionIndex()) {
					info.setVirtualFunctionIndex(val.getVirtualFunctionIndex());
				}
				builder.setSriovBacking(info);
			}
			private void setSriovBacking(Vm.Device.SriovBacking val, VirtualSriovEthernetCard spec) {
				VirtualSriovEthernetCardSriovBackingInfo info = new VirtualSriovEthernetCardSriovBackingInfo();
				if (val.hasPhysicalFunctionBacking()) {
					VirtualPCIPassthroughDeviceBackingInfo physical = new VirtualPCIPassthroughDeviceBackingInfo();
					if (val.getPhysicalFunctionBacking().hasDeviceId()) {
						physical.setDeviceId(val.getPhysicalFunctionBacking().getDeviceId());
					}
					if (val.getPhysicalFunctionBacking().hasId()) {
						physical.setId(val.getPhysicalFunctionBacking().getId());
					}
					if (val.getPhysicalFunctionBacking().hasSystemId()) {
						physical.setSystemId(val.getPhysicalFunctionBacking().getSystemId());
					}
					if (val.getPhysicalFunctionBacking().hasVendorId()) {
						// The backup vendor id is narrowed to short; a stored value above 32767
						// wraps, e.g. 40000 becomes -25536.
						physical.setVendorId((short) val.getPhysicalFunctionBacking().getVendorId());
					}
					info.setPhysicalFunctionBacking(physical);
				}
				if (val.hasVirtualFunctionBacking()) {
					VirtualPCIPassthroughDeviceBackingInfo virtual = new VirtualPCIPassthroughDeviceBackingInfo();
					if (val.getVirtualFunctionBacking().hasDeviceId()) {
						virtual.setDeviceId(val.getVirtualFunctionBacking().getDeviceId());
					}
					if (val.getVirtualFunctionBacking().hasId()) {
						virtual.setId(val.getVirtualFunctionBacking().getId());
					}
					if (val.getVirtualFunctionBacking().hasSystemId()) {
						virtual.setSystemId(val.getVirtualFunctionBacking().getSystemId());
					}
					if (val.getVirtualFunctionBacking().hasVendorId()) {
						virtual.setVendorId((short) val.getVirtualFunctionBacking().getVendorId());
					}
					info.setVirtualFunctionBacking(virtual);
				}
				if (val.hasVirtualFunctionIndex()) {
					info.setVirtualFunctionIndex(val.getVirtualFunctionIndex());
				}
				spec.setSriovBacking(info);
			}
			@Override
			public void restore(Vm.Device.SriovBacking val, VirtualSriovEthernetCard spec, OperationTicket ticket) throws ActionException {
				// SR-IOV backing is restored only on a full restore.
				if (false == ticket.isFullRestore()) {
					return;
				}
				setSriovBacking(val, spec);
			}
		},
		new Vmware60AttributeDescriptor<>("ExternalId", true),
		new Vmware60AttributeDescriptor<Boolean, VirtualEthernetCard, Boolean, Vm.Device.Builder>("UptCompatibilityEnabled", true) {
			@Override
			public void replicate(Boolean val, VirtualEthernetCard spec, OperationTicket ticket) throws ActionException {
				// Applied only to VMXNET3 cards; other ethernet cards are left unchanged.
				if (spec instanceof VirtualVmxnet3) {
					spec.setUptCompatibilityEnabled(val);
				}
			}
			@Override
			public void restore(Boolean val, VirtualEthernetCard spec, OperationTicket ticket) throws ActionException {
				// Restore applies the same VMXNET3-only rule.
				if (spec instanceof VirtualVmxnet3) {
					spec.setUptCompatibilityEnabled(val);
				}
			}
		},
		new Vmware60AttributeDescriptor<VirtualEthernetCardResourceAllocation, VirtualEthernetCard, Vm.Device.VirtualEthernetCardResourceAllocation, Vm.Device.Builder>("ResourceAllocation") {
			@Override
			public void backup(VirtualEthernetCardResourceAllocation val, Vm.Device.Builder builder, OperationTicket ticket) {
				// Writes limit, reservation and share when non-null; the share level mapping is
				// the same as for CPU allocation.
				Vm.Device.VirtualEthernetCardResourceAllocation.Builder allocation = Vm.Device.VirtualEthernetCardResourceAllocation.newBuilder();
				if (null != val.getLimit()) {
					allocation.setLimit(val.getLimit());
				}
				if (null != val.getReservation()) {
					allocation.setReservation(val.getReservation());
				}
				if (null != val.getShare()) {
					SharesLevel vmwareLevel = val.getShare().getLevel();
					Vm.SharesInfo.Level backupLevel = Vm.SharesInfo.Level.custom;
				    if (vmwareLevel.equals(SharesLevel.LOW)) {
				    	backupLevel = Vm.SharesInfo.Level.low;
				    }
				    else if (vmwareLevel.equals(SharesLevel.NORMAL)) {
				    	backupLevel = Vm.SharesInfo.Level.normal;
				    }
				    else if (vmwareLevel.equals(SharesLevel.HIGH)) {
				    	backupLevel = Vm.SharesInfo.Level.high;
				    }
					Vm.SharesInfo.Builder share = Vm.SharesInfo.newBuilder();
					share.setLevel(backupLevel);
					share.setShares(val.getShare().getShares());
					allocation.setShare(share);
				}
				builder.setResourceAllocation(allocation);
			}
			@Override
			public void restore(Vm.Device.VirtualEthernetCardResourceAllocation val, VirtualEthernetCard spec, OperationTicket ticket) throws ActionException {
				// The card's resource allocation is restored only on a full restore.
				if (false == ticket.isFullRestore()) {
					return;
				}
				VirtualEthernetCardResourceAllocation allocation = new VirtualEthernetCardResourceAllocation();
				if (val.hasLimit()) {
					allocation.setLimit(val.getLimit());
				}
				if (val.hasReservation()) {
					allocation.setReservation(val.getReservation());
				}
				if (val.hasShare()) {
					SharesInfo info = new SharesInfo();
					if (val.getShare().hasLevel()) {
						if (val.getShare().getLevel() == Vm.SharesInfo.Level.low) {
							info.setLevel(SharesLevel.LOW);
						}
						if (val.getShare().getLevel() == Vm.SharesInfo.Level.normal) {
							info.setLevel(SharesLevel.NORMAL);
						}
						if (val.getShare().getLevel() == Vm.SharesInfo.Level.high) {
							info.setLevel(SharesLevel.HIGH);
						}
						if (val.getShare().getLevel() == Vm.SharesInfo.Level.custom) {
							info.setLevel(SharesLevel.CUSTOM);
						}
					}
					if (val.getShare().hasShares()) {
						info.setShares(val.getShare().getShares());
					}
					allocation.setShare(info);
				}
				spec.setResourceAllocation(allocation);
			}
		},
		new Vmware60AttributeDescriptor<>("FilterEnable", true),
		new Vmware60AttributeDescriptor<VirtualMachineVMCIDeviceFilterInfo, VirtualMachineVMCIDevice, List<Vm.Device.VirtualMachineVMCIDeviceFilterSpec>, Vm.Device.Builder>("FilterInfo", "FilterInfo", "FilterInfoList", true) {
			@Override
			public void backup(VirtualMachineVMCIDeviceFilterInfo val, Vm.Device.Builder builder, OperationTicket ticket) {
				// A null filter array writes nothing, so the backup list stays empty.
				if (null == val.getFilters()) {
					return;
				}
				for (VirtualMachineVMCIDeviceFilterSpec spec : val.getFilters()) {
					Vm.Device.VirtualMachineVMCIDeviceFilterSpec.Builder filter = Vm.Device.VirtualMachineVMCIDeviceFilterSpec.newBuilder();
					if (null != spec.getAction()) {
						filter.setAction(spec.getAction());
					}
					if (null != spec.getDirection()) {
						filter.setDirection(spec.getDirection());
					}
					if (null != spec.getLowerDstPortBoundary()) {
						filter.setLowerDstPortBoundary(spec.getLowerDstPortBoundary());
					}
					if (null != spec.getProtocol()) {
						filter.setProtocol(spec.getProtocol());
					}
					filter.setRank(spec.getRank());
					if (null != spec.getUpperDstPortBoundary()) {
						filter.setUpperDstPortBoundary(spec.getUpperDstPortBoundary());
					}
					builder.addFilterInfo(filter);
				}
			}
			@Override
			public boolean backupEquals(List<Vm.Device.VirtualMachineVMCIDeviceFilterSpec> val1, VirtualMachineVMCIDeviceFilterInfo val2, OperationTicket ticket) {
				int i = 0;
				boolean isIdentical = true;
				VirtualMachineVMCIDeviceFilterSpec target;
				// A null live filter array counts as zero filters, so it matches an empty backup
				// list.
				if (val1.size() != (null == val2.getFilters() ? 0 : val2.getFilters().length)) {
					return false;
				}
				for (Vm.Device.VirtualMachineVMCIDeviceFilterSpec val : val1) {
					// Filters are compared pairwise by position.
					target = val2.getFilters(i++);
					isIdentical =    attributesEqualOrDefault(val.getAction(), target.getAction())
						          && attributesEqualOrDefault(val.getDirection(), target.getDirection())
						          && attributesEqualOrDefault(val.getLowerDstPortBoundary(), target.getLowerDstPortBoundary())
						          && attributesEqualOrDefault(val.getLowerDstPortBoundary(), target.getLowerDstPortBoundary())
						          && attributesEqualOrDefault(val.getProtocol(), target.getProtocol())
						          && attributesEqualOrDefault(val.getRank(), target.getRank())
						          && attributesEqualOrDefault(val.getUpperDstPortBoundary(), target.getUpperDstPortBoundary());
					// Stops at the first differing filter.
					if (isIdentical == false) {
						break;
					}
				}
				return isIdentical;
			}
			@Override
			public void replicateFromBackup(List<Vm.Device.VirtualMachineVMCIDeviceFilterSpec> vals, VirtualMachineVMCIDevice spec, OperationTicket ticket) throws ActionException {
				// Replication from a backup always sets the filter info, even for an empty list.
				setFilterInfo(vals, spec);
			}
			// Converts each backup filter, setting only fields it has, then wraps the array in a
			// fresh filter info.
			private void setFilterInfo(List<Vm.Device.VirtualMachineVMCIDeviceFilterSpec> vals, VirtualMachineVMCIDevice spec) {
				int i = 0;
				VirtualMachineVMCIDeviceFilterSpec[] filters = new VirtualMachineVMCIDeviceFilterSpec[vals.size()];
				for (Vm.Device.VirtualMachineVMCIDeviceFilterSpec val : vals) {
					filters[i] = new VirtualMachineVMCIDeviceFilterSpec();
					if (val.hasAction()) {
						filters[i].setAction(val.getAction());
					}
					if (val.hasDirection()) {
						filters[i].setDirection(val.getDirection());
					}
					if (val.hasLowerDstPortBoundary()) {
						filters[i].setLowerDstPortBoundary(val.getLowerDstPortBoundary());
					}
					if (val.hasProtocol()) {
						filters[i].setProtocol(val.getProtocol());
					}
					if (val.hasRank()) {
						filters[i].setRank(val.getRank());
					}
					if (val.hasUpperDstPortBoundary()) {
						filters[i].setUpperDstPortBoundary(val.getUpperDstPortBoundary());
					}
					i++;
				}
				VirtualMachineVMCIDeviceFilterInfo info = new VirtualMachineVMCIDeviceFilterInfo();
				info.setFilters(filters);
				spec.setFilterInfo(info);
			}
			@Override
			public void restore(List<Vm.Device.VirtualMachineVMCIDeviceFilterSpec> vals, VirtualMachineVMCIDevice spec, OperationTicket ticket) throws ActionException {
				// Restore skips an empty list, so the device's filter info is not set by this
				// step.
				if (vals.size() == 0) {
					return;
				}
				setFilterInfo(vals, spec);
			}
		},
		new Vmware60AttributeDescriptor<>("GraphicsMemorySizeInKB", "GraphicsMemorySizeInKB", "GraphicsMemorySizeInKb", true),
		new Vmware65AttributeDescriptor<ID, VirtualDisk, String, Vm.Device.Builder>("VDiskId") {
			// Stores only the id string of the virtual disk id, when non-null.
			@Override
			public void backup(ID val, Vm.Device.Builder builder, OperationTicket ticket) {
				if (null != val.getId()) {
					builder.setVDiskId(val.getId());
				}
			}
			// Wraps the string in a new ID object.
			private void setVdiskId(String val, VirtualDisk spec) {
				ID id = new ID();
				id.setId(val);
				spec.setVDiskId(id);
			}
			@Override
			public void restore(String val, VirtualDisk spec, OperationTicket ticket) throws ActionException {
				// Full restore only.
				if (ticket.isFullRestore()) {
					setVdiskId(val, spec);
				}
			}
		},
		new Vmware67AttributeDescriptor<>("DeviceProtocol", true),
		new Vmware67AttributeDescriptor<>("CapacityInMB", "CapacityInMB", "CapacityInMb", true),
		new Vmware67AttributeDescriptor<byte[][], VirtualTPM, List<ByteString>, Vm.Device.Builder>("EndorsementKeyCertificate", true) {
			// Equal when both arrays hold the same number of certificates and each certificate has
			// the same bytes; lengths are checked before bytes.
			@Override
			public boolean equals(byte[][] val1, byte[][] val2, OperationTicket ticket) {
				if (val1.length != val2.length) {
					return false;
				}
				for (int i = 0; i < val1.length; i++) {
					if (val1[i].length != val2[i].length) {
						return false;
					}
					for (int j = 0; j < val1[i].length; j++) {
						if (val1[i][j] != val2[i][j]) {
							return false;
						}
					}
				}
				return true;
			}
			@Override
			public boolean backupEquals(List<ByteString> val1, byte[][] val2, OperationTicket ticket) {
				// Converts the backup byte strings to arrays, then compares count, lengths and
				// bytes as equals does.
				int i = 0;
				byte[][] values = new byte[val1.size()][];
				for (ByteString backup : val1) {
					values[i] = backup.toByteArray();
					i++;
				}
				if (values.length != val2.length) {
					return false;
				}
				for (i = 0; i < values.length; i++) {
					if (values[i].length != val2[i].length) {
						return false;
					}
					for (int j = 0; j < values[i].length; j++) {
						if (values[i][j] != val2[i][j]) {
							return false;
						}
					}
				}
				return true;
			}
			@Override
			public void replicate(byte[][] val, VirtualTPM spec, OperationTicket ticket) throws ActionException {
				// Live certificates are handed to the spec unchanged.
				spec.setEndorsementKeyCertificate(val);
			}
			@Override
			public void replicateFromBackup(List<ByteString> val, VirtualTPM spec, OperationTicket ticket) throws ActionException {
				setEndorsementKeyCertificate(val, spec);
			}
			// Converts each ByteString into a byte array, keeping order.
			private void setEndorsementKeyCertificate(List<ByteString> val, VirtualTPM spec) {
				int i = 0;
				byte[][] values = new byte[val.size()][];
				for (ByteString backup : val) {
					values[i] = backup.toByteArray();
					i++;
				}
				spec.setEndorsementKeyCertificate(values);
			}
			@Override
			public void backup(byte[][] val, Vm.Device.Builder builder, OperationTicket ticket) {
				for (int i = 0; i < val.length; i++) {
					// ByteString.copyFrom copies each certificate, so later changes to the live
					// array do not reach the backup.
					builder.addEndorsementKeyCertificate(ByteString.copyFrom(val[i]));
				}
			}
			@Override
			public void restore(List<ByteString> val, VirtualTPM spec, OperationTicket ticket) throws ActionException {
				// An empty list leaves the TPM's certificates unset.
				if (val.isEmpty()) {
					return;
				}
				setEndorsementKeyCertificate(val, spec);
			}
		},
		new Vmware67AttributeDescriptor<byte[][], VirtualTPM, List<ByteString>, Vm.Device.Builder>("EndorsementKeyCertificateSigningRequest", true) {
			// Same byte-by-byte comparison, for the signing requests.
			@Override
			public boolean equals(byte[][] val1, byte[][] val2, OperationTicket ticket) {
				if (val1.length != val2.length) {
					return false;
				}
				for (int i = 0; i < val1.length; i++) {
					if (val1[i].length != val2[i].length) {
						return false;
					}
					for (int j = 0; j < val1[i].length; j++) {
						if (val1[i][j] != val2[i][j]) {
							return false;
						}
					}
				}
				return true;
			}
			@Override
			public boolean backupEquals(List<ByteString> val1, byte[][] val2, OperationTicket ticket) {
				int i = 0;
				byte[][] values = new byte[val1.size()][];
				for (ByteString backup : val1) {
					values[i] = backup.toByteArray();
					i++;
				}
				if (values.length != val2.length) {
					return false;
				}
				for (i = 0; i < values.length; i++) {
					if (values[i].length != val2[i].length) {
						return false;
					}
					for (int j = 0; j < values[i].length; j++) {
						if (values[i][j] != val2[i][j]) {
							return false;
						}
					}
				}
				return true;
			}
			@Override
			public void replicate(byte[][] val, VirtualTPM spec, OperationTicket ticket) throws ActionException {
				spec.setEndorsementKeyCertificateSigningRequest(val);
			}
			@Override
			public void replicateFromBackup(List<ByteString> val, VirtualTPM spec, OperationTicket ticket) throws ActionException {
				// Backup values are converted and set as signing requests.
				setEndorsementKeyCertificate(val, spec);
			}
			// This helper, unlike the one in the certificate entry, calls
			// setEndorsementKeyCertificateSigningRequest.
			private void setEndorsementKeyCertificate(List<ByteString> val, VirtualTPM spec) {
				int i = 0;
				byte[][] values = new byte[val.size()][];
				for (ByteString backup : val) {
					values[i] = backup.toByteArray();
					i++;
				}
				spec.setEndorsementKeyCertificateSigningRequest(values);
			}
			@Override
			public void backup(byte[][] val, Vm.Device.Builder builder, OperationTicket ticket) {
				for (int i = 0; i < val.length; i++) {
					// Each signing request is copied into a ByteString.
					builder.addEndorsementKeyCertificateSigningRequest(ByteString.copyFrom(val[i]));
				}
			}
			@Override
			public void restore(List<ByteString> val, VirtualTPM spec, OperationTicket ticket) throws ActionException {
				// An empty list skips restore.
				if (val.isEmpty()) {
					return;
				}
				setEndorsementKeyCertificate(val, spec);
			}
		},
		new Vmware70AttributeDescriptor<>("RunOnBoot", true),
		new Vmware70AttributeDescriptor<>("Running", true),
		new Vmware800AttributeDescriptor<Integer, VirtualDevice, Integer, Vm.Device.Builder>("NumaNode", true) {
			@Override
			public void backup(Integer val, Vm.Device.Builder builder, OperationTicket ticket) throws ActionException {
				if (null != val) {
					builder.setNumaNode(val);
				}
			}
			@Override
			public void restore(Integer val, VirtualDevice spec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				spec.setNumaNode(val);
			}
			@Override
			public void replicate(Integer val, VirtualDevice spec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				spec.setNumaNode(val);
			}
		},
		new Vmware800AttributeDescriptor<VirtualDeviceDeviceGroupInfo, VirtualDevice, Vm.Device.VirtualDeviceDeviceGroupInfo, Vm.Device.Builder>("deviceGroupInfo", true) {
			@Override
			public boolean equals(VirtualDeviceDeviceGroupInfo val1, VirtualDeviceDeviceGroupInfo val2, OperationTicket ticket) {
				// Equal when sequence id and group instance key match.
				return attributesEqual(val1.getSequenceId(), val2.getSequenceId())
						&& attributesEqual(val1.getGroupInstanceKey(), val2.getGroupInstanceKey());
			}
			@Override
			public void replicate(VirtualDeviceDeviceGroupInfo val, VirtualDevice spec, OperationTicket ticket) {
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				VirtualDeviceDeviceGroupInfo groupInfo = new VirtualDeviceDeviceGroupInfo();
				groupInfo.setGroupInstanceKey(val.getGroupInstanceKey());
				groupInfo.setSequenceId(val.getSequenceId());
				spec.setDeviceGroupInfo(groupInfo);
			}
			@Override
			public void backup(VirtualDeviceDeviceGroupInfo val, Vm.Device.Builder builder, OperationTicket ticket) {
				Vm.Device.VirtualDeviceDeviceGroupInfo.Builder groupInfoBuilder = Vm.Device.VirtualDeviceDeviceGroupInfo.newBuilder();
				// Backup writes both fields without version or null checks.
				groupInfoBuilder.setGroupInstanceKey(val.getGroupInstanceKey()).setSequenceId(val.getSequenceId());
				builder.setDeviceGroupInfo(groupInfoBuilder);
			}
			@Override
			public void restore(Vm.Device.VirtualDeviceDeviceGroupInfo val, VirtualDevice spec, OperationTicket ticket) throws ActionException {
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				VirtualDeviceDeviceGroupInfo groupInfo = new VirtualDeviceDeviceGroupInfo();
				if (val != null) {
					if (val.hasGroupInstanceKey()) {
						groupInfo.setGroupInstanceKey(val.getGroupInstanceKey());
					}
					if (val.hasSequenceId()) {
						groupInfo.setSequenceId(val.getSequenceId());
					}
				}
				spec.setDeviceGroupInfo(groupInfo);
			}
		},
		new Vmware800AttributeDescriptor<VirtualPCIPassthroughDvxBackingInfo, VirtualSriovEthernetCard, Vm.Device.VirtualPCIPassthroughDvxBackingInfo, Vm.Device.Builder>("DvxBackingInfo") {
			@Override
			public boolean equals(VirtualPCIPassthroughDvxBackingInfo val1, VirtualPCIPassthroughDvxBackingInfo val2, OperationTicket ticket) {
				// Equal when device class matches.
				return attributesEqual(val1.getDeviceClass(), val2.getDeviceClass());
			}
			@Override
			public void backup(VirtualPCIPassthroughDvxBackingInfo val, Vm.Device.Builder builder, OperationTicket ticket) {
				Vm.Device.VirtualPCIPassthroughDvxBackingInfo.Builder info = Vm.Device.VirtualPCIPassthroughDvxBackingInfo.newBuilder();
				if (val != null) {
					if (null != val.getDeviceClass()) {
						info.setDeviceClass(val.getDeviceClass());
					}
				}
				builder.setDvxBackingInfo(info);
			}
			@Override
			public void restore(Vm.Device.VirtualPCIPassthroughDvxBackingInfo val, VirtualSriovEthernetCard spec, OperationTicket ticket) throws ActionException {
				if (!ticket.isFullRestore()) {
					return;
				}
				VirtualPCIPassthroughDvxBackingInfo dvxBackingInfo = new VirtualPCIPassthroughDvxBackingInfo();
				if (val != null) {
					if (val.hasDeviceClass()) {
						dvxBackingInfo.setDeviceClass(val.getDeviceClass());
					}
				}
				spec.setDvxBackingInfo(dvxBackingInfo);
			}
			@Override
			public void replicate(VirtualPCIPassthroughDvxBackingInfo val, VirtualSriovEthernetCard spec, OperationTicket ticket) {
				if (ticket.getApiVersion().compareTo("8.0.0.0") < 0) {
					return;
				}
				VirtualPCIPassthroughDvxBackingInfo dvxBackingInfo = new VirtualPCIPassthroughDvxBackingInfo();
				dvxBackingInfo.setDeviceClass(val.getDeviceClass());
				spec.setDvxBackingInfo(dvxBackingInfo);
			}
		},
		new Vmware801AttributeDescriptor<>("VDiskVersion", true).setRespectDefault(true),
		new Vmware802AttributeDescriptor<>("GuestReadOnly", true),
		new Vmware802AttributeDescriptor<>("NvmeSharedBus", true)
		};

		// Descriptors for device backing objects; every entry except KeyId uses the inherited
		// steps.
		BACKING_ATTRIBUTES = new VmwareAttributeDescriptor[] {
		new VmwareAttributeDescriptor<>("DiskMode"),
		new VmwareAttributeDescriptor<>("DeviceName", true),
		new VmwareAttributeDescriptor<>("UseAutoDetect", true),
		new VmwareAttributeDescriptor<>("Exclusive", false),
		new VmwareAttributeDescriptor<>("Split", true),
		new VmwareAttributeDescriptor<>("WriteThrough", true),
		new Vmware50AttributeDescriptor<>("DigestEnabled", true),
		new VmwareAttributeDescriptor<>("EagerlyScrub", true),
		new VmwareAttributeDescriptor<>("ThinProvisioned", true),
		new VmwareAttributeDescriptor<>("NoRxLoss", true),
		new VmwareAttributeDescriptor<>("DescriptorFileName"),
		new VmwareAttributeDescriptor<>("Uuid", true),
		new VmwareAttributeDescriptor<>("DeviceId"),
		new VmwareAttributeDescriptor<>("Id"),
		new VmwareAttributeDescriptor<>("SystemId"),
		new VmwareAttributeDescriptor<>("VendorId"),
		new VmwareAttributeDescriptor<>("HostPointingDevice"),
		new VmwareAttributeDescriptor<>("Hostname"),
		new VmwareAttributeDescriptor<>("ContentId"),
		new Vmware50AttributeDescriptor<>("DeltaDiskFormat", true),
		new VmwareAttributeDescriptor<>("CompatibilityMode"),
		new VmwareAttributeDescriptor<>("LunUuid"),
		new VmwareAttributeDescriptor<>("PipeName"),
		new VmwareAttributeDescriptor<>("Endpoint"),
		new VmwareAttributeDescriptor<>("Direction"),
		new VmwareAttributeDescriptor<>("ProxyURI", "ProxyURI", "ProxyUri", false),
		new VmwareAttributeDescriptor<>("ServiceURI", "ServiceURI", "ServiceUri", false),
		new VmwareAttributeDescriptor<>("PortKey"),
		new VmwareAttributeDescriptor<>("PortgroupKey"),
		new VmwareAttributeDescriptor<>("ConnectionCookie"),
		new VmwareAttributeDescriptor<>("SwitchUuid"),
		new Vmware51AttributeDescriptor<>("DeltaGrainSize", true),
		new Vmware51AttributeDescriptor<>("GrainSize"),
		new Vmware60AttributeDescriptor<>("DeltaDiskFormatVariant", true),
		new Vmware60AttributeDescriptor<>("Sharing"),
		new Vmware60AttributeDescriptor<>("Vgpu"),
		new Vmware65AttributeDescriptor<CryptoKeyId, VirtualDeviceFileBackingInfo, Vm.CryptoKeyId, Vm.Backing.Builder>("KeyId") {
			@Override
			public void backup(CryptoKeyId val, Vm.Backing.Builder builder, OperationTicket ticket) {
				// Stores the backing's key id and, when present, its provider id.
				Vm.CryptoKeyId.Builder crypto = Vm.CryptoKeyId.newBuilder();
				crypto.setKeyId(val.getKeyId());
				if (   null != val.getProviderId()
					&& null != val.getProviderId().getId()) {
					crypto.setProviderId(val.getProviderId().getId());
				}
				builder.setKeyId(crypto);
			}
			// Restore does nothing, so backing encryption keys are not set from the backup.
			@Override
			public void restore(Vm.CryptoKeyId val, VirtualDeviceFileBackingInfo spec, OperationTicket ticket) throws ActionException {
			}
		},
		new Vmware70AttributeDescriptor<>("Protocol", true),
		new Vmware800AttributeDescriptor<>("EnhancedMigrateCapability", true),
		new Vmware800AttributeDescriptor<>("VgpuMigrateDataSizeMB", true)
		};
	}


	// ATTRIBUTE DESCRIPTORS MAPPING VMWARE VIRTUAL MACHINE CONFIG AND BACKUP WRITABLE CONFIG

	public static class VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {

		/**
		 * VMX key written by record; null makes the static record method skip this descriptor.
		 */
		protected String vmwareRecordName;

		/**
		 * One-name form: the same name serves as VMware, transport and backup name, with getset
		 * false.
		 */
		public VmwareAttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		/**
		 * Same single name for all three, with the given getset flag.
		 */
		public VmwareAttributeDescriptor(String attrName, boolean getset) {
			this(attrName, attrName, attrName, getset);
		}

		// The base VMware descriptor applies from API version 4.1 on
		public VmwareAttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			// Version subclasses overwrite this after the super call to raise the minimum version.
			apiVersion = "4.1";
			vmwareRecordName = null;
		}

		@Override
		public VmwareAttributeDescriptor setRespectDefault(boolean respect) {
			// Returns this so the call can be chained inside the array initializers.
			respectDefault = respect;
			return this;
		}

		// Indicates that the option will be stored in the vm configuration file

		public String vmwareRecordName() {
			// Read by the static record method to decide whether a VMX line can be written.
			return vmwareRecordName;
		}

		/**
		 * Chainable, as used on the GuestId and Annotation entries.
		 */
		public VmwareAttributeDescriptor setVmwareRecordName(String name) {
			vmwareRecordName = name;
			return this;
		}

		// Appends a 'name = "value"' line; booleans are written as TRUE / FALSE
		public void record(BackupType op, ArrayList<String> params, OperationTicket context)
			throws ActionException {
			// Example: a Boolean true with record name mem.hotadd gives mem.hotadd = "TRUE"; any
			// other value is written with its toString. op must be non-null, which the static
			// record method ensures.
			if (op.getClass().equals(Boolean.class))
				params.add(vmwareRecordName + " = \"" + ((Boolean) op ? "TRUE" : "FALSE") + "\"");
			else
				params.add(vmwareRecordName + " = \"" + op + "\"");
		}
	}

	/**
	 * Descriptor for properties introduced in API 5.0.
	 */
	public static class Vmware50AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
		public Vmware50AttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public Vmware50AttributeDescriptor(String attrName, boolean getset) {
			this(attrName, attrName, attrName, getset);
		}

		public Vmware50AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			// Replaces the base 4.1 after construction.
			apiVersion = "5.0";
		}
	}

	/**
	 * Descriptor for properties introduced in API 5.1.
	 */
	public static class Vmware51AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
		public Vmware51AttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public Vmware51AttributeDescriptor(String attrName, boolean getset) {
			this(attrName, attrName, attrName, getset);
		}

		public Vmware51AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "5.1";
		}
	}

	/**
	 * Descriptor for properties introduced in API 5.5.
	 */
	public static class Vmware55AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
		public Vmware55AttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public Vmware55AttributeDescriptor(String attrName, boolean getset) {
			this(attrName, attrName, attrName, getset);
		}

		public Vmware55AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "5.5";
		}
	}

	/**
	 * Descriptor for properties introduced in API 6.0.
	 */
	public static class Vmware60AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
		public Vmware60AttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public Vmware60AttributeDescriptor(String attrName, boolean getset) {
			this(attrName, attrName, attrName, getset);
		}

		public Vmware60AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "6.0";
		}
	}

	/**
	 * Descriptor for properties introduced in API 6.5.
	 */
	public static class Vmware65AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
		public Vmware65AttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public Vmware65AttributeDescriptor(String attrName, boolean getset) {
			this(attrName, attrName, attrName, getset);
		}

		public Vmware65AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "6.5";
		}
	}

	/**
	 * Descriptor for properties introduced in API 6.7.
	 */
	public static class Vmware67AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
		public Vmware67AttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public Vmware67AttributeDescriptor(String attrName, boolean getset) {
			this(attrName, attrName, attrName, getset);
		}

		public Vmware67AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "6.7";
		}
	}

	/**
	 * 7.0 descriptor; versions from this family on use four-part strings such as 7.0.0.0.
	 */
	public static class Vmware70AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {
		public Vmware70AttributeDescriptor(String attrName) {
			super(attrName);
		}

		public Vmware70AttributeDescriptor(String attrName, boolean getset) {
			this(attrName, attrName, attrName, getset);
		}

		public Vmware70AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "7.0.0.0";
		}
	}

	public static class Vmware701AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {

		public Vmware701AttributeDescriptor(String attrName, boolean getset) {
			super(attrName, getset);
		}
	}

	public static class Vmware702AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {

		public Vmware702AttributeDescriptor(String attrName, boolean getset) {
			super(attrName, getset);
		}
	}

	public static class Vmware703AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {

		public Vmware703AttributeDescriptor(String attrName, boolean getset) {
			super(attrName, getset);
		}
	}

	public static class Vmware800AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {

		public Vmware800AttributeDescriptor(String vmwareName, boolean getset) {
			this(vmwareName, vmwareName, vmwareName, getset);
		}

		public Vmware800AttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public Vmware800AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "8.0.0.0";
		}
	}

	public static class Vmware801AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {

		public Vmware801AttributeDescriptor(String vmwareName, boolean getset) {
			this(vmwareName, vmwareName, vmwareName, getset);
		}

		public Vmware801AttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public Vmware801AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "8.0.1.0";
		}
	}

	public static class Vmware802AttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec extends MessageLiteOrBuilder>
		extends VmwareAttributeDescriptor<VmwareType, VmwareSpec, BackupType, BackupSpec> {

		public Vmware802AttributeDescriptor(String vmwareName, boolean getset) {
			this(vmwareName, vmwareName, vmwareName, getset);
		}

		public Vmware802AttributeDescriptor(String attrName) {
			this(attrName, attrName, attrName, false);
		}

		public Vmware802AttributeDescriptor(String vmwareName, String transportName, String backupName, boolean getset) {
			super(vmwareName, transportName, backupName, getset);
			apiVersion = "8.0.2.0";
		}
	}

	// VALIDATION AND RECORDING /////////////////////////////////////////////////////

	public static <M extends MessageLite> void record(VmwareAttributeDescriptor attribute, M backup,
		ArrayList<String> config, OperationTicket ctx)
		throws ActionException {

		// Example: a 6.5 descriptor on a 6.0 ticket gives a positive compareTo and is skipped; on
		// a 6.5 or newer ticket it goes on.
		if (null == attribute.vmwareRecordName() || attribute.getApiVersion().compareTo(ctx.getApiVersion()) > 0)
			// skip when there is no record label or the attribute needs a newer API version
			return;

		// the protobuf 'has' and 'get' accessors of the backup field
		Method has = null, get = null;

		try {
			// Protobuf generates hasX and getX for a singular field named X, e.g. hasAnnotation
			// and getAnnotation for the Annotation entry; repeated fields have no hasX, so they
			// end in the NoSuchMethodException branch.
			has = backup.getClass().getMethod("has" + attribute.backupName());
			get = backup.getClass().getMethod("get" + attribute.backupName());
		}
		catch (SecurityException ex) {
			// A refused reflective lookup is reported as an attribute failure.
			throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute.backupName(), ex);
		}
		catch (NoSuchMethodException ex) {
			// if getter/has method is absent just return
			return;
		}

		// perform obtaining of data from the backup configuration
		try {
			// Unset fields write nothing, so VMX lines appear only for values the backup recorded.
			if ((boolean) has.invoke(backup)) {
				Object obj = get.invoke(backup);
				// The non-null check protects record overrides, which call methods on the value.
				if (null != obj)
					attribute.record(obj, config, ctx);
			}
		}
		catch (SecurityException | IllegalAccessException | IllegalArgumentException |
			InvocationTargetException ex) {
			// Failures of the reflective has or get calls are wrapped with the backup field name.
			throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, attribute.backupName(), ex);
		}
	}
}
