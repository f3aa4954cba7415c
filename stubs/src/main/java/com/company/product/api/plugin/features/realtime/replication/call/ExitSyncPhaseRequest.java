// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;
import java.util.List;

public class ExitSyncPhaseRequest extends AbstractJsonRequest {
    private String sessionId;
    private List<String> disksPair;

    public String getSessionId() {
        return sessionId;
    }

    public ExitSyncPhaseRequest setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public List<String> getDisksPair() {
        return disksPair;
    }

    public ExitSyncPhaseRequest setDisksPair(List<String> disksPair) {
        this.disksPair = disksPair;
        return this;
    }

    public ExitSyncPhaseRequest() {
        super(Constants.COMMAND.EXIT_SYNC_PHASE);
    }

    public ExitSyncPhaseRequest(String sessionId, List<String> disksPair) {
        this();
        this.sessionId = sessionId;
        this.disksPair = disksPair;
    }
}
