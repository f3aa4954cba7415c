// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.msad.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

public class MsAdItem extends ApplicationItem {
    public enum TYPE {
        DOMAIN, OU, GROUP, USER, COMPUTER, CONTACT, SHARED_FOLDER, PRINTER, SITE_CONTAINER, SITE, SUBNET_CONTAINER, SUBNET,
        SITE_LINK, EX_CONTAINER, EX_OBJECT
    }

    private TYPE type;
    private String typeText;
    private String description;

    public MsAdItem(String id, TYPE type, String typeText, String label, String description) {
        super(id, label);
        this.type = type;
        this.typeText = typeText;
        this.description = description;
    }

    public TYPE getType() {
        return type;
    }

    public String getTypeText() {
        return typeText;
    }

    public String getDescription() {
        return description;
    }
}
