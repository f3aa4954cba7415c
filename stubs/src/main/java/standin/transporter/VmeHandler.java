// Stands in for the Transporter agent's VME commands.
package standin.transporter;

import com.company.product.libs.vme.model.ContainerDetailDto;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.model.VolumeDto;
import com.company.product.libs.vme.service.VmeInventory;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.mina.core.session.IoSession;

/**
 * Does the work of the VME (KVM) commands on the volume files of {@link VmeInventory}'s instances: a
 * domain is the instance whose server (or the instance itself) bears its name; its disks are the
 * instance's volumes in order ("vda", "vdb", ... unless a volume names its device), each the file that the
 * volume's path names under the root. A server whose power state is "on" is a running domain.
 * <ul>
 * <li>EXECUTE answers the virsh commands that it carries (run through setpriv) from the inventory and
 * the domains' checkpoints, "qemu-img info" with the bitmaps of an image, and the checkpoint redefine
 * and domain dumpxml scripts; any other program fails as a shell does (exit 127), an unknown domain as virsh does;</li>
 * <li>PREPARE_BACKUP opens a backup session on the domain (an NBD socket that "virsh backup-dumpxml"
 * names) and creates the request's checkpoint; KVM_RELEASE_BACKUP closes it; KVM_LIST_CHECKPOINTS
 * and KVM_DELETE_CHECKPOINT list and delete the domain's checkpoints. A checkpoint is its definition's
 * file under {@value #CHECKPOINTS}/DOMAIN, as the host's libvirt keeps it;</li>
 * <li>BACKUP through an open session writes each disk's volume file into the backup object's folder
 * of the target repository under the pair's target path (the commit's STORE_OBJECT settles it into
 * the savepoint) and keeps it as the disk's differential base ({@link BaseHandler}); a cleanup request
 * deletes it. RECOVER to a domain writes each disk of the source
 * savepoint to the volume file of the domain's disk that the pair's target names.</li>
 * </ul>
 */
public class VmeHandler implements CommandHandler {

    private static final String SETPRIV = "/usr/bin/setpriv";
    private static final String VIRSH = "/usr/bin/virsh";
    private static final String SHELL = "/bin/sh";
    private static final String QEMU_IMG = "/usr/bin/qemu-img";
    private static final String SOCKET_PREFIX = "nbd+unix:///?socket=";
    private static final Pattern CHECKPOINT_NAME = Pattern.compile("<name>([^<]+)</name>");

    private final TransporterStandIn standIn;
    /** The folder of the domains' checkpoint definitions, as the host's libvirt keeps them: one file per checkpoint. */
    static final String CHECKPOINTS = "var/lib/libvirt/qemu/checkpoint";
    /** The open backup session of each domain: its socket. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger sockets = new AtomicInteger();

    public VmeHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        int command = request.getCommand();
        Request.Endpoint source = request.getSource();
        if (Command.EXECUTE.getCode() == command && SETPRIV.equals(request.getExecute().getPath())) {
            execute(request, session);
        } else if (Command.PREPARE_BACKUP.getCode() == command && source.hasKvm()) {
            String domain = source.getKvm().getVm();
            InstanceDto instance = instance(domain);
            if (sessions.containsKey(domain)) {
                throw new CommandError(ErrorCode.OBJECT_IS_BUSY);
            }
            String socket = "/run/libvirt/qemu/backup-" + domain + "-" + sockets.incrementAndGet() + ".sock";
            sessions.put(domain, socket);
            if (source.getKvm().hasCheckpoint()) {
                define(domain, source.getKvm().getCheckpoint(), checkpointXml(domain, instance, source.getKvm().getCheckpoint(), false, true));
            }
            result.setResponseDetails(SOCKET_PREFIX + socket);
        } else if (Command.KVM_RELEASE_BACKUP.getCode() == command) {
            if (!sessions.remove(source.getKvm().getVm(), socket(source.getKvm().getUri()))) {
                throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
            }
        } else if (Command.KVM_LIST_CHECKPOINTS.getCode() == command) {
            instance(source.getKvm().getVm());
            result.setResponseDetails(String.join("\n", checkpoints(source.getKvm().getVm())));
        } else if (Command.KVM_DELETE_CHECKPOINT.getCode() == command) {
            if (!checkpoint(source.getKvm().getVm(), source.getKvm().getCheckpoint()).delete()) {
                throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
            }
        } else if (Command.BACKUP.getCode() == command && source.hasKvm() && request.getTarget().hasRepository()) {
            backup(request, result);
        } else if (Command.RECOVER.getCode() == command && request.getTarget().hasKvm() && source.hasRepository() && !source.hasTape()) {
            recover(request, result);
        } else {
            return false;
        }
        return true;
    }

    private static boolean isCleanup(Request request) {
        return PrimaryProtocolExtender.cleanupOperationMode() == (request.getFlags() & PrimaryProtocolExtender.operationModeMask());
    }

    private void backup(Request request, Status.Builder result) throws CommandError {
        String domain = request.getSource().getKvm().getVm();
        File object = Savepoints.object(Savepoints.repository(standIn, request.getTarget().getRepository()),
                request.getTarget().getBackup().getId(), !isCleanup(request));
        Status.ExecutionStats.Builder stats = Status.ExecutionStats.newBuilder();
        if (isCleanup(request)) {
            for (Request.DisksPair pair : request.getDisksList()) {
                Savepoints.delete(new File(object, pair.getDstPath()));
            }
            result.setExecution(stats);
            return;
        }
        String socket = sessions.get(domain);
        if (null == socket || !socket.equals(socket(request.getSource().getKvm().getUri()))) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
        Map<String, File> disks = disks(instance(domain));
        for (Request.DisksPair pair : request.getDisksList()) {
            File volume = disks.get(pair.getSrcPath());
            if (null == volume || !volume.isFile()) {
                throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
            }
            Savepoints.copy(volume, new File(object, pair.getDstPath()));
            if (pair.hasId()) {
                // the disk's differential base for its next run
                BaseHandler.write(standIn, pair.getId(), read(volume));
            }
            stats.addDisks(Savepoints.transferred(pair.getTag(), volume.length(), pair.getSectorSize()));
        }
        result.setExecution(stats);
    }

    private void recover(Request request, Status.Builder result) throws CommandError {
        Request.BackupInfo backup = request.getSource().getBackup();
        File object = Savepoints.object(Savepoints.repository(standIn, request.getSource().getRepository()), backup.getId(), false);
        File savepoint = Savepoints.savepoint(object, 0 < backup.getPointsCount() ? backup.getPoints(0) : "");
        Map<String, File> disks = disks(instance(request.getTarget().getKvm().getVm()));
        Status.ExecutionStats.Builder stats = Status.ExecutionStats.newBuilder();
        for (Request.DisksPair pair : request.getDisksList()) {
            File data = Savepoints.data(object, savepoint, pair.getSrcPath());
            File volume = disks.getOrDefault(pair.getDstPath(), standIn.file(pair.getDstPath()));
            Savepoints.copy(data, volume);
            stats.addDisks(Savepoints.transferred(pair.getTag(), data.length(), pair.getSectorSize()));
        }
        result.setExecution(stats);
    }

    private File checkpoint(String domain, String name) {
        return standIn.file(CHECKPOINTS + "/" + domain + "/" + name + ".xml");
    }

    /** The domain's checkpoints, oldest first. */
    private List<String> checkpoints(String domain) {
        File[] files = standIn.file(CHECKPOINTS + "/" + domain).listFiles((folder, name) -> name.endsWith(".xml"));
        return null == files ? List.of() : Arrays.stream(files)
                .sorted(Comparator.comparingLong(File::lastModified).thenComparing(File::getName))
                .map(file -> file.getName().substring(0, file.getName().length() - ".xml".length())).toList();
    }

    private boolean define(String domain, String name, String xml) {
        File file = checkpoint(domain, name);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.writeString(file.toPath(), xml);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] read(File file) throws CommandError {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new CommandError(ErrorCode.OBJECT_IO);
        }
    }

    /** The socket path of a backup session's URI. */
    private static String socket(String uri) {
        return uri.startsWith(SOCKET_PREFIX) ? uri.substring(SOCKET_PREFIX.length()) : uri;
    }

    /** The instance of a domain, or OBJECT_NOT_FOUND. */
    private static InstanceDto instance(String domain) throws CommandError {
        InstanceDto instance = find(domain);
        if (null == instance) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
        return instance;
    }

    private static InstanceDto find(String domain) {
        for (InstanceDto instance : VmeInventory.instances()) {
            ServerDto server = server(instance);
            if (null != domain && (domain.equals(instance.getName()) || null != server && domain.equals(server.getName()))) {
                return instance;
            }
        }
        return null;
    }

    private static ServerDto server(InstanceDto instance) {
        if (null != instance.getContainerDetails()) {
            for (ContainerDetailDto container : instance.getContainerDetails()) {
                if (null != container.getServer()) {
                    return container.getServer();
                }
            }
        }
        return null;
    }

    /** The domain's disks by device: each volume's file under the root. */
    private Map<String, File> disks(InstanceDto instance) {
        Map<String, File> disks = new LinkedHashMap<>();
        List<VolumeDto> volumes = null == instance.getVolumes() ? List.of() : instance.getVolumes();
        for (int i = 0; i < volumes.size(); i++) {
            VolumeDto volume = volumes.get(i);
            String device = null != volume.getDeviceName() ? volume.getDeviceName().replaceFirst("^/dev/", "") : "vd" + (char) ('a' + i);
            disks.put(device, standIn.file(null != volume.getVolumePath() ? volume.getVolumePath() : instance.getName() + "/" + volume.getName()));
        }
        return disks;
    }

    /** Runs the program that setpriv starts; its output goes back in blocks, a failure as its exit code. */
    private void execute(Request request, IoSession session) throws CommandError {
        List<String> args = request.getExecute().getArgsList();
        // setpriv --reuid 0 --regid 0 --clear-groups <program> <args...>
        int program = args.indexOf("--clear-groups") + 1;
        String name = 0 < program && program < args.size() ? args.get(program) : "";
        List<String> rest = 0 < program && program < args.size() ? args.subList(program + 1, args.size()) : List.of();
        StringBuilder out = new StringBuilder();
        int exit;
        if (VIRSH.equals(name)) {
            exit = virsh(new ArrayList<>(rest), out);
        } else if (QEMU_IMG.equals(name) && 3 == rest.size() && "info".equals(rest.get(0))) {
            exit = imageInfo(rest.get(2), out);
        } else if (SHELL.equals(name) && 5 == rest.size() && rest.get(1).contains("virsh checkpoint-create")) {
            // the redefine script: $1 the domain, $2 the checkpoint's XML
            exit = redefine(rest.get(3), rest.get(4), out);
        } else if (SHELL.equals(name) && 4 == rest.size() && rest.get(1).contains("virsh dumpxml")) {
            // the dumpxml script: $1 the domain; virsh's diagnostics are merged into its output
            exit = virsh(new ArrayList<>(List.of("dumpxml", rest.get(3))), out);
        } else {
            out.append("setpriv: failed to execute ").append(name).append(": No such file or directory\n");
            exit = 127;
        }
        HostHandler.stream(request, session, out.toString().getBytes(StandardCharsets.UTF_8));
        if (0 != exit) {
            throw new CommandError(exit, out.toString());
        }
    }

    private int redefine(String domain, String xml, StringBuilder out) {
        Matcher name = CHECKPOINT_NAME.matcher(xml);
        if (null == find(domain)) {
            return notFound(domain, out);
        }
        if (!name.find()) {
            out.append("error: XML error: missing checkpoint name\n");
            return 1;
        }
        if (!define(domain, name.group(1), xml)) {
            out.append("error: failed to write checkpoint ").append(name.group(1)).append('\n');
            return 1;
        }
        out.append("Domain checkpoint ").append(name.group(1)).append(" created\n");
        return 0;
    }

    /** "qemu-img info -U image": the image's format and the bitmaps that its domain's checkpoints left in it. */
    private int imageInfo(String image, StringBuilder out) {
        for (InstanceDto instance : VmeInventory.instances()) {
            for (Map.Entry<String, File> disk : disks(instance).entrySet()) {
                if (disk.getValue().equals(standIn.file(image))) {
                    if (!disk.getValue().isFile()) {
                        break;
                    }
                    out.append("image: ").append(image).append("\nfile format: qcow2\nvirtual size: ")
                            .append(disk.getValue().length()).append("\nFormat specific information:\n    bitmaps:\n");
                    int index = 0;
                    for (String checkpoint : checkpoints(domain(instance))) {
                        out.append("        [").append(index++).append("]:\n            name: ").append(checkpoint).append('\n');
                    }
                    return 0;
                }
            }
        }
        out.append("qemu-img: Could not open '").append(image).append("': No such file or directory\n");
        return 1;
    }

    private static String domain(InstanceDto instance) {
        ServerDto server = server(instance);
        return null != server && null != server.getName() ? server.getName() : instance.getName();
    }

    private static int notFound(String domain, StringBuilder out) {
        out.append("error: failed to get domain '").append(domain).append("'\n");
        return 1;
    }

    /** A virsh command on the domain that its last argument names. */
    private int virsh(List<String> args, StringBuilder out) {
        if (args.isEmpty()) {
            out.append("error: command is required\n");
            return 1;
        }
        String command = args.remove(0);
        List<String> options = new ArrayList<>();
        List<String> operands = new ArrayList<>();
        for (String arg : args) {
            (arg.startsWith("--") ? options : operands).add(arg);
        }
        if ("list".equals(command)) {
            // only the domains with a managed save are asked for, and none has one
            if (!options.contains("--with-managed-save")) {
                for (InstanceDto instance : VmeInventory.instances()) {
                    out.append(domain(instance)).append('\n');
                }
            }
            return 0;
        }
        if (!List.of("dumpxml", "domstate", "start", "destroy", "domfsfreeze", "domfsthaw", "domtime", "domstats",
                "backup-dumpxml", "checkpoint-list", "checkpoint-dumpxml", "checkpoint-delete", "managedsave-dumpxml").contains(command)) {
            out.append("error: unknown command: '").append(command).append("'\n");
            return 1;
        }
        String domain = operands.isEmpty() ? "" : operands.get(0);
        InstanceDto instance = find(domain);
        if (null == instance) {
            return notFound(domain, out);
        }
        ServerDto server = server(instance);
        boolean running = null != server && "on".equals(server.getPowerState());
        boolean paused = null != server && "paused".equals(server.getPowerState());
        List<String> names = checkpoints(domain);
        String checkpoint = 1 < operands.size() ? operands.get(1) : null;
        switch (command) {
            case "dumpxml":
                out.append(domainXml(domain, instance));
                return 0;
            case "domstate":
                out.append(running ? "running" : paused ? "paused" : "shut off").append('\n');
                return 0;
            case "start":
                if (running || paused) {
                    out.append("error: Failed to start domain '").append(domain).append("'\nerror: Requested operation is not valid: domain is already running\n");
                    return 1;
                }
                server.setPowerState(options.contains("--paused") ? "paused" : "on");
                out.append("Domain '").append(domain).append("' started\n");
                return 0;
            case "destroy":
                if (!running && !paused) {
                    out.append("error: Failed to destroy domain '").append(domain).append("'\nerror: Requested operation is not valid: domain is not running\n");
                    return 1;
                }
                server.setPowerState("off");
                out.append("Domain '").append(domain).append("' destroyed\n");
                return 0;
            case "domfsfreeze":
            case "domfsthaw":
            case "domtime":
                if (!running) {
                    out.append("error: Requested operation is not valid: domain is not running\n");
                    return 1;
                }
                out.append("domfsfreeze".equals(command) || "domfsthaw".equals(command)
                        ? ("domfsfreeze".equals(command) ? "Froze" : "Thawed") + " " + disks(instance).size() + " filesystem(s)\n"
                        : "Time: " + System.currentTimeMillis() / 1000 + "\n");
                return 0;
            case "domstats":
                out.append("Domain: '").append(domain).append("'\n");
                int index = 0;
                for (Map.Entry<String, File> disk : disks(instance).entrySet()) {
                    out.append("  block.").append(index).append(".name=").append(disk.getKey()).append('\n')
                            .append("  block.").append(index).append(".capacity=").append(disk.getValue().length()).append('\n');
                    index++;
                }
                return 0;
            case "backup-dumpxml":
                if (!sessions.containsKey(domain)) {
                    out.append("error: Requested operation is not valid: no domain backup job present\n");
                    return 1;
                }
                out.append("<domainbackup mode='pull'>\n  <server transport='unix' socket='").append(sessions.get(domain)).append("'/>\n</domainbackup>\n");
                return 0;
            case "checkpoint-list":
                names.forEach(name -> out.append(name).append('\n'));
                return 0;
            case "checkpoint-dumpxml":
            case "checkpoint-delete":
                if (null == checkpoint || !names.contains(checkpoint)) {
                    out.append("error: Domain checkpoint not found: no domain checkpoint with matching name '").append(checkpoint).append("'\n");
                    return 1;
                }
                if ("checkpoint-delete".equals(command)) {
                    checkpoint(domain, checkpoint).delete();
                    out.append("Domain checkpoint ").append(checkpoint).append(" deleted\n");
                } else {
                    out.append(checkpointXml(domain, instance, checkpoint, options.contains("--size"), !options.contains("--no-domain")));
                }
                return 0;
            default:
                // managedsave-dumpxml: no domain has a managed save
                out.append("error: Requested operation is not valid: domain does not have managed save image\n");
                return 1;
        }
    }

    private String domainXml(String domain, InstanceDto instance) {
        StringBuilder xml = new StringBuilder("<domain type='kvm'>\n  <name>").append(domain).append("</name>\n");
        ServerDto server = server(instance);
        if (null != server && null != server.getUuid()) {
            xml.append("  <uuid>").append(server.getUuid()).append("</uuid>\n");
        }
        xml.append("  <devices>\n");
        for (Map.Entry<String, File> disk : disks(instance).entrySet()) {
            xml.append("    <disk type='file' device='disk'>\n      <driver name='qemu' type='qcow2'/>\n      <source file='")
                    .append(path(disk.getValue())).append("'/>\n      <target dev='").append(disk.getKey()).append("' bus='virtio'/>\n    </disk>\n");
        }
        return xml.append("  </devices>\n</domain>\n").toString();
    }

    private String checkpointXml(String domain, InstanceDto instance, String checkpoint, boolean size, boolean withDomain) {
        StringBuilder xml = new StringBuilder("<domaincheckpoint>\n  <name>").append(checkpoint).append("</name>\n  <disks>\n");
        for (Map.Entry<String, File> disk : disks(instance).entrySet()) {
            xml.append("    <disk name='").append(disk.getKey()).append("' checkpoint='bitmap' bitmap='").append(checkpoint).append('\'');
            if (size) {
                xml.append(" size='").append(disk.getValue().length()).append('\'');
            }
            xml.append("/>\n");
        }
        xml.append("  </disks>\n");
        if (withDomain) {
            xml.append(domainXml(domain, instance));
        }
        return xml.append("</domaincheckpoint>\n").toString();
    }

    /** A file under the root as the host's path that names it. */
    private String path(File file) {
        return "/" + standIn.root().toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }
}
