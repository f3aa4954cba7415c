// Stands in for the Transporter agent's physical-machine commands.
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.VolumeHint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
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
 * take their own raw requests). BACKUP writes each disk or folder tree into the backup object's folder
 * under the name that the pair's destination gives, where the STORE_OBJECT that commits the savepoint
 * finds it ({@link Savepoints#settle(File, com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint)});
 * a cleanup request deletes it again. RECOVER writes each disk of a savepoint onto the device file that
 * the pair's destination names (through a link that names it, as the devices of attached volumes are).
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
            backup(request, result);
            return true;
        }
        if (Command.RECOVER.getCode() == request.getCommand() && isMachine(request.getTarget()) && request.getSource().hasRepository()
                && !request.getSource().hasTape()) {
            recoverDisks(request, result);
            return true;
        }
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

    /**
     * Reads each disk and folder tree of the machine into the backup object, all of it as changed; a
     * cleanup request deletes what an unfinished run left there instead.
     */
    private void backup(Request request, Status.Builder result) throws CommandError {
        boolean cleanup = PrimaryProtocolExtender.cleanupOperationMode() == (request.getFlags() & PrimaryProtocolExtender.operationModeMask());
        File object = Savepoints.object(Savepoints.repository(standIn, request.getTarget().getRepository()),
                request.getTarget().getBackup().getId(), !cleanup);
        Status.ExecutionStats.Builder stats = Status.ExecutionStats.newBuilder();
        for (Request.DisksPair pair : request.getDisksList()) {
            take(pair.getSrcPath(), new File(object, pair.getDstPath()), cleanup).ifPresent(bytes ->
                    stats.addDisks(Savepoints.transferred(pair.getTag(), bytes, pair.getSectorSize())));
        }
        for (Request.FoldersPair pair : request.getFoldersList()) {
            take(pair.getSrcPath(), new File(object, pair.getDstPath()), cleanup).ifPresent(bytes ->
                    stats.addDisks(Savepoints.transferred(pair.getTag(), bytes, pair.getSectorSize())));
        }
        result.setExecution(stats);
    }

    /** Copies the machine's disk file or folder tree to the data file or folder and gives its bytes, or on cleanup deletes the data. */
    private Optional<Long> take(String source, File data, boolean cleanup) throws CommandError {
        if (cleanup) {
            Savepoints.delete(data);
            return Optional.empty();
        }
        File from = standIn.file(source);
        if (!from.exists()) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
        Savepoints.copy(from, data);
        return Optional.of(Savepoints.size(from));
    }

    /** The file of a device that the machine has, through the link that names it (/dev/disk/by-id/...), or OBJECT_NOT_FOUND. */
    private File device(String path) throws CommandError {
        try {
            return standIn.file(path).toPath().toRealPath().toFile();
        } catch (IOException e) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
    }

    /** Writes each disk of the savepoint back onto the machine's device that the pair names. */
    private void recoverDisks(Request request, Status.Builder result) throws CommandError {
        Request.BackupInfo backup = request.getSource().getBackup();
        File object = Savepoints.object(Savepoints.repository(standIn, request.getSource().getRepository()), backup.getId(), false);
        File savepoint = Savepoints.savepoint(object, 0 == backup.getPointsCount() ? "" : backup.getPoints(0));
        Status.ExecutionStats.Builder stats = Status.ExecutionStats.newBuilder();
        for (Request.DisksPair pair : request.getDisksList()) {
            File disk = Savepoints.data(object, savepoint, pair.getSrcPath());
            Savepoints.copy(disk, device(pair.getDstPath()));
            stats.addDisks(Savepoints.transferred(pair.getTag(), disk.length(), pair.getSectorSize()));
        }
        result.setExecution(stats);
    }
}
