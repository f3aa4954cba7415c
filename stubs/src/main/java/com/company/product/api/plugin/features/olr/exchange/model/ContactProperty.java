// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.exchange.model;

public class ContactProperty {
    private String type;
    private String value;

    public String getType() {
        return type;
    }

    public ContactProperty setType(String type) {
        this.type = type;
        return this;
    }

    public String getValue() {
        return value;
    }

    public ContactProperty setValue(String value) {
        this.value = value;
        return this;
    }
}
