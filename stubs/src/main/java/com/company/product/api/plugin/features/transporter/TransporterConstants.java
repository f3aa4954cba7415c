// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.transporter;

public final class TransporterConstants {
    public enum LOGGING_LEVEL {
        NORMAL, DEBUG
    }

    public enum TRANSPORTER_CONNECTION_ERROR {
        CA_CERTIFICATE_ABSENT, CERTIFICATE_CHAIN_FORGED, CERTIFICATE_CHANGED, CERTIFICATE_EXPIRED, CERTIFICATE_FORGED, CERTIFICATE_NOT_YET_VALID, CONNECTION_NOT_SECURE, CONNECTION_REFUSED, HOST_NO_ROUTE, HOST_UNREACHABLE, RESPONSE_ABSENT
    }

    private TransporterConstants() {
    }
}
