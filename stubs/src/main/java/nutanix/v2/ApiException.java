// Stands in for the Nutanix v2 REST client's ApiException: an HTTP status code and message from a failed call.
package nutanix.v2;

public class ApiException extends Exception {

    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
