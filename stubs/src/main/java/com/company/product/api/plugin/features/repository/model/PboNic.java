// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.model;

public class PboNic {
    private String identifier;
    private String name;
    private String privateIp;

    public PboNic setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public PboNic setName(String name) {
        this.name = name;
        return this;
    }

    public PboNic setPrivateIp(String privateIp) {
        this.privateIp = privateIp;
        return this;
    }
}
