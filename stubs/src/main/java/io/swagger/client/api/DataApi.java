// Stands in for the Nutanix v3 data API: changed regions between two snapshot files, from the writes recorded in the in-memory inventory.
package io.swagger.client.api;

import io.swagger.client.Inventory;
import io.swagger.client.model.ChangedRegions;
import io.swagger.client.model.ChangedRegionsQuery;
import io.swagger.client.model.Region;
import io.swagger.client.model.VmSnapshotDefStatusSnapshotFileList;
import io.swagger.client.model.VmSnapshotIntentResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import nutanix.v3.ApiClient3;
import nutanix.v3.ApiException;

public class DataApi {

    private final ApiClient3 apiClient;

    public DataApi(ApiClient3 apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Regions written to the disk after the reference snapshot and up to the snapshot, from the
     * start offset on, sorted and merged where they touch. All regions fit one answer, so the
     * next offset is never set.
     */
    public ChangedRegions dataChangedRegionsPost(ChangedRegionsQuery query) throws ApiException {
        Inventory.Cluster cluster = Clusters.of(apiClient);
        String[] current = find(cluster, query.getSnapshotFilePath());
        String[] reference = find(cluster, query.getReferenceSnapshotFilePath());
        if (null == current || null == reference || !current[1].equals(reference[1])) {
            throw new ApiException(422, "Snapshot files do not belong to the same disk");
        }
        long from = cluster.snapshotGenerations.get(reference[0]);
        long to = cluster.snapshotGenerations.get(current[0]);
        long start = null == query.getStartOffset() ? 0L : query.getStartOffset();
        List<long[]> changed = new ArrayList<>();
        List<long[]> writes = cluster.writes.get(current[1]);
        if (null != writes) {
            synchronized (writes) {
                for (long[] write : writes) {
                    long end = write[0] + write[1];
                    if (write[2] > from && write[2] <= to && end > start) {
                        long offset = Math.max(write[0], start);
                        changed.add(new long[] {offset, end - offset});
                    }
                }
            }
        }
        changed.sort(Comparator.comparingLong(region -> region[0]));
        List<Region> regions = new ArrayList<>();
        Region last = null;
        for (long[] region : changed) {
            if (null != last && last.getOffset() + last.getLength() >= region[0]) {
                last.setLength(Math.max(last.getOffset() + last.getLength(), region[0] + region[1]) - last.getOffset());
                continue;
            }
            last = new Region();
            last.setOffset(region[0]);
            last.setLength(region[1]);
            regions.add(last);
        }
        ChangedRegions result = new ChangedRegions();
        result.setRegionList(regions);
        return result;
    }

    /**
     * Snapshot uuid and source vmdisk path of a snapshot file, or null.
     */
    private static String[] find(Inventory.Cluster cluster, String snapshotFilePath) {
        for (Map.Entry<String, VmSnapshotIntentResponse> snapshot : cluster.snapshots.entrySet()) {
            for (VmSnapshotDefStatusSnapshotFileList file : snapshot.getValue().getStatus().getSnapshotFileList()) {
                if (file.getSnapshotFilePath().equals(snapshotFilePath)) {
                    return new String[] {snapshot.getKey(), file.getFileToSnapshotPath()};
                }
            }
        }
        return null;
    }
}
