// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;

import java.util.List;

public class CalendarExtendedInfo extends ApplicationItemExtendedInfo {
    private long startDate;
    private long endDate;
    private String location;
    private String[] attendees;
    private EmailAttachment[] attachments;
    private InfoType type;
    private byte[] body;
    private byte[] bodyAlternative;
    private List<RecipientInfo> recipients;
    private List<String> categories;
    private String calendar;
    private Integer remindMe;

    public CalendarExtendedInfo(long startDate, long endDate, String location, String[] attendees, EmailAttachment[] attachments, InfoType type, byte[] body, byte[] bodyAlternative, List<RecipientInfo> recipients) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.location = location;
        this.attendees = attendees;
        this.attachments = attachments;
        this.type = type;
        this.body = body;
        this.bodyAlternative = bodyAlternative;
        this.recipients = recipients;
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

    public String[] getAttendees() {
        return attendees;
    }

    public EmailAttachment[] getAttachments() {
        return attachments;
    }

    public InfoType getType() {
        return type;
    }

    public byte[] getBody() {
        return body;
    }

    public byte[] getBodyAlternative() {
        return bodyAlternative;
    }

    public List<RecipientInfo> getRecipients() {
        return recipients;
    }

    public List<String> getCategories() {
        return categories;
    }

    public CalendarExtendedInfo setCategories(List<String> categories) {
        this.categories = categories;
        return this;
    }

    public String getCalendar() {
        return calendar;
    }

    public CalendarExtendedInfo setCalendar(String calendar) {
        this.calendar = calendar;
        return this;
    }

    public Integer getRemindMe() {
        return remindMe;
    }

    public void setRemindMe(int remindMe) {
        this.remindMe = remindMe;
    }
}
