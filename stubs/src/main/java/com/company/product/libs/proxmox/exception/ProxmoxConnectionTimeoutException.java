// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.exception;

/** The Proxmox API did not answer in time; the request may still have been carried out. */
public class ProxmoxConnectionTimeoutException extends Exception {
    public ProxmoxConnectionTimeoutException(String message) {
        super(message);
    }
}
