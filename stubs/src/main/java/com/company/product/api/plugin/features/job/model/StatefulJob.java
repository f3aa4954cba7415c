// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model;

public class StatefulJob extends Job {
    private byte[] customState;

    public byte[] getCustomState() {
        return customState;
    }

    public void setCustomState(byte[] customState) {
        this.customState = customState;
    }
}
