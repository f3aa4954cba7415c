// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

/** Where one backed-up disk goes: its datastore and the controller type it is attached to. */
public class DiskMappingInfo {
    private String diskIdentifier;
    private String targetStorage;
    private DISK_CONTROLLER_TYPE diskControllerType;

    public String getDiskIdentifier() {
        return diskIdentifier;
    }

    public DiskMappingInfo setDiskIdentifier(String diskIdentifier) {
        this.diskIdentifier = diskIdentifier;
        return this;
    }

    public String getTargetStorage() {
        return targetStorage;
    }

    public DiskMappingInfo setTargetStorage(String targetStorage) {
        this.targetStorage = targetStorage;
        return this;
    }

    public DISK_CONTROLLER_TYPE getDiskControllerType() {
        return diskControllerType;
    }

    public DiskMappingInfo setDiskControllerType(DISK_CONTROLLER_TYPE diskControllerType) {
        this.diskControllerType = diskControllerType;
        return this;
    }

    /** The controller that a recovered disk is attached to. */
    public enum DISK_CONTROLLER_TYPE {
        SCSI_LSI_LOGIC_SAS, SCSI_LSI_LOGIC_PARALLEL, SCSI_BUSLOGIC_PARALLEL, SCSI_VMWARE_PARAVIRTUAL, SATA, IDE, NVME
    }
}
