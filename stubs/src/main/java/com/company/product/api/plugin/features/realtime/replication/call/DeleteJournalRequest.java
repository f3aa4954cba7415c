// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;

public class DeleteJournalRequest extends AbstractJsonRequest {
    private String host;
    private Integer port;
    private String username;
    private String password;
    private String thumbprint;
    private String vmMorId;

    public String getHost() {
        return host;
    }

    public DeleteJournalRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public DeleteJournalRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public DeleteJournalRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public DeleteJournalRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public DeleteJournalRequest setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
        return this;
    }

    public String getVmMorId() {
        return vmMorId;
    }

    public DeleteJournalRequest setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
        return this;
    }

    public DeleteJournalRequest() {
        super(Constants.COMMAND.DELETE_JOURNAL);
    }

    public DeleteJournalRequest(String host, Integer port, String username, String password, String thumbprint, String vmMorId) {
        this();
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.thumbprint = thumbprint;
        this.vmMorId = vmMorId;
    }
}
