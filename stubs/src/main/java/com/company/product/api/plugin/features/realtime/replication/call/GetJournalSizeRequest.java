// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;

public class GetJournalSizeRequest extends AbstractJsonRequest {

    public GetJournalSizeRequest() {
        super(Constants.COMMAND.GET_JOURNAL_SIZE);
    }
}
