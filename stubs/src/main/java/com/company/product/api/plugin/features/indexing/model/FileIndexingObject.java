// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.indexing.model;

public class FileIndexingObject {
    private boolean added;
    private String name;
    private long modified;
    private long size;
    private boolean file;

    public FileIndexingObject(boolean added, String name, long modified, long size, boolean file) {
        this.added = added;
        this.name = name;
        this.modified = modified;
        this.size = size;
        this.file = file;
    }

    public boolean isAdded() {
        return added;
    }

    public String getName() {
        return name;
    }

    public long getModified() {
        return modified;
    }

    public long getSize() {
        return size;
    }

    public boolean isFile() {
        return file;
    }
}
