// Stand-in for the maker's worker utilities.
package com.company.util.worker;

public class DataChannelAvailabilityChecker {
    /**
     * Whether data may still arrive on the channel; a reader keeps waiting while this holds.
     */
    public boolean dataChannelCanBeReachable() {
        return true;
    }
}
