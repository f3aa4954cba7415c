// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

public abstract class RepositoryMaintenanceRequest extends RepositoryRequest {
    private MaintenanceListener maintenanceListener;

    public MaintenanceListener getMaintenanceListener() {
        return maintenanceListener;
    }

    public RepositoryMaintenanceRequest setMaintenanceListener(MaintenanceListener maintenanceListener) {
        this.maintenanceListener = maintenanceListener;
        return this;
    }

    public interface MaintenanceListener {
        enum STATE {
            CORRUPTED, VERIFIED
        }

        void report(String backupUuid, String[] savepointUuids, STATE[] states);
    }
}
