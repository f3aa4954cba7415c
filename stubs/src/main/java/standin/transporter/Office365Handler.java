// Stands in for the Transporter agent's Office 365 commands, which reach its Java endpoint wrapped in PROXY_JAVA_TRANSPORTER.
package standin.transporter;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol.Office365Info;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.mina.core.session.IoSession;

/**
 * A PROXY_JAVA_TRANSPORTER request carries the command for the Java endpoint as its Java action, with
 * signed folder pairs beside the command's own: the request is unwrapped and its command done here
 * (BACKUP of an organisation) or by the family that takes it.
 * <p>
 * An organisation is the folder {@code root/office365/<tenant id>}; each mailbox, OneDrive, SharePoint site
 * and team is a folder tree in it ({@code mailboxes/<id>}, {@code onedrive/<id>}, {@code sites/<id>},
 * {@code teams/<id>}), the job's entry type choosing which. BACKUP copies each item that the endpoint names
 * into the folder of the savepoint that the request names, under the data pair's destination, keeps the
 * pair's differential base, and reports the point with statistics counted from the files. An item that the
 * organisation lacks fails the command with RESOURCE_NOT_FOUND.
 * <p>
 * Object recovery of such a savepoint (the Office 365 session's commands carry its repository, backup and point,
 * and the entry type of what it holds; an on-premises Exchange session's commands come unwrapped):
 * PREPARE_BACKUP of a SaaS savepoint finds it there, and the *_EXCHANGE commands read the item folders in its
 * data. A mailbox's are answered as an Exchange database by {@link ItemRecoveryHandler} under the helper that
 * OPEN_EXCHANGE gives; the others here, each command on its own. Ids are paths below the item ("\\" between
 * the names); OPEN gives the items, LIST a folder's children, SEARCH the files and folders under a folder whose
 * names match the filters, DETAILED_OBJECTS and EXPORT_OBJECT one file. How a file or folder shows:
 * <ul>
 * <li>OneDrive: the item is a drive, its folders and files drive items;</li>
 * <li>SharePoint: the item is a site; "Lists/&lt;list&gt;" is a list whose files are its items (a line
 * "Name: value" for each field), a site's other folders are document libraries holding drive items;</li>
 * <li>group: the item is a group, its folders are folders and its files messages (as in a mailbox);</li>
 * <li>Teams: the item is a team, its folders channels; a channel's files are chat messages ("Subject:", "From:"),
 * the files of its "Tabs" folder tabs ("Type:", "Url:"), its other folders channel folders holding drive items.</li>
 * </ul>
 * RECOVER (a OneDrive, SharePoint, group or Teams session's restore; a mailbox's is {@link ItemRecoveryHandler}'s)
 * copies each item that an export names (its object the session's path, "/" + the item + ... + "/" + the id, or just
 * "/" + the item for all of it) from the savepoint back into the organisation that the request's target names, into
 * the folder of the same kind as the backup's: for ORIGINAL_LOCATION into the item it came from, for OTHER_LOCATION
 * into the item that the recovery options' target names, the same path below it. Of a file that is there already the
 * overwrite behaviour keeps it (SKIP), replaces it (OVERWRITE) or writes the restored one beside it under the first free
 * name "name (n).ext" (RENAME); folders are merged. A live item that is not there fails the command with
 * RESOURCE_NOT_FOUND, a backed-up item or id that the savepoint lacks with OBJECT_NOT_FOUND.
 */
public class Office365Handler implements CommandHandler {

    private final TransporterStandIn standIn;

    public Office365Handler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        if (Command.PROXY_JAVA_TRANSPORTER.getCode() != request.getCommand() || !request.hasJava()) {
            return false;
        }
        Request.Builder inner = request.toBuilder().setCommand(request.getJava().getAction()).clearFolders();
        inner.getSourceBuilder().clearJava();
        inner.getTargetBuilder().clearJava();
        // the signed pairs carry a token; the command's own pairs do not
        request.getFoldersList().stream().filter(pair -> !pair.hasToken()).forEach(inner::addFolders);
        EntryType type = EntryType.valueOf(request.getJava().getEntryType());
        if (Command.BACKUP.getCode() == inner.getCommand() && inner.getSource().hasOffice365()) {
            backup(inner.build(), type, result);
        } else if (Command.PREPARE_BACKUP.getCode() == inner.getCommand() && inner.getSource().hasBackup()
                && BackupProtocol.BackupType.SAAS == Savepoints.read(savepoint(inner.build())).getType()) {
            // a SaaS savepoint's items are read in place: nothing to serve
        } else if (null != type && EntryType.REPOSITORY.getId() < type.getId() && olr(inner.build(), type, result, session)) {
            // the object recovery of an Office 365 backup
        } else {
            standIn.dispatch(inner.build(), result, session);
        }
        return true;
    }

    private void backup(Request request, EntryType type, Status.Builder result) throws CommandError {
        Request.Office365Endpoint office365 = request.getSource().getOffice365();
        File organisation = new File(new File(standIn.root(), "office365"), office365.getTenantId());
        List<File> items = new ArrayList<>();
        if (null != type && isSharePoint(type)) {
            items.add(new File(organisation, "sites/" + office365.getTopLevelSiteId()));
            office365.getSubSiteIdList().forEach(site -> items.add(new File(organisation, "sites/" + site)));
        } else {
            office365.getMailboxList().forEach(id -> items.add(new File(organisation, kind(type) + "/" + id)));
        }
        for (File item : items) {
            if (!item.isDirectory()) {
                throw new CommandError(ErrorCode.RESOURCE_NOT_FOUND);
            }
        }
        Request.BackupInfo backup = request.getTarget().getBackup();
        File object = Savepoints.object(Savepoints.repository(standIn, request.getTarget().getRepository()), backup.getId(), true);
        Status.ExecutionStats.Builder stats = Status.ExecutionStats.newBuilder();
        long bytes = 0;
        long count = 0;
        // the request names its savepoint: the data goes straight into it
        File savepoint = new File(object, backup.getPoint().getId());
        for (Request.FoldersPair pair : request.getFoldersList()) {
            File target = new File(savepoint, pair.getDstPath());
            for (File item : items) {
                Savepoints.copy(item, new File(target, item.getName()));
            }
            long copied = Savepoints.size(target);
            bytes += copied;
            try (Stream<Path> files = Files.walk(target.toPath())) {
                count += files.filter(Files::isRegularFile).count();
            } catch (IOException e) {
                throw new CommandError(ErrorCode.BACKUP_REPOSITORY_IO);
            }
            stats.addDisks(Savepoints.transferred(pair.getTag(), copied, pair.getSectorSize()));
            if (!pair.getId().isEmpty()) {
                BaseHandler.write(standIn, pair.getId(), target);
            }
        }
        BackupProtocol.RecoveryPoint point = backup.getPoint().toBuilder().setType(BackupProtocol.BackupType.SAAS)
                .setStatistics(ByteString.copyFrom("{\"items\":" + count + ",\"bytes\":" + bytes + "}", StandardCharsets.UTF_8)).build();
        result.setExecution(stats).setProgress(1000 + 10000)
                .setRepository(Status.RepositoryContent.newBuilder().setId(request.getTarget().getRepository().getId())
                        .addBackups(Status.RepositoryContent.BackupSummary.newBuilder().setId(backup.getId()).addPoints(point)));
    }

    /** The folder of the organisation that holds the items of an entry type. */
    private static String kind(EntryType type) {
        if (null != type && isSharePoint(type)) {
            return "sites";
        }
        return EntryType.TEAMS == type ? "teams" : null != type && type.name().endsWith("ONE_DRIVE") ? "onedrive" : "mailboxes";
    }

    // ---- object recovery of an Office 365 savepoint ----

    private static final String LISTS = "Lists";
    private static final String TABS = "Tabs";
    // a restore's recovery types and overwrite behaviours, as the recovery options name them
    private static final String ORIGINAL_LOCATION = "ORIGINAL_LOCATION";
    private static final String OTHER_LOCATION = "OTHER_LOCATION";

    /** The savepoint that the request's source names. */
    private File savepoint(Request request) throws CommandError {
        Request.Endpoint source = request.getSource();
        File object = Savepoints.object(Savepoints.repository(standIn, source.getRepository()), source.getBackup().getId(), false);
        return Savepoints.savepoint(object, Savepoints.pointId(source.getBackup()));
    }

    /** The savepoint's folder that holds the backed-up items, each a folder tree named by its id. */
    private File data(Request request) throws CommandError {
        File savepoint = savepoint(request);
        List<BackupProtocol.FolderHint> folders = Savepoints.read(savepoint).getFoldersList();
        if (folders.isEmpty()) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
        return Savepoints.data(savepoint.getParentFile(), savepoint, folders.get(0).getFolder());
    }

    private boolean olr(Request request, EntryType type, Status.Builder result, IoSession session) throws CommandError {
        int command = request.getCommand();
        Request.OlrRequest olr = request.getOlr();
        if (EntryType.USER_MAILBOX == type || EntryType.OTHER_MAILBOX == type) {
            if (Command.OPEN_EXCHANGE.getCode() != command) {
                // the other commands name the helper that the open gave
                return false;
            }
            Status.OlrResults.Builder results = Status.OlrResults.newBuilder();
            standIn.handler(ItemRecoveryHandler.class).openExchange(data(request), results);
            result.setOlr(results);
            return true;
        }
        Office365Info.Builder info = Office365Info.newBuilder();
        Status.OlrResults.Builder results = Status.OlrResults.newBuilder();
        if (Command.OPEN_EXCHANGE.getCode() == command) {
            for (File item : ItemRecoveryHandler.children(data(request), File::isDirectory)) {
                root(type, item, info);
            }
        } else if (Command.LIST_EXCHANGE.getCode() == command) {
            OlrProtocol.ExchangeList list = olr.getExchangeList();
            File item = ItemRecoveryHandler.item(data(request), list.getMailbox(), true);
            File folder = folder(item, list.getFolder());
            List<File> children = new ArrayList<>();
            for (File child : ItemRecoveryHandler.children(folder, file -> true)) {
                // a site shows its lists beside its libraries, a channel its tabs beside its messages
                if (child.isDirectory() && isSharePoint(type) && folder.equals(item) && LISTS.equals(child.getName())) {
                    children.addAll(ItemRecoveryHandler.children(child, File::isDirectory));
                } else if (child.isDirectory() && EntryType.TEAMS == type && item.equals(folder.getParentFile()) && TABS.equals(child.getName())) {
                    children.addAll(ItemRecoveryHandler.children(child, File::isFile));
                } else {
                    children.add(child);
                }
            }
            int start = Math.min(list.getStart(), children.size());
            int end = 0 < list.getLimit() ? Math.min(children.size(), start + list.getLimit()) : children.size();
            for (File child : children.subList(start, end)) {
                describe(type, item, child, false, info, results);
            }
            results.setTotal(children.size());
        } else if (Command.SEARCH_EXCHANGE.getCode() == command) {
            OlrProtocol.ExchangeSearch search = olr.getExchangeSearch();
            File item = ItemRecoveryHandler.item(data(request), search.getMailbox(), true);
            File folder = folder(item, search.getFolder());
            int found = 0;
            try (Stream<Path> paths = Files.walk(folder.toPath())) {
                for (Path path : (Iterable<Path>) paths.skip(1).sorted()::iterator) {
                    if (0 < search.getLimit() && found >= search.getLimit()) {
                        break;
                    }
                    if (matches(path.getFileName().toString(), search.getMessagesList())) {
                        describe(type, item, path.toFile(), false, info, results);
                        found++;
                    }
                }
            } catch (IOException e) {
                throw new CommandError(ErrorCode.OBJECT_IO);
            }
            results.setTotal(found);
        } else if (Command.DETAILED_OBJECTS_EXCHANGE.getCode() == command && 0 < olr.getExchangeExportCount()) {
            OlrProtocol.ExchangeExport export = olr.getExchangeExport(0);
            File item = ItemRecoveryHandler.item(data(request), export.getMailbox(), true);
            for (String object : export.getObjectsList()) {
                describe(type, item, ItemRecoveryHandler.item(item, object, false), true, info, results);
            }
        } else if (Command.EXPORT_OBJECT_EXCHANGE.getCode() == command && 0 < olr.getExchangeExportCount()) {
            OlrProtocol.ExchangeExport export = olr.getExchangeExport(0);
            File item = ItemRecoveryHandler.item(data(request), export.getMailbox(), true);
            try {
                HostHandler.stream(request, session, Files.readAllBytes(ItemRecoveryHandler.item(item, export.getObjects(0), false).toPath()));
            } catch (IOException e) {
                throw new CommandError(ErrorCode.OBJECT_IO);
            }
            return true;
        } else if (Command.RECOVER.getCode() == command) {
            recover(request, type);
            return true;
        } else {
            // CLOSE_EXCHANGE: each command read the savepoint on its own, nothing is held
            return Command.CLOSE_EXCHANGE.getCode() == command;
        }
        result.setOlr(results).setJava(Status.JavaResponse.newBuilder().setOffice365(info));
        return true;
    }

    /** RECOVER: each export's items from the savepoint into the live organisation (see the class comment). */
    private void recover(Request request, EntryType type) throws CommandError {
        JavaProtocol.RecoveryOptions options = request.getJava().getRecoveryOptions();
        String overwrite = ItemRecoveryHandler.overwrite(options);
        File organisation = new File(new File(standIn.root(), "office365"), request.getTarget().getOffice365().getTenantId());
        File data = data(request);
        // every item and target is found before anything is written
        Map<File, File> restores = new LinkedHashMap<>();
        for (OlrProtocol.ExchangeExport export : request.getOlr().getExchangeExportList()) {
            File item = ItemRecoveryHandler.item(data, export.getMailbox(), true);
            String target = switch (options.getRecoveryType()) {
                case ORIGINAL_LOCATION -> export.getMailbox();
                case OTHER_LOCATION -> options.getTarget();
                default -> throw new CommandError(ErrorCode.NOT_SUPPORTED);
            };
            File live = new File(organisation, kind(type) + "/" + target);
            if (target.isEmpty() || target.contains("..") || !live.isDirectory()) {
                throw new CommandError(ErrorCode.RESOURCE_NOT_FOUND);
            }
            for (String object : export.getObjectsList()) {
                String id = object.equals("/" + export.getMailbox()) ? "" : object.substring(object.lastIndexOf('/') + 1);
                File source = id.isEmpty() ? item : new File(item, id.replace('\\', '/'));
                if (id.contains("..") || !source.exists()) {
                    throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
                }
                restores.put(source, id.isEmpty() ? live : new File(live, id.replace('\\', '/')));
            }
        }
        try {
            for (Map.Entry<File, File> restore : restores.entrySet()) {
                ItemRecoveryHandler.restore(restore.getKey(), restore.getValue(), overwrite);
            }
        } catch (IOException e) {
            throw new CommandError(ErrorCode.OBJECT_IO);
        }
    }

    private static boolean isSharePoint(EntryType type) {
        return type.name().startsWith("SHARE_POINT");
    }

    /** The folder that a list's path ("/item/.../id") or a search's folder ("": the item) names. */
    private static File folder(File item, String path) throws CommandError {
        String id = path.substring(path.lastIndexOf('/') + 1);
        return id.isEmpty() || path.equals("/" + item.getName()) ? item : ItemRecoveryHandler.item(item, id, true);
    }

    /** Whether a name matches every filter (exact or a part of it, case ignored when the filter says so). */
    private static boolean matches(String name, List<OlrProtocol.ExchangeSearch.StringFilter> filters) {
        for (OlrProtocol.ExchangeSearch.StringFilter filter : filters) {
            String value = filter.getIgnoreCase() ? name.toLowerCase(Locale.ROOT) : name;
            String pattern = filter.getIgnoreCase() ? filter.getPattern().toLowerCase(Locale.ROOT) : filter.getPattern();
            if (filter.getExact() ? !value.equals(pattern) : !value.contains(pattern)) {
                return false;
            }
        }
        return true;
    }

    /** The backed-up item as the session opens it. */
    private static void root(EntryType type, File item, Office365Info.Builder info) throws CommandError {
        String id = item.getName();
        int container = JavaProtocolExtender.getContainerFlag();
        if (isSharePoint(type)) {
            info.getSharePointInfoBuilder().addSite(Office365Info.SharePointSiteListItem.newBuilder().setId(id).setName(id).setPath("/")
                    .setSize(Savepoints.size(item)).setFlags(container));
        } else if (EntryType.GROUP_MAILBOX == type) {
            info.getGroupInfoBuilder().addGroup(JavaProtocol.BaseItem.newBuilder().setId(id).setName(id).setFlags(container));
        } else if (EntryType.TEAMS == type) {
            info.getTeamInfoBuilder().addTeam(JavaProtocol.BaseItem.newBuilder().setId(id).setName(id).setFlags(container));
        } else {
            info.getOnedriveInfoBuilder().addDrive(driveItem(id, item, "/", container | JavaProtocolExtender.getDriveFlag()));
        }
    }

    /** A file or folder of a backed-up item as its entry type shows it (see the class comment); detailed: a SharePoint file as a list item. */
    private static void describe(EntryType type, File item, File file, boolean detailed, Office365Info.Builder info, Status.OlrResults.Builder results)
            throws CommandError {
        String id = item.toPath().relativize(file.toPath()).toString().replace('/', '\\');
        String[] names = id.split("\\\\");
        boolean folder = file.isDirectory();
        int flags = JavaProtocolExtender.getContainerOrNothingFlag(folder);
        JavaProtocol.BaseItem baseItem = JavaProtocol.BaseItem.newBuilder().setId(id).setName(file.getName()).setFlags(flags).build();
        if (isSharePoint(type)) {
            Office365Info.SharePointInfo.Builder site = info.getSharePointInfoBuilder();
            Office365Info.SharePointSiteListItem.Builder entry = Office365Info.SharePointSiteListItem.newBuilder().setId(id).setName(file.getName())
                    .setPath(parent(file, item)).setSize(Savepoints.size(file)).setFlags(flags);
            if (LISTS.equals(names[0]) && 2 == names.length && folder) {
                site.addList(entry);
            } else if (!folder && (LISTS.equals(names[0]) && 2 < names.length || detailed)) {
                Office365Info.SharePointSiteListItemFields.Builder fields = entry.getFieldsBuilder();
                ItemRecoveryHandler.fields(file).forEach((name, value) -> {
                    if (!"body".equals(name)) {
                        fields.addField(Office365Info.SharePointSiteListItemFields.Field.newBuilder().setName(name).setValue(value));
                    }
                });
                site.addListItem(entry);
            } else {
                site.addDriveItem(driveItem(id, file, parent(file, item), 1 == names.length && folder ? JavaProtocolExtender.getDocumentLibraryFlags() : flags));
            }
        } else if (EntryType.GROUP_MAILBOX == type) {
            if (folder) {
                info.getGroupInfoBuilder().addFolder(baseItem);
            } else {
                results.addExchangeMessages(ItemRecoveryHandler.message(item, file, detailed));
            }
        } else if (EntryType.TEAMS == type) {
            Office365Info.TeamInfo.Builder team = info.getTeamInfoBuilder();
            Map<String, String> fields = folder ? Map.of() : ItemRecoveryHandler.fields(file);
            if (1 == names.length && folder) {
                team.addChannel(baseItem);
            } else if (2 == names.length && folder) {
                team.addChannelFolder(baseItem);
            } else if (2 == names.length) {
                team.addMessage(Office365Info.ChatMessageItem.newBuilder().setId(id).setSubject(fields.getOrDefault("subject", file.getName()))
                        .setAuthor(fields.getOrDefault("from", "")).setCreated(file.lastModified()).setModified(file.lastModified()));
            } else if (3 == names.length && TABS.equals(names[1]) && !folder) {
                team.addTab(Office365Info.ChannelTabItem.newBuilder().setId(id).setName(file.getName())
                        .setType(fields.getOrDefault("type", "")).setUrl(fields.getOrDefault("url", "")));
            } else {
                info.getOnedriveInfoBuilder().addDrive(driveItem(id, file, parent(file, item), flags));
            }
        } else {
            info.getOnedriveInfoBuilder().addDrive(driveItem(id, file, parent(file, item), flags));
        }
    }

    /** The path of the folder that holds a file of an item, from the item ("/" between the names). */
    private static String parent(File file, File item) {
        return "/" + item.toPath().relativize(file.getParentFile().toPath()).toString().replace(File.separatorChar, '/');
    }

    private static Office365Info.DriveItem.Builder driveItem(String id, File file, String path, int flags) throws CommandError {
        return Office365Info.DriveItem.newBuilder().setId(id).setName(file.getName()).setPath(path)
                .setModified(file.lastModified()).setSize(Savepoints.size(file)).setFlags(flags);
    }
}
