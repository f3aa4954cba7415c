// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;

public class GetJournalExtentDetailsResponse extends AbstractJsonResponse {
    private JournalExtent journalExtent;

    public JournalExtent getJournalExtent() {
        return journalExtent;
    }

    public GetJournalExtentDetailsResponse setJournalExtent(JournalExtent journalExtent) {
        this.journalExtent = journalExtent;
        return this;
    }
}
