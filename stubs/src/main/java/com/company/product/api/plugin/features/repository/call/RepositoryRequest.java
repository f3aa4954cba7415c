// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;

public abstract class RepositoryRequest {
    private PluginBackupRepository backupRepository;
    private ProgressListener progressListener;
    private boolean stopped;

    public PluginBackupRepository getBackupRepository() {
        return backupRepository;
    }

    public RepositoryRequest setBackupRepository(PluginBackupRepository backupRepository) {
        this.backupRepository = backupRepository;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public RepositoryRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public boolean isStopped() {
        return stopped;
    }

    public RepositoryRequest setStopped(boolean stopped) {
        this.stopped = stopped;
        return this;
    }
}
