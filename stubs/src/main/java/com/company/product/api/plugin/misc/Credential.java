// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.misc;

import java.util.List;

public class Credential {
    private List<String> hosts;

    /** The guest addresses that these credentials log in to. */
    public List<String> getHosts() {
        return hosts;
    }

    public Credential setHosts(List<String> hosts) {
        this.hosts = hosts;
        return this;
    }

    private String username;
    private String password;
    private String keyPassword;
    private char[] privateKey;
    private boolean useCertificate;
    private byte[] certificate;
    private String certificatePassword;

    public String getUsername() {
        return username;
    }

    public Credential setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Credential setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public Credential setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
        return this;
    }

    public char[] getPrivateKey() {
        return privateKey;
    }

    public Credential setPrivateKey(char[] privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    public boolean isUseCertificate() {
        return useCertificate;
    }

    public Credential setUseCertificate(boolean useCertificate) {
        this.useCertificate = useCertificate;
        return this;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public Credential setCertificate(byte[] certificate) {
        this.certificate = certificate;
        return this;
    }

    public String getCertificatePassword() {
        return certificatePassword;
    }

    public Credential setCertificatePassword(String certificatePassword) {
        this.certificatePassword = certificatePassword;
        return this;
    }
}
