// Stand-in for the director's plug-in API (Proxmox plug-in).
package com.company.product.api.plugin.plugins.proxmox.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/** Outcome of a replica recovery. */
public interface VmRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {
}
