// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.itemrestore.call;

public class ListRequest extends PathRequest {
    public enum FILTER {
        ALL, CONTAINERS_ONLY, NON_CONTAINERS_ONLY
    }

    private FILTER filter;
    private Integer start;
    private Integer count;

    public FILTER getFilter() {
        return filter;
    }

    public ListRequest setFilter(FILTER filter) {
        this.filter = filter;
        return this;
    }

    public Integer getStart() {
        return start;
    }

    public ListRequest setStart(Integer start) {
        this.start = start;
        return this;
    }

    public Integer getCount() {
        return count;
    }

    public ListRequest setCount(Integer count) {
        this.count = count;
        return this;
    }
}
