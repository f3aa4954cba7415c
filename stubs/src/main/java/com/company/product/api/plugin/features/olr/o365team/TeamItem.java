// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.o365team;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

public class TeamItem extends ApplicationItem {
    public enum TYPE {
        TEAM, CHANNEL, FOLDER
    }

    private TYPE type;

    public TeamItem(String id, String name, TYPE type) {
        super(id, name);
        this.type = type;
    }

    public TYPE getType() {
        return type;
    }
}
