// Stand-in for the vSphere SDK data object HostDatastoreBrowserSearchSpec (a plain class).
package com.vmware.vim25;

public class HostDatastoreBrowserSearchSpec extends DynamicData {
    public String[] matchPattern;

    public String[] getMatchPattern() {
        return this.matchPattern;
    }

    public void setMatchPattern(String[] matchPattern) {
        this.matchPattern = matchPattern;
    }
}
