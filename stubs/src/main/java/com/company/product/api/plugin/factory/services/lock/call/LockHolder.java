// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.lock.call;

/** A lock that was taken: its name and the token that releases it. */
public class LockHolder {
    private final String name;
    private final String token;

    public LockHolder(String name, String token) {
        this.name = name;
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }
}
