/*
 * Wraps one VMware web-service endpoint, described by a VmwareHypervisorHostInfo, behind a
 * ServiceInstance that is opened on first use and then reused for host enumeration, software iSCSI
 * setup and teardown, standard-switch network creation, datastore file transfer and host version
 * checks. Most instance methods turn a moref string into a HostSystem, ResourcePool or
 * ClusterComputeResource through the static newXxxMor helpers and the shared connection. For
 * iSCSI, addSoftwareInternetScsiTargets returns false unless the software adapter already exists,
 * so enableSoftwareInternetScsi has to succeed first, and removeSoftwareInternetScsiTargets undoes
 * the added targets. The endpoint's SSL thumbprint is probed directly or through a proxy
 * transporter, then kept for later calls. close releases the service instance.
 */
package com.ralvidex.nbr.controller.vmware.utils;

import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.utils.SslThumbprintResolver;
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
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.ssl.SSLContextBuilder;

/**
 * Acts as its own ICredentialsProvider, handing the stored username and password to the
 * ServiceInstance it creates.
 */
public class VmwareService implements ICredentialsProvider, AutoCloseable {
    public final static int WS_READ_TIMEOUT = 1000 * 60 * 60; // 60 minutes
    public final static int WS_CONNECT_TIMEOUT = 1000 * 60 * 5; // 5 minutes
    public final static String HOST_SYSTEM_MOREF_TYPE = "HostSystem";
    public final static String CLUSTER_COMPUTE_RESOURCE_MOREF_TYPE = "ClusterComputeResource";
    public final static String RESOURCE_POOl_MOREF_TYPE = "ResourcePool";

    /**
     * Only these protocol versions are enabled on the SSL socket that proxyThumbprint opens
     * through the proxy transporter.
     */
    private static final String[] PROXY_SOCKET_SUPPORTED_PROTOCOLS = {"TLSv1", "TLSv1.1", "TLSv1.2"};
    /**
     * Connect and write timeouts, in milliseconds, for the proxy connection socket used by
     * proxyThumbprint.
     */
    private static final int PROXY_SOCKET_CONNECT_TIMEOUT = 1000 * 60 * 2;
    private static final int PROXY_SOCKET_WRITE_TIMEOUT = 1000 * 60 * 5;

    private String host;
    private int port;
    private String username;
    private String password;
    private String thumbprint;
    /**
     * Separate monitor for the thumbprint cache, so a slow thumbprint probe does not hold the
     * monitor on this that getServiceInstance and getServerConnection use.
     */
    private final Object thumbprintLock = new Object();
    /**
     * Created lazily by getServiceInstance; stays null until the first successful connection.
     */
    private ServiceInstance si = null;
    /**
     * Non-null only when the host info carried proxy details; it then routes both the
     * ServiceInstance and the thumbprint probe through that proxy.
     */
    private ProxyTransporterHostInfo proxyHostInfo = null;

    public VmwareService(VmwareHypervisorHostInfo info) {
        host = info.getHost();
        port = info.getPort();
        username = info.getUsername();
        password = info.getPassword();

        // Proxy details are copied field by field into the VMware proxy type; with no proxy info,
        // proxyHostInfo stays null and the connection goes directly to host:port.
        if (null != info.getProxyHostInfo())
            proxyHostInfo = new ProxyTransporterHostInfo(info.getProxyHostInfo().getHost(),
                info.getProxyHostInfo().getPort(),
                info.getProxyHostInfo().getKey(),
                info.getProxyHostInfo().getFingerprint(),
                info.getProxyHostInfo().getUuid(),
                info.getProxyHostInfo().isActiveDirectConnect());
    }

    /**
     * Closes the cached instance only if one was opened, so calling close on an unused service
     * makes no connection.
     */
    @Override
    public void close() {
        if (null != si)
            si.close();
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    /**
     * Creates the ServiceInstance on the first call, using this object as the credentials provider
     * and the class timeouts, and returns the same instance afterwards. An IOException becomes a
     * CONNECTION failure with the host as hint; si then stays null, so the next call tries again.
     */
    public ServiceInstance getServiceInstance() throws ActionException {
        synchronized (this) {
            if (null == si) {
                try {
                    si = new ServiceInstance(host, port, this.getUsername(), this.getPassword(), false, proxyHostInfo, WS_CONNECT_TIMEOUT, WS_READ_TIMEOUT);
                } catch (IOException ex) {
                    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.CONNECTION, ex).setHint(host);
                }
            }

            return si;
        }
    }

    /**
     * Goes through getServiceInstance only while si is null, so the first caller opens the
     * connection; later callers reuse it. Both paths hold the monitor on this.
     */
    public ServerConnection getServerConnection() throws ActionException {
        synchronized (this) {
            if (null == si)
                return getServiceInstance().getServerConnection();
            else
                return si.getServerConnection();
        }
    }

    /**
     * True only when the endpoint reports the API type "VirtualCenter"; any other type, such as a
     * standalone host, gives false.
     */
    public boolean isVc() throws ActionException {
        return this.getServiceInstance().getAboutInfo().getApiType().equals("VirtualCenter");
    }

    /**
     * Returns the version string from the service content's about info. Callers compare it as a
     * string, for example "5.1".compareTo("5.0") > 0.
     */
    public String getApiVersion() throws ActionException {
        return this.getServiceInstance().getServiceContent().getAbout().getApiVersion();
    }

    public String getApiType() throws ActionException {
        return this.getServiceInstance().getAboutInfo().getApiType();
    }

    /**
     * Builds a reference of type HostSystem from a bare moref value. Nothing is checked against
     * the server at this point.
     */
    public static ManagedObjectReference newHostMor(String mor) {
        final ManagedObjectReference hostMor = new ManagedObjectReference();
        hostMor.setType(HOST_SYSTEM_MOREF_TYPE);
        hostMor.setValue(mor);
        return hostMor;
    }

    /**
     * The HostSystem is bound to the shared connection, so each property read on it is a remote
     * call.
     */
    public HostSystem newHostObject(String mor) throws ActionException {
        return new HostSystem(this.getServiceInstance().getServerConnection(), newHostMor(mor));
    }

    public static ManagedObjectReference newResourcePoolMor(String mor) {
        final ManagedObjectReference poolMor = new ManagedObjectReference();
        poolMor.setType(RESOURCE_POOl_MOREF_TYPE);
        poolMor.setValue(mor);
        return poolMor;
    }

    public ResourcePool newResourcePoolObject(String mor) throws ActionException {
        return new ResourcePool(this.getServiceInstance().getServerConnection(), newResourcePoolMor(mor));
    }

    public static ManagedObjectReference newClusterMor(String mor) {
        final ManagedObjectReference clusterMor = new ManagedObjectReference();
        clusterMor.setType(CLUSTER_COMPUTE_RESOURCE_MOREF_TYPE);
        clusterMor.setValue(mor);
        return clusterMor;
    }

    public ClusterComputeResource newClusterObject(String clusterUuid) throws ActionException {
        return new ClusterComputeResource(this.getServiceInstance().getServerConnection(), newClusterMor(clusterUuid));
    }

    /**
     * Expands a target into the ESX hosts it covers. An ESX target is returned as is. A resource
     * pool resolves to its owner compute resource, and a cluster resolves to itself. Any other
     * type gives an empty list.
     */
    public ArrayList<TargetHostInfo> enumerateHosts(TargetHostInfo target) throws ActionException {
        final ArrayList<TargetHostInfo> hosts = new ArrayList<TargetHostInfo>();
        Object o = null;

        if (Constants.TYPE.ESX == target.getType()) {
            hosts.add(target);
        } else if (Constants.TYPE.RESOURCE_POOL == target.getType()) {
            try {
                // A RemoteException here is only logged at debug level, so the method returns an
                // empty list instead of failing.
                o = newResourcePoolObject(target.getUuid()).getOwner();
            } catch (RemoteException ex) {
                PluginInfoService.getService().debug(Component.WSDK, ex);
            }
        } else if (Constants.TYPE.CLUSTER == target.getType()) {
            o = newClusterObject(target.getUuid());
        }

        // Each child host inherits the target's connection details, credentials, datacenter and
        // proxy info, and is typed ESX with its own moref value as uuid. A compute resource with
        // no hosts adds nothing.
        if ((null != o) && (((ComputeResource) o).getHosts() != null))
            for (HostSystem iHost : ((ComputeResource) o).getHosts())
                hosts.add(new TargetHostInfo(iHost.getName(), target.getHost(), target.getPort(),
                        target.getUsername(), target.getPassword(), Constants.TYPE.ESX,
                        iHost.getMOR().getValue(), target.getDatacenterUuid(), target.getProxyHostInfo()));
        return hosts;
    }

    /**
     * Returns the device name of the first host bus adapter that is an iSCSI HBA with the exact
     * model string "iSCSI Software Adapter". Returns null when storage info or adapters are
     * missing, when none matches, or when a remote call fails.
     */
    private static String getInternetScsiDevice(HostSystem host) {
        try {
            HostStorageDeviceInfo storage = host.getHostStorageSystem().getStorageDeviceInfo();
            if (null == storage || null == storage.getHostBusAdapter())
                return null;

            for (HostHostBusAdapter adapter : storage.getHostBusAdapter()) {
                if ((adapter instanceof HostInternetScsiHba) &&
                        ((HostInternetScsiHba) adapter).getModel().equals("iSCSI Software Adapter")) {

                    return adapter.getDevice();
                }
            }
        } catch (RemoteException ex) {
            // ignore
        }
        return null;
    }

    /**
     * Returns true at once if the software adapter already exists. Otherwise it switches software
     * iSCSI on and reports whether the adapter now shows up.
     */
    public boolean enableSoftwareInternetScsi(String hostMor) throws ActionException {
        HostSystem host = new HostSystem(this.getServiceInstance().getServerConnection(), newHostMor(hostMor));

        String device = getInternetScsiDevice(host);
        if (null != device)
            return true;

        try {
            host.getHostStorageSystem().updateSoftwareInternetScsiEnabled(true);
        } catch (RemoteException ex) {
            // Remote failures are converted through Task.translateVmwareException with the action
            // name "Enable iSCSI HBA".
            throw Task.translateVmwareException(ex, "Enable iSCSI HBA");
        }

        // The adapter is looked up again after enabling, because the update call itself does not
        // return the device name.
        device = getInternetScsiDevice(host);
        return null != device;
    }

    /**
     * Adds a static target for every disk and portal pair to the host's software iSCSI adapter,
     * rescans it, then maps each disk's target base to the local device name through the SCSI
     * topology and stores it with setTargetCurrent. It returns false if there is no software
     * adapter. When not every disk resolves, it removes the added targets and throws
     * ISCSI_FAILURE.
     */
    public boolean addSoftwareInternetScsiTargets(String hostMor, List<String> portalsList, HashMap<String, DiskState> disksMap)
            throws ActionException {

        HostSystem host = new HostSystem(this.getServiceInstance().getServerConnection(), newHostMor(hostMor));

        String device = getInternetScsiDevice(host);
        if (null == device)
            return false;

        // CHAP and mutual CHAP are both set to prohibited and not inherited, so every target
        // connects without authentication.
        HostInternetScsiHbaAuthenticationProperties auth = new HostInternetScsiHbaAuthenticationProperties();
        auth.setChapInherited(false);
        auth.setChapAuthEnabled(false);
        auth.setChapAuthenticationType("chapProhibited");
        auth.setMutualChapInherited(false);
        auth.setMutualChapAuthenticationType("chapProhibited");

        // Header and data digests are prohibited and not inherited from the adapter defaults.
        HostInternetScsiHbaDigestProperties digest = new HostInternetScsiHbaDigestProperties();
        digest.setHeaderDigestInherited(false);
        digest.setHeaderDigestType("digestProhibited");
        digest.setDataDigestInherited(false);
        digest.setDataDigestType("digestProhibited");

        // A single advanced option, MaxRecvDataSegLen, is set explicitly on every target. All
        // targets share this array, just as they share the auth and digest objects.
        HostInternetScsiHbaParamValue[] advanced = new HostInternetScsiHbaParamValue[1];
        advanced[0] = new HostInternetScsiHbaParamValue();
        advanced[0].setIsInherited(false);
        advanced[0].setKey("MaxRecvDataSegLen");
        advanced[0].setValue(new Long(131072));

        int i = 0;
        // Collects each disk's target base so the same set can be passed to
        // removeSoftwareInternetScsiTargets on cleanup.
        ArrayList<String> cleanupTargets = new ArrayList<String>(disksMap.values().size());
        // One slot per disk and portal pair. For example, 2 disks and 3 portals give 6 targets,
        // and disk i=1 with portal j=2 lands at index 1*3+2=5.
        HostInternetScsiHbaStaticTarget staticTargets[] =
                new HostInternetScsiHbaStaticTarget[disksMap.values().size() * portalsList.size()];

        for (DiskState disk : disksMap.values()) {
            for (int j = 0; j < portalsList.size(); ++j) {
                String portal = portalsList.get(j);
                // Each portal must be "address:port". The split uses the last colon, so
                // "[fe80::1]:3260" gives the address "[fe80::1]" and the port 3260. A portal
                // without a colon, or with a non-numeric port, throws before any remote call.
                int splitPoint = portal.lastIndexOf(':');

                staticTargets[i * portalsList.size() + j] = new HostInternetScsiHbaStaticTarget();
                staticTargets[i * portalsList.size() + j].setIScsiName(disk.getTargetBase());
                staticTargets[i * portalsList.size() + j].setAddress(portal.substring(0, splitPoint));
                staticTargets[i * portalsList.size() + j].setPort(Integer.parseInt(portal.substring(splitPoint + 1)));
                staticTargets[i * portalsList.size() + j].setAuthenticationProperties(auth);
                staticTargets[i * portalsList.size() + j].setDigestProperties(digest);
                staticTargets[i * portalsList.size() + j].setAdvancedOptions(advanced);
            }

            cleanupTargets.add(disk.getTargetBase());
            ++i;
        }

        ScsiLun[] luns = null;
        HostScsiTopologyInterface topology = null;

        try {
            HostStorageSystem system = host.getHostStorageSystem();
            // The rescan has to follow the add, so the new targets and their LUNs appear in the
            // storage device info read next.
            system.addInternetScsiStaticTargets(device, staticTargets);
            system.rescanHba(device);

            HostStorageDeviceInfo storage = system.getStorageDeviceInfo();
            if ((null != storage) && (null != storage.getScsiTopology())) {
                for (HostScsiTopologyInterface adapter : storage.getScsiTopology().getAdapter()) {
                    // The topology adapter is matched by a key that ends with the device name
                    // found earlier. The first match is used.
                    if (adapter.getKey().endsWith(device)) {
                        topology = adapter;
                        break;
                    }
                }
            }

            luns = storage.getScsiLun();
        } catch (RemoteException ex) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.ISCSI_FAILURE, "Add iSCSI targets");
        }

        // A missing adapter topology, target list or LUN list means nothing can be resolved.
        // Cleanup errors are swallowed, and control falls through to the exception at the end of
        // the method.
        if ((null == topology) || (null == topology.getTarget()) || (null == luns))
            try {
                removeSoftwareInternetScsiTargets(hostMor, portalsList, cleanupTargets);
            } catch (Exception ignore) {
            }
        else {
            // Counts the disks whose device name was found. This count is compared with the map
            // size below.
            int resolved = 0;
            for (DiskState disk : disksMap.values()) {
                for (HostScsiTopologyTarget iscsiTarget : topology.getTarget()) {
                    // A disk matches the first topology target whose iSCSI transport name equals
                    // the disk's target base. Targets with other transports are skipped.
                    if ((iscsiTarget.getTransport() instanceof HostInternetScsiTargetTransport) && (
                            ((HostInternetScsiTargetTransport) iscsiTarget.getTransport()).
                                    getIScsiName().equals(disk.getTargetBase()))) {

                        for (ScsiLun lun : luns)
                            if (lun.getKey().equals(iscsiTarget.getLun()[0].getScsiLun())) {
                                disk.setTargetCurrent(lun.getDeviceName());
                                ++resolved;
                                break;
                            }

                        break;
                    }
                }
            }

            // A partial result is treated as failure. For example, 3 disks with only 2 resolved
            // remove all added targets and throw, even though two disks already had
            // setTargetCurrent applied.
            if (resolved != disksMap.size()) {
                try {
                    removeSoftwareInternetScsiTargets(hostMor, portalsList, cleanupTargets);
                } catch (Exception ignore) {
                }

                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.ISCSI_FAILURE, "Failed to resolve all attached iSCSI targets");
            }
            return true;
        }

        // Reached only through the branch above where topology, targets or LUNs were missing.
        throw new VmwareActionException(VmwareActionException.VmwareFailureReason.ISCSI_FAILURE, "Failed to resolve attached iSCSI targets");
    }

    /**
     * Removes every target name on every portal from the host's software iSCSI adapter, then
     * rescans once. It returns false only when the host's storage system or the adapter cannot be
     * found. Failures on single removals or on the rescan are logged, and true is still returned.
     */
    public boolean removeSoftwareInternetScsiTargets(String hostMor, List<String> portalsList, List<String> targetsList) {
        HostSystem host = null;
        HostStorageSystem storage = null;
        try {
            host = new HostSystem(this.getServiceInstance().getServerConnection(), newHostMor(hostMor));
            storage = host.getHostStorageSystem();
        } catch (RemoteException ex) {
            PluginInfoService.getService().error(Component.WSDK, ex);
            return false;
        } catch (ActionException ex) {
            PluginInfoService.getService().error(Component.WSDK, ex);
            return false;
        }

        String device = getInternetScsiDevice(host);
        if (null == device)
            return false;

        // One target object per portal, refilled for each target name in the loop below. Each
        // remove call therefore sends exactly portalsList.size() entries.
        HostInternetScsiHbaStaticTarget staticTargets[] = new HostInternetScsiHbaStaticTarget[portalsList.size()];
        for (int i = 0; i < portalsList.size(); ++i)
            staticTargets[i] = new HostInternetScsiHbaStaticTarget();

        for (int i = 0; i < targetsList.size(); ++i) {
            for (int j = 0; j < portalsList.size(); ++j) {
                String portal = portalsList.get(j);
                int splitPoint = portal.lastIndexOf(':');

                // Only name, address and port are set. Those fields identify the static targets to
                // remove.
                staticTargets[j].setIScsiName(targetsList.get(i));
                staticTargets[j].setAddress(portal.substring(0, splitPoint));
                staticTargets[j].setPort(Integer.parseInt(portal.substring(splitPoint + 1)));
            }

            // Each target name is removed in its own call, so a failure for one name is logged and
            // the remaining names are still processed.
            try {
                storage.removeInternetScsiStaticTargets(device, staticTargets);
            } catch (RemoteException ignore) {
                PluginInfoService.getService().error(Component.WSDK, "Failed to remove iSCSI target", ignore);
            }
        }

        // A single rescan after all removals updates the adapter's view of the targets.
        try {
            storage.rescanHba(device);
        } catch (RemoteException ignore) {
            PluginInfoService.getService().info(Component.WSDK, "Failed to rescan iSCSI HBA", ignore);
        }

        return true;
    }

    /**
     * Hosts whose API version string sorts before "5.0" count as open without any query. Otherwise
     * it returns whether the ruleset keyed "iSCSI" is enabled. A remote failure or a missing
     * ruleset gives false.
     */
    public boolean checkSoftwareInternetScisFirewall(String hostMor) throws ActionException {
        // skip iSCSI firewall check for API versions below 5.0
        if (this.getApiVersion().compareTo("5.0") < 0)
            return true;

        HostFirewallInfo firewall;
        HostFirewallRuleset[] ruleset = null;
        HostSystem host = new HostSystem(this.getServiceInstance().getServerConnection(), newHostMor(hostMor));
        try {
            firewall = host.getHostFirewallSystem().getFirewallInfo();
            if (null != firewall)
                ruleset = firewall.getRuleset();

        } catch (RemoteException ex) {
            return false;
        }

        if (null != ruleset)
            for (HostFirewallRuleset rule : ruleset)
                if (rule.getKey().equals("iSCSI"))
                    return rule.isEnabled();

        return false;
    }

    /**
     * Uses the same version cutoff as checkSoftwareInternetScisFirewall. At or above it, the
     * "iSCSI" ruleset is enabled, and a remote failure is reported as NOT_SUPPORTED.
     */
    public void enableSoftwareInternetScisFirewall(String hostMor) throws ActionException {
        // skip iSCSI firewall opening for API versions below 5.0
        if (this.getApiVersion().compareTo("5.0") < 0)
            return;

        HostSystem host = new HostSystem(this.getServiceInstance().getServerConnection(), newHostMor(hostMor));

        try {
            host.getHostFirewallSystem().enableRuleset("iSCSI");
        } catch (RemoteException ex) {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, ex);
        }
    }

    /**
     * Returns the moref value of the first host network whose name equals name exactly. Returns
     * null when none matches or when listing the networks fails remotely.
     */
    public String findNetworkByName(String name, String hostMor) throws ActionException {
        try {
            HostSystem host = new HostSystem(this.getServiceInstance().getServerConnection(), newHostMor(hostMor));
            for (Network iNetwork : host.getNetworks())
                if (iNetwork.getName().equals(name))
                    return iNetwork.getMOR().getValue();
            return null;
        } catch (RemoteException ex) {
            return null;
        }
    }

    /**
     * The reverse lookup of findNetworkByName: it maps a network moref value to its name, with the
     * same null results.
     */
    public String findNetworkByMor(String mor, String hostMor) throws ActionException {
        try {
            HostSystem host = new HostSystem(this.getServiceInstance().getServerConnection(), newHostMor(hostMor));
            for (Network iNetwork : host.getNetworks())
                if (iNetwork.getMOR().getValue().equals(mor))
                    return iNetwork.getName();
            return null;
        } catch (RemoteException ex) {
            return null;
        }
    }

    /**
     * Creates a standard virtual switch and a port group that share the given name. It waits, then
     * returns the new network's moref value via findNetworkByName. Remote errors and interruption
     * become INTERNAL_ERROR.
     */
    public String createNetwork(String name, String hostMor) throws ActionException {
        HostVirtualSwitchSpec vswitchSpec = new HostVirtualSwitchSpec();
        // The new switch is created with 128 ports.
        vswitchSpec.setNumPorts(128);
        try {
            HostSystem host = new HostSystem(this.getServiceInstance().getServerConnection(), newHostMor(hostMor));
            HostNetworkSystem hns = host.getHostNetworkSystem();
            hns.addVirtualSwitch(name, vswitchSpec);

            HostPortGroupSpec hpgs = new HostPortGroupSpec();
            hpgs.setName(name);
            // VLAN 0 and an empty network policy are used for the port group.
            hpgs.setVlanId(0);
            hpgs.setVswitchName(name);
            hpgs.setPolicy(new HostNetworkPolicy());

            hns.addPortGroup(hpgs);
            // The lookup runs after a fixed 10-second pause. If the network is not listed by then,
            // the method returns null instead of failing.
            Thread.sleep(10000);
            return findNetworkByName(name, hostMor);
        } catch (RemoteException ex) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        } catch (InterruptedException ex) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }

    /**
     * Here host is a host moref value, not the endpoint host name. The port group goes before the
     * switch, which reverses the order used in createNetwork.
     */
    public void removeNetwork(String name, String host) throws ActionException {
        try {
            HostSystem h = new HostSystem(this.getServiceInstance().getServerConnection(), newHostMor(host));
            h.getHostNetworkSystem().removePortGroup(name);
            h.getHostNetworkSystem().removeVirtualSwitch(name);
        } catch (RemoteException ex) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }

    /**
     * Returns the cached thumbprint if one was found earlier. Otherwise it probes through the
     * proxy transporter when proxy info exists, or directly against host:port, passing
     * solicitation on to SslThumbprintResolver.resolve. A null result is not cached, so a later
     * call probes again.
     */
    public String getThumbprint(int solicitation) {
        synchronized (this.thumbprintLock) {
            if (null != thumbprint)
                return thumbprint;

            if (null != proxyHostInfo)
                thumbprint = proxyThumbprint();
            else {
                try {
                    final SSLContext ctx = SSLContext.getInstance("SSL");
                    // The direct probe uses a trust manager from RemoteConnection, because the
                    // goal is to read whatever certificate the endpoint presents.
                    ctx.init(null, new TrustManager[]{new RemoteConnection.DefaultX509TrustManager()}, null);
                    thumbprint = SslThumbprintResolver.resolve(ctx, host, port, Component.WSDK, solicitation);
                } catch (NoSuchAlgorithmException | KeyManagementException ex) {
                    PluginInfoService.getService().error(Component.WSDK, "Failed to prepare the thumbprint probe", ex);
                }
            }

            return thumbprint;
        }
    }

    /**
     * Convenience overload that passes a solicitation value of 1.
     */
    public String getThumbprint() {
        return getThumbprint(1);
    }

    /**
     * Tunnels a TLS handshake to host:port through the proxy transporter and returns the
     * fingerprint of the negotiated session. Any listed failure is logged and null is returned.
     */
    private String proxyThumbprint() {
        SSLSocket socket = null;
        ProxyConnectionSocket proxyConnectionSocket = null;
        try {
            ProxyEndpointInfo proxyEndpointInfo = new ProxyEndpointInfo(
                    proxyHostInfo.getHost(),
                    proxyHostInfo.getPort(),
                    proxyHostInfo.getKey(),
                    proxyHostInfo.getFingerprint(),
                    proxyHostInfo.getUuid(),
                    proxyHostInfo.isActiveDirectConnect());

            // TrustAllStrategy accepts any certificate chain, so the handshake completes and the
            // certificate can be fingerprinted.
            final SSLContextBuilder builder = new SSLContextBuilder().loadTrustMaterial(null, new TrustAllStrategy());
            final SSLContext context = builder.build();

            // Establishes the raw tunnel to the endpoint through the proxy, with the class connect
            // and write timeouts applied.
            proxyConnectionSocket = new ProxyConnectionSocket(proxyEndpointInfo).
                    setConnectionTimeout(PROXY_SOCKET_CONNECT_TIMEOUT).
                    setWriteTimeout(PROXY_SOCKET_WRITE_TIMEOUT).
                    establishConnectionToServerBehindProxyTransporter(host, port);

            // TLS is layered over the tunnel with autoClose set to true. Closing the SSL socket
            // therefore also closes the tunnel, which is why the finally block closes only one of
            // the two.
            socket = (SSLSocket) context.getSocketFactory().createSocket(proxyConnectionSocket, host, port, true);
            socket.setEnabledProtocols(PROXY_SOCKET_SUPPORTED_PROTOCOLS);
            // Every cipher suite the socket supports is enabled, together with the fixed protocol
            // list above.
            socket.setEnabledCipherSuites(socket.getSupportedCipherSuites());
            // The handshake read timeout is 30 seconds.
            socket.setSoTimeout(30000);
            socket.startHandshake();

            return SslThumbprintResolver.fingerprintOf(socket.getSession());
        } catch (NoSuchAlgorithmException | KeyManagementException | IOException | KeyStoreException |
                CertificateEncodingException | RuntimeException ex) {

            PluginInfoService.getService().error(Component.WSDK,
                    String.format("Failed to obtain the SSL thumbprint of \"%s:%d\" through the proxy transporter", host, port), ex);
        } finally {
            // If the SSL socket was never created, the bare tunnel still has to be closed here.
            // Close errors are ignored so the caught failure, or the result, is kept.
            try {
                if (null != socket)
                    socket.close();
                else if (null != proxyConnectionSocket)
                    proxyConnectionSocket.close();
            } catch (IOException | RuntimeException ignore) {
            }
        }
        return null;
    }

    /**
     * Downloads a datastore file through the connection's HTTP file access and reads it fully into
     * memory. The stream is closed by try-with-resources. IOException becomes a CONNECTION
     * failure.
     */
    public ByteString getFile(String datacenterName, String datastoreName, String fileName) throws ActionException {
        try (InputStream stream = this.getServerConnection().download(toUrl(datacenterName, datastoreName, fileName))) {
            return ByteString.readFrom(stream);
        } catch (IOException ex) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.CONNECTION, ex);
        }
    }

    /**
     * Uploads the bytes to the same URL form that getFile reads from, streaming them from the
     * ByteString.
     */
    public void putFile(String datacenterName, String datastoreName, String file, ByteString data)
            throws ActionException{
        try {
            this.getServerConnection().upload(toUrl(datacenterName, datastoreName, file), data.newInput());
        } catch (IOException ex) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.CONNECTION, ex);
        }
    }

    /**
     * Builds a datastore file URL from the connection URL. Every "sdk" substring is removed,
     * "folder/" and the encoded path are appended, then dcPath and dsName are added as query
     * parameters.
     */
    private String toUrl(String datacenterName, String datastoreName, String file)
            throws ActionException, UnsupportedEncodingException {

        String url = this.getServerConnection().getUrl();
        if (url.contains("sdk"))
            url = url.replace("sdk", "");

        final StringBuilder fileUrlBuilder = new StringBuilder(url);

        if (!url.endsWith("/"))
            fileUrlBuilder.append("/");

        fileUrlBuilder.append("folder/");
        // URLEncoder turns spaces into '+' and '/' into %2F. Both are put back into path form
        // here, so "vm dir/a b.vmx" becomes "vm%20dir/a%20b.vmx".
        fileUrlBuilder.append(URLEncoder.encode(file, StandardCharsets.UTF_8.name()).replace("+", "%20").replace("%2F", "/"));
        fileUrlBuilder.append("?dcPath=");
        // The datacenter and datastore names are form-encoded as query values, so any spaces in
        // them stay as '+'.
        fileUrlBuilder.append(URLEncoder.encode(datacenterName, StandardCharsets.UTF_8.name()));
        fileUrlBuilder.append("&dsName=");
        fileUrlBuilder.append(URLEncoder.encode(datastoreName, StandardCharsets.UTF_8.name()));

        return fileUrlBuilder.toString();
    }

    /**
     * Resolves the host currently running the VM from the runtime info of the object returned for
     * vmUuid, then selects the flag from that host's API version.
     */
    public int getVddkVersionFlag(String vmUuid) throws ActionException {
        VirtualMachine vm = Vm.newObject(vmUuid, this);
        HostSystem hostSystem = newHostObject(vm.getRuntime().getHost().getValue());

        return getVddkVersionFlag(hostSystem);
    }

    /**
     * Uses the first host that enumerateHosts returns for the target. For a cluster or resource
     * pool, that is the first member host. An empty expansion becomes INTERNAL_ERROR.
     */
    public int getVddkVersionFlag(TargetHostInfo targetHostInfo) throws ActionException {
        ArrayList<TargetHostInfo> hosts = enumerateHosts(targetHostInfo);
        if (hosts.isEmpty())
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);

        HostSystem hostSystem = newHostObject(hosts.get(0).getUuid());
        return getVddkVersionFlag(hostSystem);
    }

    public int getVddkVersionFlag(HostSystem hostSystem) {
        String esxHostVersion = hostSystem.getSummary().getConfig().getProduct().getApiVersion();
        String resultString;

        int flag;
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

        PluginInfoService.getService().debug(Component.GENERAL,
                "ESX host API version=" + esxHostVersion + ", using " + resultString + " VDDK.");
        return flag;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    /**
     * Same host resolution as the vmUuid overload of getVddkVersionFlag, but it returns the raw
     * API version string.
     */
    public String getHostApiVersion(String vmUuid) throws ActionException {
        VirtualMachine vm = Vm.newObject(vmUuid, this);
        HostSystem hostSystem = newHostObject(vm.getRuntime().getHost().getValue());
        return getHostApiVersion(hostSystem);
    }

    /**
     * Same host selection as the TargetHostInfo overload of getVddkVersionFlag: the first
     * enumerated host is used, and an empty list becomes INTERNAL_ERROR.
     */
    public String getHostApiVersion(TargetHostInfo targetHostInfo) throws ActionException {
        ArrayList<TargetHostInfo> hosts = enumerateHosts(targetHostInfo);
        if (hosts.isEmpty())
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);

        HostSystem hostSystem = newHostObject(hosts.get(0).getUuid());
        return getHostApiVersion(hostSystem);
    }

    /**
     * Reads the API version from the host's summary configuration. This is the same value
     * getVddkVersionFlag compares.
     */
    public String getHostApiVersion(HostSystem hostSystem) {
        return hostSystem.getSummary().getConfig().getProduct().getApiVersion();
    }

}
