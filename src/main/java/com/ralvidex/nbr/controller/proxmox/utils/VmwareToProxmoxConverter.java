package com.ralvidex.nbr.controller.proxmox.utils;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.proxmox.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;
import org.apache.commons.lang3.StringUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts VMware VM configuration to Proxmox VM configuration format.
 */
public final class VmwareToProxmoxConverter {

    // Linux distro prefix of a VMware guest id, optionally followed by a major version and "_".
    private static final Pattern LINUX_GUEST_ID = Pattern.compile("^(rhel|centos|rocky|almalinux|oraclelinux|debian|ubuntu|sles|opensuse|fedora|amazonlinux|asianux|vmwarephoton|coreos)(?:(\\d+)_)?");

    /**
     * Not instantiable; every member is static.
     */
    private VmwareToProxmoxConverter() {
    }

    public static boolean isBiosFirmware(String firmware) {
        // Anything other than "efi", including an empty value, is treated as BIOS.
        return !"efi".equals(firmware);
    }

    /**
     * Generates Proxmox VM configuration content from VMware VM configuration.
     *
     * @param vmwareVm    The VMware VM object to convert to the Proxmox VM configuration.
     * @param ticket      Operation ticket to extract disk and NIC information.
     * @param state       Recovery state that receives the guest OS details.
     * @return Proxmox VM configuration string in JSON-like format.
     */
    public static String proxmoxCfgFromVmware(VmwareBackup.Vm vmwareVm, Vm.OperationTicket ticket, RecoveryState state) {
        VmwareBackup.Vm.Config vmwareConfig = vmwareVm.getConfig();

        String guestId = vmwareConfig.getGuestId();

        boolean isBIOSFirmware = isBiosFirmware(vmwareConfig.getFirmware());

        // The firmware value is assumed non-null here; an empty value has already been treated as
        // BIOS above.
        if (vmwareConfig.getFirmware().isEmpty()) {
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                    "Source VMware VM ''{0}'' has no firmware type recorded in the backup; " +
                            "creating the recovered VM with BIOS firmware (SeaBIOS).",
                    new Object[]{vmwareConfig.getName()});
        }

        boolean hasVtpm = vmwareVm.getDevicesList().stream()
                .anyMatch(d -> d.hasType() && d.getType().endsWith(".VirtualTPM"));
        if (hasVtpm) {
            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                    "Source VMware VM ''{0}'' has a vTPM device; skipping it during recovery " +
                            "to Proxmox per Data Migration v1 spec. If the guest uses BitLocker or Secure Boot, " +
                            "add and configure a TPM on the recovered Proxmox VM manually.",
                    new Object[]{vmwareConfig.getName()});
        }

        String guestOSInfo = extractGuestOsInfo(vmwareVm);

        StringBuilder proxmoxCfg = new StringBuilder();

        proxmoxCfg.append("{");

        proxmoxCfg.append("\"name\": \"")
                .append(formatProxmoxName(vmwareConfig.getName()))
                .append("\",\n");

        // Boot from the first disk, then from the NIC; net0 is only added when a NIC is connected to a network.
        boolean hasConnectedNic = ticket.getNicsMap().values().stream().anyMatch(StringUtils::isNotEmpty);

        // The boot device label must match what formatDiskLabelByOs gives "Hard disk 1", for
        // example "sata0" for a Windows 10 guest or "scsi0" for Linux.
        proxmoxCfg.append("\"boot\": \"").append("order=")
                .append(resolveStorageBus(guestId, 0)).append("0")
                .append(hasConnectedNic ? ";net0" : "")
                .append("\",\n");

        String osType = applyGuestOsToState(vmwareVm, state);
        proxmoxCfg.append("\"ostype\": \"").append(osType).append("\",\n");

        proxmoxCfg.append("\"bios\": \"").append(isBIOSFirmware ? "seabios" : "ovmf").append("\",\n");

        // On OVMF, Ubuntu 18.04 guests get the "vmware" adapter; all other guests, and every BIOS
        // guest, get "std".
        String vga = isBIOSFirmware ? "std"
                : isUbuntu1804(guestId, guestOSInfo) ? "vmware" : "std";

        proxmoxCfg.append("\"vga\": \"").append(vga).append("\",\n");

        StringBuilder disks = new StringBuilder();

        if (!isBIOSFirmware) {
            // The boot option is only read when it is present, so a backup without the flag gets
            // keys that are not pre-enrolled.
            boolean secureBoot = vmwareConfig.getBootOptions().hasEfiSecureBootEnabled()
                    && vmwareConfig.getBootOptions().getEfiSecureBootEnabled();
            disks.append("\"").append("efidisk0")
                    .append("\":")
                    .append("\"local-lvm:0,efitype=4m,pre-enrolled-keys=")
                    .append(secureBoot ? 1 : 0)
                    .append(",size=528K")
                    .append("\",\n");
        }

        // Data disks: size is given in KB.
        ticket.getDisksTickets().values()
                .stream()
                .filter(d -> !"efidisk0".equals(d.getLabel()))
                .forEach(d -> disks.append("\"").append(d.getLabel())
                        .append("\":")
                        .append("\"local-lvm:100.qcow2,size=")
                        .append(d.getCapacity() / 1024L)
                        .append("K\",\n"));

        proxmoxCfg.append(disks);

        int cpus = vmwareConfig.getNumCpus();
        int coresPerSocket = vmwareConfig.getNumCoresPerSocket();
        // Zero or negative CPUs cannot be made into a valid config, so the recovery stops here.
        if (cpus <= 0) {
            throw new IllegalArgumentException("Invalid CPU config from VMware backup");
        } else if (coresPerSocket <= 0) {
            // A missing core count means one core per socket, so sockets then equals the CPU
            // count.
            coresPerSocket = 1;
        }

        proxmoxCfg.append("\"cores\": ").append(coresPerSocket)
                .append(",\n");

        // This is integer division: 6 CPUs with 4 cores per socket gives 1 socket, so 2 CPUs are
        // dropped.
        proxmoxCfg.append("\"sockets\": ").append(cpus / coresPerSocket)
                .append(",\n");

        // CPU model is chosen from the guest's distro and version.
        String cpuModel = getCpuModel(guestId, guestOSInfo);

        proxmoxCfg.append("\"cpu\": \"").append(cpuModel)
                .append("\",\n");

        proxmoxCfg.append("\"scsihw\": \"").append("virtio-scsi-pci")
                .append("\",\n");

        proxmoxCfg.append("\"numa\": ")
                .append(0)
                .append(",\n");

        proxmoxCfg.append("\"agent\": ").append(1).append(",\n");

        StringBuilder network = new StringBuilder();

        int i = 0;
        // The net index counts only connected NICs, so the first connected NIC is always net0 and
        // matches the boot order above.
        for (Map.Entry<String, String> entry : ticket.getNicsMap().entrySet()) {
            if (StringUtils.isEmpty(entry.getValue())) {
                continue;
            }

            network.append("\"net").append(i).append("\":\"")
                    .append(nicModel(guestId)).append("=")
                    .append(entry.getKey())
                    .append(",bridge=")
                    .append(entry.getValue()); // Proxmox network name (bridge) for network connection.

            // optional tag=<vlan>: VLAN tag to use with this network device.
            String vlanTag = ticket.resolveVlanTag(entry.getKey(), null);
            if (!StringUtils.isEmpty(vlanTag)) { //add only if VLAN ID exist
                network.append(",tag=").append(vlanTag);
            }

            network.append("\",\n");
            i++;
        }

        proxmoxCfg.append(network);

        // This is the last entry, so it has no trailing comma.
        proxmoxCfg.append("\"memory\": \"").append(vmwareConfig.getMemoryMb())
                .append("\"\n");
        proxmoxCfg.append("}");
        return proxmoxCfg.toString();
    }

    /**
     * Derives Proxmox OS type and Windows driver variant from the guest OS info
     * (guestOS/guestInfo extra options, then guestId fallback) and stores them
     * in {@code state}. The OS type is also returned
     * for use in {@link #proxmoxCfgFromVmware}.
     */
    public static String applyGuestOsToState(VmwareBackup.Vm vmwareVm, RecoveryState state) {
        String guestId = vmwareVm.getConfig().getGuestId();
        String guestOSInfo = extractGuestOsInfo(vmwareVm);

        // Order of lookups: first the text of the extra option, then the guest id, then a generic
        // fallback.
        String osType = mapToProxmoxOsType(guestOSInfo);
        if (StringUtils.isEmpty(osType)) {
            osType = mapGuestIdToOsType(guestId);
        }
        if (StringUtils.isEmpty(osType)) {
            // A non-Windows id with no known mapping becomes "other"; only a missing id falls back
            // to "l26".
            osType = isWindowOs(guestId) ? "win10"
                    : !StringUtils.isEmpty(guestId) ? "other"
                    : "l26";
        }

        state.setGuestOs(osType);
        // Null for non-Windows or unknown guests.
        state.setWinDriverVariant(resolveWinDriverVariant(guestId));
        return osType;
    }

    // Value of the first guestOS/guestInfo extra option, or an empty string when there is none.
    private static String extractGuestOsInfo(VmwareBackup.Vm vmwareVm) {
        // Only the first matching option is used, so when a VM has both a guestOS and a guestInfo
        // option, their list order decides which one applies.
        return vmwareVm.getExtraOptionList().stream()
                .filter(ex -> ex.getName().contains("guestOS")
                        || ex.getName().contains("guestInfo"))
                .map(VmwareBackup.Vm.ExtraOption::getValue)
                .findFirst()
                .orElse("");
    }

    /**
     * Maps a VMware disk label ("Hard disk N") to the Proxmox disk label for the guest OS.
     *
     * @return disk label for a disk in Proxmox (sata0, scsi1, virtio2, etc...)
     */
    public static String formatDiskLabelByOs(String diskLabel, String guestOs) {
        // A null OS leaves the VMware label unchanged.
        if (guestOs == null) {
            return diskLabel;
        }

        if (diskLabel != null && diskLabel.startsWith("Hard disk ")) {
            // "Hard disk 1" → 0
            int number = Integer.parseInt(diskLabel.replace("Hard disk ", ""))
                    - 1;

            return resolveStorageBus(guestOs, number) + number;
        } else {
            throw new IllegalArgumentException("Invalid disk label: " + diskLabel);
        }
    }

    private static String resolveStorageBus(String vmwareGuestId, int diskNumber) {
        if (StringUtils.isEmpty(vmwareGuestId)) {
            return "scsi";
        }

        String g = vmwareGuestId.toLowerCase();

        // The check is done on the lowercased id, so mixed-case ids still count as Windows here,
        // unlike isWindowOs, which is case-sensitive.
        if (!g.startsWith("win")) {
            return "scsi";
        }

        // XP and 2003 guests use virtio for every disk; other Windows guests boot from SATA.
        String variant = resolveWinDriverVariant(vmwareGuestId);
        // Only XP and 2003 guests reach this branch with virtio; the variant's "xp/" or "2k3/"
        // prefix is what is checked, so the arch suffix has no effect.
        if (variant != null && (variant.startsWith("xp/") || variant.startsWith("2k3/"))) {
            return "virtio";
        }
        // Disk 0 is the boot disk and goes on SATA; the remaining disks of these Windows guests
        // use SCSI.
        return diskNumber == 0 ? "sata" : "scsi";
    }

    private static Integer getFirstInteger(String version) {
        if (version == null || version.isEmpty()) {
            return null;
        }

        // For example "22.04" gives 22, and "bookworm" gives null.
        String[] parts = version.split(Pattern.quote("."));

        try {
            return Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {
            return null;
        }

    }

    private static String getCpuModel(String guestId, String guestInfoValue) {
        // When guest info is present it is used alone; the guest id is never consulted, even if
        // the info names no known OS.
        if (!StringUtils.isEmpty(guestInfoValue)) {
            return cpuModelFromGuestInfo(guestInfoValue);
        }

        return cpuModelFromGuestId(guestId);
    }

    private static String cpuModelFromGuestInfo(String guestInfoValue) {
        // Windows XP/2003/2008 R2/7, Solaris, FreeBSD and OpenBSD get kvm64; Linux distros are
        // decided by distro and version; everything else gets x86-64-v2-AES.
        String info = guestInfoValue.toLowerCase();
        // These checks are plain substring tests, so text such as "windows 70" also counts as
        // "windows 7".
        if (info.contains("windows xp") ||
                info.contains("windows server 2003") ||
                info.contains("windows server 2008 r2") ||
                info.contains("windows 7") ||
                info.contains("solaris") ||
                info.contains("freebsd") ||
                info.contains("openbsd")) {
            return "kvm64";
        }

        String distro = extractGuestInfoByField(guestInfoValue, "distroName");
        if (distro != null) {
            Integer version = getFirstInteger(extractGuestInfoByField(guestInfoValue, "distroVersion"));
            // Without a distro version, the kernel version decides: a kernel older than 4.14 gets
            // kvm64.
            if (version == null) {
                return isPre414Kernel(extractGuestInfoByField(guestInfoValue, "kernelVersion"))
                        ? "kvm64"
                        : resolveLinuxCpuModel(distro, null);
            }
            return resolveLinuxCpuModel(distro, version);
        }

        return "x86-64-v2-AES";
    }

    private static String cpuModelFromGuestId(String guestId) {
        if (StringUtils.isEmpty(guestId)) {
            return "x86-64-v2-AES"; // generic
        }

        String g = guestId.toLowerCase();

        if (g.startsWith("winxp") ||
                g.startsWith("winnet") ||
                g.startsWith("windows7") ||
                g.startsWith("solaris") ||
                g.startsWith("freebsd") ||
                g.startsWith("openbsd")) {
            return "kvm64";
        }

        Matcher m = LINUX_GUEST_ID.matcher(g);
        // The version is only captured when it is followed by "_", so "ubuntu64guest" gives no
        // version and falls to x86-64-v2-AES.
        if (m.find()) {
            String distro = m.group(1);
            Integer version = m.group(2) != null
                    ? Integer.parseInt(m.group(2))
                    : null;
            return resolveLinuxCpuModel(distro, version);
        }

        return "x86-64-v2-AES";
    }

    // True when the kernel version is older than 4.14; an empty or unparsable version counts as not older.
    private static final Pattern KERNEL_MAJOR_MINOR = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})");

    private static boolean isPre414Kernel(String kernelVersion) {
        if (StringUtils.isEmpty(kernelVersion)) {
            return false;
        }

        // Only the leading "major.minor" is read, so "4.9.0-amd64" gives 4.9, which counts as
        // older.
        Matcher m = KERNEL_MAJOR_MINOR.matcher(kernelVersion);
        if (!m.find()) {
            return false;
        }

        int major = Integer.parseInt(m.group(1));
        int minor = Integer.parseInt(m.group(2));
        return major < 4 || (major == 4 && minor < 14);
    }

    // Older releases of RHEL-family, Debian, Ubuntu, SUSE and Fedora get kvm64,
    // RHEL-family 10 and newer gets x86-64-v3, everything else x86-64-v2-AES.
    private static String resolveLinuxCpuModel(String distro, Integer version) {
        // Distro names from guest info are lowercased, so these lowercase substring checks match
        // them.
        boolean isRhelFamily = distro != null && (
                distro.contains("rhel") || distro.contains("red hat") ||
                        distro.contains("rocky") || distro.contains("almalinux") ||
                        distro.contains("centos") || distro.contains("oracle"));
        // This is checked before the kvm64 rules; RHEL-family versions from 7 to 9 fall through to
        // x86-64-v2-AES.
        if (isRhelFamily && version != null && version >= 10) {
            return "x86-64-v3";
        }

        if (distro != null && version != null) {
            // Red Hat family: kvm64 up to v6.
            if (isRhelFamily && version <= 6) {
                return "kvm64";
            }

            // Debian: kvm64 up to v8.
            if (distro.contains("debian") && version <= 8) {
                return "kvm64";
            }

            // Ubuntu: kvm64 up to v15.
            if (distro.contains("ubuntu") && version <= 15) {
                return "kvm64";
            }

            // SUSE/SLE: kvm64 up to v11.
            if ((distro.contains("suse") || distro.startsWith("sle")) && version <= 11) {
                return "kvm64";
            }

            // Fedora: kvm64 up to v27.
            if (distro.contains("fedora") && version <= 27) {
                return "kvm64";
            }
        }

        return "x86-64-v2-AES";
    }

    private static boolean isWindowOs(String guestId) {
        // Case-sensitive, unlike the driver lookup: "Win..." ids do not count as Windows here.
        return !StringUtils.isEmpty(guestId) && guestId.startsWith("win");
    }

    private static boolean isUbuntu1804(String guestId, String guestOSInfo) {
        if (StringUtils.isEmpty(guestId) && StringUtils.isEmpty(guestOSInfo)) {
            return false;
        } else if (guestOSInfo == null) {
            guestOSInfo = "";
        }

        guestOSInfo = guestOSInfo.toLowerCase();
        // Only the guest info is examined; the guest id only matters in the first check.
        if (guestOSInfo.contains("18.04") || guestOSInfo.contains("bionic")) {
            return true;
        }

        return false;
    }

    static String nicModel(String vmwareGuestId) {
        // 2k8 guests get e1000; all others get virtio.
        String variant = resolveWinDriverVariant(vmwareGuestId);
        return variant != null && variant.startsWith("2k8/") ? "e1000" : "virtio";
    }

    /**
     * Maps a raw VMware guest id to the virtio-win driver variant.
     * Arch is amd64 when the guest id ends with "64guest", otherwise x86.
     *
     * Order matters: "windows2019srvnext"/"windows2022srvnext" start with the same
     * prefix as their non-next siblings, so each must be checked before its prefix.
     *
     * @return variant such as "2k22/amd64", or null when no release matches.
     */
    private static String resolveWinDriverVariant(String vmwareGuestId) {
        if (StringUtils.isEmpty(vmwareGuestId)) {
            return null;
        }

        String g = vmwareGuestId.toLowerCase();
        // The arch is read from the whole id, so "windows2019srv_64guest" gives "2k19/amd64" and
        // "winxppro" gives "xp/x86".
        String arch = g.endsWith("64guest") ? "amd64" : "x86";

        // Guards are tried top to bottom, so each "srvnext" id and each "server" id must come
        // before the shorter prefix it starts with. For example "windows9server64guest" would
        // otherwise hit "windows9" and yield "w10/amd64" instead of "2k16/amd64".
        String variant = switch (g) {
            case String a when a.startsWith("windows2022srvnext") -> "2k25";
            case String a when a.startsWith("windows2019srvnext") -> "2k22";
            case String a when a.startsWith("windows2019srv") -> "2k19"; // Server 2019
            case String a when a.startsWith("windows9server") -> "2k16"; // Server 2016
            case String a when a.startsWith("windows8server") -> "2k12"; // Server 2012
            case String a when a.startsWith("windows7server") -> "2k8R2"; // Server 2008 R2
            case String a when a.startsWith("winlonghorn") -> "2k8";
            case String a when a.startsWith("winnet") -> "2k3"; // Server 2003
            case String a when a.startsWith("windows12") -> "w11";
            case String a when a.startsWith("windows11") -> "w11";
            case String a when a.startsWith("windows9") -> "w10";
            case String a when a.startsWith("windows8") -> "w8";
            case String a when a.startsWith("windows7") -> "w7";
            case String a when a.startsWith("winvista") -> "2k8";
            case String a when a.startsWith("winxp") -> "xp";
            default -> null;
        };

        // Null means the id names no Windows release this switch covers; callers then keep the
        // default disk bus and NIC model.
        return variant == null ? null : variant + "/" + arch;
    }

    /**
     * Returns the Proxmox OS type based on the provided guest OS info.
     *
     * @return The OS type for Proxmox configuration (e.g., "win7" for Windows 7),
     *         or an empty string when no known OS is named.
     */
    private static String mapToProxmoxOsType(String guestInfoValue) {
        if (guestInfoValue == null || guestInfoValue.isEmpty()) {
            return "";
        }

        guestInfoValue = guestInfoValue.toLowerCase();

        // A plain "linux" substring wins over every later check.
        if (guestInfoValue.contains("linux")) {
            return "l26";
        } else if (guestInfoValue.contains("solaris")) {
            return "solaris";
        } else if (guestInfoValue.contains("freebsd")) {
            return "other";
        } else if (guestInfoValue.contains("openbsd")) {
            return "other";
        } else if (guestInfoValue.contains("windows xp")) {
            return "wxp";
        } else if (guestInfoValue.contains("windows server 2003")) {
            return "w2k3";
        } else if (guestInfoValue.contains("windows server 2008 r2")) {
            return "win7";
        } else if (guestInfoValue.contains("windows 7")) {
            // This is a substring test, so the "windows 7" branch also catches text like "windows
            // 7x".
            return "win7";
        } else if (guestInfoValue.contains("windows 8")) {
            return "win8";
        } else if (guestInfoValue.contains("windows server 2012")) {
            return "win8";
        } else if (guestInfoValue.contains("windows 10")) {
            return "win10";
        } else if (guestInfoValue.contains("windows server 2016")) {
            return "win10";
        } else if (guestInfoValue.contains("windows server 2019")) {
            return "win10";
        } else if (guestInfoValue.contains("windows 11")) {
            return "win11";
        } else if (guestInfoValue.contains("windows server 2022")) {
            return "win11";
        } else if (guestInfoValue.contains("windows server 2025")) {
            return "win11";
        } else {
            return "";
        }
    }

    /**
     * Maps a VMware guest ID to a Proxmox OS type.
     * Used when the guest OS info does not name a known OS.
     *
     * @return the OS type, or an empty string when the guest ID is not recognized
     */

    private static String mapGuestIdToOsType(String guestId) {
        if (StringUtils.isEmpty(guestId)) {
            return "";
        }
        String g = guestId.toLowerCase();

        // A guest id containing "linux" anywhere also maps to "l26".
        if (g.startsWith("rhel") || g.startsWith("centos") || g.startsWith("oraclelinux") ||
                g.startsWith("debian") || g.startsWith("ubuntu") || g.startsWith("sles") ||
                g.startsWith("opensuse") || g.startsWith("fedora") || g.startsWith("rockylinux") ||
                g.startsWith("almalinux") || g.startsWith("amazonlinux") || g.startsWith("coreos") ||
                g.startsWith("vmwarephoton") || g.startsWith("asianux") || g.contains("linux")) {
            return "l26";
        } else if (g.startsWith("freebsd")) {
            return "other";
        } else if (g.startsWith("solaris")) {
            return "solaris";
        } else if (g.startsWith("winxp")) {
            return "wxp";
        } else if (g.startsWith("winnet")) {
            return "w2k3";
        } else if (g.startsWith("windows7server")) {
            return "win7";
        } else if (g.startsWith("windows7")) {
            return "win7";
        } else if (g.startsWith("windows8server")) {
            return "win8";
        } else if (g.startsWith("windows8")) {
            return "win8";
        } else if (g.startsWith("windows9server")) {
            return "win10";
        } else if (g.startsWith("windows9")) {
            // Ids such as "windows9server" and "windows9" are matched above by their own branches,
            // so the order here only matters between overlapping prefixes like
            // "windows2019srvnext" and "windows2019srv".
            return "win10";
        } else if (g.startsWith("windows2019srvnext")) {
            // must be before the plain windows2019srv check (prefix overlap, same as drivers mapping)
            return "win11";
        } else if (g.startsWith("windows2019srv")) {
            return "win10";
        } else if (g.startsWith("windows2022srvnext")) {
            return "win11";
        } else if (g.startsWith("windows11")) {
            return "win11";
        } else if (g.startsWith("windows12")) {
            return "win11";
        } else {
            return "";
        }
    }

    /**
     * Extracts the value of a named field from a VMware guestInfo string.
     * Values are written as fieldName='value'.
     *
     * @return the field value (lowercased), or null if the field is not present
     */
    private static String extractGuestInfoByField(String guestInfoValue, String fieldName) {
        if (guestInfoValue == null) {
            return null;
        }
        // Captures everything between the opening quote and the next single quote.
        Matcher matcher = Pattern.compile(Pattern.quote(fieldName) + "='([^']*)'").matcher(guestInfoValue);
        return matcher.find() ? matcher.group(1).toLowerCase() : null;
    }

    /**
     * Removes leading and trailing characters that are neither letters nor digits
     * and replaces other unsupported characters with hyphens.
     * @param vmName Name to check and change if needed
     * @return formatted name
     */
    public static String formatProxmoxName(String vmName) {
        if (vmName == null || vmName.isEmpty()) { return vmName; }

        // A name made only of symbols becomes an empty string.
        vmName = vmName.replaceAll("^[^a-zA-Z0-9]+", "");

        vmName = vmName.replaceAll("[^a-zA-Z0-9]+$", "") ;

        // Replace every character other than ASCII letters, digits and hyphens with a hyphen.
        vmName = vmName.replaceAll("[^a-zA-Z0-9-]", "-");

        return vmName;
    }
}
