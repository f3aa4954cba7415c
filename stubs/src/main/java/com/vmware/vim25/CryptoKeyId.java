// Stand-in for the vSphere SDK data object CryptoKeyId (a plain class).
package com.vmware.vim25;

public class CryptoKeyId extends DynamicData {
    public String keyId;

    public String getKeyId() {
        return this.keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public KeyProviderId providerId;

    public KeyProviderId getProviderId() {
        return this.providerId;
    }

    public void setProviderId(KeyProviderId providerId) {
        this.providerId = providerId;
    }
}
