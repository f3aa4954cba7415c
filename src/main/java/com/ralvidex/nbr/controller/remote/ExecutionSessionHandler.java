/*
 * Runs a remote execution session: output blocks from progress packets are written to a stream,
 * and the remote exit code is kept. Once accepted() sets expectExitCode, a later failed status is
 * read as the exit code of the run rather than as a session failure. An IOException caught before
 * the session finishes marks a transport failure. A write error closes the output and skips later
 * blocks, and completion is then turned into a failure.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.mina.core.session.IoSession;

/**
 * Session handler for a remote execution: writes the received output blocks
 * and keeps the reported exit code.
 *
 */
public class ExecutionSessionHandler extends ExtendedIoHandler {
    private OutputStream output;
    private DownloadProgressListener listener;

    /**
     * Stays -1 unless a failed status arrives after acceptance, which copies its error value here.
     */
    private int exitCode;
    private volatile boolean expectExitCode;
    private volatile boolean resultReported;
    private volatile boolean transportIoFailure;
    private volatile boolean outputFailed;

    public ExecutionSessionHandler(String id, OutputStream output, DownloadProgressListener listener) {
        super(id);

        this.output = output;
        this.listener = listener;

        exitCode = -1;
        expectExitCode = false;
    }

    /**
     * System.out is left open but still dropped, so later blocks are not written anywhere.
     */
    private void downloadFinished() {
        if (null != output) {
            try {
                // System.out is never closed
                if (output != System.out) {
                    output.close();
                }
            } catch (IOException ex) {
                // ignored on close
            } finally {
                output = null;
            }
        }
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isAccepted() {
        return expectExitCode;
    }

    /**
     * True once completed or failed-after-accept has run. Otherwise it needs a definitive reply
     * whose state is COMPLETED, or FAILED after acceptance, because && binds tighter than ||.
     */
    public boolean isResultReported() {
        if (resultReported) {
            return true;
        }
        PrimaryProtocol.Status.State state = result;
        return hasDefinitiveReply()
            && (PrimaryProtocol.Status.State.COMPLETED == state || PrimaryProtocol.Status.State.FAILED == state && expectExitCode);
    }

    public boolean isTransportIoFailure() {
        return transportIoFailure;
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        // Only IOExceptions raised before the session finished count as transport failures; the
        // base handling runs in every case.
        if (!hasFinished() && cause instanceof IOException) {
            transportIoFailure = true;
        }
        super.exceptionCaught(session, cause);
    }

    @Override
    public void progress(PrimaryProtocol.Status status) throws ActionException {
        super.progress(status);

        ByteString block = null;
        if (status.hasBlock()) {
            block = status.getBlock();
        }

        if (null != block) {
            if (null != output) {
                // The listener fires only when there is an output to write the first block to.
                if (null != listener) {
                    listener.downloadStarted();
                    listener = null;
                }

                try {
                    output.write(block.toByteArray());
                } catch (IOException ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.TRANSPORTER, ex);

                    // After a write error the output is closed and dropped; later blocks are
                    // skipped, the session goes on and ends as failed.
                    outputFailed = true;
                    downloadFinished();
                }
            }
        }
    }

    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {
        // record the reported result before the base call, which may throw
        resultReported = true;
        super.completed(status);
        downloadFinished();
        // An earlier write error turns the completion into FAILED with an internal error.
        if (outputFailed) {
            result = PrimaryProtocol.Status.State.FAILED;
            error = new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
    }

    @Override
    public void accepted(PrimaryProtocol.Status status) throws ActionException {
        expectExitCode = true;
    }

    @Override
    public void failed(PrimaryProtocol.Status status) throws ActionException {
        // After acceptance the base failure handling is skipped: the status error becomes the exit
        // code, and an internal error is still recorded.
        if (expectExitCode) {
            resultReported = true;
            exitCode = status.getError();
            error = new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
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
