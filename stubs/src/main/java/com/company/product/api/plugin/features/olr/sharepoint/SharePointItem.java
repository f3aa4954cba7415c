// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.sharepoint;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import java.util.Map;

public class SharePointItem extends ApplicationItem {
    public enum TYPE {
        SITE, GROUP_SITE, PERSONAL_SITE, LIST, LIST_ITEM, DOCUMENT_LIBRARY
    }

    private String path;
    private long size;
    private Map<String, String> fields;
    private TYPE type;
    private boolean container;

    public SharePointItem(String id, String name, String path, long size, Map<String, String> fields, TYPE type) {
        this(id, name, path, size, fields, type, false);
    }

    public SharePointItem(String id, String name, String path, long size, Map<String, String> fields, TYPE type, boolean container) {
        super(id, name);
        this.path = path;
        this.size = size;
        this.fields = fields;
        this.type = type;
        this.container = container;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public TYPE getType() {
        return type;
    }

    public boolean isContainer() {
        return container;
    }
}
