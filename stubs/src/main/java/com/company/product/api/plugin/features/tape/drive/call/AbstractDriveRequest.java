// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

public abstract class AbstractDriveRequest {
    private ProgressListener progressListener;
    private StopCheckCallback stopCheckCallback;

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public AbstractDriveRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public StopCheckCallback getStopCheckCallback() {
        return stopCheckCallback;
    }

    public AbstractDriveRequest setStopCheckCallback(StopCheckCallback stopCheckCallback) {
        this.stopCheckCallback = stopCheckCallback;
        return this;
    }
}
