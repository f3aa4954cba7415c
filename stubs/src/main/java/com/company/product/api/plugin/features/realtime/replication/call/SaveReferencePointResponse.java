// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

public class SaveReferencePointResponse extends AbstractJsonResponse {
    /** The id of the reference point saved. */
    private String refId;

    public String getRefId() {
        return refId;
    }
}
