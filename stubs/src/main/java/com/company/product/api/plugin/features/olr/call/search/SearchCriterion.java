// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.call.search;

public abstract class SearchCriterion {
    public enum MODE {
        EXACT
    }

    private String attribute;
    private MODE mode;
    private boolean caseSensitive;

    public String getAttribute() {
        return attribute;
    }

    public SearchCriterion setAttribute(String attribute) {
        this.attribute = attribute;
        return this;
    }

    public MODE getMode() {
        return mode;
    }

    public SearchCriterion setMode(MODE mode) {
        this.mode = mode;
        return this;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public SearchCriterion setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
        return this;
    }
}
