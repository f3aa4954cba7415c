// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication;

import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonRequest;
import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;

/** A real-time replication service: the I/O filter daemon on the source host or the journal service on the target. */
public interface RealtimeReplicationService {

    /** Finds the host that a service moved to, null when it is unknown. */
    interface HostDetector {
        String detectNewHost();
    }

    <T extends AbstractJsonResponse> T sendRequest(AbstractJsonRequest request);

    <T extends AbstractJsonResponse> T sendRequestToCleanup(AbstractJsonRequest request);

    GetJournalExtentsResponse getJournalExtents(GetJournalExtentsRequest request) throws Exception;

    boolean checkSlotRemains(VmwareTransporterHostInfo vmwareTransporterHostInfo, int quantityDisksNeedToAdd) throws Exception;
}
