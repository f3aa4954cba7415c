// Stand-in for the maker's SSH deploy service.
package com.company.product.services.deploy.core.dto;

/** Credentials to log in to a host: a user with a password or with a private key. */
public abstract class EntranceCredentials {
    private final String username;

    protected EntranceCredentials(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
