// Stands in for a Proxmox node's SSH server: answers the qm and shell commands that the Proxmox part sends, from ProxmoxInventory.
package standin.ssh;

import com.company.product.libs.proxmox.service.ProxmoxInventory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * An SSH server on 127.0.0.1 that takes one user's password and runs each command against
 * ProxmoxInventory: "qm disk rescan", "qm set --lock", "qm unlock", "qm guest cmd ... ping", and the
 * logout from and deletion of an iSCSI target's node record ("iscsiadm -m node -T ... -u|-o delete"),
 * which a portal offers while the Transporter exports the target. A
 * "sudo -S"/"sudo -n" or "timeout -k N N" prefix is taken off first. A command that it does not
 * know exits 127 as a shell would. Key exchange, host key, cipher and MAC are ones that the
 * controller's SSH client (ganymed 262) offers.
 */
public class SshStandIn implements AutoCloseable {

    private static final Pattern PREFIX = Pattern.compile("^(sudo -[Sn] |timeout -k \\d+ \\d+ )+");
    private static final Pattern RESCAN = Pattern.compile("^qm disk rescan --vmid (\\d+)$");
    private static final Pattern LOCK = Pattern.compile("^qm set (\\d+) --lock (\\w+)$");
    private static final Pattern UNLOCK = Pattern.compile("^qm unlock (\\d+)$");
    private static final Pattern PING = Pattern.compile("^qm guest cmd (\\d+) ping$");
    private static final Pattern ISCSI = Pattern.compile("^iscsiadm -m node -T (\\S+) (-u|-o delete)$");
    private static final Pattern DISK_KEY = Pattern.compile("^(scsi|sata|ide|virtio|efidisk|tpmstate|unused)\\d+$");

    private final SshServer server = SshServer.setUpDefaultServer();

    public SshStandIn(int port, String user, String password) throws IOException {
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        keys.setAlgorithm("RSA");
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(keys);
        server.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
                List.of(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhgex), ServerBuilder.DH2KEX));
        server.setSignatureFactories(List.of(BuiltinSignatures.rsa));
        server.setCipherFactories(List.of(BuiltinCiphers.aes128ctr, BuiltinCiphers.aes256ctr));
        server.setMacFactories(List.of(BuiltinMacs.hmacsha1));
        server.setPasswordAuthenticator((name, secret, session) -> user.equals(name) && password.equals(secret));
        server.setCommandFactory((channel, command) -> new QmCommand(command));
        server.start();
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }

    /** Runs a command line; returns its exit code and writes what it prints. */
    static int run(String line, StringBuilder out, StringBuilder err) {
        String command = PREFIX.matcher(line.trim()).replaceFirst("");
        Matcher matcher;
        if ((matcher = RESCAN.matcher(command)).matches()) {
            ProxmoxInventory.VmRecord vm = vm(matcher.group(1), err);
            if (null == vm) {
                return 2;
            }
            out.append("rescan volumes...\n");
            rescan(vm, out);
            return 0;
        }
        if ((matcher = LOCK.matcher(command)).matches()) {
            ProxmoxInventory.VmRecord vm = vm(matcher.group(1), err);
            if (null == vm) {
                return 2;
            }
            if (vm.config.containsKey("lock")) {
                err.append("VM is locked (").append(vm.config.get("lock")).append(")\n");
                return 255;
            }
            vm.config.put("lock", matcher.group(2));
            return 0;
        }
        if ((matcher = UNLOCK.matcher(command)).matches()) {
            ProxmoxInventory.VmRecord vm = vm(matcher.group(1), err);
            if (null == vm) {
                return 2;
            }
            vm.config.remove("lock");
            return 0;
        }
        if ((matcher = PING.matcher(command)).matches()) {
            ProxmoxInventory.VmRecord vm = vm(matcher.group(1), err);
            if (null == vm) {
                return 2;
            }
            if (!vm.agentRunning) {
                err.append("QEMU guest agent is not running\n");
                return 255;
            }
            return 0;
        }
        if ((matcher = ISCSI.matcher(command)).matches()) {
            String portal = ProxmoxInventory.iscsiPortal(matcher.group(1));
            if (null == portal) {
                err.append("iscsiadm: No matching ").append("-u".equals(matcher.group(2)) ? "sessions" : "records").append(" found\n");
                return 21;
            }
            if ("-u".equals(matcher.group(2))) {
                out.append("Logging out of session [target: ").append(matcher.group(1)).append(", portal: ").append(portal).append("]\n");
            }
            return 0;
        }
        err.append("sh: 1: ").append(command.split("\\s+")[0]).append(": not found\n");
        return 127;
    }

    private static ProxmoxInventory.VmRecord vm(String vmId, StringBuilder err) {
        ProxmoxInventory.VmRecord vm = ProxmoxInventory.getVm(Long.parseLong(vmId));
        if (null == vm) {
            err.append("Configuration file 'nodes/qemu-server/").append(vmId).append(".conf' does not exist\n");
        }
        return vm;
    }

    /** Adds each volume of the VM that a storage holds and the configuration names nowhere as an "unusedN" entry. */
    private static void rescan(ProxmoxInventory.VmRecord vm, StringBuilder out) {
        for (ProxmoxInventory.StorageRecord storage : ProxmoxInventory.getStorages()) {
            File[] files = null == storage.path ? null : new File(storage.path).listFiles(
                    file -> file.isFile() && file.getName().startsWith("vm-" + vm.vmId + "-"));
            for (File file : null == files ? new File[0] : files) {
                String volid = storage.id + ":" + file.getName();
                boolean referenced = false;
                int unused = 0;
                for (Map.Entry<String, String> entry : vm.config.entrySet()) {
                    if (DISK_KEY.matcher(entry.getKey()).matches()) {
                        referenced |= entry.getValue().split(",")[0].equals(volid);
                        if (entry.getKey().startsWith("unused")) {
                            unused = Math.max(unused, Integer.parseInt(entry.getKey().substring(6)) + 1);
                        }
                    }
                }
                if (!referenced) {
                    vm.config.put("unused" + unused, volid);
                    out.append("VM ").append(vm.vmId).append(" add unreferenced volume '").append(volid).append("' as 'unused")
                            .append(unused).append("' to config\n");
                }
            }
        }
    }

    /** One command of a session: runs at start and exits with its code. */
    private static final class QmCommand implements Command {
        private final String line;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback exit;

        QmCommand(String line) {
            this.line = line;
        }

        @Override
        public void setInputStream(InputStream in) {
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment env) throws IOException {
            StringBuilder stdout = new StringBuilder();
            StringBuilder stderr = new StringBuilder();
            int code = run(line, stdout, stderr);
            out.write(stdout.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            err.write(stderr.toString().getBytes(StandardCharsets.UTF_8));
            err.flush();
            exit.onExit(code);
        }

        @Override
        public void destroy(ChannelSession channel) {
        }
    }
}
