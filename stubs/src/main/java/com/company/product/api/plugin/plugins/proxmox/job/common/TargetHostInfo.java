// Stand-in for the director's plug-in API (Proxmox plug-in).
package com.company.product.api.plugin.plugins.proxmox.job.common;

import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;

/** The Proxmox node that a flash boot targets. */
public class TargetHostInfo extends ProxmoxHypervisorHostInfo {
}
