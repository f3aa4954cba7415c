// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.common;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

/** The vCenter behind a vCloud and the credentials to reach it. */
public class VcloudHypervisorHostInfo extends VmwareHypervisorHostInfo {

    public VcloudHypervisorHostInfo() {
    }

    /** The same vCenter and credentials, given as a plain host info. */
    public VcloudHypervisorHostInfo(HostInfo info) {
        setHost(info.getHost());
        setPort(info.getPort());
        setUsername(info.getUsername());
        setPassword(info.getPassword());
        setProxyTransporter(info.isProxyTransporter());
        setRemoteResolution(info.isRemoteResolution());
        setProxyHostInfo(info.getProxyHostInfo());
    }
}
