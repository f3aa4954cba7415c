// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.o365team;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

public class TeamChannelTabItem extends ApplicationItem {
    private String type;
    private String url;

    public TeamChannelTabItem(String id, String name, String type, String url) {
        super(id, name);
        this.type = type;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
