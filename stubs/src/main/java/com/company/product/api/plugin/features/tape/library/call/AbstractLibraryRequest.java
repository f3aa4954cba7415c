// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

public abstract class AbstractLibraryRequest {
    private ProgressListener progressListener;
    private StopCheckCallback stopCheckCallback;

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public AbstractLibraryRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public StopCheckCallback getStopCheckCallback() {
        return stopCheckCallback;
    }

    public AbstractLibraryRequest setStopCheckCallback(StopCheckCallback stopCheckCallback) {
        this.stopCheckCallback = stopCheckCallback;
        return this;
    }
}
