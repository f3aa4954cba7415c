// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsProfiling;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;

/** Restores a physical machine backup onto a physical machine (bare metal recovery). */
public class BareMetalRecoveryJob extends StatefulJob implements SupportsProfiling {
    private PluginBackupRepository sourceBackupRepository;
    private PhysicalPluginBackupObject sourceBackupObject;
    private String sourceSavepointIdentifier;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private int disksToProcess;
    private boolean profilingEnabled;

    public PluginBackupRepository getSourceBackupRepository() {
        return sourceBackupRepository;
    }

    public BareMetalRecoveryJob setSourceBackupRepository(PluginBackupRepository sourceBackupRepository) {
        this.sourceBackupRepository = sourceBackupRepository;
        return this;
    }

    public PhysicalPluginBackupObject getSourceBackupObject() {
        return sourceBackupObject;
    }

    public BareMetalRecoveryJob setSourceBackupObject(PhysicalPluginBackupObject sourceBackupObject) {
        this.sourceBackupObject = sourceBackupObject;
        return this;
    }

    public String getSourceSavepointIdentifier() {
        return sourceSavepointIdentifier;
    }

    public BareMetalRecoveryJob setSourceSavepointIdentifier(String sourceSavepointIdentifier) {
        this.sourceSavepointIdentifier = sourceSavepointIdentifier;
        return this;
    }

    public TransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public BareMetalRecoveryJob setSourceTransporter(TransporterHostInfo sourceTransporter) {
        this.sourceTransporter = sourceTransporter;
        return this;
    }

    public TransporterHostInfo getTargetTransporter() {
        return targetTransporter;
    }

    public BareMetalRecoveryJob setTargetTransporter(TransporterHostInfo targetTransporter) {
        this.targetTransporter = targetTransporter;
        return this;
    }

    public int getDisksToProcess() {
        return disksToProcess;
    }

    public BareMetalRecoveryJob setDisksToProcess(int disksToProcess) {
        this.disksToProcess = disksToProcess;
        return this;
    }

    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public BareMetalRecoveryJob setProfilingEnabled(boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
        return this;
    }
}
