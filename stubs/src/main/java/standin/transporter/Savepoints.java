// Stands in for the Transporter agent's repository layout: backup objects and savepoints are folders under a repository folder.
package standin.transporter;

import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.BackupType;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.DiskHint;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.FolderHint;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * A repository is the folder that its path names under the root, with {@value RepositoryHandler#METADATA};
 * a backup object is a sub-folder named by its id; a savepoint is a sub-folder of the object named by its
 * recovery point id, holding {@value #POINT} (the RecoveryPoint that describes it) and its data: each disk
 * as a file named by the disk's id, and each backed-up folder tree under a folder named by the folder's id.
 * The disk's id is the name that the request's disk pair gives as its target path and that the stored
 * point's DiskHint names as its disk (FolderHint: folder); an unchanged disk of an incremental savepoint
 * names the data of an earlier savepoint of the object (see {@link #data(File, File, String)}).
 * Files uploaded to an object (its config and related files) are kept under {@value #FILES}.
 */
public final class Savepoints {

    public static final String POINT = "point.bin";
    public static final String FILES = "files";

    private Savepoints() {
    }

    /** The folder of an existing repository, or the protocol's error for a missing one. */
    public static File repository(TransporterStandIn standIn, Request.BackupRepository repository) throws CommandError {
        File folder = standIn.file(repository.getPath());
        if (!folder.isDirectory()) {
            throw new CommandError(ErrorCode.BACKUP_REPOSITORY_PATH_MISSING);
        }
        if (!new File(folder, RepositoryHandler.METADATA).isFile()) {
            throw new CommandError(ErrorCode.BACKUP_REPOSITORY_MISSING);
        }
        return folder;
    }

    /** A backup object's folder; made when create is set, else BACKUP_OBJECT_MISSING when it is not there. */
    public static File object(File repository, String backupId, boolean create) throws CommandError {
        File folder = new File(repository, backupId);
        if (create) {
            folder.mkdirs();
        } else if (!folder.isDirectory()) {
            throw new CommandError(ErrorCode.BACKUP_OBJECT_MISSING);
        }
        return folder;
    }

    /** The savepoint id that a request's backup names first, or BACKUP_OBJECT_RP_MISSING when it names none. */
    public static String pointId(Request.BackupInfo backup) throws CommandError {
        if (0 == backup.getPointsCount()) {
            throw new CommandError(ErrorCode.BACKUP_OBJECT_RP_MISSING);
        }
        return backup.getPoints(0);
    }

    /** An existing savepoint's folder, or BACKUP_OBJECT_RP_MISSING. */
    public static File savepoint(File object, String pointId) throws CommandError {
        File folder = new File(object, pointId);
        if (pointId.isEmpty() || !new File(folder, POINT).isFile()) {
            throw new CommandError(ErrorCode.BACKUP_OBJECT_RP_MISSING);
        }
        return folder;
    }

    /** The object's savepoints, oldest first. */
    public static List<File> savepoints(File object) {
        File[] folders = object.listFiles(folder -> new File(folder, POINT).isFile());
        return null == folders ? List.of() : Arrays.stream(folders)
                .sorted(Comparator.comparingLong((File folder) -> new File(folder, POINT).lastModified()).thenComparing(File::getName))
                .toList();
    }

    public static RecoveryPoint read(File savepoint) throws CommandError {
        try {
            return RecoveryPoint.parseFrom(Files.readAllBytes(new File(savepoint, POINT).toPath()));
        } catch (IOException e) {
            throw new CommandError(ErrorCode.BACKUP_OBJECT_CORRUPTED);
        }
    }

    /** Writes the point into its savepoint folder (named by the point's id) and returns the folder. */
    public static File write(File object, RecoveryPoint point) throws CommandError {
        File folder = new File(object, point.getId());
        folder.mkdirs();
        try {
            Files.write(new File(folder, POINT).toPath(), point.toByteArray());
        } catch (IOException e) {
            throw new CommandError(ErrorCode.BACKUP_REPOSITORY_IO);
        }
        return folder;
    }

    /**
     * Moves into the savepoint the data that a BACKUP left in the object's folder under the names that the
     * point's disks and folders give (a BACKUP does not know the id of the savepoint that its commit makes).
     */
    public static void settle(File savepoint, RecoveryPoint point) throws CommandError {
        List<String> names = new java.util.ArrayList<>();
        point.getDisksList().forEach(disk -> names.add(disk.getDisk()));
        point.getFoldersList().forEach(folder -> names.add(folder.getFolder()));
        for (String name : names) {
            File data = new File(savepoint.getParentFile(), name);
            if (!name.isEmpty() && data.exists() && !new File(savepoint, name).exists()) {
                try {
                    Files.move(data.toPath(), new File(savepoint, name).toPath());
                } catch (IOException e) {
                    throw new CommandError(ErrorCode.BACKUP_REPOSITORY_IO);
                }
            }
        }
    }

    /**
     * Lays out (for a run file's inventory or a test) a full savepoint of a folder backup in an existing repository
     * folder: the point of type FOLDER names one folder tree by its label, and the tree at source becomes its data.
     */
    public static void folderSavepoint(String repository, String backupId, String pointId, String timestamp, String label, String source)
            throws CommandError {
        File object = object(new File(repository), backupId, true);
        String name = "folder-" + Integer.toHexString(label.hashCode());
        File savepoint = write(object, RecoveryPoint.newBuilder().setId(pointId).setTimestamp(timestamp)
                .setType(BackupType.FOLDER)
                .setState(RecoveryPoint.Quality.FULL).build());
        copy(new File(source), new File(savepoint, name));
        long size = size(new File(savepoint, name));
        rewrite(savepoint, read(savepoint).toBuilder().addFolders(FolderHint.newBuilder().setId(name).setLabel(label).setFolder(name).setCapacity(size).setFullCapacity(size)).build());
    }

    /**
     * Lays out (for a run file's inventory or a test) a full savepoint of a machine with one disk in an existing
     * repository folder: the disk's data is the folder tree at source, the files of its one volume, which an
     * item recovery session mounts from the disk's iSCSI target.
     */
    public static void volumeSavepoint(String repository, String backupId, String pointId, String timestamp, String label, String source)
            throws CommandError {
        File object = object(new File(repository), backupId, true);
        String name = "disk-" + Integer.toHexString(label.hashCode());
        File savepoint = write(object, RecoveryPoint.newBuilder().setId(pointId).setTimestamp(timestamp)
                .setState(RecoveryPoint.Quality.FULL).build());
        copy(new File(source), new File(savepoint, name));
        long size = size(new File(savepoint, name));
        rewrite(savepoint, read(savepoint).toBuilder().addDisks(DiskHint.newBuilder().setId(name).setLabel(label).setDisk(name).setCapacity(size)).build());
    }

    /** Rewrites an existing savepoint's point, keeping its place among the object's savepoints. */
    public static void rewrite(File savepoint, RecoveryPoint point) throws CommandError {
        File file = new File(savepoint, POINT);
        long modified = file.lastModified();
        write(savepoint.getParentFile(), point);
        file.setLastModified(modified);
    }

    /** Copies a file or a folder tree, replacing what the target holds. */
    public static void copy(File from, File to) throws CommandError {
        try (Stream<Path> paths = Files.walk(from.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.toPath().resolve(from.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new CommandError(ErrorCode.DATA_TRANSFER_ERROR);
        }
    }

    /** The bytes of all files under a folder. */
    public static long size(File folder) throws CommandError {
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            return files.filter(Files::isRegularFile).mapToLong(path -> path.toFile().length()).sum();
        } catch (IOException e) {
            throw new CommandError(ErrorCode.BACKUP_REPOSITORY_IO);
        }
    }

    /** The savepoint's data named by a disk or folder id: in the savepoint, else in the object's other savepoints (newest first). */
    public static File data(File object, File savepoint, String name) throws CommandError {
        File data = new File(savepoint, name);
        if (!name.isEmpty() && data.exists()) {
            return data;
        }
        List<File> points = savepoints(object);
        for (int i = points.size() - 1; i >= 0 && !name.isEmpty(); i--) {
            if (new File(points.get(i), name).exists()) {
                return new File(points.get(i), name);
            }
        }
        throw new CommandError(ErrorCode.BACKUP_DISK_CORRUPTED);
    }

    /** A file uploaded to the object under its id (a path as id is kept as one file name). */
    public static File objectFile(File object, String id) {
        return new File(new File(object, FILES), URLEncoder.encode(id, StandardCharsets.UTF_8));
    }

    /** The per-disk record of a transfer of the given bytes, as the data session handlers read it: the whole disk counts as changed. */
    public static Status.ExecutionStats.DisksProgress transferred(int tag, long bytes, int sectorSize) {
        int sector = 0 < sectorSize ? sectorSize : 512;
        return Status.ExecutionStats.DisksProgress.newBuilder().setTag(tag).setSize(bytes)
                .setSector((bytes + sector - 1) / sector).setProcessed(bytes).setUpdated(bytes)
                .setPerformance(Status.ExecutionStats.Performance.newBuilder().setTransfered(bytes))
                .build();
    }

    /** Deletes a file or a folder tree. */
    public static void delete(File file) throws CommandError {
        if (!file.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        } catch (IOException e) {
            throw new CommandError(ErrorCode.BACKUP_REPOSITORY_IO);
        }
    }
}
