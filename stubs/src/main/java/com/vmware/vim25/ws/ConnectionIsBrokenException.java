// Stand-in for the vSphere SDK exception that reports a broken connection to the server.
package com.vmware.vim25.ws;

public class ConnectionIsBrokenException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConnectionIsBrokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
