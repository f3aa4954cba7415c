// Stand-in for the maker's VME client library.
package com.company.product.libs.vme.exception;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/** Tells the kinds of failure of a manager call apart. */
public final class VmeFailures {

    private VmeFailures() {
    }

    /** True when the manager could not be reached or answered that it is unavailable. */
    public static boolean isManagerUnavailable(Exception ex) {
        for (Throwable cause = ex; null != cause; cause = cause.getCause()) {
            if (cause instanceof ConnectException || cause instanceof SocketTimeoutException
                    || cause instanceof UnknownHostException) {
                return true;
            }
            if (cause instanceof HttpException) {
                int status = ((HttpException) cause).getStatus();
                return 502 == status || 503 == status || 504 == status;
            }
        }
        return false;
    }
}
