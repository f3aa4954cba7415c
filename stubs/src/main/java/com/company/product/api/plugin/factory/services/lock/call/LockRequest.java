// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.lock.call;

public class LockRequest {
    private final String name;

    public LockRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
