// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.volatiles;

import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;

/** A plug-in that removes the volatile objects (snapshots, disks, VMs ...) its jobs left behind. */
public interface SupportsVolatileObjectProcessing {
    void remove(RemoveVolatileObjectRequest request) throws GenericException;
}
