// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.model;

/** A VM configuration that the journal service recorded at a time. */
public class JournalConfig {
    private long time;
    private String config;

    public long getTime() {
        return time;
    }

    public JournalConfig setTime(long time) {
        this.time = time;
        return this;
    }

    public String getConfig() {
        return config;
    }

    public JournalConfig setConfig(String config) {
        this.config = config;
        return this;
    }
}
