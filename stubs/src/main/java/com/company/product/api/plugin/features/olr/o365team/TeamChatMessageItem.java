// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.o365team;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

public class TeamChatMessageItem extends ApplicationItem {
    private String author;
    private long created;
    private long modified;

    public TeamChatMessageItem(String id, String subject, String author, long created, long modified) {
        super(id, subject);
        this.author = author;
        this.created = created;
        this.modified = modified;
    }

    public String getAuthor() {
        return author;
    }

    public long getCreated() {
        return created;
    }

    public long getModified() {
        return modified;
    }
}
