// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.system;

public class WsmanFault {
    private final String code;
    private final String text;

    public WsmanFault(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
