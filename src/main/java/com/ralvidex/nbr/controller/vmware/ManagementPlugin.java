/*
 * Carries out ESX management requests (destroying and powering VMs, taking, reverting and deleting
 * snapshots, creating and removing networks, and removing leftover volatile objects). Most
 * operations choose a path from the host's isFreeEsx flag: free hosts get shell commands run over
 * SSH through Task or the free Snapshot helper, while licensed hosts go through a VmwareService
 * connection with the Vm and utils Snapshot helpers. Every public method except checkVddkSupport
 * calls SetupPlugin before its work and CleanupPlugin in a finally block, which also closes any
 * VmwareService it opened. Most failures come back as a false success flag in the response; remove
 * throws GenericException instead.
 */
package com.ralvidex.nbr.controller.vmware;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.management.call.CheckSshRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CheckSshResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.CheckVddkRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CheckVddkResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateNetworkRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateNetworkResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateVmSnapshotRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateVmSnapshotResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyNetworkRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyNetworkResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroySnapshotRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroySnapshotResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOffVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOffVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOnVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOnVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.RevertVmFromSnapshotRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.RevertVmFromSnapshotResponse;
import com.ralvidex.nbr.controller.PluginBase;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.ralvidex.nbr.controller.vmware.utils.free.Snapshot;
import com.ralvidex.nbr.controller.vmware.utils.free.Task;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class ManagementPlugin extends PluginBase implements EsxManagementService {

    /**
     * Destroys a VM on a free ESX host by running one vim-cmd command through Task. Proxy settings
     * are copied from the host's proxy info when it has one, and stay null otherwise. An
     * ActionException is logged under the SSH component and turned into false, so callers only
     * ever see a boolean.
     */
    private boolean destroyVmFree(String vmMor, VmwareHypervisorHostInfo esx) {
        try {
            TransporterHostProxyInfo transporterHostProxyInfo = null;
            final ArrayList<String> commands = new ArrayList<>(1);
            // The id is escaped and wrapped in single quotes so the shell passes it as a single
            // argument, whatever characters it contains.
            commands.add("vim-cmd /vmsvc/destroy " + "'" + escapeSingleQuotes(vmMor) + "'");
            if (esx.getProxyHostInfo() != null) {
                transporterHostProxyInfo = new TransporterHostProxyInfo(
                        esx.getProxyHostInfo().getHost(),
                        esx.getProxyHostInfo().getPort(),
                        esx.getProxyHostInfo().getKey(),
                        esx.getProxyHostInfo().getFingerprint());
            }
            new Task("DestroyVM", esx, transporterHostProxyInfo).execute(commands, null);            
        } catch (ActionException ignore) {
            PluginInfoService.getService().debug(PluginInfoService.Component.SSH, ignore);            
            return false;
        }
        return true;
    }

    /**
     * Licensed counterpart of destroyVmFree: destroys through the open service and logs failures
     * under the WSDK component instead of SSH. The caller owns the service and closes it.
     */
    private boolean destroyVmLicensed(String vmMor, VmwareService service) {
        try {
            Vm.destroy(vmMor, service, null);
        } catch (ActionException ignore) {
            PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, ignore);
            return false;
        }
        return true;
    }

    @Override
    public DestroyVmResponse destroyVm(DestroyVmRequest request) {
        // Picks the SSH path or the service path from isFreeEsx. Only the licensed branch opens a
        // VmwareService.
        SetupPlugin();
        // Starts as null so the finally block closes a connection only when the licensed branch
        // actually opened one.
        VmwareService service = null;
        try {
            boolean ok = false;
            if (request.getHost().isFreeEsx()) {
                ok = destroyVmFree(request.getMorId(), request.getHost());
            } else {
                service = new VmwareService(request.getHost());
                ok = destroyVmLicensed(request.getMorId(), service);
            }
            final DestroyVmResponse response = new DestroyVmResponse();
            response.setSuccess(ok);
            return response;
        } finally {
            if (null != service) {
                service.close();
            }
            CleanupPlugin();
        }
    }

    /**
     * Same shape as destroyVmFree, but with the power.off subcommand and the PowerOffVM task name.
     */
    private boolean powerOffFree(String vmMor, VmwareHypervisorHostInfo esx) {
        try {
            final ArrayList<String> commands = new ArrayList<>(1);
            commands.add("vim-cmd /vmsvc/power.off " + "'" + escapeSingleQuotes(vmMor) + "'");
            TransporterHostProxyInfo transporterHostProxyInfo = null;
            if (esx.getProxyHostInfo() != null) {
                transporterHostProxyInfo = new TransporterHostProxyInfo(
                        esx.getProxyHostInfo().getHost(),
                        esx.getProxyHostInfo().getPort(),
                        esx.getProxyHostInfo().getKey(),
                        esx.getProxyHostInfo().getFingerprint());
            }
            new Task("PowerOffVM", esx, transporterHostProxyInfo).execute(commands, null);            
        } catch (ActionException ignore) {
            PluginInfoService.getService().debug(PluginInfoService.Component.SSH, ignore);     
            return false;
        }
        return true;
    }

    private boolean powerOffLicensed(String vmMor, VmwareService service) {
        try {
            // Power-off passes a reference built from the id alone, together with a false flag.
            // Power-on instead passes an object built from the id and the service.
            Vm.powerOff(Vm.newMor(vmMor), false, service, null);
        } catch (ActionException ignore) {
            PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, ignore);
            return false;
        }
        return true;
    }

    @Override
    public PowerOffVmResponse powerOffVm(PowerOffVmRequest request) {
        // Structured like destroyVm: only licensed hosts get a VmwareService, and the response
        // carries only the boolean outcome.
        SetupPlugin();
        VmwareService service = null;
        try {
            boolean ok = false;
            if (request.getHost().isFreeEsx()) {
                ok = powerOffFree(request.getMorId(), request.getHost());
            } else {
                service = new VmwareService(request.getHost());
                ok = powerOffLicensed(request.getMorId(), service);
            }
            final PowerOffVmResponse response = new PowerOffVmResponse();
            response.setSuccess(ok);
            return response;
        } finally {
            if (null != service) {
                service.close();
            }
            CleanupPlugin();
        }
    }

    @Override
    public PowerOnVmResponse powerOnVm(PowerOnVmRequest request) {
        // Mirrors powerOffVm. The result of powerOnFree or powerOnLicensed becomes the response's
        // success flag unchanged.
        SetupPlugin();
        VmwareService service = null;
        try {
            boolean ok = false;
            if (request.getHost().isFreeEsx()) {
                ok = powerOnFree(request.getMorId(), request.getHost());
            } else {
                service = new VmwareService(request.getHost());
                ok = powerOnLicensed(request.getMorId(), service);
            }
            final PowerOnVmResponse response = new PowerOnVmResponse();
            response.setSuccess(ok);
            return response;
        } finally {
            if (null != service) {
                service.close();
            }
            CleanupPlugin();
        }
    }

    /**
     * Runs vim-cmd power.on over SSH. The proxy handling and the way errors become false match the
     * other free-host helpers.
     */
    private boolean powerOnFree(String vmMor, VmwareHypervisorHostInfo esx) {
        try {
            final ArrayList<String> commands = new ArrayList<>(1);
            commands.add("vim-cmd /vmsvc/power.on " + "'" + escapeSingleQuotes(vmMor) + "'");
            TransporterHostProxyInfo transporterHostProxyInfo = null;
            if (esx.getProxyHostInfo() != null) {
                transporterHostProxyInfo = new TransporterHostProxyInfo(
                        esx.getProxyHostInfo().getHost(),
                        esx.getProxyHostInfo().getPort(),
                        esx.getProxyHostInfo().getKey(),
                        esx.getProxyHostInfo().getFingerprint());
            }
            new Task("PowerOnVM", esx, transporterHostProxyInfo).execute(commands, null);
        } catch (ActionException ignore) {
            PluginInfoService.getService().debug(PluginInfoService.Component.SSH, ignore);
            return false;
        }
        return true;
    }

    /**
     * Power-on passes a VirtualMachine object built from the id and the service, unlike power-off,
     * which passes only a reference.
     */
    private boolean powerOnLicensed(String vmMor, VmwareService service) {
        try {
            Vm.powerOn(Vm.newObject(vmMor, service), service, null);
        } catch (ActionException ignore) {
            PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, ignore);
            return false;
        }
        return true;
    }

    @Override
    public CheckSshResponse checkSshSupport(CheckSshRequest request) {
        // Probes SSH by running the command true against an explicit host, port and credentials
        // taken from the request, not from a VmwareHypervisorHostInfo.
        SetupPlugin();
        boolean ok = false;
        try {
            try {
                final ArrayList<String> commands = new ArrayList<>(1);
                commands.add("true");
                TransporterHostProxyInfo transporterHostProxyInfo = null;
                // The proxy info here comes from the request's own transporter proxy object, read
                // through getProxyHost and getProxyPort, not from a host's proxy info.
                if (Objects.nonNull(request.getTransporterHostProxyInfo())) {
                    transporterHostProxyInfo = new TransporterHostProxyInfo(
                            request.getTransporterHostProxyInfo().getProxyHost(),
                            request.getTransporterHostProxyInfo().getProxyPort(),
                            request.getTransporterHostProxyInfo().getKey(),
                            request.getTransporterHostProxyInfo().getFingerprint());
                }
                new Task("CheckSSH", request.getHost(), request.getSshPort(), request.getUsername(), request.getPassword(), transporterHostProxyInfo).execute(commands, null);
                // Reached only when execute returns without an ActionException, so ok is true
                // exactly when the remote command could be run.
                ok = true;
            } catch (ActionException ingore) {
                PluginInfoService.getService().debug(PluginInfoService.Component.SSH, ingore);
            }

            final CheckSshResponse response = new CheckSshResponse();
            response.setSuccess(ok);
            // Success and supported both mirror the probe. An unreachable host or a login failure
            // therefore reports SSH as unsupported rather than as a failed call.
            response.setSupported(ok);
            return response;
        } finally {
            CleanupPlugin();
        }
    }

    @Override
    public CheckVddkResponse checkVddkSupport(CheckVddkRequest request) {
        // Answers without contacting any host and without SetupPlugin or CleanupPlugin: the
        // response always says success and supported.
        final CheckVddkResponse response = new CheckVddkResponse();
        response.setSuccess(true);
        response.setSupported(true);
        return response;
    }

    /**
     * Removes a snapshot on a free ESX host through the free Snapshot helper, addressed by the VM
     * id and the snapshot's numeric id from its snapshot tree node.
     */
    private boolean destroySnapshotFree(String vmMor, Integer snapshotMor, VmwareHypervisorHostInfo esx) {
        try {
            Snapshot.remove(esx, vmMor, snapshotMor, null);
        } catch (ActionException ignore) {
            PluginInfoService.getService().debug(PluginInfoService.Component.SSH, ignore);
            return false;
        }
        return true;
    }

    /**
     * Licensed removal goes through the separate utils Snapshot class and is addressed by the
     * snapshot's managed object reference rather than its numeric id.
     */
    private boolean destroySnapshotLicensed(ManagedObjectReference snapshotMor, VmwareService service) {
        try {
            com.ralvidex.nbr.controller.vmware.utils.Snapshot.remove(snapshotMor, service, null);
        } catch (ActionException ignore) {
            PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, ignore);
            return false;
        }
        return true;
    }

    @Override
    public CreateVmSnapshotResponse createVmSnapshot(CreateVmSnapshotRequest request) {
        SetupPlugin();
        final CreateVmSnapshotResponse response = new CreateVmSnapshotResponse();
        VmwareService service = null;
        try {
            final VmwareHypervisorHostInfo host = request.getHost();
            if (request.getHost().isFreeEsx()) {
                Snapshot.create(host, request.getVmMorId(), request.getSnapshotName(), request.getSnapshotDescription(), false, null);
            } else {
                service = new VmwareService(host);
                final VirtualMachine vm = Vm.newObject(request.getVmMorId(), service);
                com.ralvidex.nbr.controller.vmware.utils.Snapshot.create(vm, request.getSnapshotName(), request.getSnapshotDescription(), false, service, null, false, null, false);
            }
            response.setSuccess(true);
            return response;
        } catch (ActionException e) {
            response.setSuccess(false).setException(e);
            return response;
        } finally {
            if (null != service) {
                service.close();
            }
            CleanupPlugin();
        }
    }

    @Override
    public RevertVmFromSnapshotResponse revertVmFromSnapshot(RevertVmFromSnapshotRequest request) {
        SetupPlugin();
        RevertVmFromSnapshotResponse response = new RevertVmFromSnapshotResponse();
        VmwareService service = null;
        try {
            final VmwareHypervisorHostInfo host = request.getHost();
            service = new VmwareService(host);
            Vm.revert(request.getVmMorId(), request.getSnapshotName(), service, null);
            response.setSuccess(true);
            return response;
        } catch (ActionException e) {
            response.setSuccess(false).setException(e);
            return response;
        } finally {
            if (null != service) {
                service.close();
            }
            CleanupPlugin();
        }
    }

    @Override
    public DestroySnapshotResponse destroySnapshot(DestroySnapshotRequest request) {
        SetupPlugin();
        VmwareService service = null;
        try {
            // The service is opened for free hosts too, because the snapshot is looked up by name
            // through Vm.findSnapshot on that connection before either removal path runs.
            service = new VmwareService(request.getHost());
            final VirtualMachineSnapshotTree found = Vm.findSnapshot(request.getVmMorId(), request.getSnapshotName(), service);
            // Stays false when no snapshot has that name, or when the tree node lacks the id or
            // reference that the chosen path needs. A missing snapshot is therefore reported as a
            // failure.
            boolean success = false;
            if (null != found) {
                if (request.getHost().isFreeEsx()) {
                    if (null != found.id) {
                        success = destroySnapshotFree(request.getVmMorId(), found.id, request.getHost());
                    }
                } else {
                    if (null != found.snapshot) {
                        success = destroySnapshotLicensed(found.snapshot, service);
                    }
                }
            }
            final DestroySnapshotResponse response = new DestroySnapshotResponse();
            response.setSuccess(success);
            return response;
        } catch (ActionException ex) {
            // The result of the chained setters is cast through Object back to
            // DestroySnapshotResponse before it is returned.
            return (DestroySnapshotResponse) (Object) new DestroySnapshotResponse().setSuccess(false).setException(ex);
        } finally {
            if (null != service) {
                service.close();
            }
            CleanupPlugin();
        }
    }

    /**
     * Creates the named network on every host that enumerateHosts yields for the target. An empty
     * host list is an INVALID_ARGUMENT error; a failure on one host is swallowed. For example,
     * with three hosts where one throws, the map holds two host-to-reference entries and success
     * is true. Success needs at least one non-null reference.
     */
    private CreateNetworkResponse createNetworkLicensed(String name, TargetHostInfo info, VmwareService service) throws ActionException {
        final ArrayList<TargetHostInfo> hosts = service.enumerateHosts(info);
        if (hosts.isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }
        boolean success = false;
        final CreateNetworkResponse response = new CreateNetworkResponse();
        final HashMap<String, String> result = new HashMap<>(hosts.size());
        for (TargetHostInfo host : hosts) {
            try {
                final String mor = service.createNetwork(name, host.getUuid());
                if (null != mor) {
                    // Keyed by host name, so the caller learns which host received which network
                    // reference.
                    result.put(host.getHost(), mor);
                    success = true;
                }
            } catch (ActionException e) {
            }
        }
        response.setNetworks(result);
        response.setSuccess(success);
        return response;
    }

    // Escapes single quotes so the value stays inside a single-quoted shell argument
    private static String escapeSingleQuotes(String value) {
        if (null == value) {
            return null;
        }
        // Each quote closes the quoted string, adds an escaped quote and reopens it. For example,
        // a'b becomes a'\''b, and once wrapped the shell sees 'a'\''b', which it reads as the
        // single word a'b.
        return value.replace("'", "'\\''");
    }

    /**
     * Accepts only resource pool or ESX targets. It creates a standard vswitch with 128 ports and
     * a port group, both given the network name, and discards the command output. Script errors
     * are swallowed, so the outcome rests on the later lookup by name. Success needs that lookup
     * to find a reference; otherwise the response fails with retry disabled.
     */
    private CreateNetworkResponse createNetworkFree(String name, TargetHostInfo info, VmwareService service) throws ActionException {
        if ((info.getType() != Constants.TYPE.RESOURCE_POOL) && (info.getType() != Constants.TYPE.ESX)) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }
        try {
            final ArrayList<String> script = new ArrayList<>();
            final String quotedName = escapeSingleQuotes(name);

            // create a virtual switch
            script.add("esxcli network vswitch standard add --ports=128 --vswitch-name="
                    + "'" + quotedName + "'" + " 1>/dev/null 2>&1");

            // add a port group
            script.add("esxcli network vswitch standard portgroup add --portgroup-name="
                    + "'" + quotedName + "'" + " --vswitch-name="
                    + "'" + quotedName + "'" + " 1>/dev/null 2>&1");

            // This Task is built from the target info alone, without the proxy settings the VM
            // helpers pass.
            new Task("CreateNetwork", info).execute(script, null);
        } catch (ActionException e) {
        }

        final CreateNetworkResponse response = new CreateNetworkResponse();
        // The result is checked through the service rather than by trusting the script, so a
        // network found under this name counts as created even if the script failed.
        final String mor = service.findNetworkByName(name, info.getUuid());
        if (null != mor) {
            final HashMap<String, String> result = new HashMap<>(1);
            result.put(info.getHost(), mor);
            response.setNetworks(result);
            response.setSuccess(true);
        } else {
            response.setSuccess(false).setRetry(false);
        }

        return response;
    }

    @Override
    public CreateNetworkResponse createNetwork(CreateNetworkRequest request) {
        SetupPlugin();
        VmwareService service = null;
        try {
            service = new VmwareService(request.getHost());
            if (request.getHost().isFreeEsx()) {
                return createNetworkFree(request.getName(), request.getHost(), service);
            } else {
                return createNetworkLicensed(request.getName(), request.getHost(), service);
            }
        } catch (ActionException ex) {
            final CreateNetworkResponse response = new CreateNetworkResponse();
            response.setSuccess(false).setRetry(false);
            return response;
        } finally {
            if (null != service) {
                service.close();
            }
            CleanupPlugin();
        }
    }

    /**
     * Removes the network from every enumerated host and ignores per-host errors. Only an empty
     * host list raises an exception, and destroyNetwork swallows even that.
     */
    private void destroyNetworkLicensed(String name, TargetHostInfo info, VmwareService service) throws ActionException {
        final ArrayList<TargetHostInfo> hosts = service.enumerateHosts(info);
        if (hosts.isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }
        for (TargetHostInfo host : hosts) {
            try {
                service.removeNetwork(name, host.getUuid());
            } catch (ActionException e) {
            }
        }
    }

    /**
     * Accepts the same target types as createNetworkFree. It removes the port group and then the
     * vswitch, the reverse of creation order, and ignores script failures.
     */
    private void destroyNetworkFree(String name, TargetHostInfo info) throws ActionException {
        if ((info.getType() != Constants.TYPE.RESOURCE_POOL) && (info.getType() != Constants.TYPE.ESX)) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }
        try {
            final ArrayList<String> script = new ArrayList<>();
            final String quotedName = escapeSingleQuotes(name);

            // delete a port group
            script.add("esxcli network vswitch standard portgroup remove --portgroup-name="
                    + "'" + quotedName + "'" + " --vswitch-name="
                    + "'" + quotedName + "'" + " 1>/dev/null 2>&1");

            // delete a virtual switch
            script.add("esxcli network vswitch standard remove --vswitch-name="
                    + "'" + quotedName + "'" + " 1>/dev/null 2>&1");

            new Task("RemoveNetwork", info).execute(script, null);
        } catch (ActionException e) {
        }
    }

    @Override
    public DestroyNetworkResponse destroyNetwork(DestroyNetworkRequest request) {
        SetupPlugin();
        VmwareService service = null;
        try {
            try {
                if (request.getHost().isFreeEsx()) {
                    destroyNetworkFree(request.getName(), request.getHost());
                } else {
                    service = new VmwareService(request.getHost());
                    destroyNetworkLicensed(request.getName(), request.getHost(), service);
                }
            } catch (ActionException e) {
            }
            final DestroyNetworkResponse response = new DestroyNetworkResponse();
            response.setSuccess(true);
            return response;
        } finally {
            if (null != service) {
                service.close();
            }
            CleanupPlugin();
        }
    }

    @Override
    public void remove(RemoveVolatileObjectRequest request) throws GenericException {
        // Checked before SetupPlugin, so a rejected request needs no cleanup. A null or non-VMware
        // endpoint is an IllegalArgumentException.
        if ((null == request.getEndpointInfo()) || !(request.getEndpointInfo() instanceof VmwareHypervisorHostInfo)) {
            throw new IllegalArgumentException();
        }
        SetupPlugin();
        VmwareService service = null;
        try {
            final VmwareHypervisorHostInfo hv = (VmwareHypervisorHostInfo) request.getEndpointInfo();

            // Opened for every object type, free hosts included, because the snapshot lookup runs
            // through this service.
            service = new VmwareService(hv);
            // The object type is cast to Constants.TYPE, so a value of any other class fails with
            // ClassCastException before any case is chosen.
            switch ((Constants.TYPE) request.getObjectType()) {
                case NETWORK:
                    // Network removal needs target info, so the endpoint must also be a
                    // TargetHostInfo.
                    if (!(request.getEndpointInfo() instanceof TargetHostInfo)) {
                        throw new IllegalArgumentException();
                    }
                    if (hv.isFreeEsx()) {
                        destroyNetworkFree(request.getObjectIdentifier(), (TargetHostInfo) hv);
                    } else {
                        destroyNetworkLicensed(request.getObjectIdentifier(), (TargetHostInfo) hv, service);
                    }
                    break;
                case VM:
                    // The boolean from destroyVmFree or destroyVmLicensed is ignored here, so a
                    // failed VM destroy never makes remove throw.
                    if (hv.isFreeEsx()) {
                        destroyVmFree(request.getObjectIdentifier(), hv);
                    } else {
                        destroyVmLicensed(request.getObjectIdentifier(), service);
                    }
                    break;
                case SNAPSHOT: {
                    // For snapshots, the parent identifier is the VM id and the object identifier
                    // is the snapshot name.
                    final VirtualMachineSnapshotTree found = Vm.findSnapshot(request.getParentIdentifier(), request.getObjectIdentifier(), service);
                    // Starts true, so a snapshot that cannot be found, or whose node lacks an id
                    // or reference, counts as already removed.
                    boolean ok = true;
                    if (null != found && null != found.id && null != found.snapshot) {
                        if (hv.isFreeEsx()) {
                            ok = destroySnapshotFree(request.getParentIdentifier(), found.id, hv);
                        } else {
                            ok = destroySnapshotLicensed(found.snapshot, service);
                        }
                    }
                    if (!ok) {
                        // ok can only be false after found was checked as non-null, so
                        // found.getName() is safe. The error notification is posted only when the
                        // failure count is 0, which stops retries from posting it again. The
                        // GenericException is thrown either way.
                        if (null != request.getPluginEventListener() && 0 == request.getFailureCount()) {
                            request.getPluginEventListener()
                                    .create(NotificationService.ID.error34, new Hint[]{StringHint.of(found.getName())})
                                    .post();
                        }
                        throw new GenericException("Failed");
                    }
                }
                break;
                case VDISK: {
                    // Virtual disk cleanup is supported only on licensed hosts. The parent
                    // identifier names the VM, and the single disk id is handed to
                    // Vm.cleanupHotAdd, whose false result becomes a GenericException.
                    if (hv.isFreeEsx()) {
                        throw new IllegalArgumentException();
                    }
                    final ArrayList<String> disk = new ArrayList<>(1);
                    disk.add(request.getObjectIdentifier());
                    if (!Vm.cleanupHotAdd(request.getParentIdentifier(), disk, service)) {
                        throw new GenericException("Failed");
                    }
                }
                break;
                default:
                    throw new IllegalArgumentException();
            }
        } catch (ActionException ex) {
            // ActionExceptions from lookup or removal are wrapped in GenericException, keeping the
            // original as the cause.
            throw new GenericException("Failed", ex);
        } finally {
            if (null != service) {
                service.close();
            }
            CleanupPlugin();
        }
    }
}
