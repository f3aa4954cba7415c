// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model;

import com.company.product.api.plugin.features.job.JobConstants;

/** A job that says how the Transporter reaches the VM's disks. */
public interface SupportsTransportMode {
    JobConstants.TRANSPORT_MODE getTransportMode();
}
