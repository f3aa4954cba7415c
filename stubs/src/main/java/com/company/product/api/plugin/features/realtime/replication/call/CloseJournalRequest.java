// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;

public class CloseJournalRequest extends AbstractJsonRequest {
    private String host;
    private Integer port;
    private String username;
    private String password;
    private String thumbprint;
    private String vmMorId;

    public String getHost() {
        return host;
    }

    public CloseJournalRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public CloseJournalRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public CloseJournalRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public CloseJournalRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public CloseJournalRequest setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
        return this;
    }

    public String getVmMorId() {
        return vmMorId;
    }

    public CloseJournalRequest setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
        return this;
    }

    public CloseJournalRequest() {
        super(Constants.COMMAND.CLOSE_JOURNAL);
    }

    public CloseJournalRequest(String host, Integer port, String username, String password, String thumbprint, String vmMorId) {
        this();
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.thumbprint = thumbprint;
        this.vmMorId = vmMorId;
    }
}
