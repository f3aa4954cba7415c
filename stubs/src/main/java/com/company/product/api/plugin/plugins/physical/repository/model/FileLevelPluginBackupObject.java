// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.physical.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import java.util.List;

public class FileLevelPluginBackupObject extends AbstractPluginBackupObject<FileLevelPluginSavepoint> {
    private long skippedItemCount;

    @Override
    public FileLevelPluginBackupObject setSavepoints(List<FileLevelPluginSavepoint> savepoints) {
        super.setSavepoints(savepoints);
        return this;
    }

    public FileLevelPluginBackupObject setSkippedItemCount(long skippedItemCount) {
        this.skippedItemCount = skippedItemCount;
        return this;
    }
}
