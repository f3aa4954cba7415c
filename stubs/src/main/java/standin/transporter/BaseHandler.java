// Stands in for the Transporter agent's differential base commands: a base is a file the agent keeps per disk or folder.
package standin.transporter;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.FileHint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.mina.core.session.IoSession;

/**
 * A differential base is the file {@code root/bases/<id>}, which the data commands write when they back
 * up the disk or folder of that base id (see {@link #write(TransporterStandIn, String, byte[])}).
 * CHECK_BASES answers the bases of the request that are here with the same size; READ_BASE sends one in
 * IN_PROGRESS blocks, each naming the base, then its size; WRITE_BASE takes one from the controller: its
 * first request names it and its size, the same request then comes again with each block; DELETE_BASES
 * deletes them.
 */
public class BaseHandler implements CommandHandler {

    private static final int BLOCK = 64 * 1024;

    private final TransporterStandIn standIn;

    public BaseHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    /** The file of a base. */
    public static File base(TransporterStandIn standIn, String id) {
        return new File(new File(standIn.root(), "bases"), id);
    }

    /** Keeps a base, as a BACKUP that tracks changes leaves it for its next run. */
    public static void write(TransporterStandIn standIn, String id, byte[] content) throws CommandError {
        File file = base(standIn, id);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), content);
        } catch (IOException e) {
            throw new CommandError(ErrorCode.INTERNAL_ERROR);
        }
    }

    /** Keeps the base of a backed-up folder tree: each file of the tree with its size, a line each. */
    public static void write(TransporterStandIn standIn, String id, File tree) throws CommandError {
        StringBuilder listing = new StringBuilder();
        try (Stream<Path> paths = Files.walk(tree.toPath())) {
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
                listing.append(tree.toPath().relativize(path)).append('\t').append(Files.size(path)).append('\n');
            }
        } catch (IOException e) {
            throw new CommandError(ErrorCode.DATA_TRANSFER_ERROR);
        }
        write(standIn, id, listing.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        int command = request.getCommand();
        if (Command.CHECK_BASES.getCode() == command) {
            for (FileHint hint : request.getFilesList()) {
                File file = base(standIn, hint.getId());
                if (file.isFile() && (!hint.hasSize() || hint.getSize() == file.length())) {
                    result.addFiles(FileHint.newBuilder().setId(hint.getId()).setSize(file.length()));
                }
            }
        } else if (Command.READ_BASE.getCode() == command) {
            read(request, result, session);
        } else if (Command.WRITE_BASE.getCode() == command) {
            Upload.receive(request, result, session, first -> base(standIn, first.getFiles(0).getId()), ErrorCode.INTERNAL_ERROR);
        } else if (Command.DELETE_BASES.getCode() == command) {
            for (FileHint hint : request.getFilesList()) {
                base(standIn, hint.getId()).delete();
            }
        } else {
            return false;
        }
        return true;
    }

    private void read(Request request, Status.Builder result, IoSession session) throws CommandError {
        String id = request.getFiles(0).getId();
        File file = base(standIn, id);
        if (!file.isFile()) {
            throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] block = new byte[BLOCK];
            for (int read; 0 < (read = in.read(block)); ) {
                session.write(Status.newBuilder().setId(request.getId()).setState(Status.State.IN_PROGRESS)
                        .addFiles(FileHint.newBuilder().setId(id)).setBlock(ByteString.copyFrom(block, 0, read)).build());
            }
        } catch (IOException e) {
            throw new CommandError(ErrorCode.INTERNAL_ERROR);
        }
        result.addFiles(FileHint.newBuilder().setId(id).setSize(file.length()).setTimestamp(file.lastModified()));
    }
}
