// Stand-in for the maker's VME client library.
package com.company.product.libs.vme.model;

/** A port mapping of an instance container. */
public class ContainerPortDto {
    private String internal;
    private String displayName;
    private Boolean loadBalance;
    private String loadBalanceProtocol;

    public String getInternal() {
        return internal;
    }

    public void setInternal(String internal) {
        this.internal = internal;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Boolean getLoadBalance() {
        return loadBalance;
    }

    public void setLoadBalance(Boolean loadBalance) {
        this.loadBalance = loadBalance;
    }

    public String getLoadBalanceProtocol() {
        return loadBalanceProtocol;
    }

    public void setLoadBalanceProtocol(String loadBalanceProtocol) {
        this.loadBalanceProtocol = loadBalanceProtocol;
    }
}
