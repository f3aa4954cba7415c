/*
 * Resolves a network managed-object ID against a vSphere connection by trying, in order, a
 * distributed portgroup, an opaque network and a plain network, and keeps the first that answers.
 * The constructor sets the type flag for a portgroup or opaque match, and getNetwork uses those
 * flags to return the matching object as a Network. A null ID leaves everything unset, so getMor
 * and getNetwork return null.
 */
package com.ralvidex.nbr.controller.physical.utils;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OpaqueNetworkSummary;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.OpaqueNetwork;
import com.vmware.vim25.mo.ServerConnection;

public class VmwareNetworkHolder {
    public static final String NETWORK_MOREF_TYPE = "Network";
    public static final String OPAQUE_NETWORK_MOREF_TYPE = "OpaqueNetwork";
    public static final String DISTRIBUTED_VIRTUAL_PORTGROUP_MOREF_TYPE = "DistributedVirtualPortgroup";

    ManagedObjectReference mor;
    boolean isDistributedPortgroup;
    boolean isOpaqueNetwork;

    Network network;
    DistributedVirtualPortgroup portgroup;
    DistributedVirtualSwitch dswitch;
    OpaqueNetwork opaque;
    String opaqueId;
    String opaqueType;

    public VmwareNetworkHolder(String mor, ServerConnection sc) {
        if (null == mor) {
            return;
        }
        this.mor = new ManagedObjectReference();
        this.mor.setValue(mor);

        try {
            this.mor.setType(DISTRIBUTED_VIRTUAL_PORTGROUP_MOREF_TYPE);
            portgroup = new DistributedVirtualPortgroup(sc, this.mor);
            // Reading the portgroup's config both proves the ID is a portgroup and yields its
            // switch reference. If either step throws, portgroup is reset so the opaque type is
            // tried next, and the flag set afterwards stays false.
            dswitch = new DistributedVirtualSwitch(
                    sc, portgroup.getConfig().getDistributedVirtualSwitch()
            );
            isDistributedPortgroup = true;
        } catch (Exception ex) {
            portgroup = null;
        }

        if (null == portgroup) {
            try {
                this.mor.setType(OPAQUE_NETWORK_MOREF_TYPE);
                opaque = new OpaqueNetwork(sc, this.mor);
                // A summary of another type makes the cast throw, which the catch treats as not an
                // opaque network.
                opaqueId = ((OpaqueNetworkSummary) opaque.getSummary()).getOpaqueNetworkId();
                opaqueType = ((OpaqueNetworkSummary) opaque.getSummary()).getOpaqueNetworkType();
                // Set only after both summary fields were read, so a failure partway leaves the
                // flag false.
                isOpaqueNetwork = true;
            } catch (Exception ex) {
                opaque = null;
            }

            if (null == opaque) {
                try {
                    this.mor.setType(NETWORK_MOREF_TYPE);
                    network = new Network(sc, this.mor);
                    // fails if the reference does not point to an existing network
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
        // Each branch returns a subtype of Network. When no lookup succeeded, this falls to the
        // plain network field, which is then null.
        if (isDistributedPortgroup) {
            return portgroup;
        } else if (isOpaqueNetwork) {
            return opaque;
        } else {
            return network;
        }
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
}
