// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;

public interface SupportsDirectConnectProxyTransporterInfo {
    TransporterHostProxyInfo getTransporterHostProxyInfo();
}
