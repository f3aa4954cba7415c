// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.office365.call;

import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;

public class Office365OlrRecoveryRequest extends SessionRecoveryRequest {
    private Office365TeamsRecoveryParameters office365TeamsRecoveryParameters;
    private boolean useClientCertificate;
    private String tenantId;
    private String clientId;
    private String clientSecret;
    private byte[] clientCertificate;
    private String clientCertificatePassword;

    public Office365TeamsRecoveryParameters getOffice365TeamsRecoveryParameters() {
        return office365TeamsRecoveryParameters;
    }

    public Office365OlrRecoveryRequest setOffice365TeamsRecoveryParameters(Office365TeamsRecoveryParameters office365TeamsRecoveryParameters) {
        this.office365TeamsRecoveryParameters = office365TeamsRecoveryParameters;
        return this;
    }

    public boolean isUseClientCertificate() {
        return useClientCertificate;
    }

    public Office365OlrRecoveryRequest setUseClientCertificate(boolean useClientCertificate) {
        this.useClientCertificate = useClientCertificate;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Office365OlrRecoveryRequest setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public Office365OlrRecoveryRequest setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public Office365OlrRecoveryRequest setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public byte[] getClientCertificate() {
        return clientCertificate;
    }

    public Office365OlrRecoveryRequest setClientCertificate(byte[] clientCertificate) {
        this.clientCertificate = clientCertificate;
        return this;
    }

    public String getClientCertificatePassword() {
        return clientCertificatePassword;
    }

    public Office365OlrRecoveryRequest setClientCertificatePassword(String clientCertificatePassword) {
        this.clientCertificatePassword = clientCertificatePassword;
        return this;
    }
}
