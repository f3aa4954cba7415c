// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.hyperv.job.common;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.common.Constants;

public interface TargetHostInfo {
    String getHost();

    Integer getPort();

    String getUsername();

    String getPassword();

    /** HOST or CLUSTER. */
    Constants.TYPE getType();

    /** The host's virtualization namespace version, such as "virtualization/v2.2016". */
    String getVersion();

    /** The Transporter that relays the requests to the host, null when it is reached directly. */
    TransporterHostInfo getProxyHostInfo();
}
