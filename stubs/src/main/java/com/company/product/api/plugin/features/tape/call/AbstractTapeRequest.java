// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

public abstract class AbstractTapeRequest {
    private TransporterHostInfo hostInfo;
    private ProgressListener progressListener;
    private StopCheckCallback stopCheckCallback;

    public TransporterHostInfo getHostInfo() {
        return hostInfo;
    }

    public AbstractTapeRequest setHostInfo(TransporterHostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public AbstractTapeRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public StopCheckCallback getStopCheckCallback() {
        return stopCheckCallback;
    }

    public AbstractTapeRequest setStopCheckCallback(StopCheckCallback stopCheckCallback) {
        this.stopCheckCallback = stopCheckCallback;
        return this;
    }
}
