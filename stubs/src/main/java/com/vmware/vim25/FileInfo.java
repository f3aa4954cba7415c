// Stand-in for the vSphere SDK data object FileInfo (a plain class).
package com.vmware.vim25;

public class FileInfo extends DynamicData {
    public String path;

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long fileSize;

    public Long getFileSize() {
        return this.fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }
}
