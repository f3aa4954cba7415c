// Stand-in for the director's plug-in API (Proxmox plug-in).
package com.company.product.api.plugin.plugins.proxmox.job.recovery.backup;

/** The tape recovery job as the director hands it in, with the guest driver and tool switch. */
public class TapeBackupRecoveryJobImpl extends TapeBackupRecoveryJob {
    private Boolean driverAndToolEnabled;

    public Boolean getDriverAndToolEnabled() {
        return driverAndToolEnabled;
    }

    public void setDriverAndToolEnabled(Boolean driverAndToolEnabled) {
        this.driverAndToolEnabled = driverAndToolEnabled;
    }
}
