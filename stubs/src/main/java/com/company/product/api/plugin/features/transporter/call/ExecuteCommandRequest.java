// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import java.io.OutputStream;
import java.util.List;

public class ExecuteCommandRequest {
    public enum TARGET {
        AGENT, TRANSPORTER
    }

    private TARGET target;
    private TransporterHostInfo hostInfo;
    private String scriptPath;
    private List<String> scriptArguments;
    private String username;
    private String password;
    private Long executeTimeout;
    private OutputStream stream;
    private JobStopListener stopListener;

    public TARGET getTarget() {
        return target;
    }

    public ExecuteCommandRequest setTarget(TARGET target) {
        this.target = target;
        return this;
    }

    public TransporterHostInfo getHostInfo() {
        return hostInfo;
    }

    public ExecuteCommandRequest setHostInfo(TransporterHostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public ExecuteCommandRequest setScriptPath(String scriptPath) {
        this.scriptPath = scriptPath;
        return this;
    }

    public List<String> getScriptArguments() {
        return scriptArguments;
    }

    public ExecuteCommandRequest setScriptArguments(List<String> scriptArguments) {
        this.scriptArguments = scriptArguments;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public ExecuteCommandRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public ExecuteCommandRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public Long getExecuteTimeout() {
        return executeTimeout;
    }

    public ExecuteCommandRequest setExecuteTimeout(Long executeTimeout) {
        this.executeTimeout = executeTimeout;
        return this;
    }

    public OutputStream getStream() {
        return stream;
    }

    public ExecuteCommandRequest setStream(OutputStream stream) {
        this.stream = stream;
        return this;
    }

    public JobStopListener getStopListener() {
        return stopListener;
    }

    public ExecuteCommandRequest setStopListener(JobStopListener stopListener) {
        this.stopListener = stopListener;
        return this;
    }
}
