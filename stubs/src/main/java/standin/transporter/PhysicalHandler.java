// Stands in for the Transporter agent's physical-machine commands.
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.VolumeHint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.apache.mina.core.session.IoSession;

/**
 * Does the work of the physical-machine commands on the files under the stand-in's root.
 * <p>
 * The machine is the stand-in's own host: a disk or volume that a request names by its device path
 * ({@code /dev/sda}, {@code /dev/sda1}, {@code C:}) is the file that {@link TransporterStandIn#file(String)}
 * maps it to ({@code root/dev/sda}, {@code root/dev/sda1}, {@code root/C}), holding the device's bytes; its
 * folders are the folder tree under the root that their paths name ({@code /etc} is {@code root/etc}).
 * A volume snapshot is a frozen copy of the volume's file beside it, named {@code <volume>.snapshot-<id>};
 * destroying the snapshot deletes that copy.
 * <p>
 * The requests of this family are the volume snapshot commands and BACKUP and RECOVER whose source or
 * target is a raw endpoint of block devices or folders (the other platforms' handlers come first and
 * take their own raw requests). BACKUP writes each disk into the backup object's folder under the
 * name that the pair's destination gives, where STORE_OBJECT finds it when it commits the savepoint.
 */
public class PhysicalHandler implements CommandHandler {

    private static final String SNAPSHOT = ".snapshot-";
    // the raw endpoint's device kinds that are not this family's (cloud volumes, Hyper-V disks)
    private static final int AWS_DEVICE = 0x02;
    private static final int HYPERV_DEVICE = 0x04;

    private final TransporterStandIn standIn;

    public PhysicalHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        if (Command.CREATE_SNAPSHOT.getCode() == request.getCommand()) {
            createSnapshots(request, result);
            return true;
        }
        if (Command.DESTROY_SNAPSHOT.getCode() == request.getCommand()) {
            destroySnapshots(request, result);
            return true;
        }
        if (Command.BACKUP.getCode() == request.getCommand() && isMachine(request.getSource()) && request.getTarget().hasRepository()) {
            if (request.getFoldersCount() > 0) {
                backupFolders(request, result);
            } else {
                backupDisks(request, result);
            }
            return true;
        }
        if (Command.RECOVER.getCode() == request.getCommand() && isMachine(request.getTarget()) && request.getSource().hasRepository()) {
            recoverDisks(request, result);
            return true;
        }
        System.err.println("PHYSICAL-TRACE " + request.getCommand() + " " + com.google.protobuf.TextFormat.shortDebugString(request));
        return false;
    }

    /** A raw endpoint of the machine's own block devices or folders. */
    private static boolean isMachine(Request.Endpoint endpoint) {
        if (!endpoint.hasRaw() || endpoint.hasVmware() || endpoint.hasKvm() || endpoint.hasProxmox()) {
            return false;
        }
        int device = endpoint.getRaw().getFlags() & 0x07;
        return AWS_DEVICE != device && HYPERV_DEVICE != device;
    }

    /** Freezes each volume into a copy beside it and answers each volume with its snapshot's id and path. */
    private void createSnapshots(Request request, Status.Builder result) throws CommandError {
        for (VolumeHint volume : request.getVolumesList()) {
            File file = standIn.file(volume.getPath());
            if (!file.isFile()) {
                throw new CommandError(ErrorCode.OBJECT_SNAPSHOT);
            }
            String id = UUID.randomUUID().toString();
            String path = volume.getPath() + SNAPSHOT + id;
            try {
                Files.copy(file.toPath(), standIn.file(path).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            } catch (IOException e) {
                throw new CommandError(ErrorCode.HOST_NO_FREE_SPACE_FOR_SNAPSHOT);
            }
            result.addSnapshots(VolumeHint.newBuilder().setId(volume.getId()).setSnapshotId(id).setSnapshotPath(path));
        }
    }

    /** Deletes each snapshot's copy; the answer lists the snapshots that could not be deleted. */
    private void destroySnapshots(Request request, Status.Builder result) {
        for (VolumeHint snapshot : request.getVolumesList()) {
            String path = snapshot.hasSnapshotPath() ? snapshot.getSnapshotPath() : snapshot.getPath() + SNAPSHOT + snapshot.getSnapshotId();
            File file = standIn.file(path);
            if (!file.getName().contains(SNAPSHOT) || (file.exists() && !file.delete())) {
                result.addSnapshots(snapshot);
            }
        }
    }

    /** Reads each disk of the machine into the backup object, the whole disk as changed. */
    private void backupDisks(Request request, Status.Builder result) throws CommandError {
        File object = Savepoints.object(Savepoints.repository(standIn, request.getTarget().getRepository()),
                request.getTarget().getBackup().getId(), true);
        Status.ExecutionStats.Builder stats = Status.ExecutionStats.newBuilder();
        for (Request.DisksPair pair : request.getDisksList()) {
            File disk = standIn.file(pair.getSrcPath());
            if (!disk.isFile()) {
                throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
            }
            Savepoints.copy(disk, new File(object, pair.getDstPath()));
            stats.addDisks(Savepoints.transferred(pair.getTag(), disk.length(), pair.getSectorSize()));
        }
        result.setExecution(stats);
    }

    /** Copies each folder tree of the machine into the backup object, every file as changed. */
    private void backupFolders(Request request, Status.Builder result) throws CommandError {
        File object = Savepoints.object(Savepoints.repository(standIn, request.getTarget().getRepository()),
                request.getTarget().getBackup().getId(), true);
        Status.ExecutionStats.Builder stats = Status.ExecutionStats.newBuilder();
        for (Request.FoldersPair pair : request.getFoldersList()) {
            File folder = standIn.file(pair.getSrcPath());
            if (!folder.isDirectory()) {
                throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
            }
            Savepoints.copy(folder, new File(object, pair.getDstPath()));
            stats.addDisks(Savepoints.transferred(pair.getTag(), Savepoints.size(folder), pair.getSectorSize()));
        }
        result.setExecution(stats);
    }

    /** Writes each disk of the savepoint back onto the machine's device that the pair names. */
    private void recoverDisks(Request request, Status.Builder result) throws CommandError {
        Request.BackupInfo backup = request.getSource().getBackup();
        File object = Savepoints.object(Savepoints.repository(standIn, request.getSource().getRepository()), backup.getId(), false);
        File savepoint = Savepoints.savepoint(object, 0 == backup.getPointsCount() ? "" : backup.getPoints(0));
        Status.ExecutionStats.Builder stats = Status.ExecutionStats.newBuilder();
        for (Request.DisksPair pair : request.getDisksList()) {
            File disk = Savepoints.data(object, savepoint, pair.getSrcPath());
            Savepoints.copy(disk, standIn.file(pair.getDstPath()));
            stats.addDisks(Savepoints.transferred(pair.getTag(), disk.length(), pair.getSectorSize()));
        }
        result.setExecution(stats);
    }
}
