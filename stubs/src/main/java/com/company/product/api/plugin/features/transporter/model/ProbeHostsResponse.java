// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.transporter.model;

import java.util.Map;

public interface ProbeHostsResponse {
    Map<String, AvailabilityInfo> getAvailabilityInfo();

    boolean isTransporterAvailable();
}
