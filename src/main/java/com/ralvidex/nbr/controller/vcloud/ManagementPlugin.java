/*
 * Carries out VM, snapshot, network and removal requests against a hypervisor host described in
 * each request. Most public operations follow one pattern: call SetupPlugin, open a VcloudService
 * for the request's host, hand the work to Vm, Snapshot or the service, then close the service and
 * call CleanupPlugin in a finally block. Private *Licensed helpers do the actual work and turn
 * ActionException into a boolean or a response flag. Most failures come back as success=false
 * responses, while remove signals failure by throwing GenericException or
 * IllegalArgumentException.
 */
package com.ralvidex.nbr.controller.vcloud;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.vcloud.common.Constants;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vcloud.management.call.CheckSshRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CheckSshResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.CheckVddkRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CheckVddkResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateNetworkRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateNetworkResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroyNetworkRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroyNetworkResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroySnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroySnapshotResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroyVmRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroyVmResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.PowerOffVmRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.PowerOffVmResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.PowerOnVmRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.PowerOnVmResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotResponse;
import com.ralvidex.nbr.controller.PluginBase;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vcloud.utils.Snapshot;
import com.ralvidex.nbr.controller.vcloud.utils.VcloudService;
import com.ralvidex.nbr.controller.vcloud.utils.Vm;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.HashMap;

public class ManagementPlugin extends PluginBase implements EsxManagementService {
    /**
     * Destroy vm.
     *
     * @param morId
     *            the mor id
     * @param service
     *            the service
     * @return true, if successful
     */
    private boolean destroyVmLicensed(final String morId, final VcloudService service) {
	try {
	    Vm.destroy(morId, service, null);
	    return true;
	} catch (ActionException ignore) {
	    // A failed destroy is only logged at debug level and reported as false, so callers get no
	    // failure reason.
	    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, ignore);
	}
	return false;
    }

    @Override
    public DestroyVmResponse destroyVm(final DestroyVmRequest params) {
	// SetupPlugin runs before the try, so if it throws, the finally block and its CleanupPlugin
	// call are skipped.
	SetupPlugin();
	VcloudService service = null;
	try {
	    boolean success = false;

	    // If the VcloudService constructor throws, service stays null, so finally skips close but
	    // still calls CleanupPlugin; the exception propagates because this method catches nothing.
	    service = new VcloudService(params.getHost());
	    success = destroyVmLicensed(params.getMorId(), service);

	    DestroyVmResponse response = new DestroyVmResponse();
	    response.setSuccess(success);
	    return response;
	} finally {
	    if (null != service) {
		service.close();
	    }
	    CleanupPlugin();
	}
    }

    /**
     * Power off vm.
     *
     * @param morId
     *            the mor id
     * @param service
     *            the service
     * @return true, if successful
     */
    private boolean powerOffLicensed(final String morId, final VcloudService service) {
	try {
	    // Only a managed-object reference is built from the id here, whereas powerOnLicensed
	    // fetches a VirtualMachine object through Vm.newObject.
	    final ManagedObjectReference guest = Vm.newMor(morId);
	    Vm.powerOff(guest, false, service, null);
	    return true;
	} catch (ActionException ignore) {
	    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, ignore);
	}
	return false;
    }

    @Override
    public PowerOffVmResponse powerOffVm(final PowerOffVmRequest params) {
	SetupPlugin();
	VcloudService service = null;
	try {
	    boolean success = false;

	    service = new VcloudService(params.getHost());
	    success = powerOffLicensed(params.getMorId(), service);

	    PowerOffVmResponse response = new PowerOffVmResponse();
	    response.setSuccess(success);
	    return response;
	} finally {
	    if (null != service) {
		service.close();
	    }
	    CleanupPlugin();
	}
    }

    @Override
    public PowerOnVmResponse powerOnVm(final PowerOnVmRequest params) {
	SetupPlugin();
	VcloudService service = null;
	try {
	    boolean success = false;

	    service = new VcloudService(params.getHost());
	    success = powerOnLicensed(params.getMorId(), service);

	    PowerOnVmResponse response = new PowerOnVmResponse();
	    response.setSuccess(success);
	    return response;
	} finally {
	    if (null != service) {
		service.close();
	    }
	    CleanupPlugin();
	}
    }

    /**
     * Power on vm.
     *
     * @param ref
     *            the ref
     * @param service
     *            the service
     * @return true, if successful
     */
    private boolean powerOnLicensed(final String ref, final VcloudService service) {
	try {
	    // Resolving the VirtualMachine happens inside the try, so a lookup failure that surfaces
	    // as ActionException also yields false.
	    final VirtualMachine vm = Vm.newObject(ref, service);
	    Vm.powerOn(vm, service, null);
	    return true;
	} catch (ActionException ignore) {
	    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, ignore);
	}
	return false;
    }

    @Override
    public CheckSshResponse checkSshSupport(CheckSshRequest params) {
	return null;
    }

    @Override
    public CheckVddkResponse checkVddkSupport(CheckVddkRequest params) {
	// Reports success and support without contacting any host, and without SetupPlugin or
	// CleanupPlugin.
	CheckVddkResponse response = new CheckVddkResponse();
	response.setSuccess(true);
	response.setSupported(true);
	return response;
    }

    /**
     * Remove snapshot.
     *
     * @param snapshot
     *            the snapshot
     * @param service
     *            the service
     * @return true, if successful
     */
    private boolean destroySnapshotLicensed(final ManagedObjectReference snapshot, final VcloudService service) {
	try {
	    Snapshot.remove(snapshot, service, null);
	    return true;
	} catch (ActionException ignore) {
	    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, ignore);
	}
	return false;
    }

    @Override
    public CreateVmSnapshotResponse createVmSnapshot(final CreateVmSnapshotRequest request) {
	SetupPlugin();
	// The response is created before the try so the catch can fill it in; any ActionException from
	// resolving the VM or creating the snapshot becomes success=false with the exception attached,
	// while other exceptions propagate.
	final CreateVmSnapshotResponse response = new CreateVmSnapshotResponse();
	VcloudService service = null;
	try {
	    final VcloudHypervisorHostInfo host = request.getHost();
	    service = new VcloudService(host);
	    final VirtualMachine vm = Vm.newObject(request.getVmMorId(), service);
	    Snapshot.create(vm, request.getSnapshotName(), request.getSnapshotDescription(), false, service, null, false);
	    response.setSuccess(true);
	} catch (ActionException e) {
	    response.setSuccess(false).setException(e);
	} finally {
	    if (null != service) {
		service.close();
	    }
	    CleanupPlugin();
	}
	return response;
    }

    @Override
    public RevertVmFromSnapshotResponse revertVmFromSnapshot(final RevertVmFromSnapshotRequest request) {
	SetupPlugin();
	final RevertVmFromSnapshotResponse response = new RevertVmFromSnapshotResponse();
	VcloudService service = null;
	try {
	    final VcloudHypervisorHostInfo host = request.getHost();
	    service = new VcloudService(host);
	    // The snapshot is identified by name, and Vm.revert resolves it for the given VM.
	    Vm.revert(request.getVmMorId(), request.getSnapshotName(), service, null);
	    response.setSuccess(true);
	} catch (ActionException e) {
	    response.setSuccess(false).setException(e);
	} finally {
	    if (null != service) {
		service.close();
	    }
	    CleanupPlugin();
	}
	return response;
    }

    @Override
    public DestroySnapshotResponse destroySnapshot(final DestroySnapshotRequest request) {
	SetupPlugin();
	VcloudService service = null;
	try {
	    service = new VcloudService(request.getHost());
	    // The snapshot is looked up by name in the VM's snapshot tree; when nothing matches, found
	    // is null and success stays false, so a missing snapshot is reported the same way as a
	    // failed removal.
	    final VirtualMachineSnapshotTree found = Vm.findSnapshot(request.getVmMorId(), request.getSnapshotName(), service);

	    boolean success = false;
	    if (null != found) {
		success = destroySnapshotLicensed(found.snapshot, service);
	    }

	    final DestroySnapshotResponse response = new DestroySnapshotResponse();
	    response.setSuccess(success);
	    return response;
	} finally {
	    if (null != service) {
		service.close();
	    }
	    CleanupPlugin();
	}
    }

    /**
     * Creates the named network on every host returned by enumerateHosts for the given host, and
     * throws INVALID_ARGUMENT only when that list is empty. Per-host failures are swallowed, the
     * result maps host name to the network reference, and success is true if at least one host
     * returned a reference. Example: with three hosts where the second throws and the third
     * returns null, the map holds one entry and success is true.
     */
    private CreateNetworkResponse createNetworkLicensed(final String name, final TargetHostInfo host, final VcloudService service) throws ActionException {
	final ArrayList<TargetHostInfo> hosts = service.enumerateHosts(host);
	if (hosts.isEmpty()) {
	    throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
	}
	boolean success = false;
	final CreateNetworkResponse response = new CreateNetworkResponse();
	// Sized to the host count because at most one entry is added per host.
	final HashMap<String, String> result = new HashMap<String, String>(hosts.size());
	for (final TargetHostInfo current : hosts) {
	    try {
		final String mor = service.createNetwork(name, current.getUuid());
		if (null != mor) {
		    result.put(current.getHost(), mor);
		    success = true;
		}
	    } catch (ActionException ignore) {
	    }
	}
	response.setNetworks(result);
	response.setSuccess(success);
	return response;
    }

    @Override
    public CreateNetworkResponse createNetwork(final CreateNetworkRequest request) {
	SetupPlugin();
	VcloudService service = null;
	try {
	    service = new VcloudService(request.getHost());
	    return createNetworkLicensed(request.getName(), request.getHost(), service);
	} catch (ActionException ignore) {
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
     * Removes the named network from every enumerated host and ignores per-host failures; only an
     * empty host list raises ActionException.
     */
    private void destroyNetworkLicensed(final String name, final TargetHostInfo host, final VcloudService service) throws ActionException {
	final ArrayList<TargetHostInfo> hosts = service.enumerateHosts(host);
	if (hosts.isEmpty()) {
	    throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
	}
	for (final TargetHostInfo current : hosts) {
	    try {
		service.removeNetwork(name, current.getUuid());
	    } catch (ActionException ignore) {
	    }
	}
    }

    @Override
    public DestroyNetworkResponse destroyNetwork(DestroyNetworkRequest request) {
	SetupPlugin();
	VcloudService service = null;
	try {
	    // The inner try swallows every ActionException, including the empty-host case, so this
	    // method reports success=true unless some other exception escapes.
	    try {
		service = new VcloudService(request.getHost());
		destroyNetworkLicensed(request.getName(), request.getHost(), service);
	    } catch (ActionException ignore) {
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
	// Validation happens before SetupPlugin, so a request without a VcloudHypervisorHostInfo
	// endpoint throws IllegalArgumentException without any setup or cleanup.
	if (null == request.getEndpointInfo() || false == request.getEndpointInfo() instanceof VcloudHypervisorHostInfo) {
	    throw new IllegalArgumentException();
	}

	SetupPlugin();
	VcloudService service = null;
	try {
	    final VcloudHypervisorHostInfo hv = (VcloudHypervisorHostInfo) request.getEndpointInfo();
	    service = new VcloudService(hv);
	    // The object type is cast to Constants.TYPE, so a value of another type throws
	    // ClassCastException inside the try and the finally block still closes the service.
	    switch ((Constants.TYPE) request.getObjectType()) {
		case VAPP_NETWORK:
		    // Network removal needs the endpoint to be a TargetHostInfo as well, because it is
		    // passed to destroyNetworkLicensed as one.
		    if (false == request.getEndpointInfo() instanceof TargetHostInfo) {
			throw new IllegalArgumentException();
		    }
		    destroyNetworkLicensed(request.getObjectIdentifier(), (TargetHostInfo) hv, service);
		    break;
		case SNAPSHOT:
		    final VirtualMachineSnapshotTree found = Vm.findSnapshot(request.getParentIdentifier(), request.getObjectIdentifier(), service);
		    // A snapshot that is not found, or that lacks an id or reference, is treated as
		    // already removed and success stays true.
		    boolean success = true;
		    if (null != found && null != found.id && null != found.snapshot) {
			success = destroySnapshotLicensed(found.snapshot, service);
		    }
		    if (false == success) {
			// success can only be false after destroySnapshotLicensed ran, so found is non-null
			// when its name is read here. The error notification is posted only when a listener
			// exists and the failure count is zero, so repeated attempts do not post it again;
			// GenericException is thrown either way.
			if (null != request.getPluginEventListener() && 0 == request.getFailureCount()) {
			    request.getPluginEventListener().create(NotificationService.ID.error34, new Hint[] { StringHint.of(found.getName()) }).post();
			}
			throw new GenericException("Failed");
		    }
		    break;
		case VM:
		    // The boolean from destroyVmLicensed is ignored, so a failed VM destroy does not make
		    // remove throw.
		    destroyVmLicensed(request.getObjectIdentifier(), service);
		    break;
		case VIRTUAL_DISK:
		    // cleanupHotAdd takes a list, so the single disk identifier is wrapped in a
		    // one-element list; a false result is raised as GenericException.
		    final ArrayList<String> disk = new ArrayList<>(1);
		    disk.add(request.getObjectIdentifier());
		    if (false == Vm.cleanupHotAdd(request.getParentIdentifier(), disk, service)) {
			throw new GenericException("Failed");
		    }
		    break;
		default:
		    // Any object type other than the four handled is rejected.
		    throw new IllegalArgumentException();
	    }
	} catch (ActionException ex) {
	    // ActionException is wrapped in GenericException with the same "Failed" message, while a
	    // GenericException thrown in the switch passes through unchanged.
	    throw new GenericException("Failed", ex);
	} finally {
	    if (null != service) {
		service.close();
	    }
	    CleanupPlugin();
	}
    }
}
