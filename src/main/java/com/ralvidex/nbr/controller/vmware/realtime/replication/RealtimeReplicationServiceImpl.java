/*
 * Sends realtime-replication JSON requests to a remote host and handles journal disks on a VM
 * through the vSphere API. Each request gets a fresh `JsonConnection`. The private `sendRequest`
 * sends to whatever `hostInfo` holds at that moment. `sendRequestWithHostMigrationAware` asks
 * `RealtimeReplicationUtils` whether a response calls for host detection or a timed resend.
 * `detectNewHost` and `setPreferredHost` replace the shared `hostInfo`, so every later send,
 * retries included, goes to the new host. Disk detach, attach and slot checks look the VM up by
 * its managed object id on every call.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication;

import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonRequest;
import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonResponse;
import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DetachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeResponse;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointResponse;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureRequest;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureResponse;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.ralvidex.nbr.controller.PluginBase;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.vmware.realtime.replication.remote.JsonConnection;
import com.ralvidex.nbr.controller.vmware.realtime.replication.remote.JsonIoHandler;
import com.ralvidex.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskMode;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mox.VirtualMachineDeviceManager;

import java.util.ArrayList;
import java.util.List;

public class RealtimeReplicationServiceImpl extends PluginBase implements RealtimeReplicationService {

    /**
     * Replaced with a new object rather than changed in place, and always keeps the old port.
     */
    private RealtimeReplicationHostInfo hostInfo;
    private IStopToken stopToken;
    private HostDetector hostDetector;

    public RealtimeReplicationServiceImpl(RealtimeReplicationHostInfo hostInfo, IStopToken stopToken, HostDetector hostDetector) {
        this.hostInfo = hostInfo;
        this.stopToken = stopToken;
        this.hostDetector = hostDetector;
    }

    /**
     * Leaves every field null. `setPreferredHost` then does nothing, `detectNewHost` returns
     * false, and sends pass a null host to the connection.
     */
    public RealtimeReplicationServiceImpl() {
    }

    /**
     * Changes only the host and keeps the current port. It is ignored until a `hostInfo` exists.
     */
    public void setPreferredHost(String preferredHost) {
        if (this.hostInfo != null) {
            this.hostInfo = new RealtimeReplicationHostInfo(preferredHost, this.hostInfo.getPort());
        }
    }

    @Override
    public <T extends AbstractJsonResponse> T sendRequest(AbstractJsonRequest request) {
        // The handler is built from the request's id and command and holds the response, or the
        // error response, for this one exchange.
        JsonConnection jsonConnection = new JsonConnection(new JsonIoHandler(request.getId(), request.getCommand()));
        // Unchecked cast: if the caller's `T` does not match the handler's actual response, the
        // `ClassCastException` surfaces at the caller's assignment.
        return (T) sendRequestWithHostMigrationAware(jsonConnection, request, stopToken);
    }

    @Override
    public <T extends AbstractJsonResponse> T sendRequestToCleanup(AbstractJsonRequest request) {
        JsonConnection jsonConnection = new JsonConnection(new JsonIoHandler(request.getId(), request.getCommand()));
        // Passes null instead of the service's stop token, so cleanup sends are not tied to the
        // job's stop token.
        return (T) sendRequestWithHostMigrationAware(jsonConnection, request, null);
    }

    /**
     * The typed wrappers below rely on `sendRequest` inferring `T` from their return type.
     */
    public GetJournalRecoveryPointResponse getJournalRecoveryPoint(GetJournalRecoveryPointsRequest request) throws Exception {
        return sendRequest(request);
    }

    public StopDataCaptureResponse stopDataCapture(StopDataCaptureRequest request) throws Exception {
        return sendRequest(request);
    }

    @Override
    public GetJournalExtentsResponse getJournalExtents(GetJournalExtentsRequest request) throws Exception {
        return sendRequest(request);
    }

    public SaveReferencePointResponse saveReferencePointToJournalExtent(SaveReferencePointRequest request) throws Exception {
        return sendRequest(request);
    }

    public GetJournalSizeResponse getJournalSize(GetJournalSizeRequest request) throws Exception {
        return sendRequest(request);
    }

    public List<String> detachJournalDisks(DetachJournalDisksRequest request) throws Exception {
        try {
            // Any `Throwable` in lookup, scanning or removal is rethrown wrapped in
            // `GenericException`.
            VirtualMachine vmwareVm = Vm.newObject(request.getVmMorId(), new VmwareService(request.getVmwareHypervisorHostInfo()));
            VirtualMachineDeviceManager virtualMachineDeviceManager = new VirtualMachineDeviceManager(vmwareVm);
            List<VirtualDevice> detachDisks = new ArrayList<>();
            List<String> journalDiskPaths = new ArrayList<>();
            VirtualDevice[] devices = vmwareVm.getConfig().getHardware().getDevice();
            for (VirtualDevice device : devices) {
                if (device instanceof VirtualDisk && device.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                    // Only virtual disks with a flat version 2 backing are considered; disks with
                    // any other backing are skipped.
                    VirtualDiskFlatVer2BackingInfo backingInfo = (VirtualDiskFlatVer2BackingInfo)device.getBacking();
                    // Whether a disk counts as a journal disk is decided only from its backing
                    // file name.
                    if (RealtimeReplicationUtils.isJournalDisk(backingInfo.getFileName())) {
                        detachDisks.add(device);
                        journalDiskPaths.add(backingInfo.getFileName());
                    }
                }
            }
            // With no journal disks found, no reconfigure task runs and an empty list is returned.
            if (!journalDiskPaths.isEmpty()) {
                Task task = virtualMachineDeviceManager.removeDevices(detachDisks, false);
                // Blocks until the removal task finishes. Any result other than success becomes an
                // exception carrying the task's localized error message, or a fixed text when
                // there is none.
                String result = task.waitForTask();
                if (!Task.SUCCESS.equalsIgnoreCase(result)) {
                    throw new Exception(task.getTaskInfo() != null && task.getTaskInfo().getError() != null ? task.getTaskInfo().getError().localizedMessage : "removeDevices FAILED.");
                }
            }
            // These backing file paths are in the form that `attachJournalDisks` takes to add the
            // disks back.
            return journalDiskPaths;
        } catch (Throwable e) {
            throw new GenericException(e);
        }
    }

    /**
     * Adds each path as a persistent hard disk, one at a time, looking the VM up again for each
     * one. An empty list does nothing. A failure partway through leaves the earlier disks
     * attached.
     */
    public void attachJournalDisks(AttachJournalDisksRequest request) throws Exception {
        for (int i = 0; i < request.getDisksPath().size(); i++) {
            VirtualMachine vmwareVm = Vm.newObject(request.getVmMorId(), new VmwareService(request.getVmwareHypervisorHostInfo()));
            VirtualMachineDeviceManager virtualMachineDeviceManager = new VirtualMachineDeviceManager(vmwareVm);
            virtualMachineDeviceManager.addHardDisk((String) request.getDisksPath().get(i), VirtualDiskMode.PERSISTENT);
        }
    }

    @Override
    public boolean checkSlotRemains(VmwareTransporterHostInfo vmwareTransporterHostInfo, int quantityDisksNeedToAdd) throws Exception {
        // With no transporter info, or no device list, there is assumed to be room.
        if (vmwareTransporterHostInfo == null) {
            return true;
        }

        VirtualMachine vmwareVm = Vm.newObject(vmwareTransporterHostInfo.getVmMorId(), new VmwareService(vmwareTransporterHostInfo.getHostInfo()));
        VirtualDevice[] devices = vmwareVm.getConfig().getHardware().getDevice();
        if (devices == null) {
            return true;
        }
        // Counts every `VirtualDisk` whatever its backing, unlike the detach scan.
        int currentSlotDisks = 0;
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualDisk) {
                currentSlotDisks++;
            }
        }

        // For example, 58 disks plus 3 to add is 61, which is over 60, so the result is false; 57
        // plus 3 is 60, which is true.
        if (currentSlotDisks + quantityDisksNeedToAdd > 60) {
            return false;
        }
        return true;
    }

    private AbstractJsonResponse sendRequestWithHostMigrationAware(JsonConnection jsonConnection, AbstractJsonRequest request, IStopToken stopToken) {
        AbstractJsonResponse response = sendRequest(jsonConnection, request, stopToken);
        // A first response asking for neither host detection nor a wait is returned unchanged.
        if (RealtimeReplicationUtils.shouldDetectNewHost(response, request) || RealtimeReplicationUtils.shouldWaitAndResend(response, request)) {
            boolean newHostDetected = false;
            if (RealtimeReplicationUtils.shouldDetectNewHost(response, request)) {
                newHostDetected = detectNewHost();
            }
            // Resends once if a new host was adopted or a wait was signalled. If detection found
            // nothing and no wait was signalled, the first response is returned.
            if (newHostDetected || RealtimeReplicationUtils.shouldWaitAndResend(response, request)) {
                response = sendRequest(jsonConnection, request, stopToken);
                int retryCount = 0;
                // Each pass sleeps 60 seconds, resends, then counts. The break comes once the
                // count reaches 31, so at most 31 resends run here, 33 sends in all, over about 31
                // minutes. The last response is returned even if it still asks for a wait.
                while(RealtimeReplicationUtils.shouldWaitAndResend(response, request)) {
                    try {
                        Thread.sleep(60*1000);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored and the loop stops, so the last
                        // response is returned.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    response = sendRequest(jsonConnection, request, stopToken);
                    retryCount++;
                    if (retryCount > 30) {
                        break;
                    }
                }
            }
        }
        return response;
    }

    private AbstractJsonResponse sendRequest(JsonConnection jsonConnection, AbstractJsonRequest request, IStopToken stopToken) {
        try {
            // `hostInfo` is read at send time, so a host adopted by `detectNewHost` applies here.
            jsonConnection.send(hostInfo, request, stopToken);
            return jsonConnection.getHandler().getResponse();
        } catch (Throwable e) {
        	PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, "Send request error:", e);
            // Errors are logged and turned into a response by the handler instead of being thrown,
            // so the retry checks above also judge failed sends.
            return jsonConnection.getHandler().handleError(e);
        }
    }

    /**
     * Returns true only when `hostInfo` was replaced. If the detector first reports the current
     * host, it waits 60 seconds and asks once more, switching only if the answer then differs. A
     * null answer never switches.
     */
    private boolean detectNewHost() {
        if (hostDetector != null) {
            String newHost = hostDetector.detectNewHost();
            if (newHost != null && newHost.equals(hostInfo.getHost())) {
                try {
                    Thread.sleep(60*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                newHost = hostDetector.detectNewHost();
                if (newHost != null && !newHost.equals(hostInfo.getHost())) {
                    hostInfo = new RealtimeReplicationHostInfo(newHost, hostInfo.getPort());
                    System.out.println("New host1: " + newHost);
                    return true;
                } else {
                    System.out.println("Old host: " + newHost);
                    return false;
                }
            } else if (newHost != null) {
                hostInfo = new RealtimeReplicationHostInfo(newHost, hostInfo.getPort());
                System.out.println("New host: " + newHost);
                return true;
            }
        }
        return false;
    }
}
