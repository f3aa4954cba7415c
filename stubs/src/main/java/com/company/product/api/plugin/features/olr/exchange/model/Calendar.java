// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;

public class Calendar extends ApplicationItem {
    private String organizer;
    private String subject;
    private long scheduled;
    private boolean hasAttachments;
    private ExchangeConstants.IMPORTANCE importance;
    private boolean flagged;
    private boolean reminder;
    private long size;
    private String description;
    private long startDate;
    private long endDate;
    private String location;
    private String attendees;
    private String categories;
    private int flags;

    public Calendar(String id, String organizer, String subject, long scheduled, boolean hasAttachments, ExchangeConstants.IMPORTANCE importance, boolean flagged, boolean reminder, long size, String description, long startDate, long endDate, String location, String attendees, String categories, int flags) {
        super(id, subject);
        this.organizer = organizer;
        this.subject = subject;
        this.scheduled = scheduled;
        this.hasAttachments = hasAttachments;
        this.importance = importance;
        this.flagged = flagged;
        this.reminder = reminder;
        this.size = size;
        this.description = description;
        this.startDate = startDate;
        this.endDate = endDate;
        this.location = location;
        this.attendees = attendees;
        this.categories = categories;
        this.flags = flags;
    }

    public String getOrganizer() {
        return organizer;
    }

    public String getSubject() {
        return subject;
    }

    public long getScheduled() {
        return scheduled;
    }

    public boolean isHasAttachments() {
        return hasAttachments;
    }

    public ExchangeConstants.IMPORTANCE getImportance() {
        return importance;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isReminder() {
        return reminder;
    }

    public long getSize() {
        return size;
    }

    public String getDescription() {
        return description;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getLocation() {
        return location;
    }

    public String getAttendees() {
        return attendees;
    }

    public String getCategories() {
        return categories;
    }

    public int getFlags() {
        return flags;
    }
}
