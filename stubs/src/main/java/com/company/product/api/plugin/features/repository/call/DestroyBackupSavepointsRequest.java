// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

import java.util.List;

public class DestroyBackupSavepointsRequest extends RepositoryRequest {
    private String backupUuid;
    private List<SavepointDestroyInfo> spDestroyList;

    public String getBackupUuid() {
        return backupUuid;
    }

    public DestroyBackupSavepointsRequest setBackupUuid(String backupUuid) {
        this.backupUuid = backupUuid;
        return this;
    }

    public List<SavepointDestroyInfo> getSpDestroyList() {
        return spDestroyList;
    }

    public DestroyBackupSavepointsRequest setSpDestroyList(List<SavepointDestroyInfo> spDestroyList) {
        this.spDestroyList = spDestroyList;
        return this;
    }
}
