// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;

import java.util.List;

public class EmailExtendedInfo extends ApplicationItemExtendedInfo {
    private String subject;
    private EmailAttachment[] attachments;
    private InfoType type;
    private byte[] body;
    private byte[] bodyAlternative;
    private String[] cc;
    private List<RecipientInfo> recipients;
    private String[] bcc;

    public EmailExtendedInfo(String subject, EmailAttachment[] attachments, InfoType type, byte[] body, byte[] bodyAlternative, String[] cc, List<RecipientInfo> recipients) {
        this.subject = subject;
        this.attachments = attachments;
        this.type = type;
        this.body = body;
        this.bodyAlternative = bodyAlternative;
        this.cc = cc;
        this.recipients = recipients;
    }

    public String getSubject() {
        return subject;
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

    public String[] getCc() {
        return cc;
    }

    public List<RecipientInfo> getRecipients() {
        return recipients;
    }

    public String[] getBcc() {
        return bcc;
    }

    public void setBcc(String[] bcc) {
        this.bcc = bcc;
    }
}
