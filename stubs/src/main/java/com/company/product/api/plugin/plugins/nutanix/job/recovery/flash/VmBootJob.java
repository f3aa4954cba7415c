// Stand-in for the director's plug-in API (Nutanix plug-in).
package com.company.product.api.plugin.plugins.nutanix.job.recovery.flash;

import com.company.product.api.plugin.features.job.model.StatefulJob;

/** Boot of an AHV VM straight from a savepoint. */
public class VmBootJob extends StatefulJob {
    private String savepointIdentifier;

    public String getSavepointIdentifier() {
        return savepointIdentifier;
    }

    public void setSavepointIdentifier(String savepointIdentifier) {
        this.savepointIdentifier = savepointIdentifier;
    }
}
