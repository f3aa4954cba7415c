// Stand-in for the vSphere SDK data object DiskChangeInfo (a plain class).
package com.vmware.vim25;

public class DiskChangeInfo extends DynamicData {
    public long startOffset;

    public long getStartOffset() {
        return this.startOffset;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public long length;

    public long getLength() {
        return this.length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public DiskChangeExtent[] changedArea;

    public DiskChangeExtent[] getChangedArea() {
        return this.changedArea;
    }

    public void setChangedArea(DiskChangeExtent[] changedArea) {
        this.changedArea = changedArea;
    }
}
