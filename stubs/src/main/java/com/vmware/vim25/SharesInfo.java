// Stand-in for the vSphere SDK data object SharesInfo (a plain class).
package com.vmware.vim25;

public class SharesInfo extends DynamicData {
    public int shares;

    public int getShares() {
        return this.shares;
    }

    public void setShares(int shares) {
        this.shares = shares;
    }

    public SharesLevel level;

    public SharesLevel getLevel() {
        return this.level;
    }

    public void setLevel(SharesLevel level) {
        this.level = level;
    }
}
