// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.exchange.model;

public class RecipientInfo {
    private String type;
    private String address;
    private String name;

    public String getType() {
        return type;
    }

    public RecipientInfo setType(String type) {
        this.type = type;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public RecipientInfo setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getName() {
        return name;
    }

    public RecipientInfo setName(String name) {
        this.name = name;
        return this;
    }
}
