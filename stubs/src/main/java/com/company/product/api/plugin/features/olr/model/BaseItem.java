// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.model;

public class BaseItem extends ApplicationItem {
    public enum TYPE {
        FOLDER, GROUP, ONE_NOTE, TASK
    }

    private TYPE type;
    private int flags;

    public BaseItem(String id, String name, TYPE type, int flags) {
        super(id, name);
        this.type = type;
        this.flags = flags;
    }

    public TYPE getType() {
        return type;
    }

    public int getFlags() {
        return flags;
    }
}
