// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.job.backup;

/** A storage snapshot of the datastore that a backup reads instead of a VM snapshot. */
public class StorageSnapshotInfo {
    private String snapshotName;
    private String snapshotMorId;
    private String snapshotDatastore;
    private String originalDatastore;
    private Boolean firstRun;

    public String getSnapshotName() {
        return snapshotName;
    }

    public StorageSnapshotInfo setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
        return this;
    }

    public String getSnapshotMorId() {
        return snapshotMorId;
    }

    public StorageSnapshotInfo setSnapshotMorId(String snapshotMorId) {
        this.snapshotMorId = snapshotMorId;
        return this;
    }

    public String getSnapshotDatastore() {
        return snapshotDatastore;
    }

    public StorageSnapshotInfo setSnapshotDatastore(String snapshotDatastore) {
        this.snapshotDatastore = snapshotDatastore;
        return this;
    }

    public String getOriginalDatastore() {
        return originalDatastore;
    }

    public StorageSnapshotInfo setOriginalDatastore(String originalDatastore) {
        this.originalDatastore = originalDatastore;
        return this;
    }

    public Boolean getFirstRun() {
        return firstRun;
    }

    public StorageSnapshotInfo setFirstRun(Boolean firstRun) {
        this.firstRun = firstRun;
        return this;
    }
}
