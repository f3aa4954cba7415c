// Stands in for the Transporter agent's item-recovery commands: a savepoint's backed-up folder trees are browsed as files under the stand-in's root.
package standin.transporter;

import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.FolderHint;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol.FsObject;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.mina.core.session.IoSession;

/**
 * File-based item recovery (a NAS backup, a file-level backup): PREPARE_BACKUP of a savepoint opens it under the
 * portal "backup@savepoint", whose targets are the savepoint's backed-up folder trees (id: the data's name in the
 * {@link Savepoints} layout, label: the folder as it was backed up); LIST_FLR lists a folder of a target, SEARCH_FLR
 * finds the files whose names match a filter ("*" and "?" wildcards), DOWNLOAD_FLR streams the chosen items as a
 * zip or, with a target folder endpoint, copies them into that folder under the root.
 */
public class ItemRecoveryHandler implements CommandHandler {

    /** The savepoint that each prepared portal opened. */
    private final Map<String, File> portals = new ConcurrentHashMap<>();
    private final TransporterStandIn standIn;

    public ItemRecoveryHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    /**
     * A file-based PREPARE_BACKUP of a savepoint that holds folder trees and no disks: its items are browsed here
     * (a savepoint of disks is served as iSCSI targets by its platform's handler).
     */
    static boolean isFolderRecovery(TransporterStandIn standIn, Request request) {
        if (0 == (request.getFlags() & PrimaryProtocolExtender.fileBasedBackupFlag()) || 0 == request.getSource().getBackup().getPointsCount()) {
            return false;
        }
        try {
            File object = Savepoints.object(Savepoints.repository(standIn, request.getSource().getRepository()), request.getSource().getBackup().getId(), false);
            RecoveryPoint point = Savepoints.read(Savepoints.savepoint(object, request.getSource().getBackup().getPoints(0)));
            return 0 < point.getFoldersCount() && 0 == point.getDisksCount();
        } catch (CommandError e) {
            return false;
        }
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        if (0 == (request.getFlags() & PrimaryProtocolExtender.fileBasedBackupFlag())) {
            return false;
        }
        int command = request.getCommand();
        if (Command.PREPARE_BACKUP.getCode() == command && request.getSource().hasRepository()) {
            result.setFlr(Status.FlrResults.newBuilder().setFilebased(prepare(request.getSource())));
        } else if (Command.LIST_FLR.getCode() == command) {
            FlrProtocol.ListRequest list = request.getFlr().getList();
            File folder = item(target(list.getPortal(), list.getTarget()), list.getSubpath());
            String label = label(list.getPortal(), list.getTarget());
            File[] children = folder.listFiles();
            if (null == children) {
                throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
            }
            Arrays.sort(children, Comparator.comparing(File::getName));
            Status.FlrResults.Builder objects = Status.FlrResults.newBuilder();
            for (File child : children) {
                objects.addObjects(object(join(label, join(list.getSubpath(), child.getName())), child));
            }
            result.setFlr(objects);
        } else if (Command.SEARCH_FLR.getCode() == command) {
            result.setFlr(search(request.getFlr().getSearch()));
        } else if (Command.DOWNLOAD_FLR.getCode() == command) {
            download(request, session);
        } else {
            return false;
        }
        return true;
    }

    private FlrProtocol.FilebasedResult prepare(Request.Endpoint source) throws CommandError {
        File object = Savepoints.object(Savepoints.repository(standIn, source.getRepository()), source.getBackup().getId(), false);
        File savepoint = Savepoints.savepoint(object, Savepoints.pointId(source.getBackup()));
        String portal = object.getName() + "@" + savepoint.getName();
        portals.put(portal, savepoint);
        FlrProtocol.FilebasedResult.Builder result = FlrProtocol.FilebasedResult.newBuilder().setPortal(portal);
        for (FolderHint folder : Savepoints.read(savepoint).getFoldersList()) {
            Savepoints.data(object, savepoint, folder.getFolder());
            result.addTargets(FlrProtocol.FilebasedResult.TargetHint.newBuilder().setId(folder.getFolder()).setLabel(folder.getLabel()));
        }
        return result.build();
    }

    /** The data folder of a portal's target. */
    private File target(String portal, String target) throws CommandError {
        File savepoint = portals.get(portal);
        if (null == savepoint) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
        return Savepoints.data(savepoint.getParentFile(), savepoint, target);
    }

    private String label(String portal, String target) throws CommandError {
        for (FolderHint folder : Savepoints.read(portals.get(portal)).getFoldersList()) {
            if (folder.getFolder().equals(target)) {
                return folder.getLabel();
            }
        }
        throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
    }

    private static File item(File target, String subpath) throws CommandError {
        File item = subpath.isEmpty() ? target : new File(target, subpath);
        if (!item.exists()) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
        return item;
    }

    private static String join(String parent, String name) {
        return parent.isEmpty() || name.isEmpty() ? parent + name : parent + "/" + name;
    }

    private static FsObject object(String name, File file) {
        return FsObject.newBuilder().setName(name).setSize(file.isFile() ? file.length() : 0).setModified(file.lastModified() / 1000)
                .setFlags(file.isDirectory() ? PrimaryProtocolExtender.flrFolderFlag() : 0).build();
    }

    /** The files and folders under each location whose names match the filter, up to the limit, named by their target's label. */
    private Status.FlrResults search(FlrProtocol.SearchRequest search) throws CommandError {
        Pattern filter = Pattern.compile(("\\Q" + search.getFilter() + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"),
                Pattern.CASE_INSENSITIVE);
        Status.FlrResults.Builder objects = Status.FlrResults.newBuilder();
        for (FlrProtocol.SearchRequest.Location location : search.getLocationsList()) {
            File root = item(target(search.getPortal(), location.getTarget().getItem()), location.getSubpath());
            String prefix = join(location.getTarget().getLabel(), location.getSubpath());
            try (Stream<Path> paths = Files.walk(root.toPath())) {
                for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
                    if (search.getLimit() > 0 && objects.getObjectsCount() >= search.getLimit()) {
                        return objects.build();
                    }
                    if (!path.equals(root.toPath()) && filter.matcher(path.getFileName().toString().toLowerCase(Locale.ROOT)).matches()) {
                        objects.addObjects(object(join(prefix, root.toPath().relativize(path).toString()), path.toFile()));
                    }
                }
            } catch (IOException e) {
                throw new CommandError(ErrorCode.OBJECT_IO);
            }
        }
        return objects.build();
    }

    /**
     * Copies the chosen items into the target folder endpoint (named by their path below the target), or, without
     * one, streams them as a zip whose entries are named by their location's label and path.
     */
    private void download(Request request, IoSession session) throws CommandError {
        FlrProtocol.DownloadRequest download = request.getFlr().getDownload();
        File folder = HostHandler.isFolderEndpoint(request.getTarget()) ? standIn.file(request.getTarget().getRepository().getPath()) : null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Status.ExecutionStats.Builder stats = Status.ExecutionStats.newBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            int tag = 0;
            for (FlrProtocol.DownloadRequest.Location location : download.getLocationsList()) {
                File target = target(download.getPortal(), location.getTarget().getItem());
                for (String subpath : location.getSubpathsList()) {
                    File item = item(target, subpath);
                    if (null != folder) {
                        Savepoints.copy(item, new File(folder, subpath.isEmpty() ? location.getTarget().getLabel() : subpath));
                        stats.addDisks(Savepoints.transferred(tag++, Savepoints.size(item), 0));
                    } else {
                        zip(zip, item, join(location.getTarget().getLabel(), subpath));
                    }
                }
            }
        } catch (IOException e) {
            throw new CommandError(ErrorCode.OBJECT_IO);
        }
        if (null == folder) {
            HostHandler.stream(request, session, bytes.toByteArray());
        } else {
            session.write(Status.newBuilder().setId(request.getId()).setState(Status.State.IN_PROGRESS).setExecution(stats).build());
        }
    }

    private static void zip(ZipOutputStream zip, File item, String name) throws IOException {
        try (Stream<Path> paths = Files.walk(item.toPath())) {
            for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
                if (Files.isRegularFile(path)) {
                    String relative = item.toPath().relativize(path).toString();
                    zip.putNextEntry(new ZipEntry(relative.isEmpty() ? name : name + "/" + relative));
                    Files.copy(path, zip);
                    zip.closeEntry();
                }
            }
        }
    }
}
