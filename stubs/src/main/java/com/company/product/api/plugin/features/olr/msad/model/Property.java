// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.msad.model;

public class Property {
    private String label;
    private String value;

    public Property(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
