// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.model;

public class PboDisk {
    private String identifier;
    private String name;
    private long capacityKb;
    private boolean isRoot;

    public PboDisk setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public PboDisk setName(String name) {
        this.name = name;
        return this;
    }

    public PboDisk setCapacityKb(long capacityKb) {
        this.capacityKb = capacityKb;
        return this;
    }

    public PboDisk setIsRoot(boolean isRoot) {
        this.isRoot = isRoot;
        return this;
    }
}
