// Stand-in for the vSphere SDK data object DiskChangeExtent (a plain class).
package com.vmware.vim25;

public class DiskChangeExtent extends DynamicData {
    public long start;

    public long getStart() {
        return this.start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long length;

    public long getLength() {
        return this.length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
