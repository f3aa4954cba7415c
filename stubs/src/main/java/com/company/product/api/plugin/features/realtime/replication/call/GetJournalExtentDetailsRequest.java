// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;

public class GetJournalExtentDetailsRequest extends AbstractJsonRequest {
    private String host;
    private Integer port;
    private String username;
    private String password;
    private String thumbprint;
    private String morId;
    private String journalExtentId;

    public String getHost() {
        return host;
    }

    public GetJournalExtentDetailsRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public GetJournalExtentDetailsRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public GetJournalExtentDetailsRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public GetJournalExtentDetailsRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public GetJournalExtentDetailsRequest setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
        return this;
    }

    public String getMorId() {
        return morId;
    }

    public GetJournalExtentDetailsRequest setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    public String getJournalExtentId() {
        return journalExtentId;
    }

    public GetJournalExtentDetailsRequest setJournalExtentId(String journalExtentId) {
        this.journalExtentId = journalExtentId;
        return this;
    }

    public GetJournalExtentDetailsRequest() {
        super(Constants.COMMAND.GET_JOURNAL_EXTENT_DETAILS);
    }
}
