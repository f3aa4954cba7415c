// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.exception;

public class HypervException extends Exception {
    private final int result;

    public HypervException(int result, String message) {
        super(message);
        this.result = result;
    }

    public HypervException(String message, Throwable cause) {
        super(message, cause);
        this.result = -1;
    }

    public HypervException(Throwable cause) {
        this(null == cause ? null : cause.getMessage(), cause);
    }

    /** The job or method return code of the host, -1 when the failure has no code. */
    public int getResult() {
        return result;
    }
}
