// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.exception;

/** The requested VM, snapshot or storage does not exist. */
public class ProxmoxNotFoundException extends Exception {
    public ProxmoxNotFoundException(String message) {
        super(message);
    }
}
