// Stands in for the Transporter agent's Hyper-V commands.
package standin.transporter;

import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol.IscsiHint;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol.IscsiResult;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.FileHint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status.ExecutionStats;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status.ExecutionStats.DisksProgress;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import intel.management.wsman.core.model.storage.MSFT_iSCSITarget;
import intel.management.wsman.core.system.WsmanInventory;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.mina.core.session.IoSession;

/**
 * Does the work of the Hyper-V commands on the files under the stand-in's root. A request is Hyper-V's
 * when a raw endpoint names the Hyper-V device kind ({@link PrimaryProtocolExtender#hypervDeviceEndpoint()}).
 * <p>
 * A path on a Hyper-V host, as the VMs of {@code WsmanInventory} name their disk files, is the file
 * under the root that the path names with its drive letter as the first folder, or for a share path
 * its server: {@code C:\VMs\vm1.vhdx} is {@code root/C/VMs/vm1.vhdx} and
 * {@code \\server\share\vm1.vhdx} is {@code root/server/share/vm1.vhdx} (see {@link #disk(TransporterStandIn, String)}).
 * <ul>
 * <li>BACKUP reads each source disk file and writes it into the backup object's folder of the target
 * repository as the file that the pair's destination names; the STORE_OBJECT that commits the
 * savepoint moves it into the savepoint ({@link Savepoints#settle(File, RecoveryPoint)}). A cleanup
 * request deletes those files again.</li>
 * <li>RECOVER writes each disk of the source savepoint (the data that the pair's source names, see
 * {@link Savepoints#data(File, File, String)}) to the target disk file.</li>
 * <li>REPLICATE copies each source disk file to the target disk file.</li>
 * <li>CREATE_BASE makes the change-tracking base of each Hyper-V disk since the reference point that the
 * pair names; change tracking reports the whole disk as changed.</li>
 * <li>PREPARE_TARGETS_PROXY proxies a repository portal's iSCSI targets at this Transporter's own
 * portal, where the iSCSI initiators of {@code WsmanInventory}'s hosts find them;
 * RELEASE_TARGETS_PROXY withdraws them.</li>
 * </ul>
 * Each disk's progress reports its size, the sectors written and the bytes moved.
 */
public class HypervHandler implements CommandHandler {

    private static final int ENDPOINT_KIND = 0x07;

    // a path on a Hyper-V host: a drive letter or a share
    private static final Pattern HOST_PATH = Pattern.compile("^([A-Za-z]:|\\\\\\\\)");

    // the header of a change-tracking base: "CTDB", version 1
    private static final byte[] CHANGE_BASE_HEADER = { 'C', 'T', 'D', 'B', 1 };

    private final TransporterStandIn standIn;

    public HypervHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    /** The file under the root that a path on a Hyper-V host names. */
    public static File disk(TransporterStandIn standIn, String path) {
        return standIn.file(path.replace('\\', '/').replaceFirst("^([A-Za-z]):", "$1"));
    }

    private static boolean isHyperv(Request.Endpoint endpoint) {
        return endpoint.hasRaw() && PrimaryProtocolExtender.hypervDeviceEndpoint() == (endpoint.getRaw().getFlags() & ENDPOINT_KIND);
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        final int command = request.getCommand();
        if (Command.BACKUP.getCode() == command && isHyperv(request.getSource()) && request.getTarget().hasRepository()) {
            backup(request, result);
            return true;
        }
        if (Command.RECOVER.getCode() == command && request.getSource().hasRepository() && isHyperv(request.getTarget())) {
            recover(request, result);
            return true;
        }
        if (Command.REPLICATE.getCode() == command && isHyperv(request.getSource()) && isHyperv(request.getTarget())) {
            replicate(request, result);
            return true;
        }
        if (Command.CREATE_BASE.getCode() == command && 0 < request.getDisksCount()
                && request.getDisksList().stream().allMatch(pair -> HOST_PATH.matcher(pair.getSrcPath()).find())) {
            createBases(request, result);
            return true;
        }
        if (Command.PREPARE_TARGETS_PROXY.getCode() == command && request.getFlr().hasIscsi()) {
            result.setFlr(Status.FlrResults.newBuilder().setIscsi(proxyTargets(request.getFlr().getIscsi())));
            return true;
        }
        if (Command.RELEASE_TARGETS_PROXY.getCode() == command && request.getFlr().hasIscsi()) {
            for (WsmanInventory.Host host : WsmanInventory.hosts()) {
                host.getExportedTargets().remove(request.getFlr().getIscsi().getPortal());
            }
            return true;
        }
        return false;
    }

    private static boolean isCleanup(Request request) {
        return PrimaryProtocolExtender.cleanupOperationMode() == (request.getFlags() & PrimaryProtocolExtender.operationModeMask());
    }

    private void backup(Request request, Status.Builder result) throws CommandError {
        final File object = Savepoints.object(Savepoints.repository(standIn, request.getTarget().getRepository()),
                request.getTarget().getBackup().getId(), !isCleanup(request));
        final ExecutionStats.Builder stats = ExecutionStats.newBuilder();
        for (Request.DisksPair pair : request.getDisksList()) {
            final File target = new File(object, pair.getDstPath());
            if (isCleanup(request)) {
                target.delete();
                continue;
            }
            stats.addDisks(copy(source(pair.getSrcPath()), target, pair.getTag()));
        }
        result.setExecution(stats);
    }

    private void recover(Request request, Status.Builder result) throws CommandError {
        final Request.BackupInfo backup = request.getSource().getBackup();
        final File object = Savepoints.object(Savepoints.repository(standIn, request.getSource().getRepository()), backup.getId(), false);
        final File savepoint = Savepoints.savepoint(object, backup.getPointsCount() > 0 ? backup.getPoints(0) : "");
        final ExecutionStats.Builder stats = ExecutionStats.newBuilder();
        for (Request.DisksPair pair : request.getDisksList()) {
            stats.addDisks(copy(Savepoints.data(object, savepoint, pair.getSrcPath()), disk(standIn, pair.getDstPath()), pair.getTag()));
        }
        result.setExecution(stats);
    }

    private void replicate(Request request, Status.Builder result) throws CommandError {
        final ExecutionStats.Builder stats = ExecutionStats.newBuilder();
        for (Request.DisksPair pair : request.getDisksList()) {
            if (isCleanup(request)) {
                continue;
            }
            stats.addDisks(copy(source(pair.getSrcPath()), disk(standIn, pair.getDstPath()), pair.getTag()));
        }
        result.setExecution(stats);
    }

    /**
     * Proxies the targets of a repository's portal at this Transporter's own portal, which the
     * Hyper-V hosts' iSCSI initiators then find exporting them; a target's disk serial number is
     * the part of its name after the last ':'.
     */
    private IscsiResult proxyTargets(IscsiHint iscsi) throws CommandError {
        if (iscsi.getTargetsCount() == 0) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
        final String portal = "127.0.0.1:" + standIn.getPort();
        final IscsiResult.Builder proxied = IscsiResult.newBuilder().setPortal(portal);
        final List<MSFT_iSCSITarget> targets = new ArrayList<>();
        for (String target : iscsi.getTargetsList()) {
            targets.add(new MSFT_iSCSITarget(target, target.substring(target.lastIndexOf(':') + 1)));
            proxied.addTargets(IscsiResult.TargetHint.newBuilder().setId(target).setTarget(target));
        }
        for (WsmanInventory.Host host : WsmanInventory.hosts()) {
            host.getExportedTargets().put(portal, new ArrayList<>(targets));
        }
        return proxied.build();
    }

    /**
     * Makes each pair's change-tracking base (named by its target) from the changes of its disk since the
     * reference point that its changes name: the whole disk counts as changed, so a base records the disk's
     * one changed extent, from offset 0 over its size. Each base is reported with its size.
     */
    private void createBases(Request request, Status.Builder result) throws CommandError {
        for (Request.DisksPair pair : request.getDisksList()) {
            final long size = source(pair.getSrcPath()).length();
            final byte[] base = ByteBuffer.allocate(CHANGE_BASE_HEADER.length + 16).put(CHANGE_BASE_HEADER).putLong(0L).putLong(size).array();
            BaseHandler.write(standIn, pair.getDstPath(), base);
            result.addFiles(FileHint.newBuilder().setId(pair.getDstPath()).setSize(base.length));
        }
    }

    /** The source disk file of a path, or OBJECT_NOT_FOUND. */
    private File source(String path) throws CommandError {
        final File file = disk(standIn, path);
        if (!file.isFile()) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
        return file;
    }

    /** Copies a disk file and reports the disk's progress under its tag. */
    private static DisksProgress copy(File from, File to, int tag) throws CommandError {
        try {
            Files.createDirectories(to.getAbsoluteFile().getParentFile().toPath());
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CommandError(ErrorCode.DATA_TRANSFER_ERROR);
        }
        return Savepoints.transferred(tag, to.length(), 0).toBuilder().setMode(DisksProgress.Mode.HYPERV_RAW).build();
    }
}
