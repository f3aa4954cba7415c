// Stand-in for the vSphere SDK data object VirtualMachineVideoCard (a plain class).
package com.vmware.vim25;

public class VirtualMachineVideoCard extends VirtualDevice {
    public Long videoRamSizeInKB;

    public Long getVideoRamSizeInKB() {
        return this.videoRamSizeInKB;
    }

    public void setVideoRamSizeInKB(Long videoRamSizeInKB) {
        this.videoRamSizeInKB = videoRamSizeInKB;
    }

    public Integer numDisplays;

    public Integer getNumDisplays() {
        return this.numDisplays;
    }

    public void setNumDisplays(Integer numDisplays) {
        this.numDisplays = numDisplays;
    }

    public Boolean useAutoDetect;

    public Boolean isUseAutoDetect() {
        return this.useAutoDetect;
    }

    public void setUseAutoDetect(Boolean useAutoDetect) {
        this.useAutoDetect = useAutoDetect;
    }

    public Boolean enable3DSupport;

    public Boolean isEnable3DSupport() {
        return this.enable3DSupport;
    }

    public void setEnable3DSupport(Boolean enable3DSupport) {
        this.enable3DSupport = enable3DSupport;
    }

    public String use3DRenderer;

    public String getUse3DRenderer() {
        return this.use3DRenderer;
    }

    public void setUse3DRenderer(String use3DRenderer) {
        this.use3DRenderer = use3DRenderer;
    }

    public Long graphicsMemorySizeInKB;

    public Long getGraphicsMemorySizeInKB() {
        return this.graphicsMemorySizeInKB;
    }

    public void setGraphicsMemorySizeInKB(Long graphicsMemorySizeInKB) {
        this.graphicsMemorySizeInKB = graphicsMemorySizeInKB;
    }
}
