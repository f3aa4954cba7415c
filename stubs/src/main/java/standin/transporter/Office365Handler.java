// Stands in for the Transporter agent's Office 365 commands, which reach its Java endpoint wrapped in PROXY_JAVA_TRANSPORTER.
package standin.transporter;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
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
import java.util.List;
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
        if (Command.BACKUP.getCode() == inner.getCommand() && inner.getSource().hasOffice365()) {
            backup(inner.build(), EntryType.valueOf(request.getJava().getEntryType()), result);
        } else {
            standIn.dispatch(inner.build(), result, session);
        }
        return true;
    }

    private void backup(Request request, EntryType type, Status.Builder result) throws CommandError {
        Request.Office365Endpoint office365 = request.getSource().getOffice365();
        File organisation = new File(new File(standIn.root(), "office365"), office365.getTenantId());
        List<File> items = new ArrayList<>();
        if (null != type && type.name().startsWith("SHARE_POINT")) {
            items.add(new File(organisation, "sites/" + office365.getTopLevelSiteId()));
            office365.getSubSiteIdList().forEach(site -> items.add(new File(organisation, "sites/" + site)));
        } else {
            String kind = EntryType.TEAMS == type ? "teams" : null != type && type.name().endsWith("ONE_DRIVE") ? "onedrive" : "mailboxes";
            office365.getMailboxList().forEach(id -> items.add(new File(organisation, kind + "/" + id)));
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
}
