/*
 * Stages first-boot guest tool files for a recovered VM in a per-VM temp folder on the target host
 * over SSH, runs a prepare script there, then deletes the folder. The files are shell scripts for
 * Linux guests, or for Windows guests a VirtIO installer, a certificate and a legacy driver set.
 * execute wraps doExecute so that any throwable is logged and the recovery state's prepared flag
 * stays false. doExecute chooses the Windows or Linux file set from the guest OS type and posts
 * one notification per tool that the Windows driver variant rules out. It returns true only when
 * the prepare script exits 0 and the guest agent is not ruled out. selectVirtioInstaller,
 * compareVirtioVersions and parseVirtioVersion pick one installer by the dotted version in its
 * file name, while uninstallableGuestTools and resolveDriverVariantDir map a driver variant prefix
 * to excluded tools and to source folders.
 */
package com.ralvidex.nbr.controller.proxmox.execution;

import ch.ethz.ssh2.Connection;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.RecoveryState;
import com.ralvidex.nbr.controller.proxmox.utils.HostSsh;
import com.ralvidex.nbr.controller.proxmox.utils.VmwareToProxmoxConverter;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stages guest tools (QEMU guest agent, VirtIO drivers and installers) on the
 * target host so they get installed on the recovered VM's first boot.
 * <p>
 * This is best effort: any failure is logged and the recovery continues.
 */
public class InstallGuestToolAction
        extends ActionBase
        implements IAction {

    /**
     * Base of the remote staging folder; doExecute appends "vm" plus the VM id, so VM 105 stages
     * everything under /tmp/vm105 and recoveries of different VM ids use separate folders.
     */
    private static final String PATH_LINUX_TEMP = "/tmp/";
    /**
     * Classpath prefix under which each name in WINDOWS_SCRIPTS and LINUX_SCRIPTS is looked up
     * through the context class loader.
     */
    private static final String RESOURCE_FOLDER = "proxmox/";
    /**
     * The trailing space separates the shell from the script path when doExecute concatenates the
     * prepare command.
     */
    public static final String LINUX_EXECUTE_SCRIPT_SHELL = "bash ";
    private static final String FIND_BOOT_DISK_PATH_SH = "find_boot_disk_path.sh";
    private static final String MOUNT_ROOT_PARTITION_SH = "mount_root_partition.sh";
    private static final String INSTALL_QEMU_GUEST_AGENT_PS1 = "Install_Qemu_Guest_Agent.ps1";
    private static final String INSTALL_QEMU_GUEST_AGENT_BAT = "Install_Qemu_Guest_Agent.bat";
    private static final String PREPARE_VM_WINDOWS_SH = "prepare_vm_windows.sh";
    private static final String FIX_NETWORK_LINUX_SH = "fix_network_linux.sh";
    private static final String FIX_NETWORK_LINUX_SERVICE = "fix_network_linux.service";
    private static final String INSTALL_QEMU_GUEST_AGENT_SH = "install_qemu_guest_agent.sh";
    private static final String INSTALL_QEMU_GUEST_AGENT_SERVICE = "install_qemu_guest_agent.service";
    private static final String PREPARE_VM_LINUX_SH = "prepare_vm_linux.sh";

    /**
     * Each name is both the classpath resource name and the remote file name, and all are uploaded
     * in this order; the last entry is the script that doExecute runs afterwards.
     */
    private static final String[] WINDOWS_SCRIPTS = {
            INSTALL_QEMU_GUEST_AGENT_PS1,
            INSTALL_QEMU_GUEST_AGENT_BAT,
            FIND_BOOT_DISK_PATH_SH,
            MOUNT_ROOT_PARTITION_SH,
            PREPARE_VM_WINDOWS_SH,
    };
    /**
     * Linux counterpart of WINDOWS_SCRIPTS; the boot-disk and mount scripts appear in both lists,
     * and the last entry is the one that gets run.
     */
    private static final String[] LINUX_SCRIPTS = {
            FIX_NETWORK_LINUX_SH,
            FIX_NETWORK_LINUX_SERVICE,
            INSTALL_QEMU_GUEST_AGENT_SH,
            INSTALL_QEMU_GUEST_AGENT_SERVICE,
            FIND_BOOT_DISK_PATH_SH,
            MOUNT_ROOT_PARTITION_SH,
            PREPARE_VM_LINUX_SH,
    };

    /* VirtIO driver set staged for XP/2003 guests: {package folder name, driver file base name} */
    private static final String VIRTIO_WIN_DIR = "packages/virtio-win";
    /**
     * Each row's first element is both the local package folder and the remote subfolder, and the
     * second is joined with every DRIVER_FILE_EXTS entry, e.g. {"NetKVM","netkvm"} with variant
     * xp/x86 reads packages/virtio-win/NetKVM/xp/x86/netkvm.sys.
     */
    private static final String[][] VIRTIO_WIN_DRIVERS_XP_2003 = {
            {"viostor", "viostor"},      // disk
            {"NetKVM",  "netkvm"},       // net
            {"Balloon", "balloon"},      // balloon
    };
    private static final String[] DRIVER_FILE_EXTS = {".sys", ".cat", ".inf"};
    private static final String VIOSTOR_FOLDER = "viostor";
    private static final String VARIANT_2K3_X86 = "2k3/x86";
    private static final String VARIANT_XP_X86 = "xp/x86";

    /* viostor for the 2k3/x86 variant is taken from the xp/x86 build */
    static String resolveDriverVariantDir(String folderName, String winDriverVariant) {
        // Only the viostor plus 2k3/x86 pair is remapped; ("NetKVM","2k3/x86") returns "2k3/x86"
        // unchanged, and calling equals on the constants lets a null variant pass through as null.
        if (VIOSTOR_FOLDER.equals(folderName) && VARIANT_2K3_X86.equals(winDriverVariant)) {
            return VARIANT_XP_X86;
        }
        return winDriverVariant;
    }

    private static final String VIRTIO_WIN_GUEST_TOOLS_DIR = "packages/virtio-win-guest-tools";
    // Dotted numeric version embedded in an installer file name, e.g. "0.1.285"
    private static final Pattern VIRTIO_VERSION_PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)+)");

    /* Guest tool items reported as not installable on a Windows guest */
    static final String QEMU_GUEST_AGENT = "QEMU Guest Agent";
    static final String VIRTIO_DRIVERS = "VirtIO drivers";

    /**
     * Lists the guest tools that cannot be installed for the given Windows driver variant:
     * the QEMU Guest Agent on XP/2003 and 2008, the VirtIO drivers on 2008, 7 and 2008 R2.
     * Returns an empty list for a null variant.
     */
    static List<String> uninstallableGuestTools(String winDriverVariant) {
        List<String> items = new ArrayList<>();
        if (winDriverVariant == null) {
            return items;
        }
        // These are plain prefix tests, so "2k8R2/amd64" does not match "2k8/" because "R" follows
        // "2k8"; it sets only nt61 and so excludes only the VirtIO drivers.
        boolean nt5 = winDriverVariant.startsWith("xp/") || winDriverVariant.startsWith("2k3/");   // Windows XP / Server 2003
        boolean nt60 = winDriverVariant.startsWith("2k8/");                                        // Server 2008
        boolean nt61 = winDriverVariant.startsWith("w7/")  || winDriverVariant.startsWith("2k8R2/"); // 7 / Server 2008 R2
        // The two checks are independent, so a 2k8 variant yields both items, agent first, while
        // an unknown prefix such as "w10/" yields an empty list.
        if (nt5 || nt60) {
            items.add(QEMU_GUEST_AGENT);
        }
        if (nt60 || nt61) {
            items.add(VIRTIO_DRIVERS);
        }
        return items;
    }

    public void execute(JobTicket ticket, ExecutionState<?> state)
            throws ActionException {
        RecoveryState recoveryState = (RecoveryState) state;

        // The flag is cleared first so that a throw anywhere inside the try, including the ticket
        // cast, leaves it false; the throwable is only logged and never rethrown, so the job goes
        // on.
        recoveryState.setGuestToolsPrepared(false);
        try {
            recoveryState.setGuestToolsPrepared(doExecute((ProxmoxJobTicket) ticket, recoveryState));
        } catch (Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX,
                    "InstallGuestToolAction failed; continuing", t);
        }
    }

    /**
     * @return true only when the prepare script exited 0 and the QEMU Guest Agent can be installed on the guest.
     */
    private boolean doExecute(ProxmoxJobTicket ticket, RecoveryState state) throws Exception {
        ProxmoxHypervisorHostInfo targetHostInfo;
        String targetVmName;
        // Tape jobs expose the target host and VM name through the ticket's tape accessor; any
        // other job is cast to BackupRecoveryJob, and a ClassCastException there ends up in
        // execute's catch.
        if (ticket.getJob() instanceof TapeBackupRecoveryJob) {
            targetHostInfo = ticket.getTapeBackupRecoveryJob().getTargetHostInfo();
            targetVmName = ticket.getTapeBackupRecoveryJob().getTargetVmName();
        } else {
            targetHostInfo = ((BackupRecoveryJob) ticket.getJob()).getTargetHostInfo();
            targetVmName = ((BackupRecoveryJob) ticket.getJob()).getTargetVmName();
        }

        String vmId = ProxmoxIdentifierUtil.getVmId(state.getRecoveredVm());
        String UPDATE_PATH = PATH_LINUX_TEMP + "vm" + vmId;

        // Windows guests: guestOs "win*", "wxp" or "w2k3"; Linux guests: "l26".
        // Any other guest OS type is skipped.
        String guestOs = state.getGuestOs();
        boolean isWindowOs = guestOs != null
                && (guestOs.startsWith("win") || guestOs.equals("wxp") || guestOs.equals("w2k3"));
        boolean isLinuxOs = "l26".equals(guestOs);

        // A null or unrecognised guest OS returns false before any notification is posted or any
        // SSH connection is opened.
        if (!isWindowOs && !isLinuxOs) {
            PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                    "Guest tool install not supported for guestOs={0}; skipping", new Object[]{guestOs});
            return false;
        }

        /* Report every guest tool that cannot be installed on this Windows guest */
        List<String> uninstallable = isWindowOs
                ? uninstallableGuestTools(state.getWinDriverVariant())
                : Collections.emptyList();
        /* Name used in the notification: the formatted target VM name, or the VM id */
        String recoveredVmName = (targetVmName != null && !targetVmName.isEmpty())
                ? VmwareToProxmoxConverter.formatProxmoxName(targetVmName) : vmId;
        // For Linux guests the list is empty, so nothing is posted; each Windows item becomes its
        // own error555 event naming the VM and the tool, sent before connecting, so it is posted
        // even if SSH fails later.
        for (String item : uninstallable) {
            PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                    "[{0}] {1} cannot be installed on this guest OS ({2}) - posting error555",
                    new Object[] {vmId, item, state.getWinDriverVariant()});
            ticket.getEvent()
                    .create(NotificationService.ID.error555,
                            RoleHint.target(), StringHint.of(recoveredVmName), StringHint.of(item))
                    .post();
        }

        // The connection targets the hypervisor host, so every command and upload below runs on
        // the host, not inside the guest.
        SshConnectionInfo connectionInfo = HostSsh.newConnectionInfo(targetHostInfo);

        final ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
        RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(
                PluginInfoService.getService().getLogService().getDefaultLogger(),
                null);

        // Try-with-resources closes the SSH connection on both the normal return and any
        // exception; one builder bound to this connection is reused for every command below.
        try (Connection connection = ssh.connectToSsh(connectRequest)) {
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);

            // create directory
            ssh.execCmd(builder.reset().build("mkdir -p " + UPDATE_PATH));

            // Scripts are streamed from the classpath with one upload per file, and each stream is
            // closed right after its upload.
            String[] scripts = isWindowOs ? WINDOWS_SCRIPTS : LINUX_SCRIPTS;
            for (String filename : scripts) {
                try (InputStream inputStream = getResourceAsStream(RESOURCE_FOLDER + filename)) {
                    UploadStreamRequest uploadStreamRequest = new UploadStreamRequest()
                            .setConnection(connection)
                            .setStream(inputStream)
                            .setUploadPath(UPDATE_PATH)
                            .setFileName(filename);

                    ssh.uploadStream(uploadStreamRequest);
                }
            }

            // Windows-only extras; a missing installer, certificate, driver folder or driver file
            // is only logged, and the prepare script still runs with whatever was staged.
            if (isWindowOs) {
                // Relative path resolved against the process working directory, unlike the
                // scripts, which come from the classpath.
                File folder = new File(VIRTIO_WIN_GUEST_TOOLS_DIR);
                // Pick one bundled .exe installer by its version
                File uploadFile = folder.isDirectory() ? selectVirtioInstaller(folder, guestOs) : null;
                if (uploadFile != null) {
                    PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                            "Selected virtio-win-guest-tools installer [{0}] for guestOs={1}",
                            new Object[]{uploadFile.getName(), guestOs});
                    UploadRequest uploadVirtioRequest = new UploadRequest()
                            .setConnection(connection)
                            .setUploadPath(UPDATE_PATH)
                            .setSourceFile(uploadFile);

                    ssh.uploadFile(uploadVirtioRequest);
                } else {
                    PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                            "The folder [{0}] does not exist or contains no .exe installer",
                            new Object[]{VIRTIO_WIN_GUEST_TOOLS_DIR});
                }

                /* Upload the bundled Red Hat publisher certificate, if present */
                File certFile = new File(VIRTIO_WIN_GUEST_TOOLS_DIR, "redhat-virtio.cer");
                // isFile is false both when the certificate is absent and when that path is a
                // directory, and either case just logs and continues.
                if (certFile.isFile()) {
                    UploadRequest uploadCertRequest = new UploadRequest()
                            .setConnection(connection)
                            .setUploadPath(UPDATE_PATH)
                            .setSourceFile(certFile);
                    ssh.uploadFile(uploadCertRequest);
                } else {
                    PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                            "Publisher cert not bundled: {0}", new Object[]{certFile.getPath()});
                }

                // XP / 2003: stage the per-variant virtio-win driver set
                String winDriverVariant = state.getWinDriverVariant();
                // Same prefixes that set nt5 in uninstallableGuestTools, so exactly the variants
                // that lose the guest agent get the legacy driver set.
                boolean isLegacyWin = winDriverVariant != null
                        && (winDriverVariant.startsWith("xp/") || winDriverVariant.startsWith("2k3/"));
                if (isLegacyWin) {
                    String[][] drivers = VIRTIO_WIN_DRIVERS_XP_2003;
                    String remoteDriversBase = UPDATE_PATH + "/drivers";
                    ssh.execCmd(builder.reset().build("mkdir -p " + remoteDriversBase));
                    for (String[] driver : drivers) {
                        String folderName = driver[0];
                        String fileBase = driver[1];
                        // For 2k3/x86 the viostor files are read from viostor/xp/x86 locally but
                        // still land in the remote viostor folder; the log below fires only when
                        // such a substitution happens.
                        String variantDir = resolveDriverVariantDir(folderName, winDriverVariant);
                        File driverDir = new File(VIRTIO_WIN_DIR + "/" + folderName + "/" + variantDir);
                        if (!variantDir.equals(winDriverVariant)) {
                            PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX,
                                    "[{0}] {1}: staging the {2} build for the {3} variant",
                                    new Object[]{vmId, folderName, variantDir, winDriverVariant});
                        }
                        // A missing local folder skips only this driver, and its remote subfolder
                        // is never created; the remaining drivers are still staged.
                        if (!driverDir.isDirectory()) {
                            PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                                    "Driver folder missing: {0}", new Object[]{driverDir.getPath()});
                            continue;
                        }
                        String remoteDriverDir = remoteDriversBase + "/" + folderName;
                        ssh.execCmd(builder.reset().build("mkdir -p " + remoteDriverDir));
                        // The three extensions are uploaded one by one, and a missing file skips
                        // only that extension, so a driver folder can end up partly staged.
                        for (String ext : DRIVER_FILE_EXTS) {
                            File srcFile = new File(driverDir, fileBase + ext);
                            if (!srcFile.isFile()) {
                                PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                                        "Driver file missing: {0}", new Object[]{srcFile.getPath()});
                                continue;
                            }
                            UploadRequest uploadReq = new UploadRequest()
                                    .setConnection(connection)
                                    .setUploadPath(remoteDriverDir)
                                    .setSourceFile(srcFile);
                            ssh.uploadFile(uploadReq);
                        }
                    }
                    // Record the driver variant next to the staged drivers
                    ssh.execCmd(builder.reset().build("echo " + winDriverVariant + " > " + remoteDriversBase + "/VARIANT.txt"));
                }
            }

            // Runs after every upload so the recursive mode change covers all staged scripts, the
            // installer, the certificate and the driver tree.
            ssh.execCmd(builder.reset().build("chmod -R 755 " + UPDATE_PATH));

            // The VM id is the script's only argument, e.g. bash /tmp/vm105/prepare_vm_windows.sh
            // 105.
            String scriptPath = UPDATE_PATH + "/" + (isWindowOs
                    ? PREPARE_VM_WINDOWS_SH
                    : PREPARE_VM_LINUX_SH);
            String param = " " + vmId;
            ExecuteResponse prepareResponse = ssh.execCmd(builder.reset().build(LINUX_EXECUTE_SCRIPT_SHELL + scriptPath + param));

            // Only exit code 0 means the guest tools were staged for the first boot
            boolean prepared = prepareResponse != null && prepareResponse.getExitCode() == 0;
            // The warning logs the exit code, or null when no response came back.
            if (!prepared) {
                PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                        "[{0}] Guest tools could not be prepared for the first boot (prepare script exit code {1}); continuing",
                        new Object[]{vmId, (prepareResponse == null ? null : prepareResponse.getExitCode())});
            }

            // Runs whether or not the prepare script succeeded, after the exit code has already
            // been captured.
            ssh.execCmd(builder.reset().build("rm -rf " + UPDATE_PATH));

            /* Reported as prepared only when the QEMU Guest Agent can be installed on this guest */
            return prepared && !uninstallable.contains(QEMU_GUEST_AGENT);
        }
    }

    private InputStream getResourceAsStream(String s) {
        // Resources resolve against the calling thread's context class loader, and
        // getResourceAsStream returns null when the name is not found there.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader.getResourceAsStream(s);
    }

    /**
     * Picks an .exe installer from the folder by the version in its file name:
     * the highest version for win10/win11, the lowest for any other guest OS.
     * Returns null when the folder has no .exe file.
     */
    private File selectVirtioInstaller(File folder, String guestOs) {
        // The .exe match ignores case; listFiles returns null on an I/O error, which is treated
        // like an empty folder.
        File[] exeFiles = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".exe"));
        if (exeFiles == null || exeFiles.length == 0) {
            return null;
        }
        // Only the exact values win10 and win11 count as modern; "win8", "wxp" or "w2k3" select
        // the lowest version.
        boolean isModern = "win10".equals(guestOs) || "win11".equals(guestOs);
        // The choice changes only on a strict improvement, so files with equal versions keep
        // whichever came first in listFiles order, an order File.listFiles does not specify.
        File chosen = exeFiles[0];
        for (File f : exeFiles) {
            int cmp = compareVirtioVersions(f, chosen);
            if (isModern ? cmp > 0 : cmp < 0) {
                chosen = f;
            }
        }
        return chosen;
    }

    /** Compares the versions embedded in two file names numerically.
     * Missing version parts count as 0 */
    private int compareVirtioVersions(File a, File b) {
        long[] va = parseVirtioVersion(a.getName());
        long[] vb = parseVirtioVersion(b.getName());
        // The shorter version is padded with zeros, so 0.1 equals 0.1.0, and 0.1.285 beats 0.1.9
        // because 285 > 9 when compared as numbers.
        int n = Math.max(va.length, vb.length);
        for (int i = 0; i < n; i++) {
            long ai = i < va.length ? va[i] : 0L;
            long bi = i < vb.length ? vb[i] : 0L;
            if (ai != bi) {
                return Long.compare(ai, bi);
            }
        }
        return 0;
    }

    /** Extracts the dotted numeric version from a file name as longs for numeric (not lexicographic) comparison.
     * A file name without a dotted version gives {0} */
    private long[] parseVirtioVersion(String fileName) {
        // find takes the first dotted run in the name, e.g. virtio-win-guest-tools-0.1.285.exe
        // gives {0,1,285}, while tools5.exe has no dot and gives {0}.
        Matcher m = VIRTIO_VERSION_PATTERN.matcher(fileName);
        if (!m.find()) {
            return new long[]{0L};
        }
        String[] parts = m.group(1).split("\\.");
        long[] v = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Only a digit run too large for a long can fail here, and such a part then counts as
            // 0.
            try {
                v[i] = Long.parseLong(parts[i]);
            } catch (NumberFormatException ignored) {
                v[i] = 0L;
            }
        }
        return v;
    }
}
