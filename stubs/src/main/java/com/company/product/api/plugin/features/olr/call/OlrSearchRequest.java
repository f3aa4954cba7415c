// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.PathRequest;
import com.company.product.api.plugin.features.olr.call.search.SearchCriteria;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;

import java.util.Map;

public class OlrSearchRequest extends PathRequest {
    private int limit;
    private ItemProgressListener listener;
    private Map<String, SearchCriteria> criteriaMap;

    public int getLimit() {
        return limit;
    }

    public OlrSearchRequest setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public ItemProgressListener getListener() {
        return listener;
    }

    public OlrSearchRequest setListener(ItemProgressListener listener) {
        this.listener = listener;
        return this;
    }

    public Map<String, SearchCriteria> getCriteriaMap() {
        return criteriaMap;
    }

    public OlrSearchRequest setCriteriaMap(Map<String, SearchCriteria> criteriaMap) {
        this.criteriaMap = criteriaMap;
        return this;
    }
}
