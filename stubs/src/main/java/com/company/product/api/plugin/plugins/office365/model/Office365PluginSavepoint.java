// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.office365.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

public class Office365PluginSavepoint extends AbstractPluginSavepoint {
    private String originalId;
    private String statistics;

    public String getOriginalId() {
        return originalId;
    }

    public Office365PluginSavepoint setOriginalId(String originalId) {
        this.originalId = originalId;
        return this;
    }

    public String getStatistics() {
        return statistics;
    }

    public Office365PluginSavepoint setStatistics(String statistics) {
        this.statistics = statistics;
        return this;
    }
}
