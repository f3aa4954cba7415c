// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;

public class PingRequest extends AbstractJsonRequest {
    private String host;
    private Integer port;

    public String getHost() {
        return host;
    }

    public PingRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public PingRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public PingRequest() {
        super(Constants.COMMAND.PING);
    }

    public PingRequest(RealtimeReplicationHostInfo hostInfo) {
        this();
        this.host = hostInfo.getHost();
        this.port = hostInfo.getPort();
    }
}
