// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;

public class DeleteJournalExtentRequest extends AbstractJsonRequest {
    private String host;
    private Integer port;
    private String username;
    private String password;
    private String thumbprint;
    private String vmMorId;
    private String journalExtentId;

    public String getHost() {
        return host;
    }

    public DeleteJournalExtentRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public DeleteJournalExtentRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public DeleteJournalExtentRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public DeleteJournalExtentRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public DeleteJournalExtentRequest setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
        return this;
    }

    public String getVmMorId() {
        return vmMorId;
    }

    public DeleteJournalExtentRequest setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
        return this;
    }

    public String getJournalExtentId() {
        return journalExtentId;
    }

    public DeleteJournalExtentRequest setJournalExtentId(String journalExtentId) {
        this.journalExtentId = journalExtentId;
        return this;
    }

    public DeleteJournalExtentRequest() {
        super(Constants.COMMAND.DELETE_JOURNAL_EXTENT);
    }
}
