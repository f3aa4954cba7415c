// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;

import java.security.cert.X509Certificate;

public class ProbeTransporterResponse {
    private final String uuid;
    private final boolean available;
    private final TransporterConstants.TRANSPORTER_CONNECTION_ERROR error;
    private final String biosUuid;
    private final String version;
    private final String fingerprint;
    private final CapabilityInfo capabilityInfo;
    private final X509Certificate certificate;
    private String responseDetails;
    private final String javaTransporterVersion;

    public ProbeTransporterResponse(String uuid, boolean available, TransporterConstants.TRANSPORTER_CONNECTION_ERROR error,
            String biosUuid, String version, String fingerprint, CapabilityInfo capabilityInfo, X509Certificate certificate,
            String responseDetails, String javaTransporterVersion) {
        this.uuid = uuid;
        this.available = available;
        this.error = error;
        this.biosUuid = biosUuid;
        this.version = version;
        this.fingerprint = fingerprint;
        this.capabilityInfo = capabilityInfo;
        this.certificate = certificate;
        this.responseDetails = responseDetails;
        this.javaTransporterVersion = javaTransporterVersion;
    }

    public ProbeTransporterResponse(TransporterConstants.TRANSPORTER_CONNECTION_ERROR error, X509Certificate certificate) {
        this(null, false, error, null, null, null, null, certificate, null, null);
    }

    public ProbeTransporterResponse(TransporterConstants.TRANSPORTER_CONNECTION_ERROR error) {
        this(error, null);
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isAvailable() {
        return available;
    }

    public TransporterConstants.TRANSPORTER_CONNECTION_ERROR getError() {
        return error;
    }

    public String getBiosUuid() {
        return biosUuid;
    }

    public String getVersion() {
        return version;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public CapabilityInfo getCapabilityInfo() {
        return capabilityInfo;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public String getResponseDetails() {
        return responseDetails;
    }

    public ProbeTransporterResponse setResponseDetails(String responseDetails) {
        this.responseDetails = responseDetails;
        return this;
    }

    public String getJavaTransporterVersion() {
        return javaTransporterVersion;
    }
}
