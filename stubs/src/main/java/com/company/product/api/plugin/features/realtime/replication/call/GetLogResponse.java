// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

public class GetLogResponse extends AbstractJsonResponse {
    private String state;

    public String getState() {
        return state;
    }

    public GetLogResponse setState(String state) {
        this.state = state;
        return this;
    }
}
