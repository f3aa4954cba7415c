/*
 * Forwards a session's status progress to an optional listener and drops the listener once the
 * session ends. Progress and completion report the value carried in the status, while failure and
 * cancellation report the fixed value 10000 instead; after cleanup every report is skipped.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

public class ListenerWrappedBySessionHandler extends ExtendedIoHandler {

    protected ProgressListener progress;


    public ListenerWrappedBySessionHandler(String id, ProgressListener progress) {
        super(id);
        this.progress = progress;
    }

    /**
     * Returns this so the call can be chained; it can also reattach a listener after cleanup.
     */
    public ListenerWrappedBySessionHandler setProgressListener(ProgressListener progress) {
        this.progress = progress;
        return this;
    }

    /**
     * Dropping the listener turns every later report into a no-op.
     */
    protected void cleanup() {
        progress = null;
    }

    private void report(PrimaryProtocol.Status status) {
        if (null != progress) {
            progress.report(status.getProgress());
        }
    }

    protected void reportFinished() {
        if (null != progress) {
            progress.report(10000);
        }
    }

    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {
        super.completed(status);
        report(status);
        cleanup();
    }

    @Override
    public void failed(PrimaryProtocol.Status status) throws ActionException {
        super.failed(status);
        reportFinished();
        cleanup();
    }

    @Override
    public void canceled(PrimaryProtocol.Status status) throws ActionException {
        super.canceled(status);
        reportFinished();
        cleanup();
    }

    @Override
    public void progress(PrimaryProtocol.Status status) throws ActionException {
        super.progress(status);
        report(status);
    }
}
