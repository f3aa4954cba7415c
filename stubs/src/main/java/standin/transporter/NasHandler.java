// Stands in for the Transporter agent's NAS file-share commands.
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.apache.mina.core.session.IoSession;

/**
 * A file share is the folder tree under the root that its path names without the scheme
 * ({@code cifs://filer/share1} is {@code root/filer/share1}); a folder of a request is the tree under the
 * share that the pair's source names. BACKUP of a share (a folder endpoint as the source) writes each
 * folder, less the pair's excluded items, into the backup object's folder under the pair's destination,
 * where STORE_OBJECT settles it into the savepoint. Where the pair names a parent (the folder's data in an
 * earlier savepoint) only the files that differ from it count as updated and transferred. A cleanup
 * request deletes what an unfinished BACKUP left. The folder's differential base (the pair's id) lists
 * each file backed up with its size.
 */
public class NasHandler implements CommandHandler {

    private final TransporterStandIn standIn;

    public NasHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        // a folder endpoint has negative flags (read-only or universal)
        if (Command.BACKUP.getCode() != request.getCommand() || !request.getSource().hasRepository()
                || 0 <= request.getSource().getRepository().getFlags() || !request.getTarget().hasRepository()) {
            return false;
        }
        File object = Savepoints.object(Savepoints.repository(standIn, request.getTarget().getRepository()),
                request.getTarget().getBackup().getId(), true);
        boolean cleanup = PrimaryProtocolExtender.cleanupOperationMode() == (request.getFlags() & PrimaryProtocolExtender.operationModeMask());
        File share = standIn.file(request.getSource().getRepository().getPath());
        Status.ExecutionStats.Builder stats = Status.ExecutionStats.newBuilder();
        for (Request.FoldersPair pair : request.getFoldersList()) {
            File target = new File(object, pair.getDstPath());
            if (cleanup) {
                Savepoints.delete(target);
                continue;
            }
            File folder = new File(share, pair.getSrcPath());
            if (!folder.isDirectory()) {
                throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
            }
            stats.addDisks(backup(folder, target, parent(object, pair.getDstParent()), pair));
            if (!pair.getId().isEmpty()) {
                BaseHandler.write(standIn, pair.getId(), target);
            }
        }
        result.setExecution(stats);
        return true;
    }

    /** The parent's data in the newest savepoint of the object that holds it, or null. */
    private static File parent(File object, String name) {
        List<File> savepoints = Savepoints.savepoints(object);
        for (int i = savepoints.size() - 1; i >= 0 && !name.isEmpty(); i--) {
            if (new File(savepoints.get(i), name).isDirectory()) {
                return new File(savepoints.get(i), name);
            }
        }
        return null;
    }

    /** Copies the folder's files that are not excluded and reports the bytes read, the bytes changed against the parent and the items left out. */
    private static Status.ExecutionStats.DisksProgress backup(File folder, File target, File parent, Request.FoldersPair pair) throws CommandError {
        long read = 0;
        long changed = 0;
        long ignored = 0;
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                String relative = folder.toPath().relativize(path).toString();
                if (relative.isEmpty() || !Files.isRegularFile(path)) {
                    continue;
                }
                // an excluded item is a path in the share, with either separator
                String inShare = pair.getSrcPath() + "/" + relative.replace(File.separatorChar, '/');
                if (pair.getExcludeList().stream().map(excluded -> excluded.replace('\\', '/'))
                        .anyMatch(excluded -> inShare.equals(excluded) || inShare.startsWith(excluded + "/"))) {
                    ignored++;
                    continue;
                }
                Path copy = target.toPath().resolve(relative);
                Files.createDirectories(copy.getParent());
                Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                read += Files.size(path);
                Path earlier = null == parent ? null : parent.toPath().resolve(relative);
                if (null == earlier || !Files.isRegularFile(earlier) || -1 != Files.mismatch(path, earlier)) {
                    changed += Files.size(path);
                }
            }
        } catch (IOException e) {
            throw new CommandError(ErrorCode.DATA_TRANSFER_ERROR);
        }
        return Savepoints.transferred(pair.getTag(), read, pair.getSectorSize()).toBuilder().setUpdated(changed).setIgnored(ignored)
                .setPerformance(Status.ExecutionStats.Performance.newBuilder().setTransfered(changed)).build();
    }
}
