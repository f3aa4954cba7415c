/*
 * Resolves a network reference string against the server by trying three types in turn: a
 * distributed virtual portgroup, then an opaque network, then a plain network. Each stage runs
 * only if the previous stage left its object null. The one reference object is retyped before each
 * attempt. The two flags record which kind succeeded, and getNetwork uses them to return the most
 * specific object.
 */
package com.ralvidex.nbr.controller.vcloud.utils;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OpaqueNetworkSummary;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.OpaqueNetwork;
import com.vmware.vim25.mo.ServerConnection;

class NetworkHolder {

    public static final String NETWORK_MOREF_TYPE = "Network";
    public static final String OPAQUE_NETWORK_MOREF_TYPE = "OpaqueNetwork";
    public static final String DISTRIBUTED_VIRTUAL_PORTGROUP_MOREF_TYPE = "DistributedVirtualPortgroup";

    public NetworkHolder(String mor, ServerConnection sc) {
        if ( null == mor )
        {
            // With a null reference every field keeps its default, so getMor and getNetwork return
            // null and both flags are false.
            return;
        }
        this.mor = new ManagedObjectReference();
        this.mor.setValue(mor);
        try {
            this.mor.setType(DISTRIBUTED_VIRTUAL_PORTGROUP_MOREF_TYPE);
            portgroup = new DistributedVirtualPortgroup(sc, this.mor);
            // Reading the portgroup config is the server call that proves the type. If it or the
            // switch lookup fails, the catch clears portgroup and isDistributedPortgroup stays
            // false.
            dswitch = new DistributedVirtualSwitch(sc, portgroup.getConfig().getDistributedVirtualSwitch());
            isDistributedPortgroup = true;
        } catch (Exception ex) {
            portgroup = null;
        }
        if (null == portgroup) {
            try {
                this.mor.setType(OPAQUE_NETWORK_MOREF_TYPE);
                opaque = new OpaqueNetwork(sc, this.mor);
                // The cast and the summary read both sit inside the try, so a failure of either
                // one, including a ClassCastException, falls back to the plain-network probe.
                opaqueId = ((OpaqueNetworkSummary) opaque.getSummary()).getOpaqueNetworkId();
                opaqueType = ((OpaqueNetworkSummary) opaque.getSummary()).getOpaqueNetworkType();
                isOpaqueNetwork = true;
            } catch (Exception ex) {
                opaque = null;
            }

            if (null == opaque) {
                try {
                    this.mor.setType(NETWORK_MOREF_TYPE);
                    network = new Network(sc, this.mor);
                    // Just to get name
                    network.getName();
                } catch (Exception ex) {
                    network = null;
                }
            }
        }
    }

    public ManagedObjectReference getMor() {
        return mor;
    }

    public Network getNetwork() {
        // Chooses by the flags rather than by the fields. The portgroup and opaque objects are
        // returned as Network, and with no flag set the plain network is returned, which may be
        // null.
        if ( isDistributedPortgroup )
        {
            return portgroup;
        }
        if ( isOpaqueNetwork )
        {
            return opaque;
        }
        return network;
    }

    public DistributedVirtualPortgroup getPortgroup() {
        return portgroup;
    }

    public DistributedVirtualSwitch getDistributedSwitch() {
        return dswitch;
    }

    public OpaqueNetwork getOpaqueNetwork() {
        return opaque;
    }

    public String getOpaqueNetworkId() {
        return opaqueId;
    }

    public String getOpaqueNetworkType() {
        return opaqueType;
    }

    public boolean isDistributedPortgroup() {
        return isDistributedPortgroup;
    }

    public boolean isOpaqueNetwork() {
        return isOpaqueNetwork;
    }

    ManagedObjectReference mor;
    boolean isDistributedPortgroup;
    boolean isOpaqueNetwork;
    Network network;
    DistributedVirtualPortgroup portgroup;
    DistributedVirtualSwitch dswitch;
    OpaqueNetwork opaque;
    String opaqueId;
    String opaqueType;
}
