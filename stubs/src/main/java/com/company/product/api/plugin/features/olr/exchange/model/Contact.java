// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

public class Contact extends ApplicationItem {
    private String cellPhone;
    private String businessPhone;
    private String email;
    private String company;

    public Contact(String id, String cellPhone, String businessPhone, String email, String name, String company) {
        super(id, name);
        this.cellPhone = cellPhone;
        this.businessPhone = businessPhone;
        this.email = email;
        this.company = company;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public String getBusinessPhone() {
        return businessPhone;
    }

    public String getEmail() {
        return email;
    }

    public String getCompany() {
        return company;
    }
}
