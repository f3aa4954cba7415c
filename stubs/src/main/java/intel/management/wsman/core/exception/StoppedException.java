// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.exception;

public class StoppedException extends Exception {
    public StoppedException(String message) {
        super(message);
    }
}
