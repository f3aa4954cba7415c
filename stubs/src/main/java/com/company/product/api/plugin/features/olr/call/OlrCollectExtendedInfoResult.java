// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;

public class OlrCollectExtendedInfoResult {
    private ApplicationItemExtendedInfo info;

    public OlrCollectExtendedInfoResult(ApplicationItemExtendedInfo info) {
        this.info = info;
    }

    public ApplicationItemExtendedInfo getInfo() {
        return info;
    }
}
