/*
 * Streams the data blocks carried by progress packets into either an OutputStream or a
 * WritableByteChannel, whichever constructor was used. The first packet with a block fires the
 * listener once. Completed, failed and canceled each run the base handling first and then close
 * and drop the output. A write error is stored in the inherited error field and thrown.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;

/**
 * Session handler class for Backup-Download protocol.
 *
 */
public class DownloadSessionHandler extends ExtendedIoHandler {
    /**
     * The two constructors set exactly one of these two outputs and leave the other null.
     */
    private OutputStream outputStream;
    private WritableByteChannel outputChannel;
    private DownloadProgressListener listener;

    public DownloadSessionHandler(String id, WritableByteChannel output, DownloadProgressListener listener) {
        super(id);

        outputStream = null;
        outputChannel = output;
        this.listener = listener;
    }

    public DownloadSessionHandler(String id, OutputStream output, DownloadProgressListener listener) {
        super(id);

        outputStream = output;
        outputChannel = null;
        this.listener = listener;
    }

    /**
     * Closes whichever output is still held and ignores close errors. The field is nulled in
     * finally, so a second call does nothing.
     */
    private void downloadFinished() {
        if (null != outputStream) {
            try {
                outputStream.close();
            } catch (IOException ex) {
                // ignored on close
            } finally {
                outputStream = null;
            }
        }

        if (null != outputChannel) {
            try {
                outputChannel.close();
            } catch (IOException ex) {
                // ignored on close
            } finally {
                outputChannel = null;
            }
        }
    }

    @Override
    public void progress(PrimaryProtocol.Status status) throws ActionException {
        ByteString block = null;
        if (status.hasBlock()) {
            block = status.getBlock();
        }

        if (null != block) {
            // The listener is nulled after it fires, so downloadStarted runs only for the first
            // packet that carries a block.
            if (null != listener) {
                listener.downloadStarted();
                listener = null;
            }

            try {
                // The stream is used when present; otherwise the block goes to the channel through
                // a read-only view of its bytes.
                if (null != outputStream) {
                    outputStream.write(block.toByteArray());
                } else {
                    outputChannel.write(block.asReadOnlyByteBuffer());
                }
            } catch (IOException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.TRANSPORTER, ex);

                // The exception is kept in the shared error field as well as thrown, so the
                // failure stays recorded on the handler.
                error = new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
                throw error;
            }
        }
    }

    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {
        super.completed(status);
        // The base call runs before closing, so its state update is done even if the output was
        // already closed.
        downloadFinished();
    }

    @Override
    public void failed(PrimaryProtocol.Status status) throws ActionException {
        super.failed(status);
        downloadFinished();
    }

    @Override
    public void canceled(PrimaryProtocol.Status status) throws ActionException {
        super.canceled(status);
        downloadFinished();
    }
}
