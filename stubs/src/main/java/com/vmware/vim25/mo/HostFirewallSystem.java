// Stand-in for the vSphere SDK managed object HostFirewallSystem (answers from the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.HostFirewallInfo;
import com.vmware.vim25.HostFirewallRuleset;
import com.vmware.vim25.NotFound;
import java.rmi.RemoteException;
import com.vmware.vim25.ManagedObjectReference;

public class HostFirewallSystem extends ExtensibleManagedObject {
    public HostFirewallSystem(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    private ManagedObjectReference host() {
        return InMemoryInventory.reference("HostSystem", getMOR().getValue());
    }

    public HostFirewallInfo getFirewallInfo() {
        return (HostFirewallInfo) inventory().get(host(), "firewallInfo");
    }

    public void enableRuleset(String id) throws RemoteException {
        HostFirewallInfo info = getFirewallInfo();
        for (HostFirewallRuleset ruleset : null == info || null == info.getRuleset() ? new HostFirewallRuleset[0] : info.getRuleset()) {
            if (ruleset.getKey().equals(id)) {
                ruleset.setEnabled(true);
                return;
            }
        }
        throw new NotFound(id);
    }
}
