// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import java.util.List;

public class FlrCopyFileFromTransporterToVmAgentRequest {
    public enum OVERWRITE_BEHAVIOUR {
        SKIP, OVERWRITE, RENAME
    }

    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetVmAgent;
    private List<String> systemFilePaths;
    private List<Integer> systemFilePathTypes;
    private String recoveryPath;
    private OVERWRITE_BEHAVIOUR overwriteBehaviour;

    public TransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public FlrCopyFileFromTransporterToVmAgentRequest setSourceTransporter(TransporterHostInfo sourceTransporter) {
        this.sourceTransporter = sourceTransporter;
        return this;
    }

    public TransporterHostInfo getTargetVmAgent() {
        return targetVmAgent;
    }

    public FlrCopyFileFromTransporterToVmAgentRequest setTargetVmAgent(TransporterHostInfo targetVmAgent) {
        this.targetVmAgent = targetVmAgent;
        return this;
    }

    public List<String> getSystemFilePaths() {
        return systemFilePaths;
    }

    public FlrCopyFileFromTransporterToVmAgentRequest setSystemFilePaths(List<String> systemFilePaths) {
        this.systemFilePaths = systemFilePaths;
        return this;
    }

    public List<Integer> getSystemFilePathTypes() {
        return systemFilePathTypes;
    }

    public FlrCopyFileFromTransporterToVmAgentRequest setSystemFilePathTypes(List<Integer> systemFilePathTypes) {
        this.systemFilePathTypes = systemFilePathTypes;
        return this;
    }

    public String getRecoveryPath() {
        return recoveryPath;
    }

    public FlrCopyFileFromTransporterToVmAgentRequest setRecoveryPath(String recoveryPath) {
        this.recoveryPath = recoveryPath;
        return this;
    }

    public OVERWRITE_BEHAVIOUR getOverwriteBehaviour() {
        return overwriteBehaviour;
    }

    public FlrCopyFileFromTransporterToVmAgentRequest setOverwriteBehaviour(OVERWRITE_BEHAVIOUR overwriteBehaviour) {
        this.overwriteBehaviour = overwriteBehaviour;
        return this;
    }
}
