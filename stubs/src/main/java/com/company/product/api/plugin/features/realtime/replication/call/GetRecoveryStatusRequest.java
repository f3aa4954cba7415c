// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;

public class GetRecoveryStatusRequest extends AbstractJsonRequest {
    private String recoverySessionId;

    public String getRecoverySessionId() {
        return recoverySessionId;
    }

    public GetRecoveryStatusRequest setRecoverySessionId(String recoverySessionId) {
        this.recoverySessionId = recoverySessionId;
        return this;
    }

    public GetRecoveryStatusRequest() {
        super(Constants.COMMAND.GET_RECOVERY_STATUS);
    }
}
