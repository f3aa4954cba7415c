// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.misc;

public class GenericException extends Exception {
    public GenericException() {
        super();
    }

    public GenericException(String message) {
        super(message);
    }

    public GenericException(Throwable cause) {
        super(cause);
    }

    public GenericException(String message, Throwable cause) {
        super(message, cause);
    }
}
