// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.hyperv.common;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;

/** A Hyper-V host or cluster and the credentials to reach it. */
public class HypervHypervisorHostInfo extends HostInfo implements TargetHostInfo {
    private Constants.TYPE type = Constants.TYPE.HOST;
    private String version;

    public Constants.TYPE getType() {
        return type;
    }

    public void setType(Constants.TYPE type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** The proxy of a Hyper-V host is a Transporter. */
    @Override
    public TransporterHostInfo getProxyHostInfo() {
        return super.getProxyHostInfo();
    }
}
