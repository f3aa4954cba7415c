// Stand-in for the maker's VME client library.
package com.company.product.libs.vme.model;

import java.util.List;

/** The choices the manager offers for a setting. */
public class SelectOptionsResponse {
    private List<SelectOptionDto> data;

    public List<SelectOptionDto> getData() {
        return data;
    }

    public void setData(List<SelectOptionDto> data) {
        this.data = data;
    }
}
