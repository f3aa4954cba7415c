// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

public class GetJournalRecoveryPointResponse extends AbstractJsonResponse {
    /** The reference points the journal can recover to, oldest first. */
    private java.util.List<String> recoveryPointList;

    public java.util.List<String> getRecoveryPointList() {
        return recoveryPointList;
    }
}
