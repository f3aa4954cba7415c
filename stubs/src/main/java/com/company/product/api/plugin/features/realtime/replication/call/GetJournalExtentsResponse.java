// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import java.util.List;

public class GetJournalExtentsResponse extends AbstractJsonResponse {
    private List<JournalExtent> journalExtentList;

    public List<JournalExtent> getJournalExtentList() {
        return journalExtentList;
    }

    public GetJournalExtentsResponse setJournalExtentList(List<JournalExtent> journalExtentList) {
        this.journalExtentList = journalExtentList;
        return this;
    }
}
