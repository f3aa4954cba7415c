// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;

public class GetConfigRequest extends AbstractJsonRequest {
    private String host;
    private Integer port;
    private String username;
    private String password;
    private String thumbprint;
    private String vmMorId;
    private Integer startCount;
    private Integer itemCount;
    private Integer sortAscending;

    public String getHost() {
        return host;
    }

    public GetConfigRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public GetConfigRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public GetConfigRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public GetConfigRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public GetConfigRequest setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
        return this;
    }

    public String getVmMorId() {
        return vmMorId;
    }

    public GetConfigRequest setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
        return this;
    }

    public Integer getStartCount() {
        return startCount;
    }

    public GetConfigRequest setStartCount(Integer startCount) {
        this.startCount = startCount;
        return this;
    }

    public Integer getItemCount() {
        return itemCount;
    }

    public GetConfigRequest setItemCount(Integer itemCount) {
        this.itemCount = itemCount;
        return this;
    }

    public Integer getSortAscending() {
        return sortAscending;
    }

    public GetConfigRequest setSortAscending(Integer sortAscending) {
        this.sortAscending = sortAscending;
        return this;
    }

    public GetConfigRequest() {
        super(Constants.COMMAND.GET_CONFIG);
    }
}
