// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.nas.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.List;

public class NasPluginBackupObject extends AbstractPluginBackupObject<NasPluginSavepoint> {
    private long skippedItemCount;

    @Override
    public NasPluginBackupObject setSavepoints(List<NasPluginSavepoint> savepoints) {
        super.setSavepoints(savepoints);
        return this;
    }

    public long getSkippedItemCount() {
        return skippedItemCount;
    }

    public NasPluginBackupObject setSkippedItemCount(long skippedItemCount) {
        this.skippedItemCount = skippedItemCount;
        return this;
    }
}
