// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.job.recovery.flash;

/** The flash boot job as the director fills it. */
public class VmBootJobImpl extends VmBootJob {
}
