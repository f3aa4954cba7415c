/*
 * Prepares and starts a real-time replication session for one source/target VM pair by talking to
 * a journal service on the target side and an IO filter daemon on the source side. doExecute first
 * lists the target VM's journal extents and, if there are too many, deletes the one at index 0. It
 * then closes the journal and sends a monitor-snapshot request built by createRequest under the
 * job's transporter exclusive lock. If the daemon reports a session already running, it stops data
 * capture and retries once. On success the new session id is stored in the ReplicationState and
 * reported to the job session listener.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.execution;

import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalExtentRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalExtentResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentDetailsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentDetailsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.MonitorSnapshotRequest;
import com.company.product.api.plugin.features.realtime.replication.call.MonitorSnapshotResponse;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureRequest;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.features.realtime.replication.model.RealtimeReplicationRetentionInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.ralvidex.nbr.controller.vmware.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.utils.DatastoreHolder;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An action step run through execute; it holds no fields of its own, so all state travels through
 * the ticket and the ReplicationState passed in.
 */
public class MonitorSnapshotAction extends ActionBase {

    /**
     * Extent count at which pruning starts. Only one extent is deleted per run, so a list of 32
     * drops to 31, which is still at or above this limit.
     */
    public static final int MAX_JOURNAL_EXTENTS = 30;

    @Override
    public void execute(JobTicket jobTicket, ExecutionState<?> executionState) throws ActionException {
        // The casts assume the caller passes a VMware ticket and a replication state; doExecute
        // expects both.
        try {
            doExecute((VmwareJobTicket) jobTicket, (ReplicationState) executionState);
        } catch (Throwable exception) {
            // Every Throwable from doExecute, checked or not, goes through handleException, which
            // turns it into the ActionException thrown here.
            throw RealtimeReplicationUtils.handleException((VmwareJobTicket) jobTicket, exception);
        }
    }

    private void doExecute(VmwareJobTicket ticket, ReplicationState replicationState) throws Exception {
        // Null means the listing call was not successful; the log then prints the literal "null"
        // instead of a size.
        List<JournalExtent> journalExtentList = getJournalExtentList(ticket);
        PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "Journal extent size: {0}",
            journalExtentList == null ? "null" : journalExtentList.size());

        // A null list skips pruning entirely. With 30 extents pruning runs; with 29 it does not.
        if (journalExtentList != null && journalExtentList.size() >= MAX_JOURNAL_EXTENTS) {
            // Only the extent at index 0 is a pruning candidate, so this relies on the order in
            // which the journal service returns the list.
            JournalExtent firstExtent = journalExtentList.get(0);
            GetJournalExtentDetailsResponse oldestExtentDetailsResponse = null;
            // A null extent or null id leaves the details response null, which makes the next
            // check false, so nothing is deleted and the action goes on.
            if (firstExtent != null && firstExtent.getId() != null) {
                GetJournalExtentDetailsRequest oldestExtentDetailsRequest =
                    createJournalExtentDetailsRequest(ticket, firstExtent.getId());
                oldestExtentDetailsResponse =
                    (GetJournalExtentDetailsResponse) ticket.getJournalService().sendRequest(oldestExtentDetailsRequest);
            }
            // Deletion happens only when the details lookup succeeds and returns an extent with an
            // id. Any other outcome silently skips the delete, and the limit stays exceeded.
            if (oldestExtentDetailsResponse != null
                && oldestExtentDetailsResponse.isSuccessful()
                && oldestExtentDetailsResponse.getJournalExtent() != null
                && oldestExtentDetailsResponse.getJournalExtent().getId() != null) {
                // The delete targets the id from the listed extent, not the id returned by the
                // details call.
                DeleteJournalExtentRequest deleteJournalExtentRequest =
                    createDeleteJournalExtent(ticket, firstExtent.getId());
                DeleteJournalExtentResponse deleteJournalExtentResponse =
                    (DeleteJournalExtentResponse) ticket.getJournalService().sendRequest(deleteJournalExtentRequest);
                // A failed delete aborts the whole action before the journal is closed or
                // monitoring starts.
                if (!deleteJournalExtentResponse.isSuccessful()) {
                    PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION,
                        "Journal extent limit was reached. But cannot delete the first journal extent!");
                    throw new RealtimeReplicationActionException(deleteJournalExtentResponse, true);
                }
            }
        }

        // close journal before replication start.
        CloseJournalRequest closeJournalRequest = createCloseJournalRequest(ticket);
        // The close response is not inspected, so a failed close does not stop the action.
        ticket.getJournalService().sendRequest(closeJournalRequest);

        // The first attempt. Its error code decides whether the stop-and-retry path below runs.
        MonitorSnapshotResponse response = callMonitorSnapshot(ticket, replicationState);
        // Only this one error code triggers the stop-and-retry path; every other error falls
        // through to the failure branch at the end.
        if (response.getError() != null && response.getError().equals(Constants.ERROR.REPLICATION_SESSION_RUNNING)) {
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION,
                "Call stop_data_capture first. Then call monitor_snapshot again");
            // The session id comes from the failed monitor response, so the running session the
            // daemon reported is the one stopped. The token pairs the journal service host key
            // with the stop-data-capture command value.
            StopDataCaptureRequest stopDataCaptureRequest = new StopDataCaptureRequest(
                response.getSessionId(),
                false,
                RealtimeReplicationUtils.createSecurityToken(
                    ticket.getReplicateJob().getJournalServiceHostInfo().getKey(),
                    Constants.COMMAND.STOP_DATA_CAPTURE.getValue()
                )
            );
            // The id comes from the same ticket sequence as the monitor requests, keyed on this
            // replication state.
            stopDataCaptureRequest.setId(ticket.getNextRequestUuid(replicationState));
            StopDataCaptureResponse stopDataCaptureResponse =
                (StopDataCaptureResponse) ticket.getIoFilterDaemon().sendRequestToCleanup(stopDataCaptureRequest);
            // If the stop fails, the monitor call is not retried and the action ends with this
            // exception.
            if (!stopDataCaptureResponse.isSuccessful()) {
                throw new RealtimeReplicationActionException(stopDataCaptureResponse, false);
            }
            // This runs exactly once. A second session-running error is not handled again; it
            // reaches the failure branch below.
            response = callMonitorSnapshot(ticket, replicationState);
        }
        // The session id must be in the state before later actions use it. It is also pushed to
        // the listener so the job session records it.
        if (response.isSuccessful()) {
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION,
                "MonitorSnapshotAction is successful");
            replicationState.setSessionId(response.getSessionId());
            ticket.getJobSessionListener().reportSessionId(response.getSessionId());
        } else {
            throw new RealtimeReplicationActionException(response, false);
        }
    }

    /**
     * Sends one monitor-snapshot request while holding the transporter exclusive lock, if the job
     * has one; a null lock means no locking. Lock acquisition sits outside the second try, so
     * unlock runs only after a successful lock. A LockException becomes an ActionException with
     * reason TRANSPORTER_EXCLUSIVE_LOCK.
     */
    private MonitorSnapshotResponse callMonitorSnapshot(VmwareJobTicket ticket,
                                                        ReplicationState replicationState)
        throws Exception {
        Lock transporterExclusiveLock = ticket.getReplicateJob().getTransporterExclusiveLock();
        try {
            if (transporterExclusiveLock != null) {
                transporterExclusiveLock.lock();
            }
        } catch (LockException e) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_EXCLUSIVE_LOCK, e.getMessage());
        }
        try {
            // The slot check runs inside the lock, so it and the send below happen as one guarded
            // step.
            RealtimeReplicationUtils.checkSlotRemains(ticket, false);

            // The request is rebuilt on every call, including the retry, and building it rewrites
            // the base disk paths held in the replication state.
            MonitorSnapshotRequest monitorSnapshotRequest = createRequest(ticket, replicationState);
            return (MonitorSnapshotResponse) ticket.getIoFilterDaemon().sendRequestToCleanup(monitorSnapshotRequest);
        } finally {
            if (transporterExclusiveLock != null) {
                transporterExclusiveLock.unlock();
            }
        }
    }

    /**
     * Pairs each source disk that has the product IO filter with the replica disk that has the
     * same device key, and collects their base disk paths. It then combines those paths with the
     * job's retention settings into a request.
     */
    private MonitorSnapshotRequest createRequest(VmwareJobTicket ticket,
                                                 ReplicationState replicationState)
        throws ActionException {
        VmReplicationJob vmReplicationJob = ticket.getReplicateJob();
        // The request's first endpoint is taken from getReplicaHostInfo, and the secret below is
        // the thumbprint of the target-side VmwareService.
        VmwareHypervisorHostInfo sourceEndpoint = vmReplicationJob.getReplicaHostInfo();

        VmwareService vmwareService = ticket.getVmwareSource();
        VmwareService replicaVmwareService = ticket.getVmwareTarget();
        String secret = replicaVmwareService.getThumbprint();
        List<String> baseDisksPathList = new ArrayList<>();
        List<String> sourceBaseDisksPath = new ArrayList<>();
        Set<String> sourceDiskUuidSet = new HashSet<>();
        for (DiskState diskState: replicationState.getDisksState().values()) {
            sourceDiskUuidSet.add(diskState.getSourceDiskUuid());
        }
        VirtualMachine vm = Vm.newObject(
            vmReplicationJob.getSourceVm().getIdentifier(), vmwareService);
        VirtualDevice[] srcDeviceArray = vm.getConfig().getHardware().getDevice();
        VirtualMachine targetVm = Vm.newObject(
            vmReplicationJob.getTargetVm().getIdentifier(), replicaVmwareService
        );
        VirtualDevice[] targetDeviceArray = targetVm.getConfig().getHardware().getDevice();
        Map<String, DatastoreHolder> srcDatastoreHolderMap = new HashMap<>();
        Map<String, DatastoreHolder> targetDatastoreHolderMap = new HashMap<>();
        // Devices that are not VirtualDisks, or disks without the product IO filter, are skipped.
        for (VirtualDevice virtualDevice: srcDeviceArray) {
            if (virtualDevice instanceof VirtualDisk
                && RealtimeReplicationUtils.hasProductIoFilterAttached((VirtualDisk) virtualDevice)) {
                String sourceDiskUuid = null;
                VirtualDeviceFileBackingInfo sourceBacking = null;
                // For each supported backing type, findSourceBi is applied to the backing before
                // the UUID is read. Flat v2, SE sparse, raw disk mapping v1 and sparse v2 yield a
                // UUID. Sparse v1 yields a backing but no UUID, and any other backing type leaves
                // both null.
                if (((VirtualDisk) virtualDevice).getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                    VirtualDiskFlatVer2BackingInfo virtualDiskFlatVer2BackingInfo = (VirtualDiskFlatVer2BackingInfo)
                        RealtimeReplicationUtils.findSourceBi((VirtualDeviceFileBackingInfo) ((VirtualDisk) virtualDevice).getBacking());
                    sourceDiskUuid = virtualDiskFlatVer2BackingInfo.getUuid();
                    sourceBacking = virtualDiskFlatVer2BackingInfo;
                } else if (((VirtualDisk) virtualDevice).getBacking() instanceof VirtualDiskSeSparseBackingInfo) {
                    VirtualDiskSeSparseBackingInfo virtualDiskSeSparseBackingInfo = (VirtualDiskSeSparseBackingInfo)
                        RealtimeReplicationUtils.findSourceBi((VirtualDeviceFileBackingInfo) ((VirtualDisk) virtualDevice).getBacking());
                    sourceDiskUuid = virtualDiskSeSparseBackingInfo.getUuid();
                    sourceBacking = virtualDiskSeSparseBackingInfo;
                } else if (((VirtualDisk) virtualDevice).getBacking() instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                    VirtualDiskRawDiskMappingVer1BackingInfo virtualDiskVer1BackingInfo = (VirtualDiskRawDiskMappingVer1BackingInfo)
                        RealtimeReplicationUtils.findSourceBi((VirtualDeviceFileBackingInfo) ((VirtualDisk) virtualDevice).getBacking());
                    sourceDiskUuid = virtualDiskVer1BackingInfo.getUuid();
                    sourceBacking = virtualDiskVer1BackingInfo;
                } else if (((VirtualDisk) virtualDevice).getBacking() instanceof VirtualDiskSparseVer2BackingInfo) {
                    VirtualDiskSparseVer2BackingInfo virtualDiskVer2BackingInfo = (VirtualDiskSparseVer2BackingInfo)
                        RealtimeReplicationUtils.findSourceBi((VirtualDeviceFileBackingInfo) ((VirtualDisk) virtualDevice).getBacking());
                    sourceDiskUuid = virtualDiskVer2BackingInfo.getUuid();
                    sourceBacking = virtualDiskVer2BackingInfo;
                } else if (((VirtualDisk) virtualDevice).getBacking() instanceof VirtualDiskSparseVer1BackingInfo) {
                    sourceBacking = (VirtualDeviceFileBackingInfo)
                        RealtimeReplicationUtils.findSourceBi((VirtualDeviceFileBackingInfo) ((VirtualDisk) virtualDevice).getBacking());
                }

                // A disk with no usable backing is skipped. A disk with no UUID (sparse v1)
                // bypasses the state filter and is always included.
                if (sourceBacking != null && (sourceDiskUuid == null || sourceDiskUuidSet.contains(sourceDiskUuid))) {

                    // The source and target sides each keep their own datastore holder map, which
                    // getBaseDiskPath receives along with the matching service.
                    String sourceVirtualDiskPath = RealtimeReplicationUtils.getBaseDiskPath(
                        vmwareService, srcDatastoreHolderMap, sourceBacking);

                    VirtualDisk targetVirtualDisk = null;
                    // The replica disk is found by device key equality with the source disk, and
                    // the first matching VirtualDisk wins.
                    for (VirtualDevice targetVirtualDevice: targetDeviceArray) {
                        if (targetVirtualDevice instanceof VirtualDisk) {
                            if (virtualDevice.getKey() == targetVirtualDevice.getKey()) {
                                targetVirtualDisk = (VirtualDisk) targetVirtualDevice;
                                break;
                            }
                        }
                    }
                    // A filtered source disk with no replica disk of the same key aborts request
                    // building as an internal error.
                    if (targetVirtualDisk == null) {
                        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                            "Cannot find the corresponding replica disk for source disk: " + sourceVirtualDiskPath);
                    }
                    // The target backing is cast to VirtualDeviceFileBackingInfo without a type
                    // check, unlike the source side.
                    VirtualDeviceFileBackingInfo targetBacking = (VirtualDeviceFileBackingInfo)
                        RealtimeReplicationUtils.findSourceBi((VirtualDeviceFileBackingInfo) targetVirtualDisk.getBacking());

                    String targetVirtualDiskPath = RealtimeReplicationUtils.getBaseDiskPath(
                        replicaVmwareService, targetDatastoreHolderMap, targetBacking);

                    sourceBaseDisksPath.add(sourceVirtualDiskPath); // used only to set up replication state
                    // The list interleaves source and target paths in pairs. For source disks A
                    // and B it becomes [srcA, tgtA, srcB, tgtB], while sourceBaseDisksPath becomes
                    // [srcA, srcB].
                    baseDisksPathList.add(sourceVirtualDiskPath);
                    baseDisksPathList.add(targetVirtualDiskPath);
                }
            }
        }

        // The state is updated before the request is sent, so it holds these paths even if the
        // monitor call later fails.
        replicationState.setBaseDiskPath(sourceBaseDisksPath);

        RealtimeReplicationRetentionInfo retention = vmReplicationJob.getRealtimeReplicationRetentionInfo();
        Integer journalHistoryLimit = retention.getJournalHistoryLimit();

        Integer rpo = retention.getRpo();
        // For example, a 10 GiB limit of 10,737,418,240 becomes 11,274,289,152 below. The added
        // 512*1024*1024 = 536,870,912 is computed in int arithmetic and fits below
        // Integer.MAX_VALUE.
        long journalSizeLimit = retention.getJournalSizeLimit();
        /* extra 0.5 GB */
        journalSizeLimit += (512 * 1024 * 1024);
        Long sourceCacheDataLimit = retention.getSourceCacheDataLimit();
        String targetVmMorId = vmReplicationJob.getTargetVm().getIdentifier();

        // The last argument is one of two fixed constants, chosen by whether the job encrypts
        // data.
        MonitorSnapshotRequest monitorSnapshotRequest = new MonitorSnapshotRequest(
            sourceEndpoint,
            secret,
            vmReplicationJob.getJournalServiceHostInfo(),
            targetVmMorId,
            baseDisksPathList,
            journalHistoryLimit,
            journalSizeLimit,
            sourceCacheDataLimit,
            rpo,
            vmReplicationJob.isEncryptData() ? 33092 : 33090);
        // Retry count, retry delay and journal mode are copied straight from the job and its
        // retention info.
        monitorSnapshotRequest.setRetryCount(vmReplicationJob.getRetryCount());
        monitorSnapshotRequest.setJournalMode(retention.getJournalMode());
        monitorSnapshotRequest.setRetryDelay(vmReplicationJob.getRetryDelay());
        // The target token pairs the journal service host key with the create-journal-extent
        // command value. It is sent together with the journal host's fingerprint.
        String targetToken = RealtimeReplicationUtils.createSecurityToken(
            vmReplicationJob.getJournalServiceHostInfo().getKey(),
            Constants.COMMAND.CREATE_JOURNAL_EXTENT.getValue());
        monitorSnapshotRequest.setTargetToken(targetToken);
        monitorSnapshotRequest.setTargetFingerprint(
            vmReplicationJob.getJournalServiceHostInfo().getFingerprint());
        // Each build takes the next id from the ticket, so the retry request gets a new id.
        monitorSnapshotRequest.setId(ticket.getNextRequestUuid(replicationState));
        return monitorSnapshotRequest;
    }

    /**
     * Returns the extent list, or null when the response is not successful; it does not throw on
     * an unsuccessful response. doExecute treats null as a reason to skip pruning.
     */
    private List<JournalExtent> getJournalExtentList(VmwareJobTicket ticket) throws Exception {
        GetJournalExtentsRequest getJournalExtentsRequest = createGetJournalExtentsRequest(ticket);
        GetJournalExtentsResponse getJournalExtentsResponse =
            ticket.getJournalService().getJournalExtents(getJournalExtentsRequest);
        List<JournalExtent> journalExtentList = null;
        if (getJournalExtentsResponse.isSuccessful()) {
            journalExtentList = getJournalExtentsResponse.getJournalExtentList();
        }
        return journalExtentList;
    }

    /**
     * Builds the close request for the target VM using the target host's connection details. The
     * thumbprint comes from a new VmwareService created for that host on each call.
     */
    private CloseJournalRequest createCloseJournalRequest(VmwareJobTicket ticket)
        throws ActionException {
        VmReplicationJob vmReplicationJob = ticket.getReplicateJob();


        VmwareHypervisorHostInfo targetEndpoint = vmReplicationJob.getTargetHostInfo();
        VmwareService targetVmwareService = new VmwareService(targetEndpoint);
        String secret = targetVmwareService.getThumbprint();
        CloseJournalRequest closeJournalRequest = new CloseJournalRequest(
                targetEndpoint.getHost(),
                targetEndpoint.getPort(),
                targetEndpoint.getUsername(),
                targetEndpoint.getPassword(),
                secret,
                vmReplicationJob.getTargetVm().getIdentifier());
        // These journal-service requests get random UUID ids, unlike the daemon requests, which
        // use the ticket's per-state sequence.
        closeJournalRequest.setId(UUID.randomUUID().toString());
        return closeJournalRequest;
    }

    /**
     * Same target-host addressing as the close request, set through chained setters, with the
     * target VM identifier as the mor id.
     */
    private GetJournalExtentsRequest createGetJournalExtentsRequest(VmwareJobTicket ticket)
        throws ActionException {
        VmReplicationJob vmReplicationJob = ticket.getReplicateJob();


        VmwareHypervisorHostInfo targetEndpoint = vmReplicationJob.getTargetHostInfo();
        VmwareService targetVmwareService = new VmwareService(targetEndpoint);
        String secret = targetVmwareService.getThumbprint();
        GetJournalExtentsRequest getJournalExtentsRequest = new GetJournalExtentsRequest()
            .setHost(targetEndpoint.getHost())
            .setPort(targetEndpoint.getPort())
            .setUsername(targetEndpoint.getUsername())
            .setPassword(targetEndpoint.getPassword())
            .setThumbprint(secret)
            .setMorId(vmReplicationJob.getTargetVm().getIdentifier());
        getJournalExtentsRequest.setId(UUID.randomUUID().toString());
        return getJournalExtentsRequest;
    }

    /**
     * Adds the extent id to the target addressing. doExecute uses it only to confirm that the
     * first extent can be looked up before deleting it.
     */
    private GetJournalExtentDetailsRequest createJournalExtentDetailsRequest(VmwareJobTicket ticket,
                                                                             String journalExtentId)
        throws ActionException {
        VmReplicationJob vmReplicationJob = ticket.getReplicateJob();
        VmwareHypervisorHostInfo targetEndpoint = vmReplicationJob.getTargetHostInfo();
        VmwareService targetVmwareService = new VmwareService(targetEndpoint);
        String secret = targetVmwareService.getThumbprint();
        GetJournalExtentDetailsRequest journalExtentDetailsRequest = new GetJournalExtentDetailsRequest()
            .setHost(targetEndpoint.getHost())
            .setUsername(targetEndpoint.getUsername())
            .setPassword(targetEndpoint.getPassword())
            .setPort(targetEndpoint.getPort())
            .setMorId(vmReplicationJob.getTargetVm().getIdentifier())
            .setJournalExtentId(journalExtentId)
            .setThumbprint(secret);
        journalExtentDetailsRequest.setId(UUID.randomUUID().toString());
        return journalExtentDetailsRequest;
    }

    /**
     * Same addressing as the details request, but the target VM identifier goes through setVmMorId
     * instead of setMorId.
     */
    private DeleteJournalExtentRequest createDeleteJournalExtent(VmwareJobTicket ticket,
                                                                 String journalExtentId)
        throws ActionException {
        VmReplicationJob vmReplicationJob = ticket.getReplicateJob();
        VmwareHypervisorHostInfo targetEndpoint = vmReplicationJob.getTargetHostInfo();
        VmwareService targetVmwareService = new VmwareService(targetEndpoint);
        String secret = targetVmwareService.getThumbprint();
        DeleteJournalExtentRequest deleteJournalExtentRequest = new DeleteJournalExtentRequest()
            .setHost(targetEndpoint.getHost())
            .setPort(targetEndpoint.getPort())
            .setUsername(targetEndpoint.getUsername())
            .setPassword(targetEndpoint.getPassword())
            .setThumbprint(secret)
            .setVmMorId(vmReplicationJob.getTargetVm().getIdentifier())
            .setJournalExtentId(journalExtentId);
        // The id is random here too, so repeated deletes of the same extent carry different
        // request ids.
        deleteJournalExtentRequest.setId(UUID.randomUUID().toString());
        return deleteJournalExtentRequest;
    }
}
