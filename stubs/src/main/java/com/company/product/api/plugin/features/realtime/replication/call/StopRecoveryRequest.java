// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;

public class StopRecoveryRequest extends AbstractJsonRequest {
    private String recoverySessionId;

    public String getRecoverySessionId() {
        return recoverySessionId;
    }

    public StopRecoveryRequest setRecoverySessionId(String recoverySessionId) {
        this.recoverySessionId = recoverySessionId;
        return this;
    }

    public StopRecoveryRequest() {
        super(Constants.COMMAND.STOP_RECOVERY);
    }
}
