// Stand-in for the vSphere SDK data object VirtualMachineFileInfo (a plain class).
package com.vmware.vim25;

public class VirtualMachineFileInfo extends DynamicData {
    public String vmPathName;

    public String getVmPathName() {
        return this.vmPathName;
    }

    public void setVmPathName(String vmPathName) {
        this.vmPathName = vmPathName;
    }

    public String snapshotDirectory;

    public String getSnapshotDirectory() {
        return this.snapshotDirectory;
    }

    public void setSnapshotDirectory(String snapshotDirectory) {
        this.snapshotDirectory = snapshotDirectory;
    }

    public String suspendDirectory;

    public String getSuspendDirectory() {
        return this.suspendDirectory;
    }

    public void setSuspendDirectory(String suspendDirectory) {
        this.suspendDirectory = suspendDirectory;
    }

    public String logDirectory;

    public String getLogDirectory() {
        return this.logDirectory;
    }

    public void setLogDirectory(String logDirectory) {
        this.logDirectory = logDirectory;
    }

    public String ftMetadataDirectory;

    public String getFtMetadataDirectory() {
        return this.ftMetadataDirectory;
    }

    public void setFtMetadataDirectory(String ftMetadataDirectory) {
        this.ftMetadataDirectory = ftMetadataDirectory;
    }
}
