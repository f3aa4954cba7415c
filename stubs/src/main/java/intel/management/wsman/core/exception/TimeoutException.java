// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.exception;

public class TimeoutException extends Exception {
    public TimeoutException(String message) {
        super(message);
    }
}
