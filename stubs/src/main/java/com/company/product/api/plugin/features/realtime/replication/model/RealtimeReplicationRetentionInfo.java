// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.model;

/** How much history a real-time replication keeps, and the recovery point objective. */
public class RealtimeReplicationRetentionInfo {
    private Integer rpo;
    private Integer journalHistoryLimit;
    private Long journalSizeLimit;
    private Long sourceCacheDataLimit;

    public Integer getRpo() {
        return rpo;
    }

    public RealtimeReplicationRetentionInfo setRpo(Integer rpo) {
        this.rpo = rpo;
        return this;
    }

    public Integer getJournalHistoryLimit() {
        return journalHistoryLimit;
    }

    public RealtimeReplicationRetentionInfo setJournalHistoryLimit(Integer journalHistoryLimit) {
        this.journalHistoryLimit = journalHistoryLimit;
        return this;
    }

    public Long getJournalSizeLimit() {
        return journalSizeLimit;
    }

    public RealtimeReplicationRetentionInfo setJournalSizeLimit(Long journalSizeLimit) {
        this.journalSizeLimit = journalSizeLimit;
        return this;
    }

    public Long getSourceCacheDataLimit() {
        return sourceCacheDataLimit;
    }

    public RealtimeReplicationRetentionInfo setSourceCacheDataLimit(Long sourceCacheDataLimit) {
        this.sourceCacheDataLimit = sourceCacheDataLimit;
        return this;
    }
}
