/*
 * Wraps one connection to a virtualization management endpoint, opened lazily and shared by every
 * method, and offers host-level operations on top of it. Managed objects are built locally from a
 * type string and a moref value, then bound to that shared connection before use. It covers
 * expanding a target into hosts, attaching software iSCSI targets and mapping them back to device
 * names, firewall and virtual switch setup, file transfer through the datastore folder URL, and
 * reading the server certificate fingerprint directly or through a proxy tunnel.
 * getServiceInstance must succeed before any other call can reach the server, and close releases
 * that connection.
 */
package com.ralvidex.nbr.controller.vmware.utils;

import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.proxy.connection.ProxyConnectionSocket;
import com.ralvidex.proxy.connection.ProxyEndpointInfo;
import com.vmware.vim.proxy.ProxyTransporterHostInfo;
import com.vmware.vim25.HostFirewallInfo;
import com.vmware.vim25.HostFirewallRuleset;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiHbaAuthenticationProperties;
import com.vmware.vim25.HostInternetScsiHbaDigestProperties;
import com.vmware.vim25.HostInternetScsiHbaParamValue;
import com.vmware.vim25.HostInternetScsiHbaStaticTarget;
import com.vmware.vim25.HostInternetScsiTargetTransport;
import com.vmware.vim25.HostNetworkPolicy;
import com.vmware.vim25.HostPortGroupSpec;
import com.vmware.vim25.HostScsiTopologyInterface;
import com.vmware.vim25.HostScsiTopologyTarget;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostVirtualSwitchSpec;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.HostNetworkSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ICredentialsProvider;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.ssl.SSLContextBuilder;

/**
 * VMware service
 */
public class VmwareService implements ICredentialsProvider {
    /**
     * 1000 * 60 * 60 gives 3,600,000, one hour when read as milliseconds; it is passed as the read
     * timeout when the service instance is created.
     */
    public static final int WS_READ_TIMEOUT = 1000 * 60 * 60;
    /**
     * 1000 * 60 * 5 gives 300,000, five minutes when read as milliseconds; it is passed as the
     * connect timeout of the service instance.
     */
    public static final int WS_CONNECT_TIMEOUT = 1000 * 60 * 5;
    public static final String HOST_SYSTEM_MOREF_TYPE = "HostSystem";
    public static final String CLUSTER_COMPUTE_RESOURCE_MOREF_TYPE = "ClusterComputeResource";
    public static final String RESOURCE_POOl_MOREF_TYPE = "ResourcePool";
    
    /**
     * Restricts the TLS socket layered over the proxy tunnel in getThumbprint to these three
     * protocol versions.
     */
    private static final String[] PROXY_SOCKET_SUPPORTED_PROTOCOLS = new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" };
    /**
     * Two minutes (120,000) for opening the proxy tunnel in getThumbprint; the write timeout below
     * is five minutes (300,000).
     */
    private static final int PROXY_SOCKET_CONNECT_TIMEOUT = 1000 * 60 * 2;
    private static final int PROXY_SOCKET_WRITE_TIMEOUT = 1000 * 60 * 5;
    
    private String host;
    private int port;
    private String username;
    private String password;
    /**
     * Cache for getThumbprint; stays null until a handshake yields an encodable certificate, so a
     * failed lookup is retried on the next call.
     */
    private String thumbprint;
    /**
     * Created on first use by getServiceInstance and then shared by every later call, guarded by
     * synchronizing on this object.
     */
    private ServiceInstance si = null;
    /**
     * Stays null when the supplied info has no proxy, in which case both the service instance and
     * getThumbprint connect straight to host and port.
     */
    private ProxyTransporterHostInfo proxyHostInfo = null;

    /**
     * Copies the connection settings only; no network call happens here, and the thumbprint is
     * left unset until getThumbprint computes it.
     */
    public VmwareService(VmwareHypervisorHostInfo info) {
        this.host = info.getHost();
        this.port = info.getPort();
        this.username = info.getUsername();
        this.password = info.getPassword();
        
        if (info.getProxyHostInfo() != null) {
            this.proxyHostInfo = new ProxyTransporterHostInfo(info.getProxyHostInfo().getHost(),
                    info.getProxyHostInfo().getPort(),
                    info.getProxyHostInfo().getKey(),
                    info.getProxyHostInfo().getFingerprint());
        }
    }

    /**
     * Does nothing if no call has opened the service instance yet.
     */
    public void close() {
        if (null != this.si) {
            this.si.close();
        }
    }

    /**
     * These two getters satisfy ICredentialsProvider and also feed the credentials into the
     * ServiceInstance constructor.
     */
    @Override
    public String getUsername() {
        return this.username;
    }

    @Override
    public String getPassword() {
        return this.password;
    }

    /**
     * Lazy, synchronized creation means concurrent first callers open only one connection. An
     * IOException from the constructor becomes a CONNECTION failure with the host name as hint,
     * and si stays null so the next call tries again.
     */
    public ServiceInstance getServiceInstance() throws ActionException {
        synchronized (this) {
            if (null == this.si) {
                try {
                    this.si = new ServiceInstance(
                            this.host, this.port, getUsername(),
                            getPassword(), false, this.proxyHostInfo, 
                            WS_CONNECT_TIMEOUT, WS_READ_TIMEOUT);
                } catch (IOException ex) {
                    throw new VmwareActionException(
                            VmwareActionException.VmwareFailureReason.CONNECTION, ex).setHint(this.host);
                }
            }
            return this.si;
        }
    }

    /**
     * When no instance exists yet this goes through getServiceInstance, so the connection is
     * opened here too.
     */
    public ServerConnection getServerConnection() throws ActionException {
        synchronized (this) {
            if (null == this.si) {
                return getServiceInstance().getServerConnection();
            }
            return this.si.getServerConnection();
        }
    }

    /**
     * Compares the reported API type with the literal "VirtualCenter"; any other type, including a
     * standalone host, yields false.
     */
    public boolean isVc() throws ActionException {
        return getServiceInstance().getAboutInfo().getApiType().equals("VirtualCenter");
    }

    public String getApiVersion() throws ActionException {
        return getServiceInstance().getServiceContent().getAbout().getApiVersion();
    }

    public String getApiType() throws ActionException {
        return getServiceInstance().getAboutInfo().getApiType();
    }

    /**
     * The three static mor builders make only a reference from the type constant and the given
     * value; nothing is checked against the server until the reference is bound to a connection.
     */
    public static ManagedObjectReference newHostMor(String mor) {
        ManagedObjectReference hostMor = new ManagedObjectReference();
        hostMor.setType(HOST_SYSTEM_MOREF_TYPE);
        hostMor.setValue(mor);
        return hostMor;
    }

    /**
     * Binds the host reference to the shared connection, opening it first if no call has done so
     * yet.
     */
    public HostSystem newHostObject(String mor) throws ActionException {
        return new HostSystem(getServiceInstance().getServerConnection(), newHostMor(mor));
    }

    public static ManagedObjectReference newResourcePoolMor(String mor) {
        ManagedObjectReference poolMor = new ManagedObjectReference();
        poolMor.setType(RESOURCE_POOl_MOREF_TYPE);
        poolMor.setValue(mor);
        return poolMor;
    }

    public ResourcePool newResourcePoolObject(String mor) throws ActionException {
        return new ResourcePool(getServiceInstance().getServerConnection(), newResourcePoolMor(mor));
    }

    public static ManagedObjectReference newClusterMor(String mor) {
        ManagedObjectReference clusterMor = new ManagedObjectReference();
        clusterMor.setType(CLUSTER_COMPUTE_RESOURCE_MOREF_TYPE);
        clusterMor.setValue(mor);
        return clusterMor;
    }

    public ClusterComputeResource newClusterObject(String mor) throws ActionException {
        return new ClusterComputeResource(getServiceInstance().getServerConnection(), newClusterMor(mor));
    }

    /**
     * A target of the ESX type is returned as is, in a one-element list. A resource pool is
     * replaced by its owning compute resource and a cluster by its cluster object; each host under
     * either becomes a new ESX-type entry whose uuid is the host moref value and which copies the
     * connection fields of the input. Other types, a RemoteException while reading the pool owner
     * (logged at debug), or a resource with no hosts all give an empty list.
     */
    public ArrayList<TargetHostInfo> enumerateHosts(TargetHostInfo target) throws ActionException {
        ArrayList<TargetHostInfo> hosts = new ArrayList<>();
        Object o = null;

        if (Constants.TYPE.ESX == target.getType()) {
            hosts.add(target);
        } else if (Constants.TYPE.RESOURCE_POOL == target.getType()){                 
            try {
                o  = newResourcePoolObject(target.getUuid()).getOwner();
            } catch (RemoteException ex) {  
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, ex);
            }
        } else if (Constants.TYPE.CLUSTER == target.getType()) {
            o = newClusterObject(target.getUuid());
        }

        // Both branches that set o yield a ComputeResource (a cluster is one), which is what makes
        // this cast hold.
        if ((null != o) && (null != ((ComputeResource)o).getHosts())) {
            for (HostSystem host : ((ComputeResource)o).getHosts()) {
                hosts.add(new TargetHostInfo(host.getName(), target.getHost(), 
                        target.getPort(), target.getUsername(), target.getPassword(),
                        Constants.TYPE.ESX, host.getMOR().getValue(), target.getDatacenterUuid(), target.getProxyHostInfo()));
            }
        }
        
        return hosts;
    }

    /**
     * Returns the device name of the first host bus adapter that is an iSCSI HBA whose model is
     * exactly "iSCSI Software Adapter". Missing storage info, no adapters, no match or a
     * RemoteException all return null, so callers treat null as not enabled.
     */
    private static String getInternetScsiDevice(HostSystem host) {
        try {
            HostStorageDeviceInfo storage = host.getHostStorageSystem().getStorageDeviceInfo();
            if ((null == storage) || (null == storage.getHostBusAdapter())) {
                return null;
            }
        
            for (HostHostBusAdapter adapter : storage.getHostBusAdapter()) {
                if (adapter instanceof HostInternetScsiHba) {
                    if (((HostInternetScsiHba)adapter).getModel().equals("iSCSI Software Adapter")) {
                        return adapter.getDevice();
                    }
                }
            }
            
            return null;
        } catch (RemoteException ex) {
            return null;
        }
    }

    /**
     * If the software adapter already exists it returns true without touching the host. Otherwise
     * it enables software iSCSI and looks again; a false result means the switch succeeded but the
     * adapter did not show up on that second lookup.
     */
    public boolean enableSoftwareInternetScsi(String target) throws ActionException {
        HostSystem host = new HostSystem(getServiceInstance().getServerConnection(), newHostMor(target));
        
        if (null != getInternetScsiDevice(host)) {
            return true;
        }
        
        try {
            host.getHostStorageSystem().updateSoftwareInternetScsiEnabled(true);
        } catch (RemoteException ex) {
            throw Task.translateVmwareException(ex, "Enable iSCSI HBA");
        } 
        
        return (null != getInternetScsiDevice(host));
    }
    
    /**
     * Returns false, without changes, when the host has no software iSCSI adapter. Otherwise it
     * adds a static target per disk per portal, rescans, and sets each disk's current target to
     * the device name of the LUN found behind its target; if any disk stays unresolved the added
     * targets are removed again and an ISCSI_FAILURE is thrown.
     */
    public boolean addSoftwareInternetScsiTargets(String target, List<String> portals, HashMap<String, DiskState> disks) throws ActionException {
        HostSystem host = new HostSystem(getServiceInstance().getServerConnection(), newHostMor(target));
        String iScsiHba = getInternetScsiDevice(host);
        
        if (null == iScsiHba) {
            return false;
        }
        
        // CHAP and mutual CHAP are prohibited and not inherited; this single properties object is
        // shared by every static target built below.
        HostInternetScsiHbaAuthenticationProperties auth = new HostInternetScsiHbaAuthenticationProperties();
        auth.setChapInherited(false);
        auth.setChapAuthEnabled(false);        
        auth.setChapAuthenticationType("chapProhibited");
        auth.setMutualChapInherited(false);
        auth.setMutualChapAuthenticationType("chapProhibited");

        // Header and data digests are both prohibited and not inherited, again shared by all
        // targets.
        HostInternetScsiHbaDigestProperties digest = new HostInternetScsiHbaDigestProperties();
        digest.setHeaderDigestInherited(false);
        digest.setHeaderDigestType("digestProhibited");
        digest.setDataDigestInherited(false);
        digest.setDataDigestType("digestProhibited");

        // One advanced option, MaxRecvDataSegLen, set to 128 * 1024 = 131,072 and not inherited.
        HostInternetScsiHbaParamValue advanced[] = new HostInternetScsiHbaParamValue[1];
        advanced[0] = new HostInternetScsiHbaParamValue();
        advanced[0].setIsInherited(false);
        advanced[0].setKey("MaxRecvDataSegLen");
        advanced[0].setValue(new Long(128 * 1024));

        int i = 0;
        ArrayList<String> cleanupTargets = new ArrayList<>(disks.values().size());
        // One slot per disk and portal pair, filled disk by disk. Example: 2 disks and 3 portals
        // give 6 slots, and the second disk (i = 1) with the third portal (j = 2) lands at 1 * 3 +
        // 2 = 5.
        HostInternetScsiHbaStaticTarget staticTargets[] = new HostInternetScsiHbaStaticTarget[disks.values().size() * portals.size()];
        
        for (DiskState disk : disks.values()) {
            for (int j = 0; j < portals.size(); j++) {
                String portal = portals.get(j);
                // A portal is split at its last colon, so "portal-a:3260" gives address "portal-a"
                // and port 3260; a portal without a colon makes lastIndexOf return -1 and
                // substring throw.
                int splitPoint = portal.lastIndexOf(':');
                staticTargets[i * portals.size() + j] = new HostInternetScsiHbaStaticTarget();
                staticTargets[i * portals.size() + j].setIScsiName(disk.getTargetBase());
                staticTargets[i * portals.size() + j].setAddress(portal.substring(0, splitPoint));
                staticTargets[i * portals.size() + j].setPort(Integer.parseInt(portal.substring(splitPoint + 1)));
                staticTargets[i * portals.size() + j].setAuthenticationProperties(auth);
                staticTargets[i * portals.size() + j].setDigestProperties(digest);
                staticTargets[i * portals.size() + j].setAdvancedOptions(advanced);
            }
            // Target names are collected so a failure later on can remove exactly what was added.
            cleanupTargets.add(disk.getTargetBase());
            i++;
        }

        ScsiLun[] luns = null;
        HostScsiTopologyInterface topology = null;
        
        try {
            HostStorageSystem system = host.getHostStorageSystem();
            // The rescan must follow the add for the new targets and LUNs to appear in the storage
            // info read next.
            system.addInternetScsiStaticTargets(iScsiHba, staticTargets);
            system.rescanHba(iScsiHba);
            HostStorageDeviceInfo storage = system.getStorageDeviceInfo();
            if ((null != storage) && (null != storage.getScsiTopology())) {
                for (HostScsiTopologyInterface adapter : storage.getScsiTopology().getAdapter()) {
                    // Topology adapter keys end with the HBA device name, so a suffix match picks
                    // the adapter that received the targets.
                    if (adapter.getKey().endsWith(iScsiHba)) {
                        topology = adapter;
                        break;
                    }
                }
            }
            luns = storage.getScsiLun();
        } catch (RemoteException ex) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.ISCSI_FAILURE, "Add iSCSI targets");
        } 

        // Without the adapter topology, its targets or the LUN list nothing can be resolved, so
        // the targets are rolled back; errors during that cleanup are swallowed so the
        // ISCSI_FAILURE below is what the caller sees.
        if ((null == topology) || (null == topology.getTarget()) || (null == luns)) {
            try {
                removeSoftwareInternetScsiTargets(target, portals, cleanupTargets);
            } catch (Exception ex) {}
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.ISCSI_FAILURE, "Failed to resolve attached iSCSI targets");
        }

        int resolved = 0;
        // For each disk, the first topology target whose iSCSI name equals the disk's target base
        // is used, and only its first LUN entry is matched against the LUN keys. The inner breaks
        // make each disk count at most once.
        for (DiskState disk : disks.values()) {
            for (HostScsiTopologyTarget iscsiTarget : topology.getTarget()) {
                if (iscsiTarget.getTransport() instanceof HostInternetScsiTargetTransport) {
                    if (((HostInternetScsiTargetTransport)iscsiTarget.getTransport()).getIScsiName().equals(disk.getTargetBase())) {
                        for (ScsiLun lun : luns) {
                            if (lun.getKey().equals(iscsiTarget.getLun()[0].getScsiLun())) {
                                disk.setTargetCurrent(lun.getDeviceName());
                                resolved++;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }

        // Any disk left without a device name triggers the same rollback and an ISCSI_FAILURE.
        if (resolved != disks.size()) {
            try {
                removeSoftwareInternetScsiTargets(target, portals, cleanupTargets);
            } catch (Exception ex) {}
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.ISCSI_FAILURE, "Failed to resolve all attached iSCSI targets");
        }
        
        return true;
    }

    /**
     * Removes every combination of the given target names and portals from the software adapter,
     * one target name per call, then rescans. It never throws: failure to reach the host or a
     * missing adapter returns false and is logged. Failures of single removals or of the rescan
     * are only logged, and the result is still true.
     */
    public boolean removeSoftwareInternetScsiTargets(String target, List<String> portals, List<String> targets) {
        HostSystem host = null;
        HostStorageSystem storage = null;
        try {
            host = new HostSystem(getServiceInstance().getServerConnection(), newHostMor(target));
            storage = host.getHostStorageSystem();
        } catch (RemoteException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.WSDK, ex);
            return false;
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.WSDK, ex);
            return false;
        }

        String iScsiHba = getInternetScsiDevice(host);
        if (null == iScsiHba) {
            return false;
        }

        // One slot per portal is reused for every target name; each pass overwrites name, address
        // and port before the removal call, so one call covers one name across all portals.
        HostInternetScsiHbaStaticTarget staticTargets[] = new HostInternetScsiHbaStaticTarget[portals.size()];
        for (int i = 0; i < portals.size(); i++) {
            staticTargets[i] = new HostInternetScsiHbaStaticTarget();
        }
        
        for (int i = 0; i < targets.size(); i++) {
            for (int j = 0; j < portals.size(); j++) {
                String portal = portals.get(j);
                int splitPoint = portal.lastIndexOf(':');
                staticTargets[j].setIScsiName(targets.get(i));
                staticTargets[j].setAddress(portal.substring(0, splitPoint));
                staticTargets[j].setPort(Integer.parseInt(portal.substring(splitPoint + 1)));
            }
            try {
                storage.removeInternetScsiStaticTargets(iScsiHba, staticTargets);
            } catch (RemoteException ignore) {
                PluginInfoService.getService().error(PluginInfoService.Component.WSDK, 
                        "Failed to remove iSCSI target", ignore);
            }
        }
        
        try {
            storage.rescanHba(iScsiHba);
        } catch (RemoteException ignore) {
            PluginInfoService.getService().info(PluginInfoService.Component.WSDK, 
                    "Failed to rescan iSCSI HBA", ignore);
        }

        return true;
    }

    /**
     * An API version that sorts below "5.0" as a string is taken to need no firewall rule and
     * returns true. Otherwise the result is the enabled state of the ruleset keyed "iSCSI"; a
     * missing ruleset, missing firewall info or a RemoteException gives false.
     */
    public boolean checkSoftwareInternetScisFirewall(String target) throws ActionException {
        if (getApiVersion().compareTo("5.0") < 0) {
            return true;
        }
        
        HostFirewallRuleset ruleset[] = null;
        HostSystem host = new HostSystem(getServiceInstance().getServerConnection(), newHostMor(target));

        try {
            HostFirewallInfo firewall = host.getHostFirewallSystem().getFirewallInfo();
            if (null != firewall) {
                ruleset = firewall.getRuleset();
            }
        } catch (RemoteException ex) {
            return false;
        }
        
        if (null != ruleset) {
            for (HostFirewallRuleset rule : ruleset) {
                if (rule.getKey().equals("iSCSI")) { 
                    return rule.isEnabled();
                }
            }
        }
        
        return false;
    }

    /**
     * Mirrors the version check above: below "5.0" nothing is done, otherwise the "iSCSI" ruleset
     * is enabled, and a RemoteException is reported as NOT_SUPPORTED.
     */
    public void enableSoftwareInternetScisFirewall(String target) throws ActionException  {
        if (getApiVersion().compareTo("5.0") < 0) {
            return;
        }
        
        HostSystem host = new HostSystem(getServiceInstance().getServerConnection(), newHostMor(target));
        
        try {
            host.getHostFirewallSystem().enableRuleset("iSCSI");
        } catch (RemoteException ex) {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, ex);
        }
    }

    /**
     * Returns the moref value of the first host network whose name matches exactly; no match and a
     * RemoteException both give null, so callers cannot tell them apart.
     */
    public String findNetworkByName(String name, String target) throws ActionException {
        try {
            HostSystem host = new HostSystem(getServiceInstance().getServerConnection(), 
                    newHostMor(target));
            
            for (Network network : host.getNetworks()) {
                if (network.getName().equals(name)) {
                    return network.getMOR().getValue();
                }
            }

            return null;
        } catch (RemoteException ex) {
            return null;
        }
    }

    /**
     * Reverse of findNetworkByName: maps a moref value to the network name, with null for no match
     * or a RemoteException.
     */
    public String findNetworkByMor(String mor, String target) throws ActionException {
        try {
            HostSystem host = new HostSystem(getServiceInstance().getServerConnection(), 
                    newHostMor(target));
            
            for (Network network : host.getNetworks()) {
                if (network.getMOR().getValue().equals(mor)) {
                    return network.getName();
                }
            }

            return null;
        } catch (RemoteException ex) {
            return null;
        }
    }

    /**
     * Creates a 128-port virtual switch and a port group of the same name on it, using VLAN 0 and
     * an empty network policy. It then waits ten seconds before looking the network up by name,
     * and returns its moref value or null if the lookup finds nothing. RemoteException and an
     * interrupted wait both become INTERNAL_ERROR.
     */
    public String createNetwork(String name, String target) throws ActionException {
        HostVirtualSwitchSpec vswitchSpec = new HostVirtualSwitchSpec();
        vswitchSpec.setNumPorts(128);
        
        try {
            HostSystem host = new HostSystem(getServiceInstance().getServerConnection(), 
                    newHostMor(target));
            
            HostNetworkSystem hns = host.getHostNetworkSystem();
            hns.addVirtualSwitch(name, vswitchSpec);
            
            HostPortGroupSpec hpgs = new HostPortGroupSpec();
            hpgs.setName(name);
            hpgs.setVlanId(0);
            hpgs.setVswitchName(name);
            hpgs.setPolicy(new HostNetworkPolicy());
            hns.addPortGroup(hpgs);
            
            Thread.sleep(10000);
            
            return findNetworkByName(name, target);
        }  catch (RemoteException | InterruptedException ex) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }
    
    /**
     * Undoes createNetwork in reverse order, the port group first and then the switch it sits on;
     * both use the same name.
     */
    public void removeNetwork(String name, String target) throws ActionException {
        try {
            HostSystem host = new HostSystem(getServiceInstance().getServerConnection(), 
                    newHostMor(target));
            host.getHostNetworkSystem().removePortGroup(name);
            host.getHostNetworkSystem().removeVirtualSwitch(name);
        }  catch (RemoteException ex) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }
    
    /**
     * Returns the cached value once one exists. Otherwise it opens a TLS connection to host and
     * port, directly or through the proxy tunnel, fingerprints the first peer certificate whose
     * encoding succeeds, and closes the socket. Any setup, handshake or I/O exception is swallowed
     * and null is returned.
     */
    public String getThumbprint() {
        if (null != this.thumbprint) {
            return this.thumbprint;
        }

        try {
            SSLContext ctx = SSLContext.getInstance("SSL");
            ctx.init(null, new TrustManager[] { new RemoteConnection.DefaultX509TrustManager() }, null);

            SSLSocket socket = null;
            SSLSession session = null;
            try {
                if (proxyHostInfo != null) {
                     ProxyEndpointInfo proxyEndpointInfo = new ProxyEndpointInfo(proxyHostInfo.getHost(),
                             proxyHostInfo.getPort(), proxyHostInfo.getKey(), proxyHostInfo.getFingerprint());

                     // On the proxy path the tunnel is opened first, and a TLS socket is then
                     // layered over it with host and port as the peer name; true makes closing
                     // this socket close the tunnel too.
                     SSLContextBuilder builder = new SSLContextBuilder()
                             .loadTrustMaterial(null, new TrustAllStrategy());
                     SSLContext context = builder.build();

                     ProxyConnectionSocket proxyConnectionSocket = new ProxyConnectionSocket(
                             proxyEndpointInfo, null)
                             .setConnectionTimeout(PROXY_SOCKET_CONNECT_TIMEOUT)
                             .setWriteTimeout(PROXY_SOCKET_WRITE_TIMEOUT)
                             .establishConnectionToServerBehindProxyTransporter(this.host, this.port);

                     socket = (SSLSocket) context.getSocketFactory().createSocket(
                             proxyConnectionSocket, this.host, this.port, true);
                     socket.setEnabledProtocols(PROXY_SOCKET_SUPPORTED_PROTOCOLS);
                     // Every cipher suite the socket supports is enabled, while protocols are
                     // limited to the three listed in the constant.
                     socket.setEnabledCipherSuites(socket.getSupportedCipherSuites());
                     socket.startHandshake();
                     session = socket.getSession();

                } else {
                    socket = (SSLSocket) ctx.getSocketFactory().createSocket(this.host, this.port);
                    socket.startHandshake();
                    session = socket.getSession();
                }

                Certificate[] servercerts = session.getPeerCertificates();
                // The loop stops as soon as a fingerprint is set, so later certificates in the
                // chain are ignored; a certificate that fails to encode is skipped.
                for (int i = 0; (null == this.thumbprint) && (i < servercerts.length); i++) {
                    try {
                        byte[] encoded = servercerts[i].getEncoded();
                        if (null != encoded) {
                            this.thumbprint = HashUtils.fingerprint(encoded, HashUtils.FingerprintType.VMWARE);
                        }
                    } catch (CertificateEncodingException ignore) {
                    }
                }
            } finally {
                if (null != socket) {
                    socket.close();
                }
            }
        } catch (NoSuchAlgorithmException | KeyManagementException | IOException | KeyStoreException ex) {
        }

        return this.thumbprint;
    }

    /**
     * Reads the whole file into memory through the connection's download stream, which the try
     * block closes. Any IOException, including an encoding failure inside toUrl, is reported as a
     * CONNECTION failure.
     */
    public ByteString getFile(String datacenterName, String datastoreName, String path) throws ActionException {
        try (InputStream stream = getServerConnection().download(toUrl(datacenterName, datastoreName, path))) {
            return ByteString.readFrom(stream);
        } catch (IOException ex) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.CONNECTION, ex);
        }
    }

    /**
     * Uploads the bytes from a fresh input stream over the content; IOException maps to
     * CONNECTION, as in getFile.
     */
    public void putFile(String datacenterName, String datastoreName, String path, ByteString content) throws ActionException {
        try {
            getServerConnection().upload(toUrl(datacenterName, datastoreName, path), content.newInput());
        } catch (IOException ex) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.CONNECTION, ex);
        }
    }

    /**
     * Builds the datastore file address from the connection URL: every "sdk" in it is removed, a
     * slash is added if missing, then "folder/", the encoded path, and the dcPath and dsName query
     * parameters.
     */
    private String toUrl(String datacenterName, String datastoreName, String path) 
            throws ActionException, UnsupportedEncodingException {
        
        String hostUrl = getServerConnection().getUrl();
        if (hostUrl.contains("sdk")) {
            hostUrl = hostUrl.replace("sdk", ""); 
        }
                
        StringBuilder fileUrlBuilder = new StringBuilder(hostUrl);

        if (!hostUrl.endsWith("/")) {
            fileUrlBuilder.append("/");
        }

        fileUrlBuilder.append("folder/");
        
        // Form encoding turns spaces into "+" and slashes into "%2F"; both are undone so spaces
        // become "%20" and the path keeps its slashes, so "my dir/vm.vmx" becomes
        // "my%20dir/vm.vmx".
        fileUrlBuilder.append(URLEncoder.encode(path, StandardCharsets.UTF_8.name())
                .replace("+", "%20").replace("%2F", "/"));
        fileUrlBuilder.append("?dcPath=");
        
        fileUrlBuilder.append(URLEncoder.encode(datacenterName, StandardCharsets.UTF_8.name()));        
        fileUrlBuilder.append("&dsName=");
        
        fileUrlBuilder.append(URLEncoder.encode(datastoreName, StandardCharsets.UTF_8.name()));

        return fileUrlBuilder.toString();
    }
    
    /**
     * Get VDDK version flag for use based on the ESX host API version.
     * <ul>
     *     <li>If the ESX host API version is 5.5 or lower, then use VDDK version 6.0</li>
     *     <li>If the ESX host API version is lower than 7.0, then use VDDK version 6.7</li>
     *     <li>Otherwise use the latest VDDK version</li>
     * </ul>
     * @param vmUuid UUID of the virtual machine in the host
     * @return VDDK version flag
     * @throws com.ralvidex.nbr.controller.execution.ActionException
     */
    public int getVddkVersionFlag(String vmUuid) throws ActionException {
        // Reads the moref of the host the VM currently runs on and decides from that host's
        // version.
        VirtualMachine vm = Vm.newObject(vmUuid, this);
        HostSystem hostSystem = newHostObject(vm.getRuntime().getHost().getValue());
        return getVddkVersionFlag(hostSystem);
    }
    
    /**
     * Get VDDK version flag for use based on the ESX host API version.
     * <ul>
     *     <li>If the ESX host API version is 5.5 or lower, then use VDDK version 6.0</li>
     *     <li>If the ESX host API version is lower than 7.0, then use VDDK version 6.7</li>
     *     <li>Otherwise use the latest VDDK version</li>
     * </ul>
     * @param targetHostInfo Target host information used to connect to the ESX hosts,
     *                       the first one of them will be used to compare versions
     * @return VDDK version flag
     * @throws com.ralvidex.nbr.controller.execution.ActionException
     */
    public int getVddkVersionFlag(TargetHostInfo targetHostInfo) throws ActionException {
        // For a cluster or resource pool, only the first host in the list is checked; an empty
        // list means there is no host to check and gives INTERNAL_ERROR.
        ArrayList<TargetHostInfo> hosts = enumerateHosts(targetHostInfo);
        if (hosts.isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
        
        HostSystem hostSystem = newHostObject(hosts.get(0).getUuid());
        return getVddkVersionFlag(hostSystem);
    }
    
    public int getVddkVersionFlag(HostSystem hostSystem) {
        String esxHostVersion = hostSystem.getSummary().getConfig().getProduct().getApiVersion();
        
        int flag;
        String resultString;
        if (esxHostVersion.compareTo("5.5") <= 0) {
            flag = PrimaryProtocolExtender.useVddkVersion60Flag();
            resultString = "6.0";
        } else if (esxHostVersion.compareTo("7.0.0.0") < 0) {
            flag = PrimaryProtocolExtender.useVddkVersion67Flag();
            resultString = "6.7";
        } else {
            flag = PrimaryProtocolExtender.useVddkVersionLatestFlag();
            resultString = "latest";
        }
        
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                "ESX host API version=" + esxHostVersion + ", using " + resultString + " VDDK.");
        return flag;
    }
}
