// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vme.job.backup;

/** One disk of the VM that a backup reads. */
public class VmBackupDiskInfo {
    private String uuid;
    private String deviceName;
    private Long capacityBytes;

    public String getUuid() {
        return uuid;
    }

    public VmBackupDiskInfo setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public VmBackupDiskInfo setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public Long getCapacityBytes() {
        return capacityBytes;
    }

    public VmBackupDiskInfo setCapacityBytes(Long capacityBytes) {
        this.capacityBytes = capacityBytes;
        return this;
    }
}
