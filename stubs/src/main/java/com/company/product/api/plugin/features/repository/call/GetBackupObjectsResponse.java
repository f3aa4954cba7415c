// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import java.util.Collection;

public class GetBackupObjectsResponse extends RepositoryResponse {
    private Collection<AbstractPluginBackupObject> backupObjects;
    private boolean hasImmutableSavePoint;

    public void setHasImmutableSavePoint(boolean hasImmutableSavePoint) {
        this.hasImmutableSavePoint = hasImmutableSavePoint;
    }

    public Collection<AbstractPluginBackupObject> getBackupObjects() {
        return backupObjects;
    }

    public GetBackupObjectsResponse(Collection<AbstractPluginBackupObject> backupObjects) {
        this.backupObjects = backupObjects;
    }

    public GetBackupObjectsResponse(RepositoryConstants.REPOSITORY_CALL_ERROR error) {
        super(error);
    }
}
