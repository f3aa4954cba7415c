// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.service.connection;

/** The HTTP status and reason of a Proxmox API call. */
public class ProxmoxHttpResponse {
    private final int statusCode;
    private final String reason;

    public ProxmoxHttpResponse(int statusCode, String reason) {
        this.statusCode = statusCode;
        this.reason = reason;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReason() {
        return reason;
    }
}
