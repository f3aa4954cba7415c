/*
 * Provides static, stateless string helpers for Hyper-V work. They include WMI namespace and
 * identifier constants and parsers that take IDs and names out of WMI object references. Others
 * build disk, device and checkpoint names and paths, and format MAC addresses, CIM intervals, boot
 * sources, BIOS GUIDs and host names. Some methods return null for null input, while others expect
 * a non-null string in the expected shape.
 */
package com.ralvidex.nbr.controller.hyperv.utils;

import com.ralvidex.nbr.controller.PluginInfoService;

import java.text.MessageFormat;

public class StringUtils {
    /**
     * Namespace suffixes for successive Hyper-V WMI schema versions.
     */
    public static final String HYPERV_V2 = "virtualization/v2";
    public static final String HYPERV_V2_2012R2 = "virtualization/v2.2012R2";
    public static final String HYPERV_V2_2016 = "virtualization/v2.2016";
    public static final String HYPERV_V2_2019 = "virtualization/v2.2019";
    public static final String HYPERV_V2_20H1 = "virtualization/v2.2020H1";
    public static final String HYPERV_V2_2022 = "virtualization/v2.2022";
    public static final String HYPERV_V2_2025 = "virtualization/v2.2025";
    /**
     * Hyper-V identifier strings for systems, devices and integration components.
     */
    public static final String HYPERV_VM = "Microsoft:Hyper-V:System:Realized";
    public static final String HYPERV_VM_GENERATION1 = "Microsoft:Hyper-V:SubType:1";
    public static final String VIRTUAL_HARD_DISK = "Microsoft:Hyper-V:Virtual Hard Disk";
    public static final String PHYSICAL_DISK_DRIVE = "Microsoft:Hyper-V:Physical Disk Drive";
    public static final String VIRTUAL_PCI_EXPRESS_PORT = "Microsoft:Hyper-V:Virtual Pci Express Port";
    public static final String SYNTHETIC_KEYBOARD = "Microsoft:Hyper-V:Synthetic Keyboard";
    public static final String SERIAL_CONTROLLER = "Microsoft:Hyper-V:Serial Controller";
    public static final String DISKETTE_CONTROLLER = "Microsoft:Hyper-V:Virtual Diskette Controller";
    public static final String GUEST_SERVICE_COMPONENT = "Microsoft:Hyper-V:Guest Service Interface Component";
    public static final String HEARTBEAT_COMPONENT = "Microsoft:Hyper-V:Heartbeat Component";
    public static final String KEY_VALUE_PAIR_COMPONENT = "Microsoft:Hyper-V:Key-Value Pair Exchange Component";
    public static final String SHUTDOWN_COMPONENT = "Microsoft:Hyper-V:Shutdown Component";
    public static final String TIME_SYNC_COMPONENT = "Microsoft:Hyper-V:Time Synchronization Component";
    public static final String VSS_COMPONENT = "Microsoft:Hyper-V:VSS Component";
    public static final String RDV_COMPONENT = "Microsoft:Hyper-V:Rdv Component";
    /**
     * Passed to the shared sanitizer when a VM name is turned into a disk file name.
     */
    private static final char[] UNSAFE_SYMBOLS = { '/', '\\', ':', '*', '?', '"', '<', '>', '|' };

    /**
     * MessageFormat groups digits by locale, so index 1000 becomes Network adapter 1,000 in an
     * English locale.
     */
    public static String getNicLabel(int index) {
        return MessageFormat.format("Network adapter {0}", index);
    }

    public static String getDiskLabel(int index) {
        return MessageFormat.format("Hard disk {0}", index);
    }
    
    /**
     * Extract object ID from Hyper-V reference (as described by MSDN).
     * 
     * For example:
     * \\HYPERV.contoso.local\root\virtualization\v2:Msvm_VirtualHardDiskSettingData.InstanceID="Microsoft:7DFB670B-940B-4689-B989-EB99A226C439\\FB8D4DC0-3EBD-4051-9615-57B3BD2A61FE\\1\\D\\0\\F\\0"
     * would result in
     * Microsoft:7DFB670B-940B-4689-B989-EB99A226C439\FB8D4DC0-3EBD-4051-9615-57B3BD2A61FE\1\D\0\F\0
     */
    public static String extractReferenceId(String reference) {
        if (null == reference)
            return null;

        // A reference with no double quote gives an end index of -1, so substring throws
        // StringIndexOutOfBoundsException.
        return reference.substring(reference.indexOf('"') + 1, reference.lastIndexOf('"')).replace("\\\\", "\\");
    }
    /**
     * Extract object ID from Hyper-V parent reference: the text between the first and the last
     * double quote, with doubled backslashes collapsed.
     */
    public static String extractParentId(String parent) {
        if (null == parent)
            return null;

        return parent.substring(parent.indexOf('"') + 1, parent.lastIndexOf('"')).replace("\\\\", "\\");
    }

    /**
     * Extract name from Hyper-V parent reference (as described by MSDN).
     */
    public static String extractParentName(String parent) {
        if (null == parent)
            return null;

        // Starts after the last Name=" so earlier quoted keys are skipped; a reference ending in
        // Name="VM1" yields VM1.
        return parent.substring(parent.lastIndexOf("Name=\"") + ("Name=\"").length(), parent.lastIndexOf('"')).replace("\\\\", "\\");
    }
    public static String buildDiskOverlay(String origin) {
        // Inserts -backup before the extension, which is taken from the last vhd. For example,
        // disk.vhdx becomes disk-backup.vhdx and disk.vhd becomes disk-backup.vhd.
        return origin.substring(0, origin.lastIndexOf(".")) + "-backup." + origin.substring(origin.lastIndexOf("vhd"));
    }
    /**
     * Build hotadd path from physical disk drive object id.
     */
    public static String buildHotaddPath(String id) {
        // Needs at least five dash-separated groups. The third and fourth groups are not used.
        String[] ids = id.toLowerCase().split("-");
        StringBuilder path = new StringBuilder();
        
        path.append("/dev/disk/by-id/scsi-360022480");
        
        // Copies the first two groups two characters at a time from the end, reversing their byte
        // order. AABBCCDD-EEFF-1122-3344-556677889900 gives
        // /dev/disk/by-id/scsi-360022480ddccbbaaffee556677889900.
        for (int i = ids[0].length() - 2; i >= 0; i-=2) {
            path.append(ids[0].charAt(i));
            path.append(ids[0].charAt(i+1));
        }
        
        for (int i = ids[1].length() - 2; i >= 0; i-=2) {
            path.append(ids[1].charAt(i));
            path.append(ids[1].charAt(i+1));
        }

        path.append(ids[4]);

        return path.toString();
    }

    public static String macAddress(String address) {
        if (null == address)
            return null;

        StringBuilder macBuilder = new StringBuilder();

        // Puts a colon before every pair after the first, so 001122AABBCC becomes
        // 00:11:22:AA:BB:CC. The input must have an even length, or the last pair reads past the
        // end.
        for (int i = 0; i < address.length(); i += 2) {
            if (i > 0)
                macBuilder.append(":");

            macBuilder.append(address, i, i+2);
        }

        return macBuilder.toString();
    }

    /**
     * Controller and Synthetic match case-sensitively, while keyboard and mouse match in any case.
     */
    public static boolean isController(String resourceSubtype) {
        return null != resourceSubtype && resourceSubtype.contains("Controller");
    }

    public static boolean isKeyboard(String resourceSubtype) {
        return null != resourceSubtype && resourceSubtype.toLowerCase().contains("keyboard");
    }

    public static boolean isMouse(String resourceSubtype) {
        return null != resourceSubtype && resourceSubtype.toLowerCase().contains("mouse");
    }

    public static boolean isSyntheticNic(String resourceSubtype) {
        return null != resourceSubtype && resourceSubtype.contains("Synthetic");
    }

    public static boolean isSameDiskFormat(String path1, String path2) {
        // Compares the last three characters only, so a.vhd and b.vhd match, while a.vhdx against
        // b.vhd compares hdx with vhd and fails.
        return path1.substring(path1.length() - 3).equals(path2.substring(path2.length() - 3));
    }

    public static String buildDiskName(String vmName, int diskIndex, boolean isVhd) {
        StringBuilder path = com.ralvidex.nbr.controller.utils.StringUtils.sanitizeForPath(vmName, UNSAFE_SYMBOLS);
        // Index 1 adds no number, so a name the sanitizer leaves as web gives web.vhdx for disk 1
        // and web2.vhdx for disk 2.
        if (1 != diskIndex)
            path.append(diskIndex);

        if (isVhd)
            path.append(".vhd");
        else
            path.append(".vhdx");

        return path.toString();
    }

    public static String buildDiskName(String uuid, boolean isVhd) {
        return MessageFormat.format("{0}.{1}", uuid, isVhd ? "vhd" : "vhdx");
    }

    public static String tempSnapshotName(String id) {
        return MessageFormat.format("Temporary checkpoint {0}", id);
    }

    public static String rollbackPointName(String timestamp) {
        return MessageFormat.format("Rollback point {0}", timestamp);
    }

    public static String recoveryPointName(String timestamp) {
        return MessageFormat.format("Recovery point {0}", timestamp);
    }

    public static String recoveryPointDescription(String timestamp) {
        return MessageFormat.format("Created by {0} on {1}. Do not delete this checkpoint if not sure.", PluginInfoService.getService().getCreatedByName(), timestamp);
    }
    public static String internalId(String instanceID){
    	// Keeps everything after the first backslash, so Microsoft:X\Y\0 gives Y\0. With no
    	// backslash, indexOf gives -1 and the whole string is returned.
    	return instanceID.substring(instanceID.indexOf('\\')+1);
    }
    public static String formatInterval(long seconds) {
        // Hours are not split into days. 3725 seconds gives 00000000010205.000000:000, and hours
        // above 99 widen the string.
        return String.format("00000000%02d%02d%02d.000000:000", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    public static String normalizeDiskLabel(String label) {
        int pos = label.lastIndexOf(' ');
        if (-1 == pos)
            return label;

        // The result keeps the leading space, so Hard disk 2 gives " 2".
        return label.substring(pos);
    }
    
    /**
     * Update boot source string: a "GPT" not followed by a comma becomes "GPT,", a leading
     * backslash is removed and a slash is inserted before the "\EFI\" path if missing.
     * @param val raw boot source string
     * @return updated boot source string
     */    
    public static String updateFormatofGPTBootSource(String val) {
        StringBuilder builder = new StringBuilder(val);
        // All three edits happen only when GPT is not already followed by a comma. A string
        // already holding GPT, comes back unchanged.
        int index = builder.indexOf("GPT");
        if (-1 != index) {
            if (builder.charAt(index + "GPT".length()) != ',') {
            	builder.replace(index, index + ("GPT".length()), "GPT,");
                if (builder.charAt(0) == '\\') {
                    builder.deleteCharAt(0); //remove the starting backslash
                }
                index = builder.indexOf("\\EFI\\");
                // Trace: \GPT\EFI\x becomes \GPT,\EFI\x, then GPT,\EFI\x, and then GPT,/\EFI\x,
                // because a slash goes before the \EFI\ found at index 4.
                if (index > 0 && builder.charAt(index - 1) != '/') {
                    builder.insert(index, '/');
                }
            }
        }
        return builder.toString();
    }

    public static String patchBiosGuid(String value) {
        // Wraps a GUID that has no opening brace, as in abc becoming {abc}. A null value is
        // returned unchanged.
        if (value != null && !value.startsWith("{")) {
            return "{" + value + "}";
        }
        return value;
    }


    /** Convert generation identifier to number. */
    public static String extractGeneration(String generation) {
        if (generation == null || generation.trim().equals("")) {
            return null;
        }

        // Takes the last colon-separated part, so HYPERV_VM_GENERATION1 gives 1. A value with no
        // colon is returned whole.
        String[] arr = generation.split(":");
        return arr[arr.length - 1];
    }


    /**
     * Convert hostname to FQDN form using cluster FQDN if needed.
     */
    public static String resolveHostName(String clusterFqdn, String name) {

        // A name that already contains a dot counts as fully qualified.
        if (name.contains(".")) {
            return name;
        }
 
        String hostname;
        int firstDot = clusterFqdn.indexOf(".");
        if (firstDot != -1) {
            // Appends the cluster FQDN from its first dot, so node1 under a cluster named
            // cluster.domain becomes node1.domain. A cluster name with no dot leaves the name as
            // it is.
            hostname = name + clusterFqdn.substring(firstDot);
        } else {
            hostname = name;
        }
        return hostname;
    }
}
