// Stand-in for the vSphere SDK data object WaitOptions (a plain class).
package com.vmware.vim25;

public class WaitOptions extends DynamicData {
    public Integer maxWaitSeconds;

    public Integer getMaxWaitSeconds() {
        return this.maxWaitSeconds;
    }

    public void setMaxWaitSeconds(Integer maxWaitSeconds) {
        this.maxWaitSeconds = maxWaitSeconds;
    }
}
