/*
 * Holds static string helpers for the Hyper-V controller: constants for namespaces and resource
 * subtypes, parsing of quoted reference strings, and building of labels, disk names, checkpoint
 * names and device paths. It also converts seconds to the interval text used by VmOnlyAttribute,
 * patches boot source and BIOS GUID values, and completes short host names. None of the methods
 * keeps state, so they can be called in any order. Most of them assume non-null, well-formed input
 * and throw a string index or null pointer exception otherwise; only the methods that check for
 * null return null.
 */
package com.ralvidex.nbr.controller.hyperv.utils;

import com.ralvidex.nbr.controller.PluginInfoService;

import java.text.MessageFormat;

public class StringUtils {
    public static final String HYPERV_V2 = "virtualization/v2";
    public static final String HYPERV_V2_2012R2 = "virtualization/v2.2012R2";
    public static final String HYPERV_V2_2016 = "virtualization/v2.2016";
    public static final String HYPERV_V2_2019 = "virtualization/v2.2019";
    public static final String HYPERV_V2_20H1 = "virtualization/v2.2020H1";
    public static final String HYPERV_V2_2022 = "virtualization/v2.2022";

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
     * These are the characters not allowed in Windows file names; they are passed to
     * sanitizeForPath in buildDiskName.
     */
    private static final char[] UNSAFE_SYMBOLS = new char[]{'/', '\\', ':', '*', '?', '"', '<', '>', '|'};


    public static String getNicLabel(int index) {
        // MessageFormat formats the int with locale grouping, so index 1000 gives "Network adapter
        // 1,000" in an English locale.
        return MessageFormat.format("Network adapter {0}", index);
    }

    public static String getDiskLabel(int index) {
        return MessageFormat.format("Hard disk {0}", index);
    }

    public static String extractReferenceId(String reference) {
        if (null == reference) {
            return null;
        }
        // Returns the text between the first and last double quote, with doubled backslashes
        // collapsed; for example X="A\\B" gives A\B. With fewer than two quotes, substring throws
        // StringIndexOutOfBoundsException.
        return reference.substring(reference.indexOf('"') + 1, reference.lastIndexOf('"')).replace("\\\\", "\\");
    }

    public static String extractParentId(String parent) {
        if (null == parent) {
            return null;
        }
        return parent.substring(parent.indexOf('"') + 1, parent.lastIndexOf('"')).replace("\\\\", "\\");
    }

    public static String extractParentName(String parent) {
        if (null == parent) {
            return null;
        }
        // The start is the last Name=" plus its 6 characters, so ...,Name="VM1" gives VM1. If
        // Name=" is missing, lastIndexOf returns -1 and the text is taken from index 5.
        return parent.substring(parent.lastIndexOf("Name=\"") + 6, parent.lastIndexOf('"')).replace("\\\\", "\\");
    }

    public static String buildDiskOverlay(String origin) {
        // Inserts "-backup" before the last dot and keeps the text from the last "vhd", so
        // "d\disk.vhdx" gives "d\disk-backup.vhdx". It throws if either the dot or "vhd" is
        // missing.
        return origin.substring(0, origin.lastIndexOf(".")) + "-backup." + origin.substring(origin.lastIndexOf("vhd"));
    }

    public static String buildHotaddPath(String id) {
        // The id needs at least five dash-separated groups; only groups 0, 1 and 4 are used.
        String[] ids = id.toLowerCase().split("-");
        StringBuilder path = new StringBuilder();
        path.append("/dev/disk/by-id/scsi-360022480");
        // Groups 0 and 1 are copied two characters at a time in reverse order, so
        // "aabbccdd-eeff-…-556677889900" gives "ddccbbaa" + "ffee" + "556677889900" after the
        // prefix. For a group of odd length, its first character is dropped.
        for (int i = ids[0].length() - 2; i >= 0; i -= 2) {
            path.append(ids[0].charAt(i));
            path.append(ids[0].charAt(i + 1));
        }
        for (int i = ids[1].length() - 2; i >= 0; i -= 2) {
            path.append(ids[1].charAt(i));
            path.append(ids[1].charAt(i + 1));
        }
        path.append(ids[4]);
        return path.toString();
    }

    public static String macAddress(String address) {
        if (null == address) {
            return null;
        }
        StringBuilder macBuilder = new StringBuilder();
        // Inserts a colon after every two characters, so "001122AABBCC" gives "00:11:22:AA:BB:CC".
        // An odd-length input throws on the last pair.
        for (int i = 0; i < address.length(); i += 2) {
            if (i > 0) {
                macBuilder.append(":");
            }
            macBuilder.append(address, i, i + 2);
        }
        return macBuilder.toString();
    }

    public static boolean isController(String resourceSubtype) {
        // The match is case-sensitive here, while isKeyboard and isMouse lower-case the subtype
        // first.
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
        // Compares the last three characters, so "a.vhd" and "b.vhdx" differ ("vhd" vs "hdx"). A
        // path shorter than three characters throws.
        return path1.substring(path1.length() - 3).equals(path2.substring(path2.length() - 3));
    }

    public static String buildDiskName(String vmName, int diskIndex, boolean isVhd) {
        StringBuilder path = com.ralvidex.nbr.controller.utils.StringUtils.sanitizeForPath(vmName, UNSAFE_SYMBOLS);
        // Disk 1 gets no number, so "VM" with index 2 and isVhd false gives the sanitized name
        // followed by "2.vhdx".
        if (1 != diskIndex) {
            path.append(diskIndex);
        }
        if (isVhd) {
            path.append(".vhd");
        } else {
            path.append(".vhdx");
        }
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
        return MessageFormat.format("Created by {0} on {1}. Do not delete this checkpoint if not sure.", PluginInfoService.getService().getProductName(), timestamp);
    }

    public static String internalId(String instanceID) {
        // Returns the text after the first backslash, so "Microsoft:ABC\DEF" gives "DEF". With no
        // backslash, indexOf returns -1 and the whole string is returned.
        return instanceID.substring(instanceID.indexOf('\\') + 1);
    }

    public static String formatInterval(long seconds) {
        // Hours, minutes and seconds are each padded to two digits, so 3725 seconds gives
        // "00000000010205.000000:000". From 100 hours upward the hour field grows to three or more
        // digits.
        return String.format("00000000%02d%02d%02d.000000:000", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Keeps only the part of the label starting at its last space, so that labels can be
     * compared by their trailing part.
     *
     * @param label disk label
     * @return the label from its last space on, or the label itself if it has no space
     */
    public static String normalizeDiskLabel(String label) {
        int pos = label.lastIndexOf(' ');
        if (-1 == pos) {
            return label;
        }
        // The result keeps the space, so getDiskLabel(2) = "Hard disk 2" gives " 2".
        return label.substring(pos);
    }

    /**
     * Makes sure a GPT boot source has a comma right after the "GPT" marker. When the comma
     * is added, a leading backslash is dropped and a forward slash is put before the
     * "\EFI\" path if it is missing.
     *
     * @param oldBootSource boot source to patch. May be not a GPT boot source.
     * @return patched GPT boot source
     */
    public static String updateFormatofGPTBootSource(String oldBootSource) {
        String gptMarker = "GPT";
        StringBuilder newBootSrc = new StringBuilder(oldBootSource);
        int pos = newBootSrc.indexOf(gptMarker);
        if (-1 == pos) {
            return newBootSrc.toString();
        }
        // Already has 'GPT,'
        if (newBootSrc.charAt(pos + gptMarker.length()) == ',') {
            return newBootSrc.toString();
        }
        newBootSrc.replace(pos, pos + gptMarker.length(), gptMarker + ",");
        // means we're starting with local path. Need to delete
        if (newBootSrc.charAt(0) == '\\') {
            newBootSrc.deleteCharAt(0);
        }
        // Traced example: "\abcGPTx\EFI\b" becomes "\abcGPT,x\EFI\b", then "abcGPT,x\EFI\b", and
        // finally "abcGPT,x/\EFI\b".
        pos = newBootSrc.indexOf("\\EFI\\");
        // If "\EFI\" sits at index 0, no slash is inserted.
        if (pos > 0) {
            if (newBootSrc.charAt(pos - 1) != '/') {
                newBootSrc.insert(pos, '/');
            }
        }
        return newBootSrc.toString();
    }

    /**
     * Surrounds the BIOS GUID with braces if it does not already start with '{'.
     *
     * @return GUID surrounded by braces.
     */
    public static String patchBiosGuid(String biosGuid) {
        // A null GUID is returned as null.
        if (null != biosGuid && !biosGuid.startsWith("{")) {
            return "{" + biosGuid + "}";
        }
        return biosGuid;
    }

    public static String extractGeneration(String generation) {
        if (generation == null || generation.trim().equals("")) {
            return null;
        } else {
            // Returns the part after the last colon, so "Microsoft:Hyper-V:SubType:1" gives "1". A
            // value with no colon is returned whole.
            String[] arr = generation.split(":");
            return arr[arr.length - 1];
        }
    }


    public static String resolveHostName(String clusterFqdn, String name) {
        // A name that has a dot is treated as already qualified and is returned as is.
        if (name.contains(".")) {
            return name;
        } else {
            String hostname;
            int firstDot = clusterFqdn.indexOf(".");

            if (firstDot != -1) {
                // The cluster name's domain, from its first dot on, is appended: "node1" with
                // "clu.corp.local" gives "node1.corp.local". If the cluster name has no dot, the
                // bare name is returned.
                hostname = name + clusterFqdn.substring(firstDot);
            } else {
                hostname = name;
            }
            return hostname;
        }
    }

}
