// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.job.common;

import com.company.product.api.plugin.plugins.vcloud.common.Constants;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

/** Where a VM is placed: an ESX host or a virtual data center (its resource pool). */
public class TargetHostInfo extends VcloudHypervisorHostInfo {
    private String name;
    private Constants.TYPE type;
    private String uuid;

    public String getName() {
        return name;
    }

    public TargetHostInfo setName(String name) {
        this.name = name;
        return this;
    }

    public Constants.TYPE getType() {
        return type;
    }

    public TargetHostInfo setType(Constants.TYPE type) {
        this.type = type;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public TargetHostInfo setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public TargetHostInfo() {
    }

    public TargetHostInfo(String name, String host, Integer port, String username, String password, Constants.TYPE type, String uuid) {
        this.name = name;
        setHost(host);
        setPort(port);
        setUsername(username);
        setPassword(password);
        this.type = type;
        this.uuid = uuid;
    }
}
