// Stands in for the Nutanix v3 REST client: keeps the endpoint, timeouts and credentials that the API classes use.
package nutanix.v3;

import java.util.HashMap;
import java.util.Map;

import nutanix.v3.auth.Authentication;

public class ApiClient3 {

    private String basePath;
    private int connectTimeout;
    private int readTimeout;
    private int writeTimeout;
    private boolean verifyingSsl = true;
    private final Map<String, Authentication> authentications = new HashMap<>();

    public String getBasePath() {
        return basePath;
    }

    public ApiClient3 setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    public ApiClient3 setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public ApiClient3 setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public ApiClient3 setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
        return this;
    }

    public ApiClient3 setVerifyingSsl(boolean verifyingSsl) {
        this.verifyingSsl = verifyingSsl;
        return this;
    }

    public Map<String, Authentication> getAuthentications() {
        return authentications;
    }
}
