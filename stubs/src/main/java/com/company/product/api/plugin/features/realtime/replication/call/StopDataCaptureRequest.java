// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;

public class StopDataCaptureRequest extends AbstractJsonRequest {
    private String sessionId;
    private boolean keepJournal;

    public String getSessionId() {
        return sessionId;
    }

    public StopDataCaptureRequest setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public boolean isKeepJournal() {
        return keepJournal;
    }

    public StopDataCaptureRequest setKeepJournal(boolean keepJournal) {
        this.keepJournal = keepJournal;
        return this;
    }

    public StopDataCaptureRequest() {
        super(Constants.COMMAND.STOP_DATA_CAPTURE);
    }

    public StopDataCaptureRequest(String sessionId, boolean keepJournal) {
        this();
        this.sessionId = sessionId;
        this.keepJournal = keepJournal;
    }
}
