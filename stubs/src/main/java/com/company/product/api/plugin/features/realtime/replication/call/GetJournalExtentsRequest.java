// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;

public class GetJournalExtentsRequest extends AbstractJsonRequest {
    private String host;
    private Integer port;
    private String username;
    private String password;
    private String thumbprint;
    private String morId;

    public String getHost() {
        return host;
    }

    public GetJournalExtentsRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public GetJournalExtentsRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public GetJournalExtentsRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public GetJournalExtentsRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public GetJournalExtentsRequest setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
        return this;
    }

    public String getMorId() {
        return morId;
    }

    public GetJournalExtentsRequest setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    public GetJournalExtentsRequest() {
        super(Constants.COMMAND.GET_JOURNAL_EXTENTS);
    }
}
