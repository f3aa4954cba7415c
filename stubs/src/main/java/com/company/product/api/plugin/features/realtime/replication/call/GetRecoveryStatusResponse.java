// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

public class GetRecoveryStatusResponse extends AbstractJsonResponse {
    private String state;

    public String getState() {
        return state;
    }

    public GetRecoveryStatusResponse setState(String state) {
        this.state = state;
        return this;
    }
}
