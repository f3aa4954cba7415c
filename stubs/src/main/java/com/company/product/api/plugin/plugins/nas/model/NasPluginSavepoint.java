// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.nas.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

public class NasPluginSavepoint extends AbstractPluginSavepoint {
    private long sourcesSize;
    private long sourcesSizeDelta;

    public long getSourcesSize() {
        return sourcesSize;
    }

    public NasPluginSavepoint setSourcesSize(long sourcesSize) {
        this.sourcesSize = sourcesSize;
        return this;
    }

    public long getSourcesSizeDelta() {
        return sourcesSizeDelta;
    }

    public NasPluginSavepoint setSourcesSizeDelta(long sourcesSizeDelta) {
        this.sourcesSizeDelta = sourcesSizeDelta;
        return this;
    }
}
