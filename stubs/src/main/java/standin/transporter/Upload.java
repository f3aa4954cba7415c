// Stands in for the Transporter agent's receiving of a file in blocks, which its upload commands share.
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.mina.core.session.IoSession;

/**
 * The first request names the file and its size; the same request then comes again with each block.
 * The file is complete when its size is written; until then each block is answered IN_PROGRESS.
 */
final class Upload {

    /** The file that the first request of an upload names. */
    interface Target {
        File file(Request request) throws CommandError;
    }

    private static final String KEY = "standin.upload.";

    private final OutputStream out;
    private final long size;
    private long written;

    private Upload(OutputStream out, long size) {
        this.out = out;
        this.size = size;
    }

    /** Takes one request of an upload into the file that its first request named; an I/O failure is the given error. */
    static void receive(Request request, Status.Builder result, IoSession session, Target target, ErrorCode error) throws CommandError {
        String key = KEY + request.getId();
        Upload upload = (Upload) session.getAttribute(key);
        try {
            if (null == upload) {
                if (0 == request.getFilesCount()) {
                    throw new CommandError(ErrorCode.PROTOCOL_ERROR);
                }
                File file = target.file(request);
                Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
                upload = new Upload(new FileOutputStream(file), request.getFiles(0).getSize());
                session.setAttribute(key, upload);
            }
            if (request.hasBlock()) {
                request.getBlock().writeTo(upload.out);
                upload.written += request.getBlock().size();
            }
            if (upload.written < upload.size) {
                result.setState(Status.State.IN_PROGRESS).setProgress((int) (100 * upload.written / upload.size));
                return;
            }
            upload.out.close();
        } catch (IOException e) {
            throw new CommandError(error);
        }
        session.removeAttribute(key);
    }
}
