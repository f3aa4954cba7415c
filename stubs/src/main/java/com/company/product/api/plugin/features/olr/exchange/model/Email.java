// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;

public class Email extends ApplicationItem {
    private boolean read;
    private boolean hasAttachments;
    private boolean submitted;
    private ExchangeConstants.IMPORTANCE importance;
    private long received;
    private String[] to;
    private String from;
    private String subject;
    private long size;
    private boolean flagged;

    public Email(String id, boolean read, boolean hasAttachments, boolean submitted, ExchangeConstants.IMPORTANCE importance, long received, String[] to, String from, String subject, long size, boolean flagged) {
        super(id, subject);
        this.read = read;
        this.hasAttachments = hasAttachments;
        this.submitted = submitted;
        this.importance = importance;
        this.received = received;
        this.to = to;
        this.from = from;
        this.subject = subject;
        this.size = size;
        this.flagged = flagged;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isHasAttachments() {
        return hasAttachments;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public ExchangeConstants.IMPORTANCE getImportance() {
        return importance;
    }

    public long getReceived() {
        return received;
    }

    public String[] getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public String getSubject() {
        return subject;
    }

    public long getSize() {
        return size;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
