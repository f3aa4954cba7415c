// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

public class GetJournalSizeResponse extends AbstractJsonResponse {
    /** The bytes that the journal holds. */
    private long journalSize;

    public long getJournalSize() {
        return journalSize;
    }
}
