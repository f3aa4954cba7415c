/*
 * Receives one file for the id in base as a series of status messages and turns it into a stored
 * metadata record plus a binary file. Each progress call checks that the status names exactly that
 * file and appends any data block to base+".tmp" through a channel that progress, completed and
 * cleanup share. On completion, the file hint without its id is handled in one of two ways. Either
 * it is stored under base and the binary is moved into place, or it goes to base+".transit" so the
 * static commitTempBase or discardTempBase can finish later. Failure, cancellation or a mismatched
 * status delete the partial binary.
 */
package com.ralvidex.nbr.controller.remote;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

public class FileTransferSessionHandler extends ExtendedIoHandler {

    private String base;
    private WritableByteChannel output;
    /**
     * When false, completed leaves both files in temporary form for commitTempBase or
     * discardTempBase.
     */
    private boolean commitOnSuccess;
    /**
     * Set only by completed on the commit path; stays false after a mismatch, failure or
     * cancellation.
     */
    private boolean installed;


    public FileTransferSessionHandler(String id, String base) {
        super(id);
        this.base = base;
        output = null;
        commitOnSuccess = true;
    }

    public FileTransferSessionHandler(String id, String base, boolean commitOnSuccess) {
        super(id);
        this.base = base;
        output = null;
        this.commitOnSuccess = commitOnSuccess;
    }

    private static String generateTempBaseName(String base) {
        return base + ".tmp";
    }

    private static String generateTempMetadataName(String base) {
        return base + ".transit";
    }

    /**
     * Renames the deferred metadata onto base and the temporary binary onto its final binary name;
     * unlike installBinary it neither flushes nor checks the size.
     */
    public static void commitTempBase(String base) {

        FileUtils.rename(generateTempMetadataName(base), base);
        FileUtils.rename(generateTempBaseName(base), StringUtils.generateBaseBinaryName(base));
    }

    public static void discardTempBase(String base) {

        FileUtils.delete(generateTempMetadataName(base));
        FileUtils.delete(generateTempBaseName(base));

    }

    /**
     * Closes any open channel before deleting the partial binary; a .transit metadata file is not
     * touched here.
     */
    private void cleanup() {

        if (null != output) {
            try {
                output.close();
            } catch (IOException ex) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to close file channel",
                        ex);
            }
            output = null;
        }
        FileUtils.delete(generateTempBaseName(base));
    }

    public boolean isInstalled() {
        return installed;
    }


    /**
     * Returns true only when every flush succeeded and, if reported is zero or more, the moved
     * file has exactly that many bytes; -1 skips the size check. Metadata and temp file are
     * flushed before the move so the rename cannot become visible ahead of their data.
     */
    private boolean installBinary(long reported) {
        try {
            Path temp = Paths.get(FileUtils.localStorageFilePath(generateTempBaseName(base)));
            Path binary = Paths.get(FileUtils.localStorageFilePath(StringUtils.generateBaseBinaryName(base)));
            boolean durable = true;
            try {
                force(Paths.get(FileUtils.localStorageFilePath(base)));
                force(temp);
            } catch (IOException ex) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                        "Failed to flush differential base: " + base, ex);
                durable = false;
            }
            // The move runs even after a failed flush; that failure only shows in the result.
            Files.move(temp, binary, StandardCopyOption.REPLACE_EXISTING);
            try {
                force(binary);
            } catch (IOException ex) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                        "Failed to flush differential base: " + base, ex);
                durable = false;
            }
            durable &= FileUtils.forceDirectory(binary.getParent());
            // A mismatch returns false but leaves the moved binary in place, e.g. 4096 bytes
            // against a reported 8192.
            if (0 <= reported && !(Files.size(binary) == reported)) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                        "Downloaded differential base " + base + " is " + Files.size(binary) + " bytes, expected " +
                                reported);
                return false;
            }
            return durable;
        } catch (ActionException | IOException ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                    "Failed to install differential base: " + base, ex);
        }
        return false;
    }

    /**
     * force(true) writes both content and file metadata to the storage device.
     */
    private static void force(Path file) throws IOException {

        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }

    @Override
    public void progress(PrimaryProtocol.Status status) throws ActionException {

        super.progress(status);

        // A status for another file, or for several files, aborts the transfer: the partial binary
        // is deleted and the error is kept in the inherited field before it is thrown.
        if (1 != status.getFilesCount() || false == status.getFiles(0).hasId() ||
                false == status.getFiles(0).getId().equals(base)) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Unexpected differential base block");
            cleanup();
            error = new ActionException(ActionException.FailureReason.TRANSPORTER_PROTOCOL_ERROR);
            throw error;
        }

        // Statuses without a block are accepted as plain progress.
        if (status.hasBlock()) {
            try {
                // The first block opens the channel; later blocks write through the same one.
                if (null == output) {
                    output = FileUtils.writeChannel(generateTempBaseName(base), false);
                }
                ByteBuffer buffer = ByteBuffer.wrap(status.getBlock().toByteArray());
                output.write(buffer);
            } catch (IOException ex) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                        "Failed to store differential base: " + base, ex);
                cleanup();
                error = new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
                throw error;
            }
        }
    }

    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {
        super.completed(status);

        // Closed before any check so all written data is on disk before installBinary moves it.
        if (null != output) {
            try {
                output.close();
            } catch (IOException ex) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to close file channel",
                        ex);
            }
            output = null;
        }

        // Unlike progress, a mismatch here only logs and cleans up; it does not throw.
        if (1 != status.getFilesCount() || false == status.getFiles(0).hasId() ||
                false == status.getFiles(0).getId().equals(base)) {
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to download differential base: " + base);
            cleanup();
            return;
        }

        PrimaryProtocol.FileHint.Builder file = status.getFiles(0).toBuilder().clearId();
        if (commitOnSuccess) {
            FileUtils.store(base, file.build().toByteString());
            // A hint without a size passes -1, which disables the size check.
            installed = installBinary((file.hasSize() ? file.getSize() : -1));
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                    "Completed to download differential base: " + base);
        } else {
            FileUtils.store(generateTempMetadataName(base), file.build().toByteString());
        }
    }

    @Override
    public void failed(PrimaryProtocol.Status status) throws ActionException {
        super.failed(status);
        // Failure and cancellation both discard the partial binary after the base handler runs.
        cleanup();
    }

    @Override
    public void canceled(PrimaryProtocol.Status status) throws ActionException {
        super.canceled(status);
        cleanup();
    }
}
