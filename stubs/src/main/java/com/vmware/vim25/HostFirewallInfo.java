// Stand-in for the vSphere SDK data object HostFirewallInfo (a plain class).
package com.vmware.vim25;

public class HostFirewallInfo extends DynamicData {
    public HostFirewallRuleset[] ruleset;

    public HostFirewallRuleset[] getRuleset() {
        return this.ruleset;
    }

    public void setRuleset(HostFirewallRuleset[] ruleset) {
        this.ruleset = ruleset;
    }
}
