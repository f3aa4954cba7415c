// Stands in for the Transporter agent's data commands shared by the platforms (copy, object metadata and files).
package standin.transporter;

import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.FileHint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.mina.core.session.IoSession;

/**
 * Does the work of the data commands shared by the platforms on the {@link Savepoints} layout:
 * READ_OBJECT, STORE_OBJECT, UPDATE_OBJECT_METADATA, UPLOAD_OBJECT_FILE, DOWNLOAD_OBJECT_FILE and COPY
 * (a savepoint's disks and folders from one repository's backup object into another's).
 */
public class DataHandler implements CommandHandler {

    /** Bytes of one DOWNLOAD_OBJECT_FILE status. */
    private static final int BLOCK = 64 * 1024;

    private final TransporterStandIn standIn;

    public DataHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        if (!request.getSource().hasRepository() || request.getSource().hasTape()) {
            return false;
        }
        int command = request.getCommand();
        if (Command.READ_OBJECT.getCode() == command) {
            readObject(request.getSource(), result);
        } else if (Command.STORE_OBJECT.getCode() == command) {
            if (request.getSource().getBackup().getPoint().getId().isEmpty()) {
                throw new CommandError(ErrorCode.BACKUP_OBJECT_RP_MISSING);
            }
            File object = Savepoints.object(repository(request.getSource()), request.getSource().getBackup().getId(), true);
            Savepoints.settle(Savepoints.write(object, request.getSource().getBackup().getPoint()), request.getSource().getBackup().getPoint());
        } else if (Command.UPDATE_OBJECT_METADATA.getCode() == command) {
            File savepoint = savepoint(request.getSource());
            RecoveryPoint point = Savepoints.read(savepoint);
            Savepoints.rewrite(savepoint, point.toBuilder().setHint(point.getHint().toBuilder().setMetadata(request.getBlock())).build());
        } else if (Command.UPLOAD_OBJECT_FILE.getCode() == command) {
            Upload.receive(request, result, session, first -> Savepoints.objectFile(
                    Savepoints.object(repository(first.getSource()), first.getSource().getBackup().getId(), true), first.getFiles(0).getId()),
                    ErrorCode.BACKUP_REPOSITORY_IO);
        } else if (Command.DOWNLOAD_OBJECT_FILE.getCode() == command) {
            download(request, session);
        } else if (Command.COPY.getCode() == command && request.getTarget().hasRepository() && !request.getTarget().hasTape()) {
            copy(request, result);
        } else {
            return false;
        }
        return true;
    }

    private File repository(Request.Endpoint endpoint) throws CommandError {
        return Savepoints.repository(standIn, endpoint.getRepository());
    }

    /** The savepoint that the endpoint's backup names by its first point id. */
    private File savepoint(Request.Endpoint endpoint) throws CommandError {
        File object = Savepoints.object(repository(endpoint), endpoint.getBackup().getId(), false);
        return Savepoints.savepoint(object, Savepoints.pointId(endpoint.getBackup()));
    }

    /**
     * Reports the backup object with its savepoints (only the one named, when the request names one) and,
     * as the VM state, the named or else the latest savepoint's point with the related files' contents.
     */
    private void readObject(Request.Endpoint source, Status.Builder result) throws CommandError {
        File folder = repository(source);
        File object = Savepoints.object(folder, source.getBackup().getId(), false);
        Status.RepositoryContent content = RepositoryHandler.content(folder, object.getName(), true);
        Status.RepositoryContent.BackupSummary.Builder summary = content.getBackups(0).toBuilder();
        File savepoint;
        if (0 < source.getBackup().getPointsCount()) {
            savepoint = Savepoints.savepoint(object, source.getBackup().getPoints(0));
            summary.addPoints(RepositoryHandler.listed(savepoint));
        } else {
            List<File> savepoints = Savepoints.savepoints(object);
            if (savepoints.isEmpty()) {
                throw new CommandError(ErrorCode.BACKUP_OBJECT_RP_MISSING);
            }
            for (File each : savepoints) {
                summary.addPoints(RepositoryHandler.listed(each));
            }
            savepoint = savepoints.get(savepoints.size() - 1);
        }
        result.setRepository(content.toBuilder().setBackups(0, summary));
        RecoveryPoint point = Savepoints.read(savepoint);
        result.setVm(Status.VmState.newBuilder().setType(point.getType()).setConfigId(point.getConfig())
                .setHint(point.getHint()).addAllDisks(point.getDisksList()).addAllFolders(point.getFoldersList())
                .addAllNics(point.getNicsList()).addAllOther(point.getOtherList()));
        // the config that the point names, as the platform's backup protocol message the caller parses
        File config = Savepoints.objectFile(object, point.getConfig());
        if (point.hasConfig() && config.isFile()) {
            result.getVmBuilder().setConfig(read(config));
        }
        for (BackupProtocol.FileHint other : point.getOtherList()) {
            File file = Savepoints.objectFile(object, other.getId());
            if (file.isFile()) {
                result.addFiles(FileHint.newBuilder().setId(other.getId()).setSize(file.length()).setContent(read(file)));
            }
        }
    }

    /** Sends the object file that the request names in IN_PROGRESS statuses of up to {@value #BLOCK} bytes. */
    private void download(Request request, IoSession session) throws CommandError {
        File object = Savepoints.object(repository(request.getSource()), request.getSource().getBackup().getId(), false);
        File file = 0 == request.getFilesCount() ? null : Savepoints.objectFile(object, request.getFiles(0).getId());
        if (null == file || !file.isFile()) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            long sent = 0;
            byte[] block = new byte[BLOCK];
            for (int read; 0 < (read = in.read(block)); ) {
                sent += read;
                session.write(Status.newBuilder().setId(request.getId()).setState(Status.State.IN_PROGRESS)
                        .setProgress((int) (100 * sent / file.length())).setBlock(ByteString.copyFrom(block, 0, read)).build());
            }
        } catch (IOException e) {
            throw new CommandError(ErrorCode.BACKUP_REPOSITORY_IO);
        }
    }

    /**
     * Copies each disk pair's data (the source path names it in the source savepoint) and each folder pair's
     * tree into the target savepoint under the pair's target path, and reports each pair's bytes by its tag.
     */
    private void copy(Request request, Status.Builder result) throws CommandError {
        File sourceObject = Savepoints.object(repository(request.getSource()), request.getSource().getBackup().getId(), false);
        File source = Savepoints.savepoint(sourceObject, Savepoints.pointId(request.getSource().getBackup()));
        File targetObject = Savepoints.object(repository(request.getTarget()), request.getTarget().getBackup().getId(), true);
        File target = new File(targetObject, Savepoints.pointId(request.getTarget().getBackup()));
        target.mkdirs();
        Status.ExecutionStats.Builder stats = Status.ExecutionStats.newBuilder();
        for (Request.DisksPair pair : request.getDisksList()) {
            File data = Savepoints.data(sourceObject, source, pair.getSrcPath());
            copy(data, new File(target, pair.getDstPath()), pair.getId());
            stats.addDisks(Savepoints.transferred(pair.getTag(), data.length(), pair.getSectorSize()));
            if (pair.hasId()) {
                // the disk's differential base for the next copy
                BaseHandler.write(standIn, pair.getId(), read(data).toByteArray());
            }
        }
        for (Request.FoldersPair pair : request.getFoldersList()) {
            File data = Savepoints.data(sourceObject, source, pair.getSrcPath());
            copy(data, new File(target, pair.getDstPath()), pair.getId());
            stats.addDisks(Savepoints.transferred(pair.getTag(), Savepoints.size(data), pair.getSectorSize()));
        }
        result.setExecution(stats);
    }

    /** Copies a disk or folder and keeps the differential base of the copy under the pair's base id, as a BACKUP does. */
    private void copy(File data, File target, String baseId) throws CommandError {
        Savepoints.copy(data, target);
        if (!baseId.isEmpty()) {
            BaseHandler.write(standIn, baseId, target);
        }
    }

    private static ByteString read(File file) throws CommandError {
        try {
            return ByteString.copyFrom(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new CommandError(ErrorCode.BACKUP_REPOSITORY_IO);
        }
    }
}
