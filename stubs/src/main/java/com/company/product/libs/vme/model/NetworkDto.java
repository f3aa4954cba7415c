// Stand-in for the maker's VME client library.
package com.company.product.libs.vme.model;

import java.util.Map;

/** A network of the manager: its address range, DHCP and IP pool. */
public class NetworkDto {
    private Long id;
    private String name;
    private String cidr;
    private Boolean dhcpServer;
    private Boolean allowStaticOverride;
    private Map<String, Object> pool;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCidr() {
        return cidr;
    }

    public void setCidr(String cidr) {
        this.cidr = cidr;
    }

    public Boolean getDhcpServer() {
        return dhcpServer;
    }

    public void setDhcpServer(Boolean dhcpServer) {
        this.dhcpServer = dhcpServer;
    }

    public Boolean getAllowStaticOverride() {
        return allowStaticOverride;
    }

    public void setAllowStaticOverride(Boolean allowStaticOverride) {
        this.allowStaticOverride = allowStaticOverride;
    }

    public Map<String, Object> getPool() {
        return pool;
    }

    public void setPool(Map<String, Object> pool) {
        this.pool = pool;
    }
}
