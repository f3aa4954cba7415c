// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public class GetBackupObjectResponse extends RepositoryResponse {
    private AbstractPluginBackupObject backupObject;

    public GetBackupObjectResponse(AbstractPluginBackupObject backupObject) {
        this.backupObject = backupObject;
    }

    public GetBackupObjectResponse(RepositoryConstants.REPOSITORY_CALL_ERROR error) {
        super(error);
    }

    public AbstractPluginBackupObject getBackupObject() {
        return backupObject;
    }
}
