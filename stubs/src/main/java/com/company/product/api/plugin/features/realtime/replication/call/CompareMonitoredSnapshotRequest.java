// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;
import java.util.List;

public class CompareMonitoredSnapshotRequest extends AbstractJsonRequest {
    private String sessionId;
    private List<String> baseDiskPaths;
    private List<String> snapshotDiskPaths;

    public String getSessionId() {
        return sessionId;
    }

    public CompareMonitoredSnapshotRequest setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public List<String> getBaseDiskPaths() {
        return baseDiskPaths;
    }

    public CompareMonitoredSnapshotRequest setBaseDiskPaths(List<String> baseDiskPaths) {
        this.baseDiskPaths = baseDiskPaths;
        return this;
    }

    public List<String> getSnapshotDiskPaths() {
        return snapshotDiskPaths;
    }

    public CompareMonitoredSnapshotRequest setSnapshotDiskPaths(List<String> snapshotDiskPaths) {
        this.snapshotDiskPaths = snapshotDiskPaths;
        return this;
    }

    public CompareMonitoredSnapshotRequest() {
        super(Constants.COMMAND.COMPARE_MONITOR_SNAPSHOT);
    }

    public CompareMonitoredSnapshotRequest(String sessionId, List<String> baseDiskPaths, List<String> snapshotDiskPaths) {
        this();
        this.sessionId = sessionId;
        this.baseDiskPaths = baseDiskPaths;
        this.snapshotDiskPaths = snapshotDiskPaths;
    }
}
