// Stands in for the Nutanix v3 REST client's HTTP basic authentication.
package nutanix.v3.auth;

public class HttpBasicAuth implements Authentication {

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
