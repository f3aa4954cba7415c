// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;

/** Addressed to the journal of a replication session. */
public class SaveReferencePointRequest extends AbstractJsonRequest {
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public SaveReferencePointRequest setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public SaveReferencePointRequest() {
        super(Constants.COMMAND.SAVE_REFERENCE_POINT);
    }
}
