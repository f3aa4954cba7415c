// Stands in for the Transporter agent's Hyper-V commands.
package standin.transporter;

import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
 * <li>REPLICATE copies each source disk file to the target disk file; a base rebuild request (the replica's
 * disks as its source, no target) reads them and moves no data.</li>
 * <li>CREATE_BASE makes the change-tracking base of each Hyper-V disk since the reference point that the
 * pair names; change tracking reports the whole disk as changed.</li>
 * </ul>
 * The iSCSI targets that a Transporter relays for a flash boot (PREPARE_TARGETS_PROXY, which the VMware
 * handler does for every platform) are offered to the hosts' iSCSI initiators through
 * {@link #relay(String, List)} until {@link #withdraw(String)}.
 * Each disk's progress reports its size, the sectors written and the bytes moved. A transfer keeps the
 * differential base of each disk that it writes or reads for a rebuild (see {@link BaseHandler}).
 */
public class HypervHandler implements CommandHandler {

    private static final int ENDPOINT_KIND = 0x07;

    // a path on a Hyper-V host: a drive letter or a share
    private static final Pattern HOST_PATH = Pattern.compile("^([A-Za-z]:|\\\\\\\\)");

    private static final int BASE_BLOCK = 64 * 1024;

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
        if (Command.RECOVER.getCode() == command && request.getSource().hasRepository() && !request.getSource().hasTape() && isHyperv(request.getTarget())) {
            recover(request, result);
            return true;
        }
        if (Command.REPLICATE.getCode() == command && isHyperv(request.getSource()) && (isHyperv(request.getTarget()) || isRebuild(request))) {
            replicate(request, result);
            return true;
        }
        if (Command.CREATE_BASE.getCode() == command && 0 < request.getDisksCount()
                && request.getDisksList().stream().allMatch(pair -> HOST_PATH.matcher(pair.getSrcPath()).find())) {
            createBases(request, result);
            return true;
        }
        return false;
    }

    private static boolean isCleanup(Request request) {
        return PrimaryProtocolExtender.cleanupOperationMode() == (request.getFlags() & PrimaryProtocolExtender.operationModeMask());
    }

    private static boolean isRebuild(Request request) {
        return PrimaryProtocolExtender.rebuildBasesOperationMode() == (request.getFlags() & PrimaryProtocolExtender.operationModeMask());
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
            keepBase(request, pair, target);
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
            keepBase(request, pair, disk(standIn, pair.getDstPath()));
        }
        result.setExecution(stats);
    }

    private void replicate(Request request, Status.Builder result) throws CommandError {
        final ExecutionStats.Builder stats = ExecutionStats.newBuilder();
        for (Request.DisksPair pair : request.getDisksList()) {
            if (isCleanup(request)) {
                continue;
            }
            if (isRebuild(request)) {
                // the replica's disk is read to rebuild its base; no data moves
                stats.addDisks(Savepoints.transferred(pair.getTag(), source(pair.getSrcPath()).length(), 0).toBuilder()
                        .setUpdated(0).setPerformance(ExecutionStats.Performance.newBuilder()).setMode(DisksProgress.Mode.HYPERV_RAW));
                keepBase(request, pair, source(pair.getSrcPath()));
                continue;
            }
            stats.addDisks(copy(source(pair.getSrcPath()), disk(standIn, pair.getDstPath()), pair.getTag()));
            keepBase(request, pair, disk(standIn, pair.getDstPath()));
        }
        result.setExecution(stats);
    }

    /**
     * Offers the targets that a Transporter relays on its portal ("address:port") to the iSCSI initiators of
     * {@code WsmanInventory}'s hosts, which find them there; a target's disk serial number is the part of its
     * name after the last ':'.
     */
    public static void relay(String portal, List<String> targets) {
        final List<MSFT_iSCSITarget> offered = new ArrayList<>();
        for (String target : targets) {
            offered.add(new MSFT_iSCSITarget(target, target.substring(target.lastIndexOf(':') + 1)));
        }
        for (WsmanInventory.Host host : WsmanInventory.hosts()) {
            host.getExportedTargets().put(portal, new ArrayList<>(offered));
        }
    }

    /** Withdraws what a portal relays from the hosts' iSCSI initiators. */
    public static void withdraw(String portal) {
        for (WsmanInventory.Host host : WsmanInventory.hosts()) {
            host.getExportedTargets().remove(portal);
        }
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

    /**
     * Keeps the differential base of the pair's disk (named by the pair's id; see {@link BaseHandler}) as
     * its data now is, the SHA-1 of each {@value #BASE_BLOCK}-byte block, unless the request tracks no
     * changes (a forced full sync).
     */
    private void keepBase(Request request, Request.DisksPair pair, File data) throws CommandError {
        if (pair.getId().isEmpty()
                || PrimaryProtocolExtender.forceFullSyncOperationMode() == (request.getFlags() & PrimaryProtocolExtender.operationModeMask())) {
            return;
        }
        try (InputStream in = Files.newInputStream(data.toPath())) {
            final ByteArrayOutputStream hashes = new ByteArrayOutputStream();
            final byte[] block = new byte[BASE_BLOCK];
            for (int read; 0 < (read = in.readNBytes(block, 0, BASE_BLOCK)); ) {
                final MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(block, 0, read);
                hashes.write(digest.digest());
            }
            BaseHandler.write(standIn, pair.getId(), hashes.toByteArray());
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new CommandError(ErrorCode.INTERNAL_ERROR);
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
