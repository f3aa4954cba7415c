/*
 * Resolves a network id on a vSphere connection by trying, in order, a distributed portgroup, an
 * opaque network and a plain network, stopping at the first that answers. A portgroup also
 * resolves its parent distributed switch from its config, and an opaque network caches its id and
 * type from its summary. Each attempt reuses one ManagedObjectReference with a new type. Failures
 * are swallowed, so callers check the flags or the null getters. A null id leaves every field
 * unset.
 */
package com.ralvidex.nbr.controller.vmware.utils;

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
    ManagedObjectReference mor;
    boolean isDistributedPortgroup;
    boolean isOpaqueNetwork;
    Network network;
    DistributedVirtualPortgroup portgroup;
    DistributedVirtualSwitch dswitch;
    OpaqueNetwork opaque;
    String opaqueId;
    String opaqueType;
    
    public NetworkHolder(String mor, ServerConnection sc){
        if (null == mor){
            return;
        }
        this.mor = new ManagedObjectReference();
        this.mor.setValue(mor);
        try{
            this.mor.setType(DISTRIBUTED_VIRTUAL_PORTGROUP_MOREF_TYPE);
            portgroup = new DistributedVirtualPortgroup(sc, this.mor);
            // getConfig contacts the server, so an id that is not a portgroup throws here; the
            // switch is built from the reference held in the portgroup's config.
            dswitch = new DistributedVirtualSwitch(sc, portgroup.getConfig().getDistributedVirtualSwitch());
            isDistributedPortgroup = true;
        }catch (Exception ex){
            portgroup = null;
        }
        if (null == portgroup){
            try{
                this.mor.setType(OPAQUE_NETWORK_MOREF_TYPE);
                opaque = new OpaqueNetwork(sc, this.mor);
                // The summary is cast to OpaqueNetworkSummary to read the opaque id and type; any
                // failure, including the cast, falls through to the plain network attempt.
                opaqueId = ((OpaqueNetworkSummary) opaque.getSummary()).getOpaqueNetworkId();
                opaqueType = ((OpaqueNetworkSummary) opaque.getSummary()).getOpaqueNetworkType();
                isOpaqueNetwork = true;
            }catch (Exception ex){
                opaque = null;
            }
            if (null == opaque){
                try{
                    this.mor.setType(NETWORK_MOREF_TYPE);
                    network = new Network(sc, this.mor);
                    // The plain network attempt sets no flag; a failed name read leaves network
                    // null.
                    network.getName();
                }catch (Exception ex){
                    network = null;
                }
            }
        }
    }
    
    public ManagedObjectReference getMor(){
        return mor;
    }
    
    /**
     * Portgroups and opaque networks are Network subtypes, so this returns whichever attempt
     * succeeded, or null if none did.
     */
    public Network getNetwork(){
        if (isDistributedPortgroup){
            return portgroup;
        }else if (isOpaqueNetwork){
            return opaque;
        }
        return network;
    }

    public DistributedVirtualPortgroup getPortgroup(){
        return portgroup;
    }
    
    public DistributedVirtualSwitch getDistributedSwitch(){
        return dswitch;
    }
    
    public OpaqueNetwork getOpaqueNetwork(){
        return opaque;
    }

    public String getOpaqueNetworkId(){
        return opaqueId;
    }

    public String getOpaqueNetworkType(){
        return opaqueType;
    }
    
    public boolean isDistributedPortgroup(){
        return isDistributedPortgroup;
    }

    public boolean isOpaqueNetwork(){
        return isOpaqueNetwork;
    }
}
