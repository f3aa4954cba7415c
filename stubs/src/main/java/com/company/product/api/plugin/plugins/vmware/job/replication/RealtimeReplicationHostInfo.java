// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.job.replication;

import com.company.product.api.plugin.misc.HostInfo;

/** Where a real-time replication service (I/O filter daemon or journal service) listens. */
public class RealtimeReplicationHostInfo extends HostInfo {

    public RealtimeReplicationHostInfo() {
    }

    public RealtimeReplicationHostInfo(String host, Integer port) {
        setHost(host);
        setPort(port);
    }
}
