// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.job.recovery.vm;

/** The replica recovery job as the director fills it. */
public class VmRecoveryJobImpl extends VmRecoveryJob {
}
