// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.model.JournalConfig;
import java.util.List;

public class GetConfigResponse extends AbstractJsonResponse {
    private JournalConfig config;
    private List<JournalConfig> configList;
    private int totalCount;

    public JournalConfig getConfig() {
        return config;
    }

    public GetConfigResponse setConfig(JournalConfig config) {
        this.config = config;
        return this;
    }

    public List<JournalConfig> getConfigList() {
        return configList;
    }

    public GetConfigResponse setConfigList(List<JournalConfig> configList) {
        this.configList = configList;
        return this;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public GetConfigResponse setTotalCount(int totalCount) {
        this.totalCount = totalCount;
        return this;
    }
}
