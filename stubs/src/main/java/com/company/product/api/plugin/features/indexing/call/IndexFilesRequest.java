// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.indexing.call;

import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import java.util.List;

public class IndexFilesRequest {
    private TransporterHostInfo hostInfo;
    private List<FileIndexingTask> fileIndexingTasks;
    private FileIndexingProgressListener listener;
    private JobStopListener stopListener;

    public TransporterHostInfo getHostInfo() {
        return hostInfo;
    }

    public IndexFilesRequest setHostInfo(TransporterHostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public List<FileIndexingTask> getFileIndexingTasks() {
        return fileIndexingTasks;
    }

    public IndexFilesRequest setFileIndexingTasks(List<FileIndexingTask> fileIndexingTasks) {
        this.fileIndexingTasks = fileIndexingTasks;
        return this;
    }

    public FileIndexingProgressListener getListener() {
        return listener;
    }

    public IndexFilesRequest setListener(FileIndexingProgressListener listener) {
        this.listener = listener;
        return this;
    }

    public JobStopListener getStopListener() {
        return stopListener;
    }

    public IndexFilesRequest setStopListener(JobStopListener stopListener) {
        this.stopListener = stopListener;
        return this;
    }
}
