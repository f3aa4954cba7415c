// Stand-in for the vSphere SDK data object Description (a plain class).
package com.vmware.vim25;

public class Description extends DynamicData {
    public String label;

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String summary;

    public String getSummary() {
        return this.summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
