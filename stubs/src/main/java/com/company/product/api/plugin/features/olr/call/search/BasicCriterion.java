// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.call.search;

public class BasicCriterion extends SearchCriterion {
    private Object value;

    public Object getValue() {
        return value;
    }

    public BasicCriterion setValue(Object value) {
        this.value = value;
        return this;
    }
}
