// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.onedrive;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

public class Drive extends ApplicationItem {
    public Drive(String id, String name) {
        super(id, name);
    }
}
