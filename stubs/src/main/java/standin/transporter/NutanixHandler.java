// Stands in for the Transporter agent's Nutanix commands.
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import io.swagger.client.Inventory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.mina.core.session.IoSession;

/**
 * Does the work of the Nutanix data commands on the files under the stand-in's root.
 * <p>
 * The storage of the clusters in {@link Inventory} is the root: the NDFS path of a vmdisk,
 * {@code /<container>/.acropolis/vmdisk/<vmdisk uuid>}, is the file
 * {@code root/<container>/.acropolis/vmdisk/<vmdisk uuid>} (see {@link TransporterStandIn#file(String)}).
 * A snapshot file, {@code /<container>/.snapshot/<snapshot uuid>/<vmdisk uuid>}, is the file of that path
 * when there is one, else the file of the vmdisk that the snapshot was taken of (the inventory keeps no
 * copy of a snapshot's data).
 * <ul>
 * <li>BACKUP from a raw source whose disk paths are files of a cluster: each disk's bytes go into the target
 * backup object under the pair's target path, which the point that STORE_OBJECT then writes names as the disk
 * and moves into the savepoint; the disk's differential base (the pair's id, see {@link BaseHandler}) is kept
 * for the next run. A cleanup request deletes the data that no point took.</li>
 * <li>RECOVER to a raw target whose disk paths are vmdisks of a cluster: each disk of the source savepoint
 * (the pair's source path names it) is written over the vmdisk's file.</li>
 * </ul>
 * Every disk is reported whole as changed; a source file that is not there fails the command with
 * OBJECT_NOT_FOUND.
 */
public class NutanixHandler implements CommandHandler {

    /** Bytes of a disk that one digest of its differential base covers. */
    private static final int BASE_BLOCK = 64 * 1024;
    /** The error code's bits that blame the target endpoint. */
    private static final int TARGET_ENDPOINT = 0x1000;

    private final TransporterStandIn standIn;

    public NutanixHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        if (Command.BACKUP.getCode() == request.getCommand() && request.getSource().hasRaw() && request.getTarget().hasRepository()
                && onClusters(request.getDisksList(), true)) {
            backup(request, result, session);
            return true;
        }
        if (Command.RECOVER.getCode() == request.getCommand() && request.getTarget().hasRaw() && request.getSource().hasRepository()
                && onClusters(request.getDisksList(), false)) {
            if (request.getSource().hasTape()) {
                // from tape: the TapeHandler makes the cartridge in the drive the source repository and hands it back here
                return new TapeHandler(standIn).handle(request, result, session);
            }
            recover(request, result, session);
            return true;
        }
        return false;
    }

    /** True when every pair's source (or target) path is a file of a cluster's storage. */
    private static boolean onClusters(List<Request.DisksPair> pairs, boolean source) {
        for (Request.DisksPair pair : pairs) {
            if (null == Inventory.holding(source ? pair.getSrcPath() : vmdisk(pair.getDstPath()))) {
                return false;
            }
        }
        return !pairs.isEmpty();
    }

    /**
     * The NDFS path of a target disk: a SCSI address "scsi:[2:0:N:0]" names the disk that is attached at
     * SCSI index N to the transporter VM (the one VM of the clusters with a disk at that index), else the path itself.
     */
    private static String vmdisk(String path) {
        java.util.regex.Matcher scsi = java.util.regex.Pattern.compile("scsi:\\[2:0:(\\d+):0\\]").matcher(path);
        if (!scsi.matches()) {
            return path;
        }
        int index = Integer.parseInt(scsi.group(1));
        List<String> found = new java.util.ArrayList<>();
        for (Inventory.Cluster cluster : Inventory.clusters()) {
            for (io.swagger.client.model.GetDtoUhuraVmConfigDTO vm : cluster.vms.values()) {
                for (io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO disk : vm.getVmDiskInfo()) {
                    if (null != disk.getDiskAddress() && Integer.valueOf(index).equals(disk.getDiskAddress().getDeviceIndex())
                            && io.swagger.client.model.GetDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.SCSI == disk.getDiskAddress().getDeviceBus()) {
                        found.add(disk.getDiskAddress().getNdfsFilepath());
                    }
                }
            }
        }
        return 1 == found.size() ? found.get(0) : path;
    }

    /** The file that holds the data of a vmdisk or snapshot file path. */
    private File storage(String path) {
        File file = standIn.file(path);
        return file.exists() ? file : standIn.file(Inventory.holding(path).source(path));
    }

    private void backup(Request request, Status.Builder result, IoSession session) throws CommandError {
        File repository = Savepoints.repository(standIn, request.getTarget().getRepository());
        if (PrimaryProtocolExtender.cleanupOperationMode() == (request.getFlags() & PrimaryProtocolExtender.operationModeMask())) {
            // the data of a savepoint whose point was never stored is dropped
            File object = new File(repository, request.getTarget().getBackup().getId());
            for (Request.DisksPair pair : request.getDisksList()) {
                Savepoints.delete(new File(object, pair.getDstPath()));
            }
            return;
        }
        File object = Savepoints.object(repository, request.getTarget().getBackup().getId(), true);
        Status.ExecutionStats.Builder execution = Status.ExecutionStats.newBuilder();
        for (Request.DisksPair pair : request.getDisksList()) {
            File source = storage(pair.getSrcPath());
            if (!source.isFile()) {
                throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
            }
            File target = new File(object, pair.getDstPath());
            Savepoints.copy(source, target);
            if (!pair.getId().isEmpty()) {
                BaseHandler.write(standIn, pair.getId(), base(target));
            }
            execution.addDisks(Savepoints.transferred(pair.getTag(), target.length(), pair.getSectorSize()));
            progress(request, execution, session);
        }
        result.setExecution(execution);
    }

    private void recover(Request request, Status.Builder result, IoSession session) throws CommandError {
        File object = Savepoints.object(Savepoints.repository(standIn, request.getSource().getRepository()),
                request.getSource().getBackup().getId(), false);
        File savepoint = Savepoints.savepoint(object, request.getSource().getBackup().getPoints(0));
        Status.ExecutionStats.Builder execution = Status.ExecutionStats.newBuilder();
        for (Request.DisksPair pair : request.getDisksList()) {
            File source = Savepoints.data(object, savepoint, pair.getSrcPath());
            File target = standIn.file(vmdisk(pair.getDstPath()));
            if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                throw new CommandError(ErrorCode.OBJECT_NOT_FOUND.getCode() | TARGET_ENDPOINT, "no storage for " + pair.getDstPath());
            }
            Savepoints.copy(source, target);
            execution.addDisks(Savepoints.transferred(pair.getTag(), target.length(), pair.getSectorSize()));
            progress(request, execution, session);
        }
        result.setExecution(execution);
    }

    /** A disk's differential base: the digest of each of its blocks, which a later run compares to find the changed ones. */
    private static byte[] base(File disk) throws CommandError {
        try (InputStream in = new FileInputStream(disk)) {
            ByteArrayOutputStream base = new ByteArrayOutputStream();
            byte[] block = new byte[BASE_BLOCK];
            for (int read = in.readNBytes(block, 0, BASE_BLOCK); 0 < read; read = in.readNBytes(block, 0, BASE_BLOCK)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(block, 0, read);
                base.write(digest.digest());
            }
            return base.toByteArray();
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new CommandError(ErrorCode.INTERNAL_ERROR);
        }
    }

    /** Reports the disks done so far. */
    private static void progress(Request request, Status.ExecutionStats.Builder execution, IoSession session) {
        session.write(Status.newBuilder().setId(request.getId()).setState(Status.State.IN_PROGRESS)
                .setProgress(100 * execution.getDisksCount() / request.getDisksCount()).setExecution(execution.build()).build());
    }
}
