// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;

public class GetJournalRecoveryPointsRequest extends AbstractJsonRequest {

    public GetJournalRecoveryPointsRequest() {
        super(Constants.COMMAND.GET_JOURNAL_RECOVERY_POINT);
    }
}
