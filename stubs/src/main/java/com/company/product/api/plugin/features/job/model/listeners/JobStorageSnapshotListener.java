// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model.listeners;

/** Receives the snapshot that a job prepared, for the job that reads it later. */
public interface JobStorageSnapshotListener {

    void reportSnapshotInfo(String snapshotMorId, String snapshotName);
}
