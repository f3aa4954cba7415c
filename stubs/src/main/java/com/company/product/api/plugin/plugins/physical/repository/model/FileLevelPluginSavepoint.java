// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.physical.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

public class FileLevelPluginSavepoint extends AbstractPluginSavepoint {
    private long sourcesSize;
    private long sourcesSizeDelta;
    private String os;

    public FileLevelPluginSavepoint setSourcesSize(long sourcesSize) {
        this.sourcesSize = sourcesSize;
        return this;
    }

    public FileLevelPluginSavepoint setSourcesSizeDelta(long sourcesSizeDelta) {
        this.sourcesSizeDelta = sourcesSizeDelta;
        return this;
    }

    public FileLevelPluginSavepoint setOs(String os) {
        this.os = os;
        return this;
    }
}
