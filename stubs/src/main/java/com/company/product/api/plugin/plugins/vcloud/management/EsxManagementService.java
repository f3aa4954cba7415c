// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.management;

import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.plugins.vcloud.management.call.*;

/** Management calls on ESX hosts: VMs, snapshots, networks and what a host supports. */
public interface EsxManagementService extends SupportsVolatileObjectProcessing {

    DestroyVmResponse destroyVm(DestroyVmRequest request);

    PowerOffVmResponse powerOffVm(PowerOffVmRequest request);

    PowerOnVmResponse powerOnVm(PowerOnVmRequest request);

    CheckSshResponse checkSshSupport(CheckSshRequest request);

    CheckVddkResponse checkVddkSupport(CheckVddkRequest request);

    CreateVmSnapshotResponse createVmSnapshot(CreateVmSnapshotRequest request);

    RevertVmFromSnapshotResponse revertVmFromSnapshot(RevertVmFromSnapshotRequest request);

    DestroySnapshotResponse destroySnapshot(DestroySnapshotRequest request);

    CreateNetworkResponse createNetwork(CreateNetworkRequest request);

    DestroyNetworkResponse destroyNetwork(DestroyNetworkRequest request);
}
