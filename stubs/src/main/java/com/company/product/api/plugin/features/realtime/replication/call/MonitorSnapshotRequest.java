// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import java.util.List;

public class MonitorSnapshotRequest extends AbstractJsonRequest {
    private String host;
    private Integer port;
    private String username;
    private String password;
    private String thumbprint;
    private String journalServiceHost;
    private Integer journalServicePort;
    private String vmMorId;
    private List<String> baseDiskPairs;
    private Integer journalHistoryLimit;
    private Long journalSizeLimit;
    private Long sourceCacheDataLimit;
    private Integer rpo;
    private Integer retryCount;
    private Integer retryDelay;

    public String getHost() {
        return host;
    }

    public MonitorSnapshotRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public MonitorSnapshotRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public MonitorSnapshotRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public MonitorSnapshotRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public MonitorSnapshotRequest setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
        return this;
    }

    public String getJournalServiceHost() {
        return journalServiceHost;
    }

    public MonitorSnapshotRequest setJournalServiceHost(String journalServiceHost) {
        this.journalServiceHost = journalServiceHost;
        return this;
    }

    public Integer getJournalServicePort() {
        return journalServicePort;
    }

    public MonitorSnapshotRequest setJournalServicePort(Integer journalServicePort) {
        this.journalServicePort = journalServicePort;
        return this;
    }

    public String getVmMorId() {
        return vmMorId;
    }

    public MonitorSnapshotRequest setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
        return this;
    }

    public List<String> getBaseDiskPairs() {
        return baseDiskPairs;
    }

    public MonitorSnapshotRequest setBaseDiskPairs(List<String> baseDiskPairs) {
        this.baseDiskPairs = baseDiskPairs;
        return this;
    }

    public Integer getJournalHistoryLimit() {
        return journalHistoryLimit;
    }

    public MonitorSnapshotRequest setJournalHistoryLimit(Integer journalHistoryLimit) {
        this.journalHistoryLimit = journalHistoryLimit;
        return this;
    }

    public Long getJournalSizeLimit() {
        return journalSizeLimit;
    }

    public MonitorSnapshotRequest setJournalSizeLimit(Long journalSizeLimit) {
        this.journalSizeLimit = journalSizeLimit;
        return this;
    }

    public Long getSourceCacheDataLimit() {
        return sourceCacheDataLimit;
    }

    public MonitorSnapshotRequest setSourceCacheDataLimit(Long sourceCacheDataLimit) {
        this.sourceCacheDataLimit = sourceCacheDataLimit;
        return this;
    }

    public Integer getRpo() {
        return rpo;
    }

    public MonitorSnapshotRequest setRpo(Integer rpo) {
        this.rpo = rpo;
        return this;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public MonitorSnapshotRequest setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public Integer getRetryDelay() {
        return retryDelay;
    }

    public MonitorSnapshotRequest setRetryDelay(Integer retryDelay) {
        this.retryDelay = retryDelay;
        return this;
    }

    public MonitorSnapshotRequest() {
        super(Constants.COMMAND.MONITOR_SNAPSHOT);
    }

    public MonitorSnapshotRequest(VmwareHypervisorHostInfo replicaHostInfo, String thumbprint, RealtimeReplicationHostInfo journalServiceHostInfo,
            String vmMorId, List<String> baseDiskPairs, Integer journalHistoryLimit, Long journalSizeLimit, Long sourceCacheDataLimit, Integer rpo) {
        this();
        this.host = replicaHostInfo.getHost();
        this.port = replicaHostInfo.getPort();
        this.username = replicaHostInfo.getUsername();
        this.password = replicaHostInfo.getPassword();
        this.thumbprint = thumbprint;
        this.journalServiceHost = journalServiceHostInfo.getHost();
        this.journalServicePort = journalServiceHostInfo.getPort();
        this.vmMorId = vmMorId;
        this.baseDiskPairs = baseDiskPairs;
        this.journalHistoryLimit = journalHistoryLimit;
        this.journalSizeLimit = journalSizeLimit;
        this.sourceCacheDataLimit = sourceCacheDataLimit;
        this.rpo = rpo;
    }
}
