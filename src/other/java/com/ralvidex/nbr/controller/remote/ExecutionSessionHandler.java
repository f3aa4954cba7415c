/*
 * Runs a remote execution and streams the output blocks carried by its status messages into a
 * given output stream, telling a download listener once when the first block is written. The
 * stream is closed and dropped when the session completes, fails or is canceled, except
 * System.out, which is left open. Once the request is accepted, a failure status carries the exit
 * code in its error field instead of going through the superclass failure handling. A write error
 * is remembered and turns a later completion into an internal error.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class ExecutionSessionHandler extends ExtendedIoHandler {
    
    private OutputStream output;
    private DownloadProgressListener listener;        
    /**
     * Stays -1 unless a failure arrives after the request was accepted.
     */
    private int exitCode;
    private boolean expectExitCode;
    private boolean outputFailed;
    
    public ExecutionSessionHandler(final String identifier, OutputStream output, DownloadProgressListener listener) {
        super(identifier);        
        this.output = output;        
        this.listener = listener;
        this.exitCode = -1;
        this.expectExitCode = false;
    }
    
    /**
     * Sets output to null so that repeated calls do nothing and later blocks are skipped.
     */
    private void downloadFinished() {
        if (null != this.output) {
            try {
                if (this.output != System.out) {
                    this.output.close();
                }
            } catch (IOException ex) {
                // close errors are ignored, the stream is dropped anyway
            } finally {
                this.output = null;
            }
        }
    }
    
    public int getExitCode() {
        return this.exitCode;
    }
    
    @Override
    public void progress(PrimaryProtocol.Status status) throws ActionException {
        super.progress(status);              
        
        ByteString block = null;
        if (status.hasBlock()) {
            block = status.getBlock();
        }
        // The listener is notified only when a block can actually be written, then cleared so that
        // it fires once.
        if (null != block && null != this.output) {
            if (null != this.listener) {
                this.listener.downloadStarted();
                this.listener = null;
            }
            try {
                this.output.write(block.toByteArray());
            } catch (IOException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.TRANSPORTER, ex);
                this.outputFailed = true;
                // After a write error output is null, so later blocks are dropped and the run ends as failed.
                downloadFinished();
            }
        }
    }
    
    /**
     * Replaces the completed result with FAILED when any block could not be written, since the
     * output is then incomplete.
     */
    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {
        super.completed(status);
        downloadFinished();
        if (this.outputFailed) {
            this.result = PrimaryProtocol.Status.State.FAILED;
            this.error = new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
    }
    
    @Override
    public void accepted(PrimaryProtocol.Status status) throws ActionException {
        this.expectExitCode = true;        
    }
    
    /**
     * Before acceptance the failure goes to the superclass; after it, the status error is kept as
     * the exit code and the result is an internal error.
     */
    @Override
    public void failed(PrimaryProtocol.Status status) throws ActionException {
        if (this.expectExitCode) {
            this.exitCode = status.getError();
            this.error = new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        } else {
            super.failed(status);
        }
        downloadFinished();
    }
    
    @Override
    public void canceled(PrimaryProtocol.Status status) throws ActionException {
        super.canceled(status);
        downloadFinished();
    }
    
}
