// Stands in for the Transporter agent's item-recovery commands: a savepoint's backed-up folder trees are browsed as files under the stand-in's root.
package standin.transporter;

import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.FolderHint;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol.FsObject;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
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
 * <p>
 * A backup of disks is served as iSCSI targets by its platform's handler ({@link VmwareHandler}); MOUNT_TARGETS
 * mounts them here: a disk whose data is a folder tree (see {@link Savepoints#volumeSavepoint}) shows one partition,
 * its volume, which LIST_FLR, SEARCH_FLR and DOWNLOAD_FLR browse. The object-recovery sessions open a database on such a
 * volume: an Exchange database (OPEN/LIST/SEARCH/DETAILED_OBJECTS/EXPORT_OBJECT/ARCHIVE_OBJECTS/CLOSE_EXCHANGE)
 * and an Active Directory database (OPEN/LIST/SEARCH/DETAILED/EXPORT_OBJECT/EXPORT_ARCHIVE/CLOSE_MSAD) are the
 * folder trees beside their database files. RECOVER of an open Exchange helper restores its messages and folders into
 * the live mailboxes: the Exchange server's are the folders of {@code root/exchange/mailboxes}, an Office 365
 * organisation's (whose mailbox sessions open their savepoints as such databases) those of
 * {@code root/office365/<tenant id>/mailboxes}.
 */
public class ItemRecoveryHandler implements CommandHandler {

    /** The savepoint that each prepared portal opened. */
    private final Map<String, File> portals = new ConcurrentHashMap<>();
    /** The data of each mounted iSCSI target (a disk's data that is a folder tree holds its one volume's files). */
    private final Map<String, File> mounted = new ConcurrentHashMap<>();
    /** The folder of the Exchange or Active Directory database that each open session's helper names. */
    private final Map<String, File> databases = new ConcurrentHashMap<>();
    private final TransporterStandIn standIn;

    /** The error endpoint bits of a failure on the target (the live mailboxes of a restore). */
    private static final int TARGET_ENDPOINT = 0x1000;
    /** The device of a mounted target's one partition. */
    private static final String VOLUME = "volume-1";
    /** The label of a mailbox's top folder, under which its folders are. */
    // the overwrite rules of a restore
    private static final String SKIP = "SKIP";
    private static final String OVERWRITE = "OVERWRITE";
    private static final String RENAME = "RENAME";
    private static final String TOP_OF_STORE = "Top of Information Store";
    // the importance bits of an Exchange message's flags
    private static final int IMPORTANCE_NORMAL = 0x10000;
    private static final int IMPORTANCE_HIGH = 0x20000;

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
        int command = request.getCommand();
        if (Command.MOUNT_TARGETS.getCode() == command && request.getFlr().hasIscsi()) {
            result.setFlr(Status.FlrResults.newBuilder().setMounts(mount(request.getFlr().getIscsi())));
            return true;
        } else if (Command.UNMOUNT_TARGETS.getCode() == command && request.getFlr().hasIscsi()) {
            for (String name : request.getFlr().getIscsi().getTargetsList()) {
                if (null == mounted.remove(name)) {
                    throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
                }
            }
            return true;
        } else if (request.hasOlr() && (exchange(request, result, session) || activeDirectory(request, result, session))) {
            return true;
        } else if (Command.LIST_FLR.getCode() == command && request.getFlr().getList().hasDevice()) {
            // a folder of a mounted target's partition
            FlrProtocol.ListRequest list = request.getFlr().getList();
            Status.FlrResults.Builder objects = Status.FlrResults.newBuilder();
            for (File child : children(item(volume(list.getTarget(), list.getDevice()), list.getSubpath()), file -> true)) {
                objects.addObjects(object(child.getName(), child));
            }
            result.setFlr(objects);
            return true;
        } else if (Command.SEARCH_FLR.getCode() == command && request.getFlr().getSearch().getLocationsList().stream()
                .anyMatch(location -> 0 < location.getDevicesCount())) {
            result.setFlr(search(request.getFlr().getSearch()));
            return true;
        } else if (Command.DOWNLOAD_FLR.getCode() == command && request.getFlr().getDownload().getLocationsList().stream()
                .anyMatch(FlrProtocol.DownloadRequest.Location::hasDevice)) {
            download(request, session);
            return true;
        }
        if (0 == (request.getFlags() & PrimaryProtocolExtender.fileBasedBackupFlag())) {
            return false;
        }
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

    /**
     * The files and folders under each location whose names match the filter ("*" and "?" wildcards; a filter
     * without them matches the names that hold it), up to the limit, named by their target's label, or on a mounted
     * target by "/disk/partition" (the labels of the target and the device) and their path.
     */
    private Status.FlrResults search(FlrProtocol.SearchRequest search) throws CommandError {
        String token = search.getFilter().contains("*") || search.getFilter().contains("?") ? search.getFilter() : "*" + search.getFilter() + "*";
        Pattern filter = Pattern.compile(("\\Q" + token + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"),
                Pattern.CASE_INSENSITIVE);
        Status.FlrResults.Builder objects = Status.FlrResults.newBuilder();
        for (FlrProtocol.SearchRequest.Location location : search.getLocationsList()) {
            Map<File, String> roots = new LinkedHashMap<>();
            if (0 == location.getDevicesCount()) {
                roots.put(item(target(search.getPortal(), location.getTarget().getItem()), location.getSubpath()),
                        join(location.getTarget().getLabel(), location.getSubpath()));
            }
            for (FlrProtocol.LabeledItem device : location.getDevicesList()) {
                // a folder that the partition lacks holds nothing found (the database scan tries several in turn)
                File root = new File(volume(location.getTarget().getItem(), device.getItem()), location.getSubpath());
                if (root.exists()) {
                    roots.put(root, join("/" + location.getTarget().getLabel() + "/" + device.getLabel(), location.getSubpath()));
                }
            }
            for (Map.Entry<File, String> root : roots.entrySet()) {
                try (Stream<Path> paths = Files.walk(root.getKey().toPath())) {
                    for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
                        if (search.getLimit() > 0 && objects.getObjectsCount() >= search.getLimit()) {
                            return objects.build();
                        }
                        if (!path.equals(root.getKey().toPath()) && filter.matcher(path.getFileName().toString().toLowerCase(Locale.ROOT)).matches()) {
                            objects.addObjects(object(join(root.getValue(), root.getKey().toPath().relativize(path).toString()), path.toFile()));
                        }
                    }
                } catch (IOException e) {
                    throw new CommandError(ErrorCode.OBJECT_IO);
                }
            }
        }
        return objects.build();
    }

    /**
     * Copies the chosen items into the target folder endpoint, or, without one, streams them as a zip; each item is
     * named by its location's label and its path, less the leading names that the location's trim counts. On a
     * mounted target's partition the items are the volume's (all of it when no subpath is named), and the label is
     * the target's and the device's.
     */
    private void download(Request request, IoSession session) throws CommandError {
        FlrProtocol.DownloadRequest download = request.getFlr().getDownload();
        File folder = HostHandler.isFolderEndpoint(request.getTarget()) ? standIn.file(request.getTarget().getRepository().getPath()) : null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Status.ExecutionStats.Builder stats = Status.ExecutionStats.newBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            int tag = 0;
            for (FlrProtocol.DownloadRequest.Location location : download.getLocationsList()) {
                boolean mounted = location.hasDevice();
                File target = mounted ? volume(location.getTarget().getItem(), location.getDevice().getItem())
                        : target(download.getPortal(), location.getTarget().getItem());
                for (String subpath : mounted && 0 == location.getSubpathsCount() ? List.of("") : location.getSubpathsList()) {
                    File item = item(target, subpath);
                    String name = trimmed(location, subpath);
                    if (null != folder) {
                        Savepoints.copy(item, new File(folder, name));
                        stats.addDisks(Savepoints.transferred(tag++, Savepoints.size(item), 0));
                    } else {
                        zip(zip, item, name);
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

    /**
     * "target label/device label/subpath" on a mounted partition, else "target label/subpath" (the label's names
     * split at "/"), without the first names that the location's trim counts.
     */
    private static String trimmed(FlrProtocol.DownloadRequest.Location location, String subpath) {
        List<String> names = new ArrayList<>(location.hasDevice() ? List.of(location.getTarget().getLabel(), location.getDevice().getLabel())
                : Arrays.asList(location.getTarget().getLabel().split("/")));
        if (!subpath.isEmpty()) {
            names.addAll(Arrays.asList(subpath.split("/")));
        }
        return String.join("/", names.subList(Math.min(location.getTrim(), names.size()), names.size()));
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

    /**
     * Mounts each exported target that the hint names: a disk whose data is a folder tree shows one mounted
     * partition (its volume: those files), a disk image shows none that can be read.
     */
    private FlrProtocol.IscsiMount mount(FlrProtocol.IscsiHint iscsi) throws CommandError {
        FlrProtocol.IscsiMount.Builder mounts = FlrProtocol.IscsiMount.newBuilder();
        for (String name : iscsi.getTargetsList()) {
            File data = standIn.handler(VmwareHandler.class).exported(name);
            FlrProtocol.IscsiMount.TargetHint.Builder target = FlrProtocol.IscsiMount.TargetHint.newBuilder().setTarget(name);
            if (data.isDirectory()) {
                try {
                    target.addPartitions(FlrProtocol.IscsiMount.Partition.newBuilder().setDevice(VOLUME).setFstype(Files.getFileStore(data.toPath()).type())
                            .setSize(Savepoints.size(data)).setMount("/" + standIn.root().toPath().relativize(data.toPath())));
                } catch (IOException e) {
                    throw new CommandError(ErrorCode.OBJECT_IO);
                }
            }
            mounted.put(name, data);
            mounts.addTargets(target);
        }
        return mounts.build();
    }

    /** The files of a mounted target's partition. */
    private File volume(String target, String device) throws CommandError {
        File data = mounted.get(target);
        if (null == data || !VOLUME.equals(device) || !data.isDirectory()) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
        return data;
    }

    /**
     * The Exchange object-recovery commands on a database of a mounted volume: the database is the folder that
     * holds the database file, each of its sub-folders a mailbox, their sub-folders the mailbox's folders and
     * each file in them a message (a header line "Name: value" each, an empty line, then the body). Folder and
     * message ids are their paths below the mailbox, with "\\" between the names.
     */
    private boolean exchange(Request request, Status.Builder result, IoSession session) throws CommandError {
        int command = request.getCommand();
        Request.OlrRequest olr = request.getOlr();
        Status.OlrResults.Builder results = Status.OlrResults.newBuilder();
        if (Command.OPEN_EXCHANGE.getCode() == command) {
            OlrProtocol.DBOpen open = olr.getDbOpen();
            File database = new File(volume(open.getTarget(), open.getDevice()), open.getDbpath());
            if (!database.isFile()) {
                throw new CommandError(ErrorCode.OLR_EXCHANGE_DB_OPEN);
            }
            openExchange(database.getParentFile(), results);
        } else if (Command.LIST_EXCHANGE.getCode() == command) {
            OlrProtocol.ExchangeList list = olr.getExchangeList();
            File mailbox = mailbox(olr.getHelper(), list.getMailbox());
            List<File> messages = children(item(mailbox, list.getFolder(), true), File::isFile);
            int start = Math.min(list.getStart(), messages.size());
            int end = 0 < list.getLimit() ? Math.min(messages.size(), start + list.getLimit()) : messages.size();
            for (File message : messages.subList(start, end)) {
                results.addExchangeMessages(message(mailbox, message, false));
            }
            results.setTotal(messages.size());
        } else if (Command.SEARCH_EXCHANGE.getCode() == command) {
            OlrProtocol.ExchangeSearch search = olr.getExchangeSearch();
            File mailbox = mailbox(olr.getHelper(), search.getMailbox());
            File folder = item(mailbox, search.getFolder(), true);
            if (0 < search.getMessagesCount()) {
                try (Stream<Path> paths = Files.walk(folder.toPath())) {
                    for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
                        if (0 < search.getLimit() && results.getExchangeMessagesCount() >= search.getLimit()) {
                            break;
                        }
                        OlrProtocol.ExchangeMessage message = message(mailbox, path.toFile(), true);
                        if (matches(message, search.getMessagesList(), search.getMessagesMatchAll())) {
                            results.addExchangeMessages(message);
                        }
                    }
                } catch (IOException e) {
                    throw new CommandError(ErrorCode.OBJECT_IO);
                }
            }
            results.setTotal(results.getExchangeMessagesCount());
        } else if (Command.DETAILED_OBJECTS_EXCHANGE.getCode() == command && 0 < olr.getExchangeExportCount()) {
            OlrProtocol.ExchangeExport export = olr.getExchangeExport(0);
            File mailbox = mailbox(olr.getHelper(), export.getMailbox());
            for (String object : export.getObjectsList()) {
                results.addExchangeMessages(message(mailbox, item(mailbox, object, false), true));
            }
        } else if (Command.EXPORT_OBJECT_EXCHANGE.getCode() == command && 0 < olr.getExchangeExportCount()) {
            OlrProtocol.ExchangeExport export = olr.getExchangeExport(0);
            File mailbox = mailbox(olr.getHelper(), export.getMailbox());
            try {
                HostHandler.stream(request, session, Files.readAllBytes(item(mailbox, export.getObjects(0), false).toPath()));
            } catch (IOException e) {
                throw new CommandError(ErrorCode.OBJECT_IO);
            }
            return true;
        } else if (Command.ARCHIVE_OBJECTS_EXCHANGE.getCode() == command) {
            HostHandler.stream(request, session, archive(olr));
            return true;
        } else if (Command.RECOVER.getCode() == command && 0 < olr.getExchangeExportCount()) {
            recover(request, results);
            result.setProgress(100);
        } else if (Command.CLOSE_EXCHANGE.getCode() == command) {
            if (null == databases.remove(olr.getHelper())) {
                throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
            }
            return true;
        } else {
            return false;
        }
        result.setOlr(results);
        return true;
    }

    /**
     * Opens a folder whose sub-folders are mailboxes (the folder of a database file, the mailboxes of an Office 365
     * backup's savepoint) under a new helper, which the other Exchange commands name.
     */
    void openExchange(File folder, Status.OlrResults.Builder results) {
        String helper = "exchange-" + UUID.randomUUID();
        databases.put(helper, folder);
        results.setHelper(helper);
        for (File mailbox : children(folder, File::isDirectory)) {
            results.addExchangeMailboxes(OlrProtocol.ExchangeMailbox.newBuilder().setId(mailbox.getName()).setLabel(mailbox.getName())
                    .addFolders(exchangeFolder(mailbox, "", TOP_OF_STORE)));
        }
    }

    /** A zip of the messages of each source (the ones it names, else all in its folder), each under the source's label. */
    private byte[] archive(Request.OlrRequest olr) throws CommandError {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setComment(olr.getComment());
            for (OlrProtocol.ExchangeExport export : olr.getExchangeExportList()) {
                File mailbox = mailbox(olr.getHelper(), export.getMailbox());
                List<File> messages = new ArrayList<>();
                for (String object : export.getObjectsList()) {
                    messages.add(item(mailbox, object, false));
                }
                if (0 == export.getObjectsCount()) {
                    messages = children(item(mailbox, export.getFolder(), true), File::isFile);
                }
                for (File message : messages) {
                    zip.putNextEntry(new ZipEntry(join(export.getLabel().replaceFirst("^/+", ""), message.getName())));
                    Files.copy(message.toPath(), zip);
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new CommandError(ErrorCode.OBJECT_IO);
        }
        return bytes.toByteArray();
    }

    /**
     * Restores each item that an export names (a path "/mailbox/id/.../id" as the session gives it: its last name is the
     * id of a folder or message below the mailbox, "/mailbox" alone is all of it) from the database into a live mailbox
     * at the item's folder path: the Exchange server's mailboxes are the folders of {@code root/exchange/mailboxes}, an
     * Office 365 organisation's (a request with Office 365 account info) those of {@code root/office365/<tenant id>/mailboxes}.
     * ORIGINAL_LOCATION restores into the mailbox that the item came from, OTHER_LOCATION into the one that the recovery
     * options' target names. A file that is there already is kept (SKIP), replaced (OVERWRITE) or left beside the item,
     * which gets the first free name "name (n).ext" (RENAME). Every item and live mailbox is looked up before anything is
     * written; a live mailbox that is not there fails the command (RESOURCE_NOT_FOUND in Office 365, else
     * OBJECT_NOT_FOUND at the target). The messages written are reported, their count as the total.
     */
    private void recover(Request request, Status.OlrResults.Builder results) throws CommandError {
        Request.OlrRequest olr = request.getOlr();
        JavaProtocol.RecoveryOptions options = request.getJava().getRecoveryOptions();
        String overwrite = overwrite(options);
        boolean office365 = request.getTarget().hasOffice365();
        File store = office365 ? new File(standIn.root(), "office365/" + request.getTarget().getOffice365().getTenantId() + "/mailboxes")
                : new File(standIn.root(), "exchange/mailboxes");
        // each item, where it goes and the live mailbox that holds that place
        record Restore(File item, File to, File live) { }
        List<Restore> restores = new ArrayList<>();
        for (OlrProtocol.ExchangeExport export : olr.getExchangeExportList()) {
            File mailbox = mailbox(olr.getHelper(), export.getMailbox());
            String name = "OTHER_LOCATION".equals(options.getRecoveryType()) ? options.getTarget().replaceAll("^/+|/+$", "") : export.getMailbox();
            File live = new File(store, name);
            if (name.isEmpty() || name.contains("..") || !live.isDirectory()) {
                throw office365 ? new CommandError(ErrorCode.RESOURCE_NOT_FOUND)
                        : new CommandError(TARGET_ENDPOINT | ErrorCode.OBJECT_NOT_FOUND.getCode(), "no mailbox " + name);
            }
            for (String object : export.getObjectsList()) {
                String[] names = object.split("/");
                String id = names.length > 2 ? names[names.length - 1] : "";
                String path = id.replace('\\', '/');
                File item = item(mailbox, id, id.isEmpty() || new File(mailbox, path).isDirectory());
                restores.add(new Restore(item, id.isEmpty() ? live : new File(live, path), live));
            }
        }
        try {
            for (Restore restore : restores) {
                for (File written : restore(restore.item(), restore.to(), overwrite)) {
                    results.addExchangeMessages(message(restore.live(), written, false));
                }
            }
        } catch (IOException e) {
            throw new CommandError(TARGET_ENDPOINT | ErrorCode.OBJECT_IO.getCode(), e.getMessage());
        }
        results.setTotal(results.getExchangeMessagesCount());
    }

    /** The overwrite rule that recovery options name: SKIP, OVERWRITE or RENAME. */
    static String overwrite(JavaProtocol.RecoveryOptions options) throws CommandError {
        if (!List.of(SKIP, OVERWRITE, RENAME).contains(options.getOverwriteBehavior())) {
            throw new CommandError(ErrorCode.NOT_SUPPORTED);
        }
        return options.getOverwriteBehavior();
    }

    /**
     * Copies a file or folder tree onto its place in a live store and gives the files written: a folder merges into a
     * folder, any other clash goes by the overwrite rule (SKIP keeps what is there, RENAME writes beside it under the
     * first free name "name (n).ext", OVERWRITE replaces it).
     */
    static List<File> restore(File source, File target, String overwrite) throws IOException, CommandError {
        List<File> written = new ArrayList<>();
        restore(source, target, overwrite, written);
        return written;
    }

    private static void restore(File source, File target, String overwrite, List<File> written) throws IOException, CommandError {
        if (target.exists() && !(source.isDirectory() && target.isDirectory())) {
            if (SKIP.equals(overwrite)) {
                return;
            } else if (RENAME.equals(overwrite)) {
                target = free(target);
            } else if (target.isDirectory()) {
                Savepoints.delete(target);
            }
        }
        if (source.isDirectory()) {
            Files.createDirectories(target.toPath());
            for (File child : children(source, file -> true)) {
                restore(child, new File(target, child.getName()), overwrite, written);
            }
        } else {
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            written.add(target);
        }
    }

    /** The first name "name (n).ext" beside a file (a folder: "name (n)") that is not taken. */
    private static File free(File file) {
        String name = file.getName();
        int dot = file.isFile() ? name.lastIndexOf('.') : -1;
        String base = 0 < dot ? name.substring(0, dot) : name;
        String extension = 0 < dot ? name.substring(dot) : "";
        File candidate = file;
        for (int n = 1; candidate.exists(); n++) {
            candidate = new File(file.getParentFile(), base + " (" + n + ")" + extension);
        }
        return candidate;
    }

    /**
     * The Active Directory object-recovery commands on a database of a mounted volume: the directory is the folder
     * that holds the database file; its sub-folders are the domains, theirs the containers, and each file in them an
     * object (a line "Name: value" for each attribute; "objectClass" gives its category). An object's address is
     * its path in the directory ("/" between the names); a node's id is its address below the address listed or
     * searched.
     */
    private boolean activeDirectory(Request request, Status.Builder result, IoSession session) throws CommandError {
        int command = request.getCommand();
        Request.OlrRequest olr = request.getOlr();
        Status.OlrResults.Builder results = Status.OlrResults.newBuilder();
        if (Command.OPEN_MSAD.getCode() == command) {
            OlrProtocol.DBOpen open = olr.getDbOpen();
            File database = new File(volume(open.getTarget(), open.getDevice()), open.getDbpath());
            if (!database.isFile()) {
                throw new CommandError(ErrorCode.OLR_AD_DB_OPEN);
            }
            String helper = "directory-" + UUID.randomUUID();
            databases.put(helper, database.getParentFile());
            results.setHelper(helper);
            for (File domain : children(database.getParentFile(), File::isDirectory)) {
                results.addAdNodes(adNode(database.getParentFile(), domain));
            }
        } else if (Command.LIST_MSAD.getCode() == command) {
            OlrProtocol.ADListParams list = olr.getAdList();
            File container = item(directory(olr.getHelper()), list.getAddress(), true);
            List<File> nodes = children(container, file -> OlrProtocol.ADFilter.AD_FILTER_CONTAINERS_ONLY == list.getFilter() ? file.isDirectory()
                    : OlrProtocol.ADFilter.AD_FILTER_NON_CONTAINERS_ONLY != list.getFilter() || file.isFile());
            int start = Math.min(list.getStart(), nodes.size());
            int end = 0 < list.getLimit() ? Math.min(nodes.size(), start + list.getLimit()) : nodes.size();
            for (File node : nodes.subList(start, end)) {
                results.addAdNodes(adNode(container, node));
            }
            results.setTotal(nodes.size());
        } else if (Command.SEARCH_MSAD.getCode() == command) {
            OlrProtocol.ADSearchParams search = olr.getAdSearch();
            File container = item(directory(olr.getHelper()), search.getAddress(), true);
            String filter = search.getFilter().toLowerCase(Locale.ROOT);
            try (Stream<Path> paths = Files.walk(container.toPath())) {
                for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
                    if (0 < search.getLimit() && results.getAdNodesCount() >= search.getLimit()) {
                        break;
                    }
                    if (!path.equals(container.toPath()) && path.getFileName().toString().toLowerCase(Locale.ROOT).contains(filter)) {
                        results.addAdNodes(adNode(container, path.toFile()));
                    }
                }
            } catch (IOException e) {
                throw new CommandError(ErrorCode.OBJECT_IO);
            }
            results.setTotal(results.getAdNodesCount());
        } else if (Command.DETAILED_MSAD.getCode() == command) {
            File node = item(directory(olr.getHelper()), olr.getAdList().getAddress(), false);
            OlrProtocol.ADObjDetail.Builder detail = OlrProtocol.ADObjDetail.newBuilder();
            for (Map.Entry<String, String> field : new TreeMap<>(fields(node)).entrySet()) {
                if (!field.getKey().equals("body")) {
                    detail.addProperties(OlrProtocol.ADNamedProperty.newBuilder().setLabel(field.getKey()).setValueStr(field.getValue()));
                }
            }
            results.addAdObjDetail(detail);
        } else if (Command.EXPORT_OBJECT_MSAD.getCode() == command) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                for (String address : olr.getAdExport().getAddressesList()) {
                    bytes.write(Files.readAllBytes(item(directory(olr.getHelper()), address, false).toPath()));
                }
            } catch (IOException e) {
                throw new CommandError(ErrorCode.OBJECT_IO);
            }
            HostHandler.stream(request, session, bytes.toByteArray());
            return true;
        } else if (Command.EXPORT_ARCHIVE_MSAD.getCode() == command) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.setComment(olr.getComment());
                for (String address : olr.getAdExport().getAddressesList()) {
                    File node = new File(directory(olr.getHelper()), address);
                    if (address.contains("..") || !node.exists()) {
                        throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
                    }
                    zip(zip, node, address.replaceFirst("^/+", ""));
                }
            } catch (IOException e) {
                throw new CommandError(ErrorCode.OBJECT_IO);
            }
            HostHandler.stream(request, session, bytes.toByteArray());
            return true;
        } else if (Command.CLOSE_MSAD.getCode() == command) {
            if (null == databases.remove(olr.getHelper())) {
                throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
            }
            return true;
        } else {
            return false;
        }
        result.setOlr(results);
        return true;
    }

    private File directory(String helper) throws CommandError {
        File directory = databases.get(helper);
        if (null == directory) {
            throw new CommandError(ErrorCode.OLR_AD_GENERIC);
        }
        return directory;
    }

    /** The node of a domain or container folder or an object file, named by its path below the given folder. */
    private static OlrProtocol.ADNode adNode(File folder, File node) throws CommandError {
        OlrProtocol.ADNode.Builder adNode = OlrProtocol.ADNode.newBuilder().setId(folder.toPath().relativize(node.toPath()).toString())
                .setLabel(node.getName());
        if (node.isDirectory()) {
            boolean domain = node.getParentFile().equals(folder) && node.getName().contains(".");
            return adNode.setType(domain ? OlrProtocol.ADObjCategory.AD_DOMAIN : OlrProtocol.ADObjCategory.AD_OU)
                    .setTypeText(domain ? "domain" : "organizationalUnit").build();
        }
        Map<String, String> fields = fields(node);
        String objectClass = fields.getOrDefault("objectclass", "");
        OlrProtocol.ADObjCategory category = switch (objectClass.toLowerCase(Locale.ROOT)) {
            case "user" -> OlrProtocol.ADObjCategory.AD_USER;
            case "group" -> OlrProtocol.ADObjCategory.AD_GROUP;
            case "computer" -> OlrProtocol.ADObjCategory.AD_COMPUTER;
            case "contact" -> OlrProtocol.ADObjCategory.AD_CONTACT;
            case "printqueue" -> OlrProtocol.ADObjCategory.AD_PRINTER;
            case "volume" -> OlrProtocol.ADObjCategory.AD_SHARED_FOLDER;
            default -> OlrProtocol.ADObjCategory.AD_EX_OBJECT;
        };
        return adNode.setType(category).setTypeText(objectClass).setLabel(fields.getOrDefault("name", node.getName()))
                .setDescription(fields.getOrDefault("description", "")).build();
    }

    private File mailbox(String helper, String mailbox) throws CommandError {
        File database = databases.get(helper);
        if (null == database) {
            throw new CommandError(ErrorCode.OLR_EXCHANGE_GENERIC);
        }
        return item(database, mailbox, true);
    }

    /** The folder or message that an id names below a folder ("" is the folder itself), or OBJECT_NOT_FOUND. */
    static File item(File folder, String id, boolean container) throws CommandError {
        File item = id.isEmpty() ? folder : new File(folder, id.replace('\\', '/'));
        if (id.contains("..") || (container ? !item.isDirectory() : !item.isFile())) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
        return item;
    }

    static List<File> children(File folder, FileFilter filter) {
        File[] children = folder.listFiles(filter);
        return null == children ? List.of() : Arrays.stream(children).sorted(Comparator.comparing(File::getName)).toList();
    }

    private static OlrProtocol.ExchangeFolder exchangeFolder(File folder, String id, String label) {
        OlrProtocol.ExchangeFolder.Builder exchangeFolder = OlrProtocol.ExchangeFolder.newBuilder().setId(id).setLabel(label);
        for (File child : children(folder, File::isDirectory)) {
            exchangeFolder.addSubfolders(exchangeFolder(child, id.isEmpty() ? child.getName() : id + "\\" + child.getName(), child.getName()));
        }
        return exchangeFolder.build();
    }

    /** A message file's header fields (names in lower case) and, under "body", what follows the first empty line. */
    static Map<String, String> fields(File file) throws CommandError {
        Map<String, String> fields = new HashMap<>();
        try {
            String[] parts = Files.readString(file.toPath()).split("\\r?\\n\\r?\\n", 2);
            for (String line : parts[0].split("\\r?\\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    fields.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            fields.put("body", parts.length > 1 ? parts[1] : "");
        } catch (IOException e) {
            throw new CommandError(ErrorCode.OBJECT_IO);
        }
        return fields;
    }

    /** The message that a file holds; the detailed one carries its body and recipients. */
    static OlrProtocol.ExchangeMessage message(File mailbox, File file, boolean detailed) throws CommandError {
        Map<String, String> fields = fields(file);
        String importance = fields.getOrDefault("importance", "normal").toLowerCase(Locale.ROOT);
        OlrProtocol.ExchangeMessage.Builder message = OlrProtocol.ExchangeMessage.newBuilder()
                .setId(mailbox.toPath().relativize(file.toPath()).toString().replace('/', '\\'))
                .setFlags("high".equals(importance) ? IMPORTANCE_HIGH : "low".equals(importance) ? 0 : IMPORTANCE_NORMAL)
                .setReceived(file.lastModified() / 1000).setSize(file.length())
                .setSubject(fields.getOrDefault("subject", file.getName())).setFrom(fields.getOrDefault("from", ""))
                .setTo(fields.getOrDefault("to", "")).setCc(fields.getOrDefault("cc", "")).setBcc(fields.getOrDefault("bcc", ""));
        if (detailed) {
            message.setText(fields.get("body"));
            for (OlrProtocol.ExchangeRecipient.Type type : OlrProtocol.ExchangeRecipient.Type.values()) {
                for (String address : fields.getOrDefault(type.name().toLowerCase(Locale.ROOT), "").split("[;,]")) {
                    if (!address.isBlank()) {
                        message.addRecipients(OlrProtocol.ExchangeRecipient.newBuilder().setType(type).setAddress(address.trim()));
                    }
                }
            }
        }
        return message.build();
    }

    /** Whether the message matches all (or any) of the filters, each on the field its key names. */
    private static boolean matches(OlrProtocol.ExchangeMessage message, List<OlrProtocol.ExchangeSearch.StringFilter> filters, boolean all) {
        for (OlrProtocol.ExchangeSearch.StringFilter filter : filters) {
            String value = switch (filter.getKey()) {
                case "subject" -> message.getSubject();
                case "to" -> message.getTo();
                case "from" -> message.getFrom();
                case "cc" -> message.getCc();
                case "bcc" -> message.getBcc();
                case "body" -> message.getText();
                default -> "";
            };
            String pattern = filter.getPattern();
            if (filter.getIgnoreCase()) {
                value = value.toLowerCase(Locale.ROOT);
                pattern = pattern.toLowerCase(Locale.ROOT);
            }
            boolean match = filter.getExact() ? value.equals(pattern) : value.contains(pattern);
            if (match != all) {
                return match;
            }
        }
        return all;
    }
}
