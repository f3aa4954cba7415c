// Stand-in for the maker's VME client library.
package com.company.product.libs.vme.proxy;

/** The transporter through which the manager's API is reached. */
public class ProxyTransporterHostInfo {
    private final String host;
    private final Integer port;

    public ProxyTransporterHostInfo(String host, Integer port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }
}
