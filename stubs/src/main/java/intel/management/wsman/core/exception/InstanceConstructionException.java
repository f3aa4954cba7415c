// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.exception;

public class InstanceConstructionException extends Exception {
    public InstanceConstructionException(String message) {
        super(message);
    }
}
