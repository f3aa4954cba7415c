// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

public class Folder extends ApplicationItem {
    public enum TYPE {
        FOLDER, MAILBOX, USER_MAILBOX, OTHER_MAILBOX
    }

    private TYPE type;
    private int flags;
    private String wellKnownName;

    public Folder(String id, String label, TYPE type) {
        this(id, label, type, 0, null);
    }

    public Folder(String id, String label, TYPE type, int flags) {
        this(id, label, type, flags, null);
    }

    public Folder(String id, String label, TYPE type, int flags, String wellKnownName) {
        super(id, label);
        this.type = type;
        this.flags = flags;
        this.wellKnownName = wellKnownName;
    }

    public TYPE getType() {
        return type;
    }

    public int getFlags() {
        return flags;
    }

    public String getWellKnownName() {
        return wellKnownName;
    }
}
