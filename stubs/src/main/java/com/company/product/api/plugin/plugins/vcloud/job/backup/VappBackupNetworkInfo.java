// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.job.backup;

import java.util.Map;

/** The networks of a vApp that a backup records: network name to its settings. */
public class VappBackupNetworkInfo {
    private Map<String, String> networkInfo;

    public Map<String, String> getNetworkInfo() {
        return networkInfo;
    }

    public VappBackupNetworkInfo setNetworkInfo(Map<String, String> networkInfo) {
        this.networkInfo = networkInfo;
        return this;
    }
}
