/*
 * Prepares and starts real-time replication monitoring for a source and replica VM. execute hands
 * off to doExecute, which first trims the target's journal when it holds 30 or more extents, then
 * sends a close-journal request, then sends a monitor-snapshot request built by createRequest.
 * Journal requests go to the ticket's journal service and are built from the job's target host
 * details, while the monitor-snapshot and stop-data-capture requests go to the ticket's I/O filter
 * daemon. The session id of a successful monitor-snapshot response is written to the
 * ReplicationState and reported to the job session listener. Every failure passes through
 * RealtimeReplicationUtils.handleException, and its result is thrown.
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
 * Action to start monitor snapshot
 */
public class MonitorSnapshotAction extends ActionBase {

    //The limit of journal extents is fixed to 30
    public static final int MAX_JOURNAL_EXTENTS = 30;

    /**
     * Catches every Throwable, runtime exceptions and errors included, and throws whatever
     * RealtimeReplicationUtils.handleException returns for it, so callers see one failure path;
     * the ticket and state are expected to be a VmwareJobTicket and a ReplicationState.
     */
    @Override
    public void execute(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        try {
            doExecute((VmwareJobTicket) ticket, (ReplicationState) state);
        } catch (Throwable t) {
            throw RealtimeReplicationUtils.handleException((VmwareJobTicket) ticket, t);
        }
    }

    /**
     * Order matters: the journal is trimmed and closed before monitor_snapshot is sent, and a
     * running replication session is stopped and the call retried once before the response is
     * judged.
     */
    private void doExecute(final VmwareJobTicket ticket, final ReplicationState state) throws Exception {
        // The extent count is logged, with "null" written when the journal service answered
        // unsuccessfully.
        List<JournalExtent> journalExtentList = getJournalExtentList(ticket);

        PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "Journal extent size: {0}",
                (journalExtentList == null) ? "null" : journalExtentList.size());

        // At the limit only the first listed extent (index 0) is removed per run: with 30 extents
        // one is deleted leaving 29, and with 35 still only one is deleted.
        if (journalExtentList != null && journalExtentList.size() >= MAX_JOURNAL_EXTENTS) {

            JournalExtent firstJournalExtent = journalExtentList.get(0);

            GetJournalExtentDetailsResponse journalExtentDetailsResponse = null;

            // The details lookup is skipped when the first extent or its id is null, which leaves
            // the response null and so skips deletion too.
            if (firstJournalExtent != null && firstJournalExtent.getId() != null) {
                GetJournalExtentDetailsRequest journalExtentDetailsRequest =
                        createJournalExtentDetailsRequest(ticket, firstJournalExtent.getId());
                journalExtentDetailsResponse = (GetJournalExtentDetailsResponse) ticket.getJournalService().sendRequest(journalExtentDetailsRequest);
            }

            // Deletion needs a successful details response carrying an extent with an id;
            // otherwise the action goes on without trimming and without an error. The delete uses
            // the id from the list, not the one in the details response.
            if (journalExtentDetailsResponse != null && journalExtentDetailsResponse.isSuccessful()
                    && journalExtentDetailsResponse.getJournalExtent() != null
                    && journalExtentDetailsResponse.getJournalExtent().getId() != null) {
                DeleteJournalExtentRequest deleteJournalExtentRequest =
                        createDeleteJournalExtent(ticket, firstJournalExtent.getId());

                DeleteJournalExtentResponse deleteJournalExtentResponse = (DeleteJournalExtentResponse) ticket
                        .getJournalService().sendRequest(deleteJournalExtentRequest);

                // A failed delete is fatal; the exception is flagged true so
                // RealtimeReplicationActionException.isJournalService reports the journal service
                // as the failing side.
                if (!deleteJournalExtentResponse.isSuccessful()) {
                    PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION,
                            "Journal extent limit was reached. But cannot delete the first journal extent!");

                    throw new RealtimeReplicationActionException(deleteJournalExtentResponse, true);
                }
            }
        }

        // The close-journal response is not inspected, so a failed close does not stop the action;
        // only an exception thrown by sendRequest does.
        CloseJournalRequest closeJournalRequest = createCloseJournalRequest(ticket);
        ticket.getJournalService().sendRequest(closeJournalRequest);

        // The first attempt runs under the transporter lock, as does the retry below (see
        // callMonitorSnapshot).
        MonitorSnapshotResponse monitorSnapshotResponse = callMonitorSnapshot(ticket, state);

        // REPLICATION_SESSION_RUNNING is the one error recovered from here: the session id from
        // this failed response names the session to stop.
        if (monitorSnapshotResponse.getError() != null
                && monitorSnapshotResponse.getError().equals(Constants.ERROR.REPLICATION_SESSION_RUNNING)) {
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION,
                    "Call stop_data_capture first. Then call monitor_snapshot again");
            final StopDataCaptureRequest stopDataCaptureRequest = new StopDataCaptureRequest(monitorSnapshotResponse.getSessionId(), false);
            // Daemon requests take their id from ticket.getNextRequestUuid(state), unlike the
            // journal requests, which use random UUIDs.
            stopDataCaptureRequest.setId(ticket.getNextRequestUuid(state));

            StopDataCaptureResponse stopDataCaptureResponse = (StopDataCaptureResponse) ticket.getIoFilterDaemon().sendRequest(stopDataCaptureRequest);
            // If stopping fails, the action fails with that response instead of retrying
            // monitor_snapshot.
            if (!stopDataCaptureResponse.isSuccessful()) {
                throw new RealtimeReplicationActionException(stopDataCaptureResponse, false);
            }
            // Retried exactly once; if the second response still carries an error,
            // REPLICATION_SESSION_RUNNING included, the check below throws.
            monitorSnapshotResponse = callMonitorSnapshot(ticket, state);
        }

        if (monitorSnapshotResponse.isSuccessful()) {
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "MonitorSnapshotAction is successful");
            // The same id goes to the state and to the session listener.
            state.setSessionId(monitorSnapshotResponse.getSessionId());
            ticket.getJobSessionListener().reportSessionId(monitorSnapshotResponse.getSessionId());
        } else {
            throw new RealtimeReplicationActionException(monitorSnapshotResponse, false);
        }
    }

    /**
     * Acquires the job's transporter exclusive lock, when one exists, and holds it across the slot
     * check, request building and send.
     */
    private MonitorSnapshotResponse callMonitorSnapshot(final VmwareJobTicket ticket, ReplicationState state) throws Exception {
        final Lock lock = ticket.getReplicateJob().getTransporterExclusiveLock();
        try {
            // lock() sits in its own try so a LockException becomes a TRANSPORTER_EXCLUSIVE_LOCK
            // failure, and the finally below is never entered when the lock was not taken, so
            // unlock is not called for it.
            if (lock != null) {
                lock.lock();
            }
        } catch (LockException e) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_EXCLUSIVE_LOCK, e.getMessage());
        }
        try {
            // Runs with the lock held and before the request is built; if it throws, the finally
            // still releases the lock.
            RealtimeReplicationUtils.checkSlotRemains(ticket, false);

            final MonitorSnapshotRequest request = createRequest(ticket, state);

            // Sent with sendRequestToCleanup, unlike the other daemon calls in this document,
            // which use sendRequest.
            return (MonitorSnapshotResponse) ticket.getIoFilterDaemon().sendRequestToCleanup(request);
        } finally {
            // Released on every path, including exceptions from createRequest or from the send.
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Builds the monitor_snapshot disk list by matching source disks to replica disks, records the
     * source base paths in the state, and adds the job's retention settings and retry policy.
     */
    private MonitorSnapshotRequest createRequest(final VmwareJobTicket ticket, final ReplicationState state)
            throws ActionException {
        final VmReplicationJob replicationJob = ticket.getReplicateJob();
        final VmwareHypervisorHostInfo replicaHostInfo = replicationJob.getReplicaHostInfo();

        final VmwareService vmwareSource = ticket.getVmwareSource();
        final VmwareService vmwareTarget = ticket.getVmwareTarget();
        String thumbprint = vmwareTarget.getThumbprint();

        // baseDiskPairs is flat, alternating source then replica path: with two disks it holds
        // [src1, rep1, src2, rep2], while baseDiskPaths holds [src1, src2].
        List<String> baseDiskPairs = new ArrayList<>();
        List<String> baseDiskPaths = new ArrayList<>();

        // Uuids of the disks this job's state tracks; used below to drop attached source disks the
        // state does not list.
        Set<String> sourceDiskUuids = new HashSet<>();
        for (DiskState disk : state.getDisksState().values()) {
            sourceDiskUuids.add(disk.getSourceDiskUuid());
        }

        // Device lists are read from each side's VM; source and replica disks are later paired by
        // device key.
        VirtualMachine sourceVm = Vm.newObject(replicationJob.getSourceVm().getIdentifier(), vmwareSource);
        VirtualDevice[] sourceDevices = sourceVm.getConfig().getHardware().getDevice();

        VirtualMachine replicaVm = Vm.newObject(replicationJob.getTargetVm().getIdentifier(), vmwareTarget);
        VirtualDevice[] replicaDevices = replicaVm.getConfig().getHardware().getDevice();

        // Each map is reused across all getBaseDiskPath calls for its own side, one for the source
        // and one for the replica.
        Map<String, DatastoreHolder> sourceDatastoreHolderMap = new HashMap<>();
        Map<String, DatastoreHolder> replicaDatastoreHolderMap = new HashMap<>();

        for (VirtualDevice sourceDevice : sourceDevices) {
            if ((sourceDevice instanceof VirtualDisk)) { //choose only those disk devices that we replicate. And they must be having an attached Product filter
                VirtualDisk sourceDisk = (VirtualDisk) sourceDevice;
                // Disks without the product I/O filter attached are ignored entirely, even if
                // their uuid is in sourceDiskUuids.
                if (RealtimeReplicationUtils.hasProductIoFilterAttached(sourceDisk)) {

                    String backingInfoUuid = null;
                    VirtualDeviceFileBackingInfo sourceBackingInfo = null;

                    // Each branch reads the backing through findSourceBi and takes its uuid; a
                    // backing of any type not listed here leaves sourceBackingInfo null, so that
                    // disk is skipped.
                    if (sourceDisk.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                        VirtualDiskFlatVer2BackingInfo bi = (VirtualDiskFlatVer2BackingInfo) RealtimeReplicationUtils
                                .findSourceBi((com.vmware.vim25.VirtualDeviceFileBackingInfo) sourceDisk.getBacking());
                        backingInfoUuid = bi.getUuid();
                        sourceBackingInfo = bi;
                    } else if (sourceDisk.getBacking() instanceof VirtualDiskSeSparseBackingInfo) {
                        VirtualDiskSeSparseBackingInfo bi = (VirtualDiskSeSparseBackingInfo) RealtimeReplicationUtils
                                .findSourceBi((com.vmware.vim25.VirtualDeviceFileBackingInfo) sourceDisk.getBacking());
                        backingInfoUuid = bi.getUuid();
                        sourceBackingInfo = bi;
                    } else if (sourceDisk.getBacking() instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                        VirtualDiskRawDiskMappingVer1BackingInfo bi = (VirtualDiskRawDiskMappingVer1BackingInfo) RealtimeReplicationUtils
                                .findSourceBi((com.vmware.vim25.VirtualDeviceFileBackingInfo) sourceDisk.getBacking());
                        backingInfoUuid = bi.getUuid();
                        sourceBackingInfo = bi;
                    } else if (sourceDisk.getBacking() instanceof VirtualDiskSparseVer2BackingInfo) {
                        VirtualDiskSparseVer2BackingInfo bi = (VirtualDiskSparseVer2BackingInfo) RealtimeReplicationUtils
                                .findSourceBi((com.vmware.vim25.VirtualDeviceFileBackingInfo) sourceDisk.getBacking());
                        backingInfoUuid = bi.getUuid();
                        sourceBackingInfo = bi;
                    } else if (sourceDisk.getBacking() instanceof VirtualDiskSparseVer1BackingInfo) {
                        //no uuid is taken for VirtualDiskSparseVer1BackingInfo, so we'll not filter out it
                        sourceBackingInfo = (VirtualDeviceFileBackingInfo) RealtimeReplicationUtils
                                .findSourceBi((com.vmware.vim25.VirtualDeviceFileBackingInfo) sourceDisk.getBacking());
                    }

                    // Kept when a backing was found and either it has no uuid (the sparse ver1
                    // case) or its uuid is among the state's disks; e.g. with state uuids {A, B},
                    // a disk with uuid A is kept and one with uuid C is dropped.
                    if (sourceBackingInfo != null && (backingInfoUuid == null || sourceDiskUuids.contains(backingInfoUuid))) {
                        String sourceBaseDiskPathFinal = RealtimeReplicationUtils
                                .getBaseDiskPath(vmwareSource,
                                        sourceDatastoreHolderMap, sourceBackingInfo);
                        VirtualDisk replicaDisk = null;
                        // The replica disk is the VirtualDisk with the same device key as the
                        // source disk; the first match wins.
                        for (VirtualDevice replicaDevice : replicaDevices) {
                            if (replicaDevice instanceof VirtualDisk) {
                                if (sourceDevice.getKey() == replicaDevice.getKey()) {
                                    replicaDisk = (VirtualDisk) replicaDevice;
                                    break;
                                }
                            }
                        }
                        // A kept source disk with no replica counterpart fails the whole request
                        // with INTERNAL_ERROR instead of being skipped.
                        if (replicaDisk == null) {
                            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                                    "Cannot find the corresponding replica disk for source disk: " + sourceBaseDiskPathFinal);
                        }
                        // The replica backing is cast to VirtualDeviceFileBackingInfo whatever its
                        // concrete type, with no per-type branch as on the source side.
                        VirtualDeviceFileBackingInfo replicaBackingInfo = (VirtualDeviceFileBackingInfo)
                                RealtimeReplicationUtils.findSourceBi((VirtualDeviceFileBackingInfo) replicaDisk.getBacking());
                        String replicaBaseDiskPathFinal = RealtimeReplicationUtils
                                .getBaseDiskPath(vmwareTarget,
                                        replicaDatastoreHolderMap, replicaBackingInfo);
                        // Source is added before replica each time, so the pairs stay aligned by
                        // position.
                        baseDiskPaths.add(sourceBaseDiskPathFinal);
                        baseDiskPairs.add(sourceBaseDiskPathFinal);
                        baseDiskPairs.add(replicaBaseDiskPathFinal);
                    }
                }
            }
        }
        // Set before the request is sent, so the state holds these paths even if monitor_snapshot
        // later fails.
        state.setBaseDiskPath(baseDiskPaths);
        // The journal size limit passed on is the job's limit plus 536870912 bytes (512 * 1024 *
        // 1024); e.g. a limit of 1073741824 becomes 1610612736.
        RealtimeReplicationRetentionInfo retentionInfo = replicationJob.getRealtimeReplicationRetentionInfo();
        final Integer journalHistoryLimit = retentionInfo.getJournalHistoryLimit();
        final Integer rpo = retentionInfo.getRpo();

        //also reserve additional 512MB
        final Long journalSizeLimit = retentionInfo.getJournalSizeLimit() + 512*1024*1024l;

        final Long sourceCacheDataLimit = retentionInfo.getSourceCacheDataLimit();
        final String vmMorId = replicationJob.getTargetVm().getIdentifier();
        // The replica VM is named by its identifier, alongside the target thumbprint, the replica
        // host info and the journal service host info.
        final MonitorSnapshotRequest request = new MonitorSnapshotRequest(replicaHostInfo, thumbprint, replicationJob.getJournalServiceHostInfo(), vmMorId, baseDiskPairs,
                    journalHistoryLimit, journalSizeLimit, sourceCacheDataLimit, rpo);
        // Retry count and delay come from the job, and the id is the ticket's next request uuid
        // for this state.
        request.setRetryCount(replicationJob.getRetryCount());
        request.setRetryDelay(replicationJob.getRetryDelay());
        request.setId(ticket.getNextRequestUuid(state));

        return request;
    }

    /**
     * Asks the journal service for the target VM's extents; an unsuccessful response is not an
     * error here and yields null, which doExecute treats as nothing to trim.
     */
    private List<JournalExtent> getJournalExtentList(final VmwareJobTicket ticket) throws Exception{
        GetJournalExtentsRequest getJournalExtentsRequest = createGetJournalExtentsRequest(ticket);

        GetJournalExtentsResponse response = ticket.getJournalService().getJournalExtents(getJournalExtentsRequest);

        if (response.isSuccessful()) {
            return response.getJournalExtentList();
        } else {
            return null;
        }
    }

    /**
     * Each journal request builder opens a new VmwareService on the job's target host only to read
     * its thumbprint, then carries that host's address, port and credentials with the target VM
     * identifier, and gets a random UUID as its id.
     */
    private CloseJournalRequest createCloseJournalRequest(VmwareJobTicket ticket) throws ActionException {
        VmReplicationJob vmReplicationJob = ticket.getReplicateJob();
        VmwareHypervisorHostInfo targetHostInfo = vmReplicationJob.getTargetHostInfo();

        VmwareService vmwareService = new VmwareService(targetHostInfo);
        String thumbprint = vmwareService.getThumbprint();

        CloseJournalRequest closeJournalRequest = new CloseJournalRequest(
                targetHostInfo.getHost(),
                targetHostInfo.getPort(),
                targetHostInfo.getUsername(),
                targetHostInfo.getPassword(),
                thumbprint,
                vmReplicationJob.getTargetVm().getIdentifier());
        closeJournalRequest.setId(UUID.randomUUID().toString());
        return closeJournalRequest;
    }

    /**
     * Same target-host fields as the close request, set through the fluent setters.
     */
    private GetJournalExtentsRequest createGetJournalExtentsRequest(VmwareJobTicket ticket) throws ActionException {
        VmReplicationJob vmReplicationJob = ticket.getReplicateJob();
        VmwareHypervisorHostInfo targetHostInfo = vmReplicationJob.getTargetHostInfo();

        VmwareService vmwareService = new VmwareService(targetHostInfo);
        String thumbprint = vmwareService.getThumbprint();

        GetJournalExtentsRequest getJournalExtentsRequest = new GetJournalExtentsRequest()
                .setHost(targetHostInfo.getHost())
                .setPort(targetHostInfo.getPort())
                .setUsername(targetHostInfo.getUsername())
                .setPassword(targetHostInfo.getPassword())
                .setThumbprint(thumbprint)
                .setMorId(vmReplicationJob.getTargetVm().getIdentifier());
        getJournalExtentsRequest.setId(UUID.randomUUID().toString());
        return getJournalExtentsRequest;
    }

    /**
     * The extent id selects which extent's details are returned; doExecute always passes the first
     * listed extent.
     */
    private GetJournalExtentDetailsRequest createJournalExtentDetailsRequest(VmwareJobTicket ticket, String journalExtentId) throws ActionException {
        VmReplicationJob vmReplicationJob = ticket.getReplicateJob();
        VmwareHypervisorHostInfo targetHostInfo = vmReplicationJob.getTargetHostInfo();

        VmwareService vmwareService = new VmwareService(targetHostInfo);
        String thumbprint = vmwareService.getThumbprint();

        GetJournalExtentDetailsRequest getJournalExtentDetailsRequest = new GetJournalExtentDetailsRequest()
                .setHost(targetHostInfo.getHost())
                .setUsername(targetHostInfo.getUsername())
                .setPassword(targetHostInfo.getPassword())
                .setPort(targetHostInfo.getPort())
                .setMorId(vmReplicationJob.getTargetVm().getIdentifier())
                .setJournalExtentId(journalExtentId)
                .setThumbprint(thumbprint);
        getJournalExtentDetailsRequest.setId(UUID.randomUUID().toString());
        return getJournalExtentDetailsRequest;
    }

    /**
     * Called only after a successful details lookup; the extent id is the one taken from the
     * extent list.
     */
    private DeleteJournalExtentRequest createDeleteJournalExtent(VmwareJobTicket ticket, String journalExtentId) throws ActionException {
        VmReplicationJob vmReplicationJob = ticket.getReplicateJob();
        VmwareHypervisorHostInfo targetHostInfo = vmReplicationJob.getTargetHostInfo();

        VmwareService vmwareService = new VmwareService(targetHostInfo);
        String thumbprint = vmwareService.getThumbprint();

        DeleteJournalExtentRequest deleteJournalExtentRequest = new DeleteJournalExtentRequest()
                .setHost(targetHostInfo.getHost())
                .setPort(targetHostInfo.getPort())
                .setUsername(targetHostInfo.getUsername())
                .setPassword(targetHostInfo.getPassword())
                .setThumbprint(thumbprint)
                .setVmMorId(vmReplicationJob.getTargetVm().getIdentifier())
                .setJournalExtentId(journalExtentId);
        deleteJournalExtentRequest.setId(UUID.randomUUID().toString());

        return deleteJournalExtentRequest;
    }
}
