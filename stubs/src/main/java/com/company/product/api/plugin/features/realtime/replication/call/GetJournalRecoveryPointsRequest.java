// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;

/** Addressed to the journal of a replication session. */
public class GetJournalRecoveryPointsRequest extends AbstractJsonRequest {
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public GetJournalRecoveryPointsRequest setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public GetJournalRecoveryPointsRequest() {
        super(Constants.COMMAND.GET_JOURNAL_RECOVERY_POINT);
    }
}
