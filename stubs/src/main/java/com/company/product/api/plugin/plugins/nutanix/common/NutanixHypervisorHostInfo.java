// Stand-in for the director's plug-in API (Nutanix plug-in).
package com.company.product.api.plugin.plugins.nutanix.common;

import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.misc.HostInfo;

/** A Nutanix cluster (Prism) endpoint: host, port and credentials. */
public class NutanixHypervisorHostInfo extends HostInfo implements EndpointInfo {
}
