// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;

public class SavepointDestroyInfo {
    private String uuid;
    private RepositoryConstants.SAVEPOINT_STATE state;

    public String getUuid() {
        return uuid;
    }

    public SavepointDestroyInfo setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public RepositoryConstants.SAVEPOINT_STATE getState() {
        return state;
    }

    public SavepointDestroyInfo setState(RepositoryConstants.SAVEPOINT_STATE state) {
        this.state = state;
        return this;
    }
}
