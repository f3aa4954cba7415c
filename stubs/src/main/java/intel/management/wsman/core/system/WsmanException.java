// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.system;

public class WsmanException extends Exception {
    /** Fault code of a request for a resource that does not exist (0x80338000). */
    public static final String NOT_FOUND = "2150858752";

    private final WsmanFault fault;

    public WsmanException(WsmanFault fault) {
        super(null == fault ? null : fault.getText());
        this.fault = fault;
    }

    public WsmanException(String message, Throwable cause) {
        super(message, cause);
        this.fault = null;
    }

    public WsmanFault getFault() {
        return fault;
    }

    public String getFaultText() {
        return null == fault ? getMessage() : fault.getText();
    }
}
