/*
 * Builds the answer to a host probe: whether a transporter is available and, per host, whether it
 * answered and how fast. Per-host entries are added through AddReachable and AddUnreachable, and
 * only an instance created as available gets a map. Otherwise getAvailabilityInfo returns null.
 */
package com.ralvidex.nbr.controller.job;

import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.features.transporter.model.ProbeHostsResponse;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class ProbeHostsResponseImpl implements ProbeHostsResponse {
    /**
     * Per-host result; the round-trip value serves as fitness, so a smaller value means a faster
     * host.
     */
    private class AvailabilityInfoImpl implements AvailabilityInfo {
        private String address;
        private boolean available;
        private float rtt;

        public AvailabilityInfoImpl (String address, boolean available, float rtt) {
            this.address = address;
            this.available = available;
            this.rtt = rtt;
        }

        @Override
        public boolean isAvailable () {
            return available;
        }

        @Override
        public String getAddress () {
            return address;
        }

        @Override
        public Float getFitness () {
            return rtt;
        }

        @Override
        public String toString () {
            // Prints the fitness as milliseconds with one or two decimals, followed by the
            // address, e.g. "2.5 ms (host-a)"; unreachable hosts print "not available".
            return (available) ? MessageFormat.format("{1,number,0.0#} ms ({0})", address , rtt) : "not available";
        }
    }

    private boolean available;
    private HashMap<String, AvailabilityInfo> map = null;

    public ProbeHostsResponseImpl(boolean available) {
        this.available = available;
        if(available) {
            map = new HashMap<String, AvailabilityInfo>();
        }
    }

    /**
     * The average is scaled by 0.001 to become the fitness, so avg 2500 gives 2.5; adding the same
     * host twice replaces the earlier entry.
     */
    public void AddReachable(String host, String address, long avg) {
        map.put(host, new AvailabilityInfoImpl(address, true, ((float)avg) * 0.001f));
    }

    public void AddUnreachable(String host) {
        // The host name doubles as the address, and the fitness is the largest float, the worst
        // possible value.
        map.put(host, new AvailabilityInfoImpl(host, false, Float.MAX_VALUE));
    }

    /*
     * ProbeHostsResponse
     */
    @Override
    public Map<String, AvailabilityInfo> getAvailabilityInfo () {
        // The live internal map is returned, not a copy.
        return map;
    }

    @Override
    public boolean isTransporterAvailable () {
        return available;
    }
}
