// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.repository.model.PluginFolder;

public class FlrExportRequest extends FlrDownloadRequest {
    private PluginFolder folder;
    private boolean rawMode;
    private String resultingFilename;

    public PluginFolder getFolder() {
        return folder;
    }

    public FlrExportRequest setFolder(PluginFolder folder) {
        this.folder = folder;
        return this;
    }

    public boolean isRawMode() {
        return rawMode;
    }

    public FlrExportRequest setRawMode(boolean rawMode) {
        this.rawMode = rawMode;
        return this;
    }

    public String getResultingFilename() {
        return resultingFilename;
    }

    public FlrExportRequest setResultingFilename(String resultingFilename) {
        this.resultingFilename = resultingFilename;
        return this;
    }
}
