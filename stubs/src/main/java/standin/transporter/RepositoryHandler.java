// Stands in for the Transporter agent's repository commands: a repository is a folder under the stand-in's root.
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.mina.core.session.IoSession;

/**
 * A repository is a folder under the root (its request path, see {@link TransporterStandIn#file(String)});
 * its metadata is the file {@value #METADATA} and each backup object is a sub-folder.
 */
public class RepositoryHandler implements CommandHandler {

    static final String METADATA = "repository.properties";
    // compression level, compressed, and the storage layout bits the repository keeps
    private static final int LAYOUT_FLAGS = 0xf00 | 0x1 | 0xe;
    private static final int CREATE_FLAG = 0x1000;

    private final TransporterStandIn standIn;

    public RepositoryHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        if (Command.INIT_ENDPOINT.getCode() == request.getCommand() && request.getSource().hasRepository() && !request.getSource().hasTape()) {
            result.setRepository(initRepository(request.getSource().getRepository()));
            return true;
        }
        return false;
    }

    /** Creates the repository folder when the create flag is set, else opens it, and reports its content. */
    Status.RepositoryContent initRepository(Request.BackupRepository repository) throws CommandError {
        File folder = standIn.file(repository.getPath());
        File metadata = new File(folder, METADATA);
        Properties properties = new Properties();
        if (0 != (repository.getFlags() & CREATE_FLAG)) {
            if (metadata.exists()) {
                throw new CommandError(ErrorCode.BACKUP_REPOSITORY_PATH_EXISTS);
            }
            properties.setProperty("id", repository.getId());
            properties.setProperty("flags", Integer.toString(repository.getFlags() & LAYOUT_FLAGS));
            folder.mkdirs();
            try (OutputStream out = new FileOutputStream(metadata)) {
                properties.store(out, "repository");
            } catch (IOException e) {
                throw new CommandError(ErrorCode.BACKUP_REPOSITORY_PERM);
            }
        } else {
            if (!folder.isDirectory()) {
                throw new CommandError(ErrorCode.BACKUP_REPOSITORY_PATH_MISSING);
            }
            if (!metadata.isFile()) {
                throw new CommandError(ErrorCode.BACKUP_REPOSITORY_MISSING);
            }
            try (InputStream in = new FileInputStream(metadata)) {
                properties.load(in);
            } catch (IOException e) {
                throw new CommandError(ErrorCode.BACKUP_REPOSITORY_IO);
            }
        }
        long allocated = Savepoints.size(folder);
        Status.RepositoryContent.Builder content = Status.RepositoryContent.newBuilder()
                .setId(properties.getProperty("id"))
                .setFlags(Integer.parseInt(properties.getProperty("flags")))
                .setCapacity(folder.getTotalSpace())
                .setFree(folder.getUsableSpace())
                .setAllocated(allocated)
                .setConsumed(allocated);
        File[] objects = folder.listFiles(File::isDirectory);
        for (File object : objects) {
            content.addBackups(Status.RepositoryContent.BackupSummary.newBuilder().setId(object.getName()));
        }
        return content.build();
    }
}
