// Stand-in for the maker's VME client library.
package com.company.product.libs.vme.exception;

/** A manager call answered with an HTTP error: its status and the manager's message. */
public class HttpException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int status;
    private final String managerMessage;

    public HttpException(int status, String managerMessage) {
        super("HTTP " + status + (null != managerMessage ? ": " + managerMessage : ""));
        this.status = status;
        this.managerMessage = managerMessage;
    }

    public int getStatus() {
        return status;
    }

    public String getManagerMessage() {
        return managerMessage;
    }
}
