// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.common;

import com.company.product.api.plugin.misc.HostInfo;

/** The vCenter behind a vCloud and the credentials to reach it. */
public class VcloudHypervisorHostInfo extends HostInfo {
}
