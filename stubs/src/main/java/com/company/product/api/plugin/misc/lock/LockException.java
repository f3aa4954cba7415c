// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.misc.lock;

public class LockException extends Exception {
    public LockException(String message) {
        super(message);
    }

    public LockException(String message, Throwable cause) {
        super(message, cause);
    }
}
