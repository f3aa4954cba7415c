// Stand-in for the maker's VME client library.
package com.company.product.libs.vme.model;

/** One choice the manager offers for a setting: its value and display name. */
public class SelectOptionDto {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
