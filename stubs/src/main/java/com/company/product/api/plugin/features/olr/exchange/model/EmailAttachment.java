// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.exchange.model;

public class EmailAttachment {
    private String id;
    private String name;
    private long size;
    private byte[] content;
    private String contentType;
    private String contentId;
    private boolean inline;

    public EmailAttachment(String id, String name, long size) {
        this.id = id;
        this.name = name;
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public boolean isInline() {
        return inline;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }
}
