// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService.HostDetector;

/** Which real-time replication service the plug-in should hand out. */
public class GetRealtimeReplicationServiceRequest {
    private String host;
    private Integer port;
    private HostDetector hostDetector;

    public String getHost() {
        return host;
    }

    public GetRealtimeReplicationServiceRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public GetRealtimeReplicationServiceRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public HostDetector getHostDetector() {
        return hostDetector;
    }

    public GetRealtimeReplicationServiceRequest setHostDetector(HostDetector hostDetector) {
        this.hostDetector = hostDetector;
        return this;
    }
}
