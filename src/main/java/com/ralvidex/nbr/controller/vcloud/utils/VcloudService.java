/*
 * Wraps one lazily opened vim25 ServiceInstance for a single endpoint and builds host, resource
 * pool and cluster objects from bare managed object ids on that connection. On top of it, hosts
 * are prepared for software iSCSI: the software adapter and the "iSCSI" firewall ruleset are
 * enabled, static targets are added for every disk and portal, the adapter is rescanned, and each
 * disk's target name is mapped to the device name the host reports; if resolution fails, the added
 * targets are removed again. Other methods create and remove a same-named vswitch and port group,
 * probe and cache the endpoint's SSL thumbprint, move datastore files through the connection's
 * folder URL, and pick a VDDK flag from a host's API version. Most calls open the connection on
 * first use through getServiceInstance, and close() ends it.
 */
package com.ralvidex.nbr.controller.vcloud.utils;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.api.plugin.plugins.vcloud.common.Constants.TYPE;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.remote.RemoteConnection.DefaultX509TrustManager;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.utils.SslThumbprintResolver;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException.VcloudFailureReason;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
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
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class VcloudService extends VmwareService {

    /**
     * Passed as the read and connect timeouts when getServiceInstance builds the ServiceInstance.
     */
    public static final int WS_READ_TIMEOUT = 600000;
    public static final int WS_CONNECT_TIMEOUT = 300000;

    /**
     * Type names set on the references built by newHostMor, newClusterMor and newResourcePoolMor.
     */
    public static final String HOST_SYSTEM_MOREF_TYPE = "HostSystem";
    public static final String CLUSTER_COMPUTE_RESOURCE_MOREF_TYPE = "ClusterComputeResource";
    public static final String RESOURCE_POOl_MOREF_TYPE = "ResourcePool";

    /**
     * Copied from the host info at construction; host and port are also used for the thumbprint
     * probe and as the hint on connection failures.
     */
    private String host;
    private int port;
    private String username;
    private String password;
    private String thumbprint;
    /**
     * Separate from the instance monitor, so a slow thumbprint probe does not hold up callers
     * waiting in getServiceInstance.
     */
    private final Object thumbprintLock = new Object();

    /**
     * Stays null until the first getServiceInstance call; close acts only when it is set.
     */
    private ServiceInstance si = null;
    /**
     * Left null when the host info carries no proxy, and then passed to ServiceInstance as null.
     */
    private ProxyTransporterHostInfo proxyHostInfo = null;

    /**
     * Copies the endpoint and credentials and, when a proxy is given, repackages its host, port,
     * key, fingerprint, uuid and direct-connect flag; no connection is opened here.
     */
    public VcloudService(VcloudHypervisorHostInfo info) {
        super(info);
        this.host = info.getHost();
        this.port = info.getPort();
        this.username = info.getUsername();
        this.password = info.getPassword();

        if (info.getProxyHostInfo() != null) {
            this.proxyHostInfo = new ProxyTransporterHostInfo(
                info.getProxyHostInfo().getHost(),
                info.getProxyHostInfo().getPort(),
                info.getProxyHostInfo().getKey(),
                info.getProxyHostInfo().getFingerprint(),
                info.getProxyHostInfo().getUuid(),
                info.getProxyHostInfo().isActiveDirectConnect());
        }
    }

    /**
     * Same as the other constructor, but the generic HostInfo is wrapped in a
     * VcloudHypervisorHostInfo for the base class while the fields are read from the original
     * info.
     */
    public VcloudService(HostInfo info) {
        super(new VcloudHypervisorHostInfo(info));
        this.host = info.getHost();
        this.port = info.getPort();
        this.username = info.getUsername();
        this.password = info.getPassword();

        if (info.getProxyHostInfo() != null) {
            this.proxyHostInfo = new ProxyTransporterHostInfo(
            		info.getProxyHostInfo().getHost(),
            		info.getProxyHostInfo().getPort(),
            		info.getProxyHostInfo().getKey(),
            		info.getProxyHostInfo().getFingerprint(),
            		info.getProxyHostInfo().getUuid(),
            		info.getProxyHostInfo().isActiveDirectConnect());
        }
    }

    /**
     * si is not reset afterwards, so a later getServiceInstance returns this same instance instead
     * of connecting again.
     */
    public void close() {
        if (null != this.si) {
            this.si.close();
        }
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    /**
     * Connects once under the instance lock so concurrent callers share one connection; an
     * IOException becomes a CONNECTION failure hinted with the host, and si stays null so the next
     * call tries again.
     */
    public ServiceInstance getServiceInstance() throws ActionException {
        synchronized(this) {
            if (null == this.si) {
                try {
                    this.si = new ServiceInstance(
                        this.host, this.port,
                        this.username, this.password,
                        false, this.proxyHostInfo,
                        WS_CONNECT_TIMEOUT, WS_READ_TIMEOUT);
                } catch (IOException ex) {
                    throw new VcloudActionException(VcloudFailureReason.CONNECTION, ex).setHint(this.host);
                }
            }

            return this.si;
        }
    }

    /**
     * When si is null this falls through to getServiceInstance, which connects; re-entering the
     * same monitor is allowed because Java locks are reentrant.
     */
    public ServerConnection getServerConnection() throws ActionException {
        synchronized (this) {
            if (null == this.si) {
                return this.getServiceInstance().getServerConnection();
            }
            return this.si.getServerConnection();
        }
    }

    /**
     * Connects if needed, then matches the API type reported in the about info against
     * "VirtualCenter".
     */
    public boolean isVc() throws ActionException {
        return this.getServiceInstance().getAboutInfo().getApiType().equals("VirtualCenter");
    }

    /**
     * The version string the firewall methods compare against "5.0".
     */
    public String getApiVersion() throws ActionException {
        return this.getServiceInstance().getServiceContent().getAbout().getApiVersion();
    }

    public String getApiType() throws ActionException {
        return this.getServiceInstance().getAboutInfo().getApiType();
    }

    /**
     * Builds a reference only; the value is used as given and nothing is checked against the
     * server.
     */
    public static ManagedObjectReference newHostMor(String mor) {
        ManagedObjectReference hostMor = new ManagedObjectReference();
        hostMor.setType(VcloudService.HOST_SYSTEM_MOREF_TYPE);
        hostMor.setValue(mor);
        return hostMor;
    }

    /**
     * Binds the reference to the current connection, connecting first if needed; whether the id
     * exists is not checked here.
     */
    public HostSystem newHostObject(String mor) throws ActionException {
        return new HostSystem(this.getServiceInstance().getServerConnection(), VcloudService.newHostMor(mor));
    }

    public static ManagedObjectReference newResourcePoolMor(String mor) {
        ManagedObjectReference poolMor = new ManagedObjectReference();
        poolMor.setType(VcloudService.RESOURCE_POOl_MOREF_TYPE);
        poolMor.setValue(mor);
        return poolMor;
    }

    public ResourcePool newResourcePoolObject(String mor) throws ActionException {
        return new ResourcePool(this.getServiceInstance().getServerConnection(), VcloudService.newResourcePoolMor(mor));
    }

    public static ManagedObjectReference newClusterMor(String mor) {
        ManagedObjectReference clusterMor = new ManagedObjectReference();
        clusterMor.setType(VcloudService.CLUSTER_COMPUTE_RESOURCE_MOREF_TYPE);
        clusterMor.setValue(mor);
        return clusterMor;
    }

    public ClusterComputeResource newClusterObject(String mor) throws ActionException {
        return new ClusterComputeResource(this.getServiceInstance().getServerConnection(), VcloudService.newClusterMor(mor));
    }

    /**
     * A HOST target is returned as the single entry. For a VDC target the uuid is read as a
     * resource pool id, and every host of the pool's owning compute resource becomes a HOST-typed
     * entry that reuses the target's endpoint and credentials plus the host's managed id. A
     * RemoteException is logged and gives an empty list, as does any other target type.
     */
    public ArrayList<TargetHostInfo> enumerateHosts(TargetHostInfo target) throws ActionException {
        ArrayList<TargetHostInfo> hosts = new ArrayList<>();

        ComputeResource container = null;

        if (TYPE.HOST == target.getType()) {
            hosts.add(target);
        } else if (TYPE.VDC == target.getType()) {
            try {
                container = this.newResourcePoolObject(target.getUuid()).getOwner();
            } catch (RemoteException ex) {
                PluginInfoService.getService().debug(Component.WSDK, ex);
            }
        }

        if (null != container && null != container.getHosts()) {
            for (HostSystem host: container.getHosts()) {
                hosts.add(new TargetHostInfo(host.getName(),
                    target.getHost(), target.getPort(),
                    target.getUsername(), target.getPassword(),
                    TYPE.HOST, host.getMOR().getValue()));
            }
        }

        return hosts;
    }

    /**
     * Returns the device of the first bus adapter whose model is exactly "iSCSI Software Adapter",
     * or null when there is none, the storage info is missing, or a remote call fails.
     */
    private static String getInternetScsiDevice(HostSystem host) {

        try {
            HostStorageDeviceInfo storage = host.getHostStorageSystem().getStorageDeviceInfo();

            if (null == storage || null == storage.getHostBusAdapter()) {
                return null;
            }

            for(HostHostBusAdapter adapter: storage.getHostBusAdapter()) {
                if (adapter instanceof HostInternetScsiHba) {
                    if (((HostInternetScsiHba)adapter).getModel().equals("iSCSI Software Adapter")) {
                        return adapter.getDevice();
                    }
                }
            }

        } catch (RemoteException ignore) {}

        return null;
    }

    /**
     * Does nothing and returns true if the adapter already exists; otherwise enables software
     * iSCSI and re-queries, returning whether the adapter now appears. A remote failure is passed
     * to Task.translateVcloudException with the label "Enable iSCSI HBA" and thrown.
     */
    public boolean enableSoftwareInternetScsi(String target) throws ActionException {
        HostSystem host = new HostSystem(this.getServiceInstance().getServerConnection(), VcloudService.newHostMor(target));

        if (null != VcloudService.getInternetScsiDevice(host)) {
            return true;
        }

        try {
            host.getHostStorageSystem().updateSoftwareInternetScsiEnabled(true);
        } catch (RemoteException ex) {
            throw Task.translateVcloudException(ex, "Enable iSCSI HBA");
        }

        return null != VcloudService.getInternetScsiDevice(host);
    }

    /**
     * Returns false with no changes when the host has no software adapter. Otherwise every disk's
     * target base is added on every portal, and each disk's current target is set to its LUN's
     * device name; resolution failures throw ISCSI_FAILURE after a best-effort removal of the
     * added targets.
     */
    public boolean addSoftwareInternetScsiTargets(String target, List<String> portals, HashMap<String, DiskState> disks) throws ActionException {

        HostSystem host = new HostSystem(this.getServiceInstance().getServerConnection(), VcloudService.newHostMor(target));
        String iScsiHba = VcloudService.getInternetScsiDevice(host);
        if (null == iScsiHba) {
            return false;
        }

        // CHAP is switched off and not inherited; this single object is shared by every static
        // target below.
        HostInternetScsiHbaAuthenticationProperties auth = new HostInternetScsiHbaAuthenticationProperties();
        auth.setChapInherited(false);
        auth.setChapAuthEnabled(false);
        auth.setChapAuthenticationType("chapProhibited");
        auth.setMutualChapInherited(false);
        auth.setMutualChapAuthenticationType("chapProhibited");

        // Header and data digests are both prohibited rather than inherited from the adapter.
        HostInternetScsiHbaDigestProperties digest = new HostInternetScsiHbaDigestProperties();
        digest.setHeaderDigestInherited(false);
        digest.setHeaderDigestType("digestProhibited");
        digest.setDataDigestInherited(false);
        digest.setDataDigestType("digestProhibited");

        // One advanced option, MaxRecvDataSegLen, set to 128 * 1024 = 131072.
        HostInternetScsiHbaParamValue[] advanced =  new HostInternetScsiHbaParamValue[1];
        advanced[0] = new HostInternetScsiHbaParamValue();
        advanced[0].setIsInherited(false);
        advanced[0].setKey("MaxRecvDataSegLen");
        advanced[0].setValue(new Long(128 * 1024));

        // i counts disks, and each disk owns a block of portals.size() slots at i * portals.size()
        // + j; with 2 disks and 3 portals the array has 6 entries and the second disk's third
        // portal lands in slot 1 * 3 + 2 = 5.
        int i = 0;
        ArrayList<String> cleanupTargets = new ArrayList<>(disks.values().size());
        HostInternetScsiHbaStaticTarget[] staticTargets =
            new HostInternetScsiHbaStaticTarget[disks.values().size() * portals.size()];

        for (DiskState disk: disks.values()) {
            for (int j = 0; j < portals.size(); ++j) {
                String portal = portals.get(j);
                int splitPoint = portal.lastIndexOf(':');
                staticTargets[i * portals.size() + j] = new HostInternetScsiHbaStaticTarget();
                staticTargets[i * portals.size() + j].setIScsiName(disk.getTargetBase());
                staticTargets[i * portals.size() + j].setAddress(portal.substring(0, splitPoint));
                staticTargets[i * portals.size() + j].setPort(Integer.parseInt(portal.substring(splitPoint + 1)));
                staticTargets[i * portals.size() + j].setAuthenticationProperties(auth);
                staticTargets[i * portals.size() + j].setDigestProperties(digest);
                staticTargets[i * portals.size() + j].setAdvancedOptions(advanced);
            }

            // Target names gathered so the failure paths below can remove exactly what was added.
            cleanupTargets.add(disk.getTargetBase());
            ++i;
        }

        ScsiLun[] luns = null;
        HostScsiTopologyInterface topology = null;

        try {
            HostStorageSystem system = host.getHostStorageSystem();
            system.addInternetScsiStaticTargets(iScsiHba, staticTargets);
            // The rescan lets the host discover the LUNs behind the new targets before the storage
            // info is read back.
            system.rescanHba(iScsiHba);

            HostStorageDeviceInfo storage = system.getStorageDeviceInfo();
            if (null != storage && null != storage.getScsiTopology()) {
                for (HostScsiTopologyInterface adapter: storage.getScsiTopology().getAdapter()) {
                    // Topology adapters are matched by key suffix against the adapter device name.
                    if (adapter.getKey().endsWith(iScsiHba)) {
                        topology = adapter;
                        break;
                    }
                }
            }

            luns = null != storage ? storage.getScsiLun() : null;
        } catch (RemoteException ex) {
            // A remote failure during the add, rescan or read is reported without the cause;
            // target removal happens only on the two checks below.
            throw new VcloudActionException(
                VcloudFailureReason.ISCSI_FAILURE,"Add iSCSI targets");
        }

        // Removal errors are swallowed so the resolution failure is what the caller sees.
        if (null == topology || null == topology.getTarget() || null == luns) {
            try {
                this.removeSoftwareInternetScsiTargets(target, portals, cleanupTargets);
            } catch (Exception ex) {}
            throw new VcloudActionException(
                VcloudFailureReason.ISCSI_FAILURE,"Failed to resolve attached iSCSI targets");
        }

        // For each disk, the first topology target whose iSCSI name equals the disk's target base
        // is taken, and the key of its first LUN is looked up in the host's LUN list. The outer
        // break stops at that target even when no LUN matches, so such a disk stays uncounted.
        int resolved = 0;
        for (DiskState disk: disks.values()) {
            for (HostScsiTopologyTarget iscsiTarget: topology.getTarget()) {
                if (iscsiTarget.getTransport() instanceof HostInternetScsiTargetTransport) {
                    if (((HostInternetScsiTargetTransport)iscsiTarget.getTransport()).getIScsiName().equals(disk.getTargetBase())) {
                        for (ScsiLun lun: luns) {
                            if (lun.getKey().equals(iscsiTarget.getLun()[0].getScsiLun())) {
                                disk.setTargetCurrent(lun.getDeviceName());
                                ++resolved;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }

        // Every disk must resolve; otherwise all added targets are removed, while disks already
        // resolved keep the device name set above.
        if (resolved != disks.size()) {
            try {
                this.removeSoftwareInternetScsiTargets(target, portals, cleanupTargets);
            } catch (Exception ex) {}
            throw new VcloudActionException(
                VcloudFailureReason.ISCSI_FAILURE,"Failed to resolve all attached iSCSI targets");
        }

        return true;
    }

    /**
     * Best-effort removal: returns false when the host or adapter cannot be reached; otherwise
     * each removal or rescan failure is only logged and the result is true.
     */
    public boolean removeSoftwareInternetScsiTargets(String target, List<String> portals, List<String> targets) {
        HostSystem host = null;
        HostStorageSystem storage = null;

        try {
            host = new HostSystem(this.getServiceInstance().getServerConnection(), VcloudService.newHostMor(target));
            storage = host.getHostStorageSystem();
        } catch (RemoteException ex) {
            PluginInfoService.getService().error(Component.WSDK, ex);
            return false;
        } catch (ActionException ex) {
            PluginInfoService.getService().error(Component.WSDK, ex);
            return false;
        }

        String iScsiHba = VcloudService.getInternetScsiDevice(host);
        if (null == iScsiHba) {
            return false;
        }

        // One array of portals.size() entries is reused for every target name, its fields
        // overwritten on each outer pass before that name's removal call.
        HostInternetScsiHbaStaticTarget[] staticTargets =
            new HostInternetScsiHbaStaticTarget[portals.size()];

        for (int i = 0; i < portals.size(); ++i) {
            staticTargets[i] = new HostInternetScsiHbaStaticTarget();
        }

        for (int i = 0; i < targets.size(); ++i) {

            for (int j = 0; j < portals.size(); ++j) {
                String portal = portals.get(j);
                int splitPoint = portal.lastIndexOf(':');
                staticTargets[j].setIScsiName(targets.get(i));
                staticTargets[j].setAddress(portal.substring(0, splitPoint));
                staticTargets[j].setPort(Integer.parseInt(portal.substring(splitPoint + 1)));
            }

            try {
                storage.removeInternetScsiStaticTargets(iScsiHba, staticTargets);
            } catch (RemoteException ignore) {
                PluginInfoService.getService().error(Component.WSDK, "Failed to remove iSCSI target", ignore);
            }
        }

        // A rescan failure is logged at info level and does not change the result.
        try {
            storage.rescanHba(iScsiHba);
        } catch (RemoteException ignore) {
            PluginInfoService.getService().info(Component.WSDK, "Failed to rescan iSCSI HBA", ignore);
        }

        return true;
    }

    /**
     * API versions below "5.0", compared as strings, return true without any check. Otherwise the
     * result is the enabled state of the ruleset keyed "iSCSI", and false when that ruleset is
     * absent or the firewall cannot be read.
     */
    public boolean checkSoftwareInternetScisFirewall(String target) throws ActionException {
        if (this.getApiVersion().compareTo("5.0") < 0) {
            return true;
        }

        HostFirewallRuleset[] ruleset = null;
        HostSystem host = new HostSystem(this.getServiceInstance().getServerConnection(), VcloudService.newHostMor(target));

        try {
            HostFirewallInfo firewall = host.getHostFirewallSystem().getFirewallInfo();
            if (null != firewall) {
                ruleset = firewall.getRuleset();
            }
        } catch (RemoteException ex) {
            return false;
        }

        if (null != ruleset) {
            for (HostFirewallRuleset rule: ruleset) {
                if (rule.getKey().equals("iSCSI")) {
                    return rule.isEnabled();
                }
            }
        }

        return false;
    }

    /**
     * Uses the same version gate as the check; a remote failure while enabling is reported as
     * NOT_SUPPORTED.
     */
    public void enableSoftwareInternetScisFirewall(String target) throws ActionException {
        if (this.getApiVersion().compareTo("5.0") < 0) {
            return;
        }

        HostSystem host = new HostSystem(this.getServiceInstance().getServerConnection(), VcloudService.newHostMor(target));
        try {
            host.getHostFirewallSystem().enableRuleset("iSCSI");
        } catch (RemoteException ex) {
            throw new ActionException(FailureReason.NOT_SUPPORTED, ex);
        }
    }

    /**
     * Linear search of the host's networks, where the first name match wins; returns its managed
     * id, or null when nothing matches or a remote call fails.
     */
    public String findNetworkByName(String name, String target) throws ActionException {
        try {
            HostSystem host = new HostSystem(this.getServiceInstance().getServerConnection(), VcloudService.newHostMor(target));
            for (Network network: host.getNetworks()) {
                if (network.getName().equals(name)) {
                    return network.getMOR().getValue();
                }
            }
        } catch (RemoteException ignore) {}

        return null;
    }

    /**
     * Reverse of findNetworkByName: the first network whose managed id matches supplies its name,
     * and null covers both no match and remote failure.
     */
    public String findNetworkByMor(String mor, String target) throws ActionException {
        try {
            HostSystem host = new HostSystem(this.getServiceInstance().getServerConnection(), VcloudService.newHostMor(target));
            for (Network network: host.getNetworks()) {
                if (network.getMOR().getValue().equals(mor)) {
                    return network.getName();
                }
            }
        } catch (RemoteException ignore) {}

        return null;
    }

    /**
     * The vswitch (128 ports) and its port group share the given name; the group uses VLAN 0 and
     * an empty policy. After a fixed pause the new network is looked up by name, so the result is
     * null if the host does not list it yet.
     */
    public String createNetwork(String name, String target) throws ActionException {
        HostVirtualSwitchSpec vswitchSpec = new HostVirtualSwitchSpec();
        vswitchSpec.setNumPorts(128);

        try {
            HostSystem host = new HostSystem(this.getServiceInstance().getServerConnection(), VcloudService.newHostMor(target));
            HostNetworkSystem hns = host.getHostNetworkSystem();
            hns.addVirtualSwitch(name, vswitchSpec);

            HostPortGroupSpec hpgs = new HostPortGroupSpec();
            hpgs.setName(name);
            hpgs.setVlanId(0);
            hpgs.setVswitchName(name);
            hpgs.setPolicy(new HostNetworkPolicy());
            hns.addPortGroup(hpgs);

            // An interrupted wait is reported as INTERNAL_ERROR, the same as a remote failure.
            Thread.sleep(10 * 1000);

        } catch (RemoteException | InterruptedException ex) {
            throw new ActionException(FailureReason.INTERNAL_ERROR, ex);
        }

        return this.findNetworkByName(name, target);
    }

    /**
     * Removes the port group and then the vswitch, the reverse of the order createNetwork adds
     * them.
     */
    public void removeNetwork(String name, String target) throws ActionException {
        try {
            HostSystem host = new HostSystem(this.getServiceInstance().getServerConnection(), VcloudService.newHostMor(target));
            host.getHostNetworkSystem().removePortGroup(name);
            host.getHostNetworkSystem().removeVirtualSwitch(name);
        } catch (RemoteException ex) {
            throw new ActionException(FailureReason.INTERNAL_ERROR, ex);
        }
    }

    /**
     * The first non-null thumbprint is cached under its own lock. A null result, from a failed SSL
     * setup or from the resolver, is not cached, so a later call probes again with the given
     * number of attempts.
     */
    public String getThumbprint(int attempts) {
        synchronized(this.thumbprintLock) {
            if (null != this.thumbprint) {
                return this.thumbprint;
            }

            try {
                SSLContext ctx = SSLContext.getInstance("SSL");
                ctx.init(null, new TrustManager[] { new DefaultX509TrustManager() }, null);
                this.thumbprint = SslThumbprintResolver.resolve(ctx, this.host, this.port, Component.WSDK, attempts);
            } catch (NoSuchAlgorithmException | KeyManagementException ex) {
                PluginInfoService.getService().error(Component.WSDK, "Failed to prepare the thumbprint probe", ex);
            }
            return this.thumbprint;
        }
    }

    /**
     * Single-attempt form of the probe above.
     */
    public String getThumbprint() {
        return this.getThumbprint(1);
    }

    /**
     * Reads the whole file into memory; try-with-resources closes the stream, and any IOException,
     * including an encoding failure in toUrl, becomes a CONNECTION failure.
     */
    public ByteString getFile(String datacenterName, String datastoreName, String path) throws ActionException {
        try(InputStream stream = this.getServerConnection().download(toUrl(datacenterName, datastoreName, path))) {
            return ByteString.readFrom(stream);
        } catch (IOException ex) {
            throw new VcloudActionException(VcloudFailureReason.CONNECTION, ex);
        }
    }

    /**
     * Streams the content's bytes to the same URL form that getFile reads from.
     */
    public void putFile(String datacenterName, String datastoreName, String path, ByteString content) throws ActionException {
        try {
            this.getServerConnection().upload(
                toUrl(datacenterName, datastoreName, path), content.newInput());
        } catch (IOException ex) {
            throw new VcloudActionException(VcloudFailureReason.CONNECTION, ex);
        }
    }

    /**
     * Builds the server URL, a slash if missing, "folder/" and the encoded path, then dcPath and
     * dsName query parameters, each form-encoded as UTF-8. URLEncoder also encodes slashes and
     * turns spaces into plus signs, so path "vm/a b.vmx" becomes "vm%2Fa+b.vmx".
     */
    private String toUrl(String datacenterName, String datastoreName, String path)
        throws ActionException, UnsupportedEncodingException {
        String hostUrl = this.getServerConnection().getUrl();
        StringBuilder fileUrlBuilder = new StringBuilder(hostUrl);
        if (!hostUrl.endsWith("/")) {
            fileUrlBuilder.append("/");
        }
        fileUrlBuilder.append("folder/");
        fileUrlBuilder.append(URLEncoder.encode(path, StandardCharsets.UTF_8.name()));

        fileUrlBuilder.append("?dcPath=");
        fileUrlBuilder.append(URLEncoder.encode(datacenterName, StandardCharsets.UTF_8.name()));
        fileUrlBuilder.append("&dsName=");
        fileUrlBuilder.append(URLEncoder.encode(datastoreName, StandardCharsets.UTF_8.name()));

        return fileUrlBuilder.toString();
    }

    /**
     * Resolves the VM through Vm.newObject, then takes the host it is currently running on.
     */
    public int getVddkVersionFlag(String vmUuid) throws ActionException {
        VirtualMachine vm = Vm.newObject(vmUuid, this);
        HostSystem host = this.newHostObject(vm.getRuntime().getHost().getValue());
        return getVddkVersionFlag(host);
    }

    /**
     * Uses the first host from enumerateHosts, so a VDC target is judged by the first host of its
     * pool's owner; an empty list gives INTERNAL_ERROR.
     */
    public int getVddkVersionFlag(TargetHostInfo targetHostInfo) throws ActionException {
        ArrayList<TargetHostInfo> hosts = this.enumerateHosts(targetHostInfo);
        if (hosts.isEmpty()) {
            throw new ActionException(FailureReason.INTERNAL_ERROR);
        }

        HostSystem host = this.newHostObject(hosts.get(0).getUuid());
        return getVddkVersionFlag(host);
    }

    /**
     * @param hostSystem ESX host system
     * @return VDDK version flag which could be supported
     */
    public int getVddkVersionFlag(HostSystem hostSystem) {
        String esxHostVersion = hostSystem.getSummary().getConfig().getProduct().getApiVersion();

        // Compared as strings: "5.1" and "5.5" select the 6.0 flag, while "6.0" or "6.5" select
        // the latest flag.
        if (esxHostVersion.compareTo("5.5") <= 0) {
            return PrimaryProtocolExtender.useVddkVersion60Flag();
        } else {
            return PrimaryProtocolExtender.useVddkVersionLatestFlag();
        }
    }

}
