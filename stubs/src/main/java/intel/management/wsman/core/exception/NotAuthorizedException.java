// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.exception;

public class NotAuthorizedException extends Exception {
    public NotAuthorizedException(String message) {
        super(message);
    }
}
