// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.indexing.model;

import java.util.List;

public class FileIndexingTask {
    private String uuid;
    private String srcPath;
    private List<String> excludedPaths;

    public String getUuid() {
        return uuid;
    }

    public FileIndexingTask setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public FileIndexingTask setSrcPath(String srcPath) {
        this.srcPath = srcPath;
        return this;
    }

    public List<String> getExcludedPaths() {
        return excludedPaths;
    }

    public FileIndexingTask setExcludedPaths(List<String> excludedPaths) {
        this.excludedPaths = excludedPaths;
        return this;
    }
}
