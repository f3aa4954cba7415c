package com.ralvidex.nbr.controller.vmware.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Adds VMware-specific guest OS identifiers, VMX escape sequences and attribute descriptor tables
 * to the shared base attribute class. Because this class has the same simple name as its parent,
 * the parent is referred to by its fully qualified name.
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
     * Each guest list is built with Arrays.asList. Its size is fixed, so add or remove throws
     * UnsupportedOperationException, while set still writes through. Guest IDs are grouped by
     * VMware API release and split into 32-bit and 64-bit lists.
     */
    private static final List<String> LINUX_GUEST_64_VMWARE_API_5_0 = Arrays.asList("debian6_64Guest");
    /** Other OSs Guest added in Vmware API 5.0. */
    private static final List<String> OTHER_GUEST_32_VMWARE_API_5_0 = Arrays.asList("windows8Guest", "darwin10Guest",
                                                                                    "darwin11Guest", "eComStation2Guest",
                                                                                    "vmkernelGuest", "vmkernel5Guest");
    /**
     * These 64-bit identifiers come from the same API 5.0 release as the 32-bit list above. The
     * generic 64-bit fallback is OTHER_GUEST_64.
     */
    private static final List<String> OTHER_GUEST_64_VMWARE_API_5_0 = Arrays.asList("windows8Server64Guest", "windows8_64Guest",
                                                                                    "darwin10_64Guest", "darwin11_64Guest",
                                                                                    "solaris11_64Guest");

    /** Linux Guest OSs added in Vmware API 5.1. */
    private static final List<String> LINUX_GUEST_32_VMWARE_API_5_1 = Arrays.asList("fedoraGuest", "opensuseGuest");
    /**
     * API 5.1 adds only Linux guests. No "other" lists exist for this release.
     */
    private static final List<String> LINUX_GUEST_64_VMWARE_API_5_1 = Arrays.asList("fedora64Guest", "opensuse64Guest");

    /** Linux ESXi 5.5 Guest OSs. */
    private static final List<String> LINUX_GUEST_32_VMWARE_API_5_5 = Arrays.asList("debian7Guest", "genericLinuxGuest",
                                                                                     "mandrakeGuest", "other3xLinuxGuest",
                                                                                     "rhel7Guest" ,"sles12Guest");
    /**
     * API 5.5 adds no 32-bit "other" guests, so only the 64-bit "other" list follows.
     */
    private static final List<String> LINUX_GUEST_64_VMWARE_API_5_5 = Arrays.asList("debian7_64Guest", "other3xLinux64Guest",
                                                                                     "rhel7_64Guest", "sles12_64Guest");
    /** Other ESXi 5.5 Guest OSs. */
    private static final List<String> OTHER_GUEST_64_VMWARE_API_5_5 = Arrays.asList("darwin12_64Guest", "darwin13_64Guest",
                                                                                    "windowsHyperVGuest");
    /** Linux ESXi 6.0 Guest OSs. */
    private static final List<String> LINUX_GUEST_32_VMWARE_API_6_0 = Arrays.asList("debian8Guest");
    /**
     * The 32-bit and 64-bit lists for one release need not pair up. Here three 64-bit IDs stand
     * against one 32-bit ID.
     */
    private static final List<String> LINUX_GUEST_64_VMWARE_API_6_0 = Arrays.asList("debian8_64Guest", "asianux5_64Guest",
                                                                                     "coreos64Guest");
    /** Other ESXi 6.0 Guest OSs. */
    private static final List<String> OTHER_GUEST_32_VMWARE_API_6_0 = Arrays.asList("vmkernel6Guest", "windows9Guest");
    /**
     * These are the 64-bit counterparts of the API 6.0 "other" guests listed above.
     */
    private static final List<String> OTHER_GUEST_64_VMWARE_API_6_0 = Arrays.asList("darwin14_64Guest",
                                                                                    "windows9Server64Guest",
                                                                                    "windows9_64Guest");
    /** Linux ESXi 6.5 Guest OSs. */
    private static final List<String> LINUX_GUEST_32_VMWARE_API_6_5 = Arrays.asList("centos6Guest", "centos7Guest",
                                                                                     "debian9Guest", "debian10Guest",
                                                                                     "oracleLinux6Guest", "oracleLinux7Guest");
    /**
     * This list must match the exact guest ID strings the API reports, including the "_64" infix
     * placement. A spelling change here would stop a lookup from matching.
     */
    private static final List<String> LINUX_GUEST_64_VMWARE_API_6_5 = Arrays.asList("asianux7_64Guest",
                                                                                     "centos6_64Guest", "centos7_64Guest",
                                                                                     "debian9_64Guest", "debian10_64Guest",
                                                                                     "oracleLinux6_64Guest", "oracleLinux7_64Guest",
                                                                                     "vmwarePhoton64Guest");
    /** Other ESXi 6.5 Guest OSs. */
    private static final List<String> OTHER_GUEST_32_VMWARE_API_6_5 = Arrays.asList("vmkernel65Guest");
    /**
     * API 6.5 64-bit "other" guests.
     */
    private static final List<String> OTHER_GUEST_64_VMWARE_API_6_5 = Arrays.asList("darwin15_64Guest", "darwin16_64Guest");
    /** Linux ESXi 6.7 Guest OSs. */
    private static final List<String> LINUX_GUEST_32_VMWARE_API_6_7 = Arrays.asList("other4xLinuxGuest");
    /**
     * API 6.7 64-bit Linux guests. Membership is decided only by what is listed here.
     */
    private static final List<String> LINUX_GUEST_64_VMWARE_API_6_7 = Arrays.asList("other4xLinux64Guest",
                                                                                     "asianux8_64Guest", "centos8_64Guest",
                                                                                     "darwin17_64Guest", "darwin18_64Guest",
                                                                                     "oracleLinux8_64Guest", "rhel8_64Guest",
                                                                                     "sles15_64Guest", "amazonlinux2_64Guest");
    /** Other ESXi 6.7 Guest OSs. */
    private static final List<String> OTHER_GUEST_32_VMWARE_API_6_7 = Arrays.asList("freebsd11Guest", "freebsd12Guest");
    /**
     * These are the 64-bit counterparts of the API 6.7 32-bit "other" list.
     */
    private static final List<String> OTHER_GUEST_64_VMWARE_API_6_7 = Arrays.asList("freebsd11_64Guest", "freebsd12_64Guest");
    /** Linux ESXi 7.0 Guest OSs. */
    private static final List<String> LINUX_GUEST_32_VMWARE_API_7_0 = Arrays.asList("debian11Guest");
    /**
     * API 7.0 64-bit Linux guests.
     */
    private static final List<String> LINUX_GUEST_64_VMWARE_API_7_0 = Arrays.asList("debian11_64Guest");
    /** Other ESXi 7.0 Guest OSs. */
    private static final List<String> OTHER_GUEST_32_VMWARE_API_7_0 = Arrays.asList("vmkernel7Guest");
    /**
     * API 7.0 64-bit "other" guests.
     */
    private static final List<String> OTHER_GUEST_64_VMWARE_API_7_0 = Arrays.asList("darwin19_64Guest");

    /** Linux ESXi 7.0.1 Guest OSs. */
    private static final List<String> LINUX_GUEST_32_VMWARE_API_7_0_1 = Arrays.asList("other5xLinuxGuest");
    /**
     * API 7.0.1 64-bit Linux guests.
     */
    private static final List<String> LINUX_GUEST_64_VMWARE_API_7_0_1 = Arrays.asList("rhel9_64Guest",
                                                                                      "centos9_64Guest",
                                                                                      "oracleLinux9_64Guest",
                                                                                      "sles16_64Guest",
                                                                                      "asianux9_64Guest",
                                                                                      "other5xLinux64Guest",
                                                                                      "amazonlinux3_64Guest");
    /** Other ESXi 7.0.1 Guest OSs. */
    private static final List<String> OTHER_GUEST_32_VMWARE_API_7_0_1 = Arrays.asList("freebsd13Guest");
    /**
     * API 7.0.1 64-bit "other" guests.
     */
    private static final List<String> OTHER_GUEST_64_VMWARE_API_7_0_1 = Arrays.asList("windows2019srvNext_64Guest",
                                                                                      "freebsd13_64Guest",
                                                                                      "darwin20_64Guest",
                                                                                      "darwin21_64Guest");

    /** Linux ESXi 8.0.0 Guest OSs. */
    private static final List<String> LINUX_GUEST_32_VMWARE_API_8_0_0 = Arrays.asList("other6xLinuxGuest",
                                                                                      "debian12Guest");
    /**
     * API 8.0.0 64-bit Linux guests.
     */
    private static final List<String> LINUX_GUEST_64_VMWARE_API_8_0_0 = Arrays.asList("rockylinux_64Guest",
                                                                                      "almalinux_64Guest",
                                                                                      "other6xLinux64Guest",
                                                                                      "debian12_64Guest");
    /** Other ESXi 8.0.0 Guest OSs. */
    private static final List<String> OTHER_GUEST_32_VMWARE_API_8_0_0 = Arrays.asList("vmkernel8Guest",
                                                                                       "freebsd14Guest");
    /**
     * API 8.0.0 64-bit "other" guests. Order within the list does not affect membership checks.
     */
    private static final List<String> OTHER_GUEST_64_VMWARE_API_8_0_0 = Arrays.asList("darwin23_64Guest",
                                                                                      "darwin22_64Guest",
                                                                                      "freebsd14_64Guest",
                                                                                      "windows2022srvNext_64Guest",
                                                                                      "windows12_64Guest",
                                                                                      "windows11_64Guest");

    /**
     * 4096 KB is 4 MB of video memory.
     */
    public final static long DEFAULT_VIDEO_RAM_KB = 4096;

    // VMX file symbol escaping definitions
    public static final String VMX_BREAK_LINE_CHARS = "|0A";
    /**
     * Hex 22 is the ASCII double quote. A raw quote would end a quoted VMX value early, so it is
     * written as "|22", as "|0A" above stands for a newline (hex 0A).
     */
    public static final String VMX_DOUBLE_QUOTES_CHARS = "|22";
    /**
     * The vertical bar is the escape prefix itself, so its own escape "|7C" (hex 7C is '|') must
     * be applied to raw text before the other escapes. Otherwise the bars those escapes insert
     * would be escaped a second time.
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
}
