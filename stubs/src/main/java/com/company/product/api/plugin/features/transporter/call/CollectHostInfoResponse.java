// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.transporter.call;

import java.util.List;

public class CollectHostInfoResponse {
    public enum OS_TYPE {
        WINDOWS, LINUX, AIX, OTHER
    }

    public enum CONTROLLER_TYPE {
        IDE, SCSI, SATA, NVME
    }

    public static class Disk {
        private String id;
        private String name;
        private long size;
        private CONTROLLER_TYPE controllerType;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public CONTROLLER_TYPE getControllerType() {
            return controllerType;
        }

        public void setControllerType(CONTROLLER_TYPE controllerType) {
            this.controllerType = controllerType;
        }
    }

    public static class Volume {
        private String path;
        private String vgName;
        private String diskId;
        private boolean boot;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getVgName() {
            return vgName;
        }

        public void setVgName(String vgName) {
            this.vgName = vgName;
        }

        /** The disk that holds the volume. */
        public String getDiskId() {
            return diskId;
        }

        public void setDiskId(String diskId) {
            this.diskId = diskId;
        }

        /** Whether the machine boots from this volume. */
        public boolean isBoot() {
            return boot;
        }

        public void setBoot(boolean boot) {
            this.boot = boot;
        }
    }

    public static class Nic {
        private String name;
        private String mac;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }
    }

    private String hostName;
    private String osName;
    private String osVersion;
    private String biosType;
    private OS_TYPE osType;
    private String biosId;
    private Integer coreCount;
    private Long memorySize;
    private List<Disk> disks;
    private List<Volume> volumes;
    private List<Nic> nics;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /** The firmware the machine boots with: "bios" or "efi". */
    public String getBiosType() {
        return biosType;
    }

    public void setBiosType(String biosType) {
        this.biosType = biosType;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public OS_TYPE getOsType() {
        return osType;
    }

    public void setOsType(OS_TYPE osType) {
        this.osType = osType;
    }

    public String getBiosId() {
        return biosId;
    }

    public void setBiosId(String biosId) {
        this.biosId = biosId;
    }

    public Integer getCoreCount() {
        return coreCount;
    }

    public void setCoreCount(Integer coreCount) {
        this.coreCount = coreCount;
    }

    public Long getMemorySize() {
        return memorySize;
    }

    public void setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
    }

    public List<Disk> getDisks() {
        return disks;
    }

    public void setDisks(List<Disk> disks) {
        this.disks = disks;
    }

    public List<Volume> getVolumes() {
        return volumes;
    }

    public void setVolumes(List<Volume> volumes) {
        this.volumes = volumes;
    }

    public List<Nic> getNics() {
        return nics;
    }

    public void setNics(List<Nic> nics) {
        this.nics = nics;
    }

    public boolean isWindows() {
        return OS_TYPE.WINDOWS == osType;
    }
}
