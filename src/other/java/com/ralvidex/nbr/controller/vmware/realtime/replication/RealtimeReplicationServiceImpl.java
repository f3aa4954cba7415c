/*
 * Sends JSON requests to a realtime replication host and, when a response shows the host has moved
 * or the command must be repeated, finds a new host and resends with timed waits. The mutable
 * hostInfo field is shared state: setPreferredHost and detectNewHost replace it, and every later
 * send goes to the replaced value. Typed wrappers such as getJournalExtents all pass through
 * sendRequest, which builds one JsonConnection and reuses it for every retry. The remaining
 * methods work on a vSphere VM directly: they detach or attach journal disks, and they count
 * virtual disks against a limit of 60.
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

public class RealtimeReplicationServiceImpl extends PluginBase
                                            implements RealtimeReplicationService {

    /**
     * Milliseconds, used as the unit for every Thread.sleep in this class.
     */
    public static final int ONE_MINUTE = 60 * 1000;
    /**
     * Caps the resends made inside the wait loop of sendRequestWithHostMigrationAware.
     */
    public static final int MAX_RETRY_TIMES = 200;

    /**
     * Target of every send; it is replaced as a whole, never changed in place.
     */
    private RealtimeReplicationHostInfo hostInfo;

    /**
     * Passed to ordinary sends; sendRequestToCleanup passes null instead.
     */
    private IStopToken stopToken;

    /**
     * May be null, and then detectNewHost always returns false.
     */
    private HostDetector hostDetector;

    public RealtimeReplicationServiceImpl(RealtimeReplicationHostInfo hostInfo,
                                          IStopToken stopToken,
                                          HostDetector hostDetector) {
        this.hostInfo = hostInfo;
        this.stopToken = stopToken;
        this.hostDetector = hostDetector;
    }

    /**
     * Leaves all fields null, so setPreferredHost does nothing until a host is set.
     */
    public RealtimeReplicationServiceImpl() {
    }

    /**
     * Swaps only the host name and keeps the current port, key and fingerprint; the call is
     * ignored when no hostInfo exists yet.
     */
    public void setPreferredHost(String preferredHost) {
        if (hostInfo != null) {
            hostInfo = new RealtimeReplicationHostInfo(preferredHost,
                                                       hostInfo.getPort(),
                                                       hostInfo.getKey(),
                                                       hostInfo.getFingerprintInBytes());
        }
    }

    @Override
    public <T extends AbstractJsonResponse> T sendRequest(AbstractJsonRequest request) {
        // A new handler keyed by the request id and command is built on each call, and the same
        // connection serves the first send and all retries.
        JsonConnection jsonConnection = new JsonConnection(new JsonIoHandler(request.getId(), request.getCommand()));
        // The cast is unchecked, so a caller expecting the wrong response type gets a
        // ClassCastException at its own assignment, not here.
        return (T) sendRequestWithHostMigrationAware(jsonConnection, request, stopToken);
    }

    @Override
    public <T extends AbstractJsonResponse> T sendRequestToCleanup(AbstractJsonRequest request) {
        JsonConnection jsonConnection = new JsonConnection(new JsonIoHandler(request.getId(), request.getCommand()));
        // Same path as sendRequest, but no stop token is handed to the connection.
        return (T) sendRequestWithHostMigrationAware(jsonConnection, request, null);
    }

    public GetJournalRecoveryPointResponse getJournalRecoveryPoint(GetJournalRecoveryPointsRequest request) throws Exception {
        return (GetJournalRecoveryPointResponse) sendRequest(request);
    }

    public StopDataCaptureResponse stopDataCapture(StopDataCaptureRequest request) throws Exception {
        return (StopDataCaptureResponse) sendRequest(request);
    }

    @Override
    public GetJournalExtentsResponse getJournalExtents(GetJournalExtentsRequest request) throws Exception {
        return (GetJournalExtentsResponse) sendRequest(request);
    }

    public SaveReferencePointResponse saveReferencePointToJournalExtent(SaveReferencePointRequest request) throws Exception {
        return (SaveReferencePointResponse) sendRequest(request);
    }

    public GetJournalSizeResponse getJournalSize(GetJournalSizeRequest request) throws Exception {
        return (GetJournalSizeResponse) sendRequest(request);
    }

    public List<String> detachJournalDisks(DetachJournalDisksRequest request) throws Exception {
        try {
            // The VM handle is built from the request's MOR id and hypervisor connection info.
            VirtualMachine vmwareVm = Vm.newObject(request.getVmMorId(), new VmwareService(request.getVmwareHypervisorHostInfo()));
            VirtualMachineDeviceManager virtualMachineDeviceManager = new VirtualMachineDeviceManager(vmwareVm);
            List<VirtualDevice> detachDisks = new ArrayList<>();
            List<String> journalDiskPaths = new ArrayList<>();
            VirtualDevice[] devices = vmwareVm.getConfig().getHardware().getDevice();
            for (VirtualDevice device : devices) {
                // Only disks with flat ver2 backing are examined; a journal file behind any other
                // backing type is not detected.
                if (device instanceof VirtualDisk && device.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                    VirtualDiskFlatVer2BackingInfo backingInfo = (VirtualDiskFlatVer2BackingInfo) device.getBacking();
                    if (RealtimeReplicationUtils.isJournalDisk(backingInfo.getFileName())) {
                        detachDisks.add(device);
                        journalDiskPaths.add(backingInfo.getFileName());
                    }
                }
            }
            // With no journal disks found, no task runs and an empty list is returned.
            if (!journalDiskPaths.isEmpty()) {
                Task task = virtualMachineDeviceManager.removeDevices(detachDisks, false, false);
                String result = task.waitForTask();
                // Any task state other than "success" counts as failure; the message comes from
                // the task error if one exists, else a fixed text.
                if (!"success".equalsIgnoreCase(result)) {
                    throw new Exception(task.getTaskInfo() != null && task.getTaskInfo().getError() != null
                            ? task.getTaskInfo().getError().localizedMessage : "removeDevices FAILED.");
                }
            }
            return journalDiskPaths;
        } catch (Throwable t) {
            // Every throwable, including the Exception thrown just above, leaves this method
            // wrapped in GenericException.
            throw new GenericException(t);
        }
    }

    public void attachJournalDisks(AttachJournalDisksRequest request) throws Exception {
        // Attaches one disk path per pass and rebuilds the VM handle each time; an exception stops
        // the loop and leaves the earlier disks attached.
        for (int i = 0; i < request.getDisksPath().size(); i++) {
            VirtualMachine vmwareVm = Vm.newObject(request.getVmMorId(), new VmwareService(request.getVmwareHypervisorHostInfo()));
            VirtualMachineDeviceManager virtualMachineDeviceManager = new VirtualMachineDeviceManager(vmwareVm);
            virtualMachineDeviceManager.addHardDisk(request.getDisksPath().get(i), VirtualDiskMode.PERSISTENT);
        }
    }

    @Override
    public boolean checkSlotRemains(VmwareTransporterHostInfo vmwareTransporterHostInfo, int quantityDisksNeedToAdd) throws Exception {
        // Missing transporter info or a missing device list is treated as room being left.
        if (vmwareTransporterHostInfo == null) {
            return true;
        }
        VirtualMachine vmwareVm = Vm.newObject(vmwareTransporterHostInfo.getVmMorId(), new VmwareService(vmwareTransporterHostInfo.getHostInfo()));
        VirtualDevice[] devices = vmwareVm.getConfig().getHardware().getDevice();
        if (devices == null) {
            return true;
        }
        int currentSlotDisks = 0;
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualDisk) {
                currentSlotDisks++;
            }
        }
        // Every VirtualDisk is counted whatever its backing; for example, 58 existing disks plus 3
        // gives 61 > 60 and returns false, while 58 plus 2 gives exactly 60 and passes.
        if ((currentSlotDisks + quantityDisksNeedToAdd) > 60) {
            return false;
        }
        return true;
    }

    /**
     * Makes the first send; if the response calls for host detection or a repeat, it may switch
     * hosts and then resend until the response stops asking for a repeat or the retry cap is hit.
     */
    private AbstractJsonResponse sendRequestWithHostMigrationAware(JsonConnection jsonConnection,
                                                                   AbstractJsonRequest request,
                                                                   IStopToken stopToken) {
        AbstractJsonResponse response = sendRequest(jsonConnection, request, stopToken);
        if (RealtimeReplicationUtils.shouldDetectNewHost(response, request) ||
                RealtimeReplicationUtils.shouldWaitAndResend(response, request)) {
            boolean newHostDetected = false;
            if (RealtimeReplicationUtils.shouldDetectNewHost(response, request)) {
                newHostDetected = detectNewHost();
            }

            // If detection found no new host and the response does not ask for a repeat, the first
            // response is returned unchanged.
            if (newHostDetected || RealtimeReplicationUtils.shouldWaitAndResend(response, request)) {
                // This first resend happens at once; only the resends inside the loop are delayed.
                response = sendRequest(jsonConnection, request, stopToken);
                int retryCount = 0;
                while (RealtimeReplicationUtils.shouldWaitAndResend(response, request)) {
                    try {
                        // A busy command backs off linearly: retry 0 waits 1 minute, retry 9 waits
                        // 10 minutes, and from retry 10 on each wait is 10 minutes; any other
                        // repeat waits 1 minute.
                        if (RealtimeReplicationUtils.isCommandBusy(response)) {
                            if (retryCount < 10) {
                                Thread.sleep((retryCount + 1) * ONE_MINUTE);
                            } else {
                                Thread.sleep(10 * ONE_MINUTE);
                            }
                        } else {
                            Thread.sleep(ONE_MINUTE);
                        }
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored and the loop stops, so the last
                        // response is returned.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    response = sendRequest(jsonConnection, request, stopToken);
                    retryCount++;
                    // retryCount reaches 201 before the break, so the loop makes at most 201
                    // resends after the immediate resend above.
                    if (retryCount <= MAX_RETRY_TIMES) {
                        continue;
                    } else {
                        break;
                    }
                }
            }
        }
        return response;
    }

    private AbstractJsonResponse sendRequest(JsonConnection jsonConnection,
                                             AbstractJsonRequest request,
                                             IStopToken stopToken) {
        try {
            // The handler is shared across retries, so its previous response is cleared before
            // each send to keep a stale reply from being returned.
            jsonConnection.getHandler().resetResponse();
            jsonConnection.send(hostInfo, request, stopToken);
            return jsonConnection.getHandler().getResponse();
        } catch (final Throwable t) {
            // Errors are logged and turned into a response by the handler rather than thrown, so
            // the retry checks always get a response object to inspect.
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION,
                                                 "Send request error:", t);
            return jsonConnection.getHandler().handleError(t);
        }
    }

    /**
     * Returns true only when hostInfo was replaced with a host that the detector reports; a null
     * detector or a null detection result gives false.
     */
    private boolean detectNewHost() {
        String newHost;
        if (hostDetector != null) {
            RealtimeReplicationHostInfo realtimeReplicationHostInfo = hostDetector.detectNewHost();
            newHost = realtimeReplicationHostInfo == null
                    ? null
                    : realtimeReplicationHostInfo.getHost();
            // If the detector still names the current host, it waits one minute and asks exactly
            // once more.
            if (newHost != null && newHost.equals(hostInfo.getHost())) {
                try {
                    Thread.sleep(ONE_MINUTE);                    // try to detect new host again after 1 min
                } catch (InterruptedException e) {
                    // An interrupt is only printed, and the second detection still runs.
                    e.printStackTrace();
                }
                realtimeReplicationHostInfo = hostDetector.detectNewHost();
                newHost = realtimeReplicationHostInfo == null
                        ? null
                        : realtimeReplicationHostInfo.getHost();
                // On the second attempt the host is adopted only if it differs; otherwise hostInfo
                // stays as it was.
                if (newHost != null && !newHost.equals(hostInfo.getHost())) {
                    hostInfo = new RealtimeReplicationHostInfo(newHost,
                                                               realtimeReplicationHostInfo.getPort(),
                                                               realtimeReplicationHostInfo.getKey(),
                                                               realtimeReplicationHostInfo.getFingerprintInBytes());
                    System.out.println("New host1: " + newHost);
                    return true;
                } else {
                    System.out.println("Old host: " + newHost);
                    return false;
                }
            } else if (newHost != null) {
                hostInfo = new RealtimeReplicationHostInfo(newHost,
                        realtimeReplicationHostInfo.getPort(),
                        realtimeReplicationHostInfo.getKey(),
                        realtimeReplicationHostInfo.getFingerprintInBytes());
                System.out.println("New host: " + newHost);
                return true;
            }
        }
        return false;
    }
}
