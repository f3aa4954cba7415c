// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.msad.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;

import java.util.List;

public class ItemExtendedInfo extends ApplicationItemExtendedInfo {
    private List<Property> properties;

    public ItemExtendedInfo(List<Property> properties) {
        this.properties = properties;
    }

    public List<Property> getProperties() {
        return properties;
    }
}
