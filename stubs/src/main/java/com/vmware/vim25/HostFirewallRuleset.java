// Stand-in for the vSphere SDK data object HostFirewallRuleset (a plain class).
package com.vmware.vim25;

public class HostFirewallRuleset extends DynamicData {
    public String key;

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean enabled;

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
