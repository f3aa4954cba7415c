// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.model;

public abstract class ApplicationItem {
    private String id;
    private String name;

    protected ApplicationItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
