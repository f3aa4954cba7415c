// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.onedrive;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

public class DriveItem extends ApplicationItem {
    public enum TYPE {
        FILE, FOLDER
    }

    private String path;
    private long modified;
    private long size;
    private TYPE type;

    public DriveItem(String id, String path, String name, long modified, long size, TYPE type) {
        super(id, name);
        this.path = path;
        this.modified = modified;
        this.size = size;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public long getModified() {
        return modified;
    }

    public long getSize() {
        return size;
    }

    public TYPE getType() {
        return type;
    }
}
