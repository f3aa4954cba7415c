// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.job.common;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

/** Where a VM is placed: an ESX host, cluster or resource pool, with its datacenter. */
public class TargetHostInfo extends VmwareHypervisorHostInfo {
    private String name;
    private Constants.TYPE type;
    private String uuid;
    private String datacenterUuid;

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

    public String getDatacenterUuid() {
        return datacenterUuid;
    }

    public TargetHostInfo setDatacenterUuid(String datacenterUuid) {
        this.datacenterUuid = datacenterUuid;
        return this;
    }

    public TargetHostInfo() {
    }

    public TargetHostInfo(String name, String host, Integer port, String username, String password, Constants.TYPE type,
            String uuid, String datacenterUuid, TransporterHostInfo proxyHostInfo) {
        this.name = name;
        setHost(host);
        setPort(port);
        setUsername(username);
        setPassword(password);
        this.type = type;
        this.uuid = uuid;
        this.datacenterUuid = datacenterUuid;
        setProxyHostInfo(proxyHostInfo);
    }
}
