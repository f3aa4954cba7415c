// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.transporter.model;

public interface AvailabilityInfo {
    boolean isAvailable();

    String getAddress();

    Float getFitness();
}
