// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;

public class SaveReferencePointRequest extends AbstractJsonRequest {

    public SaveReferencePointRequest() {
        super(Constants.COMMAND.SAVE_REFERENCE_POINT);
    }
}
