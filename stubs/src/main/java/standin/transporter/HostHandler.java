// Stands in for the Transporter agent's host commands: ping, and the commands that act on the host itself.
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol.FsObject;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.FileHint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.mina.core.session.IoSession;

/**
 * Answers PING with the stand-in's version and identity (and the round trip to each host it is asked to
 * ping), FETCH_ZIP_LOGS with a zip of the {@value TransporterStandIn#LOGS} folder, EXECUTE by running the
 * script it carries or the script file that its path names under the root with bash, WRITE_FILE by
 * writing the streamed file under the root, COPY between two local file systems (a file to a VM agent) by
 * copying each source into the target folder, INDEX_OBJECTS by listing each folder's files, and the
 * folder-endpoint calls of the file-share info (INIT_ENDPOINT: capacity, LIST_REPOSITORY: sub-folders).
 */
public class HostHandler implements CommandHandler {

    /** Bytes of one streamed status block. */
    private static final int BLOCK = 64 * 1024;
    private static final int PING_TIMEOUT_MS = 1000;
    private static final int EXECUTE_TIMEOUT_SECONDS = 60;
    private static final String WRITE = "standin.write.";

    private final TransporterStandIn standIn;

    public HostHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        int command = request.getCommand();
        if (Command.PING.getCode() == command) {
            result.setVersion(TransporterStandIn.VERSION).setUuid(standIn.uuid()).setBiosUuid(standIn.uuid())
                    .addCapabilities(Status.Capability.LINUX_OS)
                    .addCapabilities(Status.Capability.LOCAL_REPOSITORY)
                    .addCapabilities(Status.Capability.EXECUTE_COMMAND)
                    .addCapabilities(Status.Capability.TAPE_DEVICES);
            if (0 < request.getPingHostsCount()) {
                result.setPing(ping(request.getPingHostsList()));
            }
        } else if (Command.FETCH_ZIP_LOGS.getCode() == command) {
            stream(request, session, zipLogs(request));
        } else if (Command.EXECUTE.getCode() == command) {
            execute(request, session);
        } else if (Command.WRITE_FILE.getCode() == command && 0 != (request.getFlags() & PrimaryProtocolExtender.localFileFlag())) {
            writeFile(request, result, session);
        } else if (Command.COPY.getCode() == command && request.getSource().hasRaw() && request.getTarget().hasRaw()) {
            copyFiles(request, result);
        } else if (Command.INDEX_OBJECTS.getCode() == command) {
            index(request, session);
        } else if (isFolderEndpoint(request.getSource()) && Command.INIT_ENDPOINT.getCode() == command) {
            File folder = folder(request.getSource());
            result.setRepository(Status.RepositoryContent.newBuilder().setId(request.getSource().getRepository().getId())
                    .setCapacity(folder.getTotalSpace()).setFree(folder.getUsableSpace()).setAllocated(Savepoints.size(folder)));
        } else if (isFolderEndpoint(request.getSource()) && Command.LIST_REPOSITORY.getCode() == command) {
            result.setRepository(Status.RepositoryContent.newBuilder().setId(request.getSource().getRepository().getId())
                    .setFolder(subFolders(request)));
        } else if (isFolderEndpoint(request.getSource()) && Command.DETACH_ENDPOINT.getCode() == command) {
            folder(request.getSource());
        } else {
            return false;
        }
        return true;
    }

    /** A folder endpoint (a file share or a local folder, not a repository) carries negative flags. */
    static boolean isFolderEndpoint(Request.Endpoint endpoint) {
        return endpoint.hasRepository() && endpoint.getRepository().getFlags() < 0;
    }

    /** The folder that a folder endpoint's path names under the root, or BACKUP_REPOSITORY_PATH_MISSING. */
    File folder(Request.Endpoint endpoint) throws CommandError {
        File folder = standIn.file(endpoint.getRepository().getPath());
        if (!folder.isDirectory()) {
            throw new CommandError(ErrorCode.BACKUP_REPOSITORY_PATH_MISSING);
        }
        return folder;
    }

    private Status.RepositoryContent.FolderContent subFolders(Request request) throws CommandError {
        File folder = folder(request.getSource());
        if (0 < request.getFoldersCount()) {
            folder = new File(folder, request.getFolders(0).getSrcPath());
            if (!folder.isDirectory()) {
                throw new CommandError(ErrorCode.BACKUP_REPOSITORY_PATH_MISSING);
            }
        }
        File[] folders = folder.listFiles(File::isDirectory);
        Arrays.sort(folders);
        Status.RepositoryContent.FolderContent.Builder content = Status.RepositoryContent.FolderContent.newBuilder();
        for (File each : folders) {
            content.addFiles(FileHint.newBuilder().setId(each.getName()).setTimestamp(each.lastModified() / 1000));
        }
        return content.build();
    }

    /** The round trip in milliseconds to each host that answers. */
    private static Status.PingStats ping(List<String> hosts) {
        Status.PingStats.Builder stats = Status.PingStats.newBuilder();
        for (String host : hosts) {
            try {
                long start = System.nanoTime();
                if (InetAddress.getByName(host).isReachable(PING_TIMEOUT_MS)) {
                    stats.addStats(Status.PingStats.HostStat.newBuilder().setHost(host)
                            .setAverage((int) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)));
                }
            } catch (IOException e) {
                // an unknown or unreachable host gets no record
            }
        }
        return stats.build();
    }

    /** A zip of the log files changed within the request's time range (first hint: from, second: to; unix seconds). */
    private byte[] zipLogs(Request request) throws CommandError {
        long from = 0 < request.getFilesCount() && request.getFiles(0).hasTimestamp() ? request.getFiles(0).getTimestamp() * 1000 : 0;
        long to = 1 < request.getFilesCount() && request.getFiles(1).hasTimestamp() ? request.getFiles(1).getTimestamp() * 1000 : Long.MAX_VALUE;
        File logs = new File(standIn.root(), TransporterStandIn.LOGS);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip); Stream<Path> files = logs.isDirectory() ? Files.walk(logs.toPath()) : Stream.empty()) {
            for (Path path : (Iterable<Path>) files.sorted()::iterator) {
                long modified = path.toFile().lastModified();
                if (Files.isRegularFile(path) && from <= modified && modified <= to) {
                    out.putNextEntry(new ZipEntry(logs.toPath().relativize(path).toString()));
                    Files.copy(path, out);
                    out.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new CommandError(ErrorCode.OBJECT_IO);
        }
        return zip.toByteArray();
    }

    /** Sends the bytes in IN_PROGRESS statuses of up to {@value #BLOCK} bytes. */
    static void stream(Request request, IoSession session, byte[] bytes) {
        for (int offset = 0; offset < bytes.length; offset += BLOCK) {
            int size = Math.min(BLOCK, bytes.length - offset);
            session.write(Status.newBuilder().setId(request.getId()).setState(Status.State.IN_PROGRESS)
                    .setProgress((int) (100L * (offset + size) / bytes.length)).setBlock(ByteString.copyFrom(bytes, offset, size)).build());
        }
    }

    /**
     * Runs the script that the request carries, or the script file that its path names under the root, with
     * bash in the root folder; its output goes back in IN_PROGRESS blocks and its exit code, when not 0, as
     * the failure's error (127: no such script). Its error output is appended to the stand-in's log.
     */
    private void execute(Request request, IoSession session) throws CommandError {
        Request.ExecuteRequest execute = request.getExecute();
        List<String> command = new ArrayList<>(List.of("bash"));
        File script = null;
        try {
            if (execute.hasScript()) {
                script = File.createTempFile("execute", ".sh");
                Files.write(script.toPath(), execute.getScript().toByteArray());
                command.add(script.getPath());
            } else {
                command.add(standIn.file(execute.getPath()).getAbsolutePath());
            }
            command.addAll(execute.getArgsList());
            File log = new File(standIn.root(), TransporterStandIn.LOGS + "/execute.log");
            log.getParentFile().mkdirs();
            Process process = new ProcessBuilder(command).directory(standIn.root())
                    .redirectError(ProcessBuilder.Redirect.appendTo(log)).start();
            process.getOutputStream().close();
            byte[] output;
            try (InputStream in = process.getInputStream()) {
                output = in.readAllBytes();
            }
            if (!process.waitFor(EXECUTE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new CommandError(ErrorCode.CANCEL_ERROR);
            }
            stream(request, session, output);
            if (0 != process.exitValue()) {
                throw new CommandError(process.exitValue(), "exit code " + process.exitValue());
            }
        } catch (IOException e) {
            throw new CommandError(ErrorCode.RESOURCES_ERROR);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CommandError(ErrorCode.CANCEL_ERROR);
        } finally {
            if (null != script) {
                script.delete();
            }
        }
    }

    /**
     * The first request names the file, each following one carries a block, and the last one names the file
     * again with its size: it completes the file, which then holds that many bytes.
     */
    private void writeFile(Request request, Status.Builder result, IoSession session) throws CommandError {
        String key = WRITE + request.getId();
        OutputStream out = (OutputStream) session.getAttribute(key);
        try {
            if (null == out) {
                if (0 == request.getFilesCount()) {
                    throw new CommandError(ErrorCode.PROTOCOL_ERROR);
                }
                File file = standIn.file(request.getFiles(0).getId());
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
                session.setAttribute(key, out);
            }
            if (request.hasBlock()) {
                request.getBlock().writeTo(out);
            }
            if (0 == request.getFilesCount() || !request.getFiles(0).hasSize()) {
                result.setState(Status.State.IN_PROGRESS);
                return;
            }
            out.close();
        } catch (IOException e) {
            throw new CommandError(ErrorCode.OBJECT_IO);
        }
        session.removeAttribute(key);
        if (standIn.file(request.getFiles(0).getId()).length() != request.getFiles(0).getSize()) {
            throw new CommandError(ErrorCode.DATA_TRANSFER_ERROR);
        }
    }

    /**
     * Lists each folder pair's files under the root (its source path), leaving out the excluded paths, in one
     * IN_PROGRESS status a folder, named by the pair's id; a missing folder fails with OBJECT_NOT_FOUND.
     */
    private void index(Request request, IoSession session) throws CommandError {
        for (Request.FoldersPair pair : request.getFoldersList()) {
            File folder = standIn.file(pair.getSrcPath());
            if (!folder.exists()) {
                throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
            }
            Status.FlrResults.Builder objects = Status.FlrResults.newBuilder();
            try (Stream<Path> paths = Files.walk(folder.toPath())) {
                for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
                    String name = "/" + folder.toPath().relativize(path).toString().replace(File.separatorChar, '/');
                    if (path.equals(folder.toPath()) || pair.getExcludeList().stream().anyMatch(name::startsWith)) {
                        continue;
                    }
                    boolean file = Files.isRegularFile(path);
                    objects.addObjects(FsObject.newBuilder().setName(name).setSize(file ? Files.size(path) : 0)
                            .setModified(path.toFile().lastModified() / 1000)
                            .setFlags(file ? PrimaryProtocolExtender.fileIndexingFileFlag() : PrimaryProtocolExtender.flrFolderFlag()));
                }
            } catch (IOException e) {
                throw new CommandError(ErrorCode.OBJECT_IO);
            }
            session.write(Status.newBuilder().setId(request.getId()).setState(Status.State.IN_PROGRESS).setUuid(pair.getId())
                    .setFlr(objects).build());
        }
    }

    /**
     * Copies each folder pair's source file or folder into its target folder under the root; one that is
     * there already is kept (skip), replaced (overwrite) or copied beside it under a new name (rename).
     */
    private void copyFiles(Request request, Status.Builder result) throws CommandError {
        Status.ExecutionStats.Builder stats = Status.ExecutionStats.newBuilder();
        for (Request.FoldersPair pair : request.getFoldersList()) {
            File source = standIn.file(pair.getSrcPath());
            if (!source.exists()) {
                throw new CommandError(ErrorCode.OBJECT_NOT_FOUND);
            }
            File target = new File(standIn.file(pair.getDstPath()), source.getName());
            if (target.exists() && 0 != (pair.getFlagsPort() & PrimaryProtocolExtender.recoverBySkipBehaviorFlag())) {
                stats.addDisks(Savepoints.transferred(pair.getTag(), 0, 0));
                continue;
            }
            for (int copy = 1; target.exists() && 0 == (pair.getFlagsPort() & PrimaryProtocolExtender.recoverByOverrideBehaviorFlag()); copy++) {
                target = new File(target.getParentFile(), source.getName() + "." + copy);
            }
            Savepoints.delete(target);
            Savepoints.copy(source, target);
            stats.addDisks(Savepoints.transferred(pair.getTag(), Savepoints.size(target), 0));
        }
        result.setExecution(stats);
    }
}
