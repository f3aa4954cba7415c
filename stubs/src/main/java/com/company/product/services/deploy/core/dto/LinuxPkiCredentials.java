// Stand-in for the maker's SSH deploy service.
package com.company.product.services.deploy.core.dto;

/** A user with its private key (PEM text) and the key's passphrase. */
public class LinuxPkiCredentials extends EntranceCredentials {
    private final String privateKey;
    private final String passphrase;

    public LinuxPkiCredentials(String privateKey, String username, String passphrase) {
        super(username);
        this.privateKey = privateKey;
        this.passphrase = passphrase;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPassphrase() {
        return passphrase;
    }
}
