// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

public class RepositoryStartMaintenanceRequest extends RepositoryMaintenanceRequest {
    private boolean checkAndRepair;
    private boolean consolidate;
    private boolean verify;

    public boolean isCheckAndRepair() {
        return checkAndRepair;
    }

    public RepositoryStartMaintenanceRequest setCheckAndRepair(boolean checkAndRepair) {
        this.checkAndRepair = checkAndRepair;
        return this;
    }

    public boolean isConsolidate() {
        return consolidate;
    }

    public RepositoryStartMaintenanceRequest setConsolidate(boolean consolidate) {
        this.consolidate = consolidate;
        return this;
    }

    public boolean isVerify() {
        return verify;
    }

    public RepositoryStartMaintenanceRequest setVerify(boolean verify) {
        this.verify = verify;
        return this;
    }
}
