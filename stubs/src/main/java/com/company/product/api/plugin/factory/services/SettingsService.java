// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services;

public interface SettingsService {
    Integer getInitEndpointTimeout();

    Integer getProxmoxFsfreezeApiTimeOut();

    Integer getProxmoxSnapshotReplyTimeOut();

    Integer getVmwareApiTaskTimeOut();

    int getTapeReadObjectMaxExecTimeout();

    int getTransporterBackupReadResendCount();

    int getTransporterMinConnectTimeout();

    int getTransporterMinIdleTimeout();

    int getTransporterMinWriteTimeout();

    int getTransporterStallTimeout();

    boolean isAcceptAllTransporterCertificate();

    boolean isForceNormalSnapshotOnQuiescedFailure();

    boolean isPresharedKeyEnabled();

    boolean isTrustExpiredSelfSignedCertEnabled();

    boolean isTrustNotYetValidSelfSignedCertEnabled();
}
