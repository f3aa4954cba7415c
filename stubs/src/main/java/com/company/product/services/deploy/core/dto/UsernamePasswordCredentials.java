// Stand-in for the maker's SSH deploy service.
package com.company.product.services.deploy.core.dto;

/** A user and its password. */
public class UsernamePasswordCredentials extends EntranceCredentials {
    private final String password;

    public UsernamePasswordCredentials(String username, String password) {
        super(username);
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
