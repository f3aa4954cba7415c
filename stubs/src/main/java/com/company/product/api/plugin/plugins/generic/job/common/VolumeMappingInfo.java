// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.generic.job.common;

import java.util.HashMap;
import java.util.List;

/** One volume of a machine: whether it is processed and snapshotted, the disks it lies on, and for a file-level backup the chosen folders on it. */
public class VolumeMappingInfo {
    private String path;
    private Boolean process;
    private Boolean createSnapshot;
    private Boolean onClusterDisk;
    private HashMap<String, String> folders;
    private List<String> disks;

    public String getPath() {
        return path;
    }

    public VolumeMappingInfo setPath(String path) {
        this.path = path;
        return this;
    }

    public Boolean getProcess() {
        return process;
    }

    public VolumeMappingInfo setProcess(Boolean process) {
        this.process = process;
        return this;
    }

    public Boolean getCreateSnapshot() {
        return createSnapshot;
    }

    public VolumeMappingInfo setCreateSnapshot(Boolean createSnapshot) {
        this.createSnapshot = createSnapshot;
        return this;
    }

    public Boolean getOnClusterDisk() {
        return onClusterDisk;
    }

    public VolumeMappingInfo setOnClusterDisk(Boolean onClusterDisk) {
        this.onClusterDisk = onClusterDisk;
        return this;
    }

    public HashMap<String, String> getFolders() {
        return folders;
    }

    public VolumeMappingInfo setFolders(HashMap<String, String> folders) {
        this.folders = folders;
        return this;
    }

    public List<String> getDisks() {
        return disks;
    }

    public VolumeMappingInfo setDisks(List<String> disks) {
        this.disks = disks;
        return this;
    }

    /** Whether the volume lies (wholly or partly) on the disk with this id. */
    public boolean resideOnDisk(String diskId) {
        return null != disks && disks.contains(diskId);
    }
}
