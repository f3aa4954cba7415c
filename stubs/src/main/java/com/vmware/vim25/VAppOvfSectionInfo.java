// Stand-in for the vSphere SDK data object VAppOvfSectionInfo (a plain class).
package com.vmware.vim25;

public class VAppOvfSectionInfo extends DynamicData {
    public Integer key;

    public Integer getKey() {
        return this.key;
    }

    public void setKey(Integer key) {
        this.key = key;
    }

    public String namespace;

    public String getNamespace() {
        return this.namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String type;

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean atEnvelopeLevel;

    public Boolean isAtEnvelopeLevel() {
        return this.atEnvelopeLevel;
    }

    public void setAtEnvelopeLevel(Boolean atEnvelopeLevel) {
        this.atEnvelopeLevel = atEnvelopeLevel;
    }

    public String contents;

    public String getContents() {
        return this.contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}
