// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.exchange;

public class ExchangeConstants {
    public enum IMPORTANCE {
        LOW, NORMAL, HIGH
    }

    public enum SEARCH_ATTRIBUTE {
        FOLDER_NAME, EMAIL_SUBJECT, EMAIL_FROM, EMAIL_TO, EMAIL_CC, EMAIL_BCC, EMAIL_BODY, CONTACT_NAME, CONTACT_EMAIL,
        CALENDAR_SUBJECT, CALENDAR_BODY, CALENDAR_EMAIL_ATTENDEE
    }
}
