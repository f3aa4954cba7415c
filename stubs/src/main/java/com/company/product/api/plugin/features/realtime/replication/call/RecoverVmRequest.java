// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;
import java.util.Map;

public class RecoverVmRequest extends AbstractJsonRequest {
    private String host;
    private Integer port;
    private String username;
    private String password;
    private String thumbprint;
    private String vmMorId;
    private Long time;
    private String journalExtentId;
    private Map<String, String> disksMap;

    public String getHost() {
        return host;
    }

    public RecoverVmRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public RecoverVmRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public RecoverVmRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public RecoverVmRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public RecoverVmRequest setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
        return this;
    }

    public String getVmMorId() {
        return vmMorId;
    }

    public RecoverVmRequest setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
        return this;
    }

    public Long getTime() {
        return time;
    }

    public RecoverVmRequest setTime(Long time) {
        this.time = time;
        return this;
    }

    public String getJournalExtentId() {
        return journalExtentId;
    }

    public RecoverVmRequest setJournalExtentId(String journalExtentId) {
        this.journalExtentId = journalExtentId;
        return this;
    }

    public Map<String, String> getDisksMap() {
        return disksMap;
    }

    public RecoverVmRequest setDisksMap(Map<String, String> disksMap) {
        this.disksMap = disksMap;
        return this;
    }

    public RecoverVmRequest() {
        super(Constants.COMMAND.RECOVER_VM);
    }
}
