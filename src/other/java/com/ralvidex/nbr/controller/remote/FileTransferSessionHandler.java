/*
 * Downloads a single differential base file from the transporter. Each progress status must carry
 * exactly one file hint whose id equals the base name, and its block is appended to a temporary
 * base plus ".tmp" file through a channel opened on the first block. On completion with a matching
 * hint, the hint without its id is stored as metadata. When committing on success it goes to the
 * base path and the temp data is renamed to the binary name; otherwise it is stored as base plus
 * ".transit" and both files wait for commitTempBase or discardTempBase. Failure, cancel, or a
 * protocol or write error closes the channel and deletes the temp data.
 */
package com.ralvidex.nbr.controller.remote;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class FileTransferSessionHandler extends ExtendedIoHandler {
    
    private String base;
    private WritableByteChannel output;
    /**
     * When false, a completed download stays as temp files until commitTempBase or discardTempBase
     * is called with the same base.
     */
    private boolean commitOnSuccess;
    
    public FileTransferSessionHandler(final String identifier, final String base) {
        super(identifier);
        this.base = base;
        this.output = null;
        this.commitOnSuccess = true;
    }
    
    public FileTransferSessionHandler(final String identifier, final String base, boolean commitOnSuccess) {
        super(identifier);
        this.base = base;
        this.output = null;
        this.commitOnSuccess = commitOnSuccess;
    }
    
    private static String generateTempBaseName(String base) {
        return base + ".tmp";
    }
    
    private static String generateTempMetadataName(String base) {
        return base + ".transit";
    }
    
    /**
     * Renames the .transit metadata to the base path first, then the temp data to the binary name,
     * matching what a committed download writes.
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
     * Deletes only the temp data file; a .transit metadata file is left for discardTempBase.
     */
    private void cleanup() {
        if (null != this.output) {
            try {
                this.output.close();
            } catch (IOException ex) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to close file channel", ex);
            }
            this.output = null;
        }
        FileUtils.delete(generateTempBaseName(this.base));
    }
    
    /**
     * A mismatched or missing file hint ends the session with a protocol error before any data
     * from that status is written.
     */
    @Override
    public void progress(PrimaryProtocol.Status status) throws ActionException {
        super.progress(status);              
        
        if (status.getFilesCount() != 1 || false == status.getFiles(0).hasId() || false == status.getFiles(0).getId().equals(this.base)) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Unexpected differential base block");
            cleanup();
            this.error = new ActionException(ActionException.FailureReason.TRANSPORTER_PROTOCOL_ERROR);
            throw this.error;
        }
        if (status.hasBlock()) {
            try {
                // The channel is opened lazily, so no temp file is created when no block arrives.
                if (null == this.output) {
                    this.output = FileUtils.writeChannel(generateTempBaseName(this.base), false);
                }
                output.write(ByteBuffer.wrap(status.getBlock().toByteArray()));
            } catch (IOException ex) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Failed to store differential base: " + this.base, ex);
                cleanup();               
                this.error = new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
                throw this.error;
            }
            
        }
    }
    
    /**
     * The channel is closed before the hint is checked, so the temp file is no longer open when it
     * is renamed or deleted. A mismatched hint at completion only logs a warning and removes the
     * temp data; no error is set here.
     */
    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {
        super.completed(status);
        
        if (null != this.output) {
            try {
                this.output.close();
            } catch (IOException ex) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to close file channel", ex);
            }
            this.output = null;
        }
        
        if (status.getFilesCount() != 1 || false == status.getFiles(0).hasId() || false == status.getFiles(0).getId().equals(this.base)) {
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to download differential base: " + this.base);
            cleanup();
        } else {
            // The id is cleared so that the stored metadata holds only the rest of the hint.
            PrimaryProtocol.FileHint.Builder file = status.getFiles(0).toBuilder().clearId();
            // commit base metadata to persistent disk storage
            if (commitOnSuccess) {
                FileUtils.store(this.base, file.build().toByteString());
                FileUtils.rename(generateTempBaseName(this.base), StringUtils.generateBaseBinaryName(this.base));
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Completed to download differential base: " + this.base);
            } else {
                FileUtils.store(generateTempMetadataName(this.base), file.build().toByteString());
            }                     
        }
    }
    
    @Override
    public void failed(PrimaryProtocol.Status status) throws ActionException {
        super.failed(status);
        cleanup();
    }
    
    @Override
    public void canceled(PrimaryProtocol.Status status) throws ActionException {
        super.canceled(status);
        cleanup();
    }
    
}
