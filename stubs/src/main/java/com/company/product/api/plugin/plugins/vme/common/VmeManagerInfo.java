// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vme.common;

/** The VME manager (its REST API) and the credentials to reach it. */
public class VmeManagerInfo {
    private String host;
    private Integer port;
    private String username;
    private String password;

    public String getHost() {
        return host;
    }

    public VmeManagerInfo setHost(String host) {
        this.host = host;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public VmeManagerInfo setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public VmeManagerInfo setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public VmeManagerInfo setPassword(String password) {
        this.password = password;
        return this;
    }
}
