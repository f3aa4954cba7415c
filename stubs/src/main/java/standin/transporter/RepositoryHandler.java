// Stands in for the Transporter agent's repository commands: a repository is a folder under the stand-in's root.
package standin.transporter;

import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.ImmutabilityInfo;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.FileHint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import org.apache.mina.core.session.IoSession;

/**
 * A repository is a folder under the root (its request path, see {@link TransporterStandIn#file(String)});
 * its metadata is the file {@value #METADATA} and each backup object is a sub-folder (see {@link Savepoints}).
 * Answers INIT_ENDPOINT, LIST_REPOSITORY, DETACH_ENDPOINT, DELETE_REPOSITORY, CONSOLIDATE_REPOSITORY,
 * REPAIR_REPOSITORY, DELETE_OBJECT, LOCK_OBJECT, the release of a file-based backup and the sub-folder commands
 * on a disk repository.
 */
public class RepositoryHandler implements CommandHandler {

    static final String METADATA = "repository.properties";
    /** The metadata backup that a consolidation leaves and that a metadata revert restores. */
    static final String METADATA_BACKUP = METADATA + ".bak";
    // compression level, compressed, and the storage layout bits the repository keeps
    private static final int LAYOUT_FLAGS = 0xf00 | 0x1 | 0xe;
    private static final int CREATE_FLAG = 0x1000;
    private static final int METADATA_BACKUP_FLAG = 0x20000000;

    private final TransporterStandIn standIn;

    public RepositoryHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        if (!request.getSource().hasRepository() || request.getSource().hasTape()) {
            return false;
        }
        Request.BackupRepository repository = request.getSource().getRepository();
        int command = request.getCommand();
        if (Command.INIT_ENDPOINT.getCode() == command) {
            result.setRepository(initRepository(repository));
        } else if (Command.LIST_REPOSITORY.getCode() == command && 0 == (request.getFlags() & PrimaryProtocolExtender.listFolderOnlyFlag())) {
            File folder = Savepoints.repository(standIn, repository);
            result.setRepository(content(folder, null, false));
        } else if (Command.DETACH_ENDPOINT.getCode() == command || Command.REPAIR_REPOSITORY.getCode() == command) {
            File folder = Savepoints.repository(standIn, repository);
            if (request.getSource().hasBackup()) {
                Savepoints.object(folder, request.getSource().getBackup().getId(), false);
            }
            result.setRepository(content(folder, null, false).toBuilder().clearBackups());
        } else if (Command.DELETE_REPOSITORY.getCode() == command) {
            Savepoints.delete(Savepoints.repository(standIn, repository));
        } else if (Command.CONSOLIDATE_REPOSITORY.getCode() == command) {
            result.setRepository(consolidate(request));
        } else if (Command.DELETE_OBJECT.getCode() == command) {
            deleteObject(request.getSource());
        } else if (Command.RELEASE_BACKUP.getCode() == command && request.getFlr().hasFilebased()) {
            // the file-based backup to release is named "backup@savepoint"
            String[] names = request.getFlr().getFilebased().split("@", 2);
            Savepoints.savepoint(Savepoints.object(Savepoints.repository(standIn, repository), names[0], false), names[names.length - 1]);
        } else if (Command.LOCK_OBJECT.getCode() == command) {
            lockObject(request.getSource());
        } else if (Command.LIST_FOLDER.getCode() == command) {
            File[] folders = Savepoints.repository(standIn, repository).listFiles();
            Arrays.sort(folders);
            for (File folder : folders) {
                // attribute 1 marks a folder
                result.addFiles(FileHint.newBuilder().setId(folder.getName()).setAttr(folder.isDirectory() ? 1 : 0)
                        .setSize(folder.length()).setTimestamp(folder.lastModified()));
            }
        } else if (Command.CREATE_FOLDER.getCode() == command) {
            for (Request.FoldersPair pair : request.getFoldersList()) {
                new File(Savepoints.repository(standIn, repository), pair.getId()).mkdirs();
            }
        } else if (Command.DELETE_FOLDER.getCode() == command) {
            for (Request.FoldersPair pair : request.getFoldersList()) {
                File folder = new File(Savepoints.repository(standIn, repository), pair.getSrcPath());
                if (!folder.isDirectory()) {
                    throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
                }
                Savepoints.delete(folder);
            }
        } else {
            return false;
        }
        return true;
    }

    /** Creates the repository folder when the create flag is set, else opens it, and reports its content. */
    Status.RepositoryContent initRepository(Request.BackupRepository repository) throws CommandError {
        File folder = standIn.file(repository.getPath());
        File metadata = new File(folder, METADATA);
        if (0 != (repository.getFlags() & CREATE_FLAG)) {
            if (metadata.exists()) {
                throw new CommandError(ErrorCode.BACKUP_REPOSITORY_PATH_EXISTS);
            }
            Properties properties = new Properties();
            properties.setProperty("id", repository.getId());
            properties.setProperty("flags", Integer.toString(repository.getFlags() & LAYOUT_FLAGS));
            folder.mkdirs();
            try (OutputStream out = new FileOutputStream(metadata)) {
                properties.store(out, "repository");
            } catch (IOException e) {
                throw new CommandError(ErrorCode.BACKUP_REPOSITORY_PERM);
            }
        } else {
            Savepoints.repository(standIn, repository);
        }
        return content(folder, null, true);
    }

    /**
     * The repository's id, flags and sizes, and each backup object with its savepoints (only the one
     * named, when backupId is given); summaryOnly lists the objects without their savepoints.
     */
    static Status.RepositoryContent content(File folder, String backupId, boolean summaryOnly) throws CommandError {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(folder, METADATA))) {
            properties.load(in);
        } catch (IOException e) {
            throw new CommandError(ErrorCode.BACKUP_REPOSITORY_METADATA);
        }
        int flags = Integer.parseInt(properties.getProperty("flags"));
        if (new File(folder, METADATA_BACKUP).isFile()) {
            flags |= METADATA_BACKUP_FLAG;
        }
        long allocated = Savepoints.size(folder);
        Status.RepositoryContent.Builder content = Status.RepositoryContent.newBuilder()
                .setId(properties.getProperty("id"))
                .setFlags(flags)
                .setCapacity(folder.getTotalSpace())
                .setFree(folder.getUsableSpace())
                .setAllocated(allocated)
                .setConsumed(allocated)
                .setUncompressed(allocated)
                .setDeduplicated(allocated)
                .setLockTimestamp(Long.parseLong(properties.getProperty("lock", "0")));
        File[] objects = null == backupId ? folder.listFiles(File::isDirectory) : new File[] { Savepoints.object(folder, backupId, false) };
        Arrays.sort(objects, Comparator.comparing(File::getName));
        for (File object : objects) {
            Status.RepositoryContent.BackupSummary.Builder summary = Status.RepositoryContent.BackupSummary.newBuilder().setId(object.getName());
            if (!summaryOnly) {
                for (File savepoint : Savepoints.savepoints(object)) {
                    summary.addPoints(listed(savepoint));
                }
            }
            content.addBackups(summary);
        }
        return content.build();
    }

    /** A stored point as a listing reports it: its footprint is the bytes its savepoint folder holds. */
    static RecoveryPoint listed(File savepoint) throws CommandError {
        RecoveryPoint point = Savepoints.read(savepoint);
        return point.hasFootprint() ? point : point.toBuilder().setFootprint(Savepoints.size(savepoint)).build();
    }

    /**
     * Verification marks each savepoint VERIFIED when the data of all its disks and folders is there, else
     * CORRUPTED (repair drops those); a metadata revert restores the metadata backup, the removal deletes it,
     * and every other consolidation first backs the metadata up.
     */
    private Status.RepositoryContent consolidate(Request request) throws CommandError {
        File folder = Savepoints.repository(standIn, request.getSource().getRepository());
        File metadata = new File(folder, METADATA);
        File backup = new File(folder, METADATA_BACKUP);
        int flags = request.getFlags();
        try {
            if (0 != (flags & PrimaryProtocolExtender.consolidateRevertMetadataFlag())) {
                if (!backup.isFile()) {
                    throw new CommandError(ErrorCode.BACKUP_REPOSITORY_METADATA);
                }
                Files.copy(backup.toPath(), metadata.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else if (0 != (flags & PrimaryProtocolExtender.consolidateRemoveMetadataFlag())) {
                Savepoints.delete(backup);
            } else {
                Files.copy(metadata.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new CommandError(ErrorCode.BACKUP_REPOSITORY_IO);
        }
        String backupId = request.getSource().hasBackup() ? request.getSource().getBackup().getId() : null;
        boolean verify = 0 != (flags & PrimaryProtocolExtender.consolidateVerifyFlag());
        boolean repair = 0 != (flags & PrimaryProtocolExtender.consolidateRepairFlag());
        if (verify || repair) {
            File[] objects = null == backupId ? folder.listFiles(File::isDirectory) : new File[] { Savepoints.object(folder, backupId, false) };
            for (File object : objects) {
                for (File savepoint : Savepoints.savepoints(object)) {
                    RecoveryPoint point = Savepoints.read(savepoint);
                    RecoveryPoint.Quality quality = complete(object, savepoint, point) ? RecoveryPoint.Quality.VERIFIED : RecoveryPoint.Quality.CORRUPTED;
                    if (repair && RecoveryPoint.Quality.CORRUPTED == quality) {
                        Savepoints.delete(savepoint);
                    } else if (verify) {
                        Savepoints.rewrite(savepoint, point.toBuilder().setState(quality).build());
                    }
                }
            }
        }
        return content(folder, backupId, false);
    }

    private static boolean complete(File object, File savepoint, RecoveryPoint point) {
        try {
            for (var disk : point.getDisksList()) {
                Savepoints.data(object, savepoint, disk.getDisk());
            }
            for (var folder : point.getFoldersList()) {
                Savepoints.data(object, savepoint, folder.getFolder());
            }
            return true;
        } catch (CommandError e) {
            return false;
        }
    }

    /** Deletes the backup object, or only the savepoints that the request names. */
    private void deleteObject(Request.Endpoint source) throws CommandError {
        File object = Savepoints.object(Savepoints.repository(standIn, source.getRepository()), source.getBackup().getId(), false);
        if (0 == source.getBackup().getPointsCount()) {
            Savepoints.delete(object);
            return;
        }
        for (String pointId : source.getBackup().getPointsList()) {
            Savepoints.delete(Savepoints.savepoint(object, pointId));
        }
    }

    /** Sets the savepoint's retention time and marks it immutable. */
    private void lockObject(Request.Endpoint source) throws CommandError {
        File object = Savepoints.object(Savepoints.repository(standIn, source.getRepository()), source.getBackup().getId(), false);
        RecoveryPoint lock = source.getBackup().getPoint();
        File savepoint = Savepoints.savepoint(object, lock.getId());
        RecoveryPoint.Builder point = Savepoints.read(savepoint).toBuilder()
                .setImmutability(ImmutabilityInfo.newBuilder().setIsImmutable(true));
        if (lock.hasRetentionTime()) {
            point.setRetentionTime(lock.getRetentionTime());
        }
        Savepoints.rewrite(savepoint, point.build());
    }
}
