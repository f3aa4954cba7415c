// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.exception;

public class LookupDeadlineExpiredException extends HypervException {
    public LookupDeadlineExpiredException(String message) {
        super(-1, message);
    }

    /** True when the failure, or one of its causes, is an expired lookup deadline. */
    public static boolean isExpiry(Throwable failure) {
        for (Throwable t = failure; null != t; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof LookupDeadlineExpiredException) {
                return true;
            }
        }
        return false;
    }
}
