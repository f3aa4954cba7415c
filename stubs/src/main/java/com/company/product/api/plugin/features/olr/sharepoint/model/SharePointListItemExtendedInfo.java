// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.sharepoint.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import com.company.product.api.plugin.features.olr.sharepoint.SharePointItem;

public class SharePointListItemExtendedInfo extends ApplicationItemExtendedInfo {
    private SharePointItem item;

    public SharePointListItemExtendedInfo(SharePointItem item) {
        this.item = item;
    }

    public SharePointItem getItem() {
        return item;
    }
}
