// Stand-in for the vSphere SDK data object ScheduledHardwareUpgradeInfo (a plain class).
package com.vmware.vim25;

public class ScheduledHardwareUpgradeInfo extends DynamicData {
    public String upgradePolicy;

    public String getUpgradePolicy() {
        return this.upgradePolicy;
    }

    public void setUpgradePolicy(String upgradePolicy) {
        this.upgradePolicy = upgradePolicy;
    }

    public String versionKey;

    public String getVersionKey() {
        return this.versionKey;
    }

    public void setVersionKey(String versionKey) {
        this.versionKey = versionKey;
    }
}
