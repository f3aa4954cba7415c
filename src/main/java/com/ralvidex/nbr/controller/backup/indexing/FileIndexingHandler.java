/*
 * Turns each progress status from the remote side into a batch of file-indexing records and hands
 * it to a progress listener, together with the time spent and the record count. Completion goes to
 * the listener after the base handler has processed it. Failure stores the status error code as
 * the exit code and passes the base handler's error message to the listener. The exit code stays
 * at -1 until a failure arrives.
 */
package com.ralvidex.nbr.controller.backup.indexing;

import com.company.product.api.plugin.features.indexing.call.FileIndexingProgressListener;
import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.List;

public class FileIndexingHandler extends ExtendedIoHandler {

    private final FileIndexingProgressListener listener;
    private int exitCode;

    public FileIndexingHandler(String id, FileIndexingProgressListener listener) {
        super(id);
        this.listener = listener;
        exitCode = -1;
    }

    public int getExitCode(){
        return exitCode;
    }

    @Override
    public void progress(PrimaryProtocol.Status status) throws ActionException {
        // The elapsed time reported below covers building the batch and the consumeDiskIndex call,
        // not any time spent waiting for the status.
        long start = System.currentTimeMillis();
        List<FileIndexingObject> objects = new ArrayList<FileIndexingObject>();
        if (status.hasFlr() && status.getFlr().getObjectsCount() > 0) {
            for (FlrProtocol.FsObject object : status.getFlr().getObjectsList()) {
                objects.add(new FileIndexingObject(isAdded(object),object.getName(),object.getModified(),
                        object.getSize(),isFile(object.getFlags())));
            }
        }
        // The listener is called even when the status carries no FLR objects, with an empty list,
        // so every progress status produces exactly one consume call and one report call.
        listener.consumeDiskIndex(status.getUuid(),objects);
        listener.reportProgress(System.currentTimeMillis() - start, objects.size());
    }

    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {
        // super.completed runs first so the base handler's state is settled before the listener
        // sees completion.
        super.completed(status);
        listener.complete();
    }

    @Override
    public void failed(PrimaryProtocol.Status status) throws ActionException {
        super.failed(status);
        // The exit code is set before listener.fail, so a caller that reads getExitCode from
        // inside the failure callback already sees the remote error code; the message comes from
        // the inherited error field, read after super.failed has run.
        exitCode = status.getError();
        listener.fail(error.getLocalizedMessage());

    }

    /**
     * Checks if the index object is a file
     */
    private boolean isFile(int flag){
        return 0 == (flag|PrimaryProtocolExtender.fileIndexingFileFlag());
    }

    private boolean isAdded(FlrProtocol.FsObject object){
        return true;
    }
}
