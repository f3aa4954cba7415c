// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.call.search;

import java.util.List;

public class SearchCriteria {
    public enum MODE {
        CONJUNCTION
    }

    private List<SearchCriterion> criteria;
    private MODE mode;

    public List<SearchCriterion> getCriteria() {
        return criteria;
    }

    public SearchCriteria setCriteria(List<SearchCriterion> criteria) {
        this.criteria = criteria;
        return this;
    }

    public MODE getMode() {
        return mode;
    }

    public SearchCriteria setMode(MODE mode) {
        this.mode = mode;
        return this;
    }
}
