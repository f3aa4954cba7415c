// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

public class CompareMonitoredSnapshotResponse extends AbstractJsonResponse {
}
