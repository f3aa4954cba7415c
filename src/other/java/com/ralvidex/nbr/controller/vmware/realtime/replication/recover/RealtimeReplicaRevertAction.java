/*
 * Reverts a replicated VM to the snapshot referenced by its journal extent and builds the disk map
 * that the recovery request later sends. doExecute asks the journal service for the extent
 * details, reverts the powered-off VM with its journal disks detached, and stores in the
 * RecoveryState a map from each journal base-disk key to the replica's current disk file. Flags
 * set on the state during execution tell cleanup what to undo. The constructor flag picks the
 * cleanup path: delete the journal, or close it and detach the journal disks.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.recover;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalResponse;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DetachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentDetailsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentDetailsResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJobImpl;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.execution.DataActionBase;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.realtime.replication.RealtimeReplicationServiceImpl;
import com.ralvidex.nbr.controller.vmware.realtime.replication.execution.RealtimeReplicationActionException;
import com.ralvidex.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.utils.DatastoreHolder;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealtimeReplicaRevertAction extends DataActionBase {
    /**
     * Fixed per action instance. True makes cleanup only delete the journal; false makes it close
     * the journal and detach disks instead. The two paths never both run.
     */
    private boolean shouldRemoveJournalDisks = false;

    public RealtimeReplicaRevertAction(final boolean shouldRemoveJournalDisks) {
        this.shouldRemoveJournalDisks = shouldRemoveJournalDisks;
    }

    /**
     * Unlike the recover action, there is no selected-time check here; every error goes through
     * RealtimeReplicationUtils.handleException.
     */
    public void execute(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        try {
            this.doExecute((VmwareJobTicket) ticket, (RecoveryState) state);
        } catch (Throwable t) {
            throw RealtimeReplicationUtils.handleException((VmwareJobTicket) ticket, t);
        }
    }

    private void doExecute(final VmwareJobTicket ticket, final RecoveryState state) throws Throwable {
        VmRecoveryJob recoveryJob = ticket.getReplicaRecoveryJob();
        GetJournalExtentDetailsRequest journalExtentDetailsRequest = this.createJournalExtentDetailsRequest(ticket, state, recoveryJob.getJournalExtentId());
        // Sent with sendRequest, while every other journal call in this class uses
        // sendRequestToCleanup.
        GetJournalExtentDetailsResponse journalExtentDetailsResponse = (GetJournalExtentDetailsResponse) ticket.getJournalService().sendRequest(journalExtentDetailsRequest);
        if (!journalExtentDetailsResponse.isSuccessful()) {
            throw new RealtimeReplicationActionException(journalExtentDetailsResponse, true);
        } else {
            // Both flags are set as soon as the details call succeeds, before the extent is
            // checked for null, so cleanup acts on the journal even when the extent turns out to
            // be missing.
            state.setHasOpenJournalFile(true);
            state.setHasDeletedJournal(true);
            JournalExtent journalExtent = journalExtentDetailsResponse.getJournalExtent();
            if (journalExtent == null) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Journal extent is null");
            } else {
                this.revertVm(ticket, journalExtent.getRefId(), recoveryJob);
                // Set only after revertVm returns, so a failed revert leaves the detach flag false
                // and cleanup does not detach.
                state.setHasDetach(true);
                this.setDiskPairs(ticket, state, journalExtent, recoveryJob);
            }
        }
    }

    /**
     * The resulting map is what the recover action passes as its disks map. Keys come from the
     * journal and values are the replica's current disk file names. Disks with no matching base
     * path are left out, and an empty journal list gives an empty map.
     */
    private void setDiskPairs(final VmwareJobTicket ticket, final RecoveryState state, final JournalExtent journalExtent, final VmRecoveryJob recover) throws ActionException {
        List<String> baseDiskList = journalExtent.getBaseDiskList();
        Map<String, String> diskPairs = new HashMap<>();
        VirtualMachine replicaVm = Vm.newObject(recover.getSourceVm().getIdentifier(), ticket.getVmwareSource());
        VirtualHardware replicaDevices = replicaVm.getConfig().getHardware();
        // Passed to every getBaseDiskPath call in the loop, so all disks share one holder map.
        Map<String, DatastoreHolder> replicaDatastoreHolderMap = new HashMap<>();

        for (VirtualDevice replicaDevice : replicaDevices.getDevice()) {
            if (!(replicaDevice instanceof VirtualDisk)) {
                continue;
            }

            VirtualDisk vd = (VirtualDisk) replicaDevice;
            // Assumes flat version 2 backing for every virtual disk; any other backing type fails
            // this cast with a ClassCastException, which execute hands to handleException.
            VirtualDiskFlatVer2BackingInfo backingInfo = (VirtualDiskFlatVer2BackingInfo) vd.getBacking();
            String replicaDiskPath = backingInfo.getFileName();
            // The match against the journal uses the base path reached through findSourceBi, while
            // the value stored in the map is the disk's current file name from the line above.
            VirtualDeviceFileBackingInfo backingInfoBi = (VirtualDeviceFileBackingInfo) RealtimeReplicationUtils.findSourceBi((VirtualDeviceFileBackingInfo) vd.getBacking());
            String replicaBaseDiskPath = RealtimeReplicationUtils.getBaseDiskPath(ticket.getVmwareSource(), replicaDatastoreHolderMap, backingInfoBi);

            // The list holds pairs: even entries are keys, odd entries are the matching base disk paths
            for(int i = 1; i < baseDiskList.size(); i += 2) {
                // Example: for the list [k0, b0, k1, b1], i takes 1 then 3. A disk whose base path
                // is b1 fails at i=1, matches at i=3 and maps k1 to its file. An odd trailing
                // element is never compared, and the break keeps only the first match.
                String replicaBaseDiskInJournal = baseDiskList.get(i);
                if (replicaBaseDiskPath.equals(replicaBaseDiskInJournal)) {
                    diskPairs.put(baseDiskList.get(i - 1), replicaDiskPath);
                    break;
                }
            }
        }

        state.setDisksPair(diskPairs);
    }

    /**
     * Rejects a missing source VM with INTERNAL_ERROR, and any power state other than powered off
     * with VM_STATE, before any disk is touched.
     */
    private void revertVm(final VmwareJobTicket ticket, final String refId, final VmRecoveryJob recoveryJob) throws Exception {
        if (null == recoveryJob.getSourceVm()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        } else {
            String vmMor = recoveryJob.getSourceVm().getIdentifier();
            VmwareService vmwareService = ticket.getVmwareSource();
            VirtualMachine virtualMachine = Vm.newObject(vmMor, vmwareService);
            VirtualMachineRuntimeInfo runtimeInfo = virtualMachine.getRuntime();
            VirtualMachinePowerState powerState = runtimeInfo.getPowerState();
            if (powerState != VirtualMachinePowerState.POWERED_OFF) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VM_STATE);
            } else {
                // Journal disks are detached before the revert and reattached afterwards, using
                // the paths the detach returned. If the revert throws, the reattach line is not
                // reached.
                List<String> attachDisksPath = RealtimeReplicationUtils.detachJournalDisks(vmMor, recoveryJob.getSourceHostInfo());
                // refId is the journal extent's reference id. The ticket's stop token is passed so
                // the revert is tied to the job's stop handling.
                Vm.revert(vmMor, refId, vmwareService, ticket.getStopToken());
                RealtimeReplicationUtils.attachJournalDisks(vmMor, recoveryJob.getSourceHostInfo(), attachDisksPath);
            }
        }
    }

    private GetJournalExtentDetailsRequest createJournalExtentDetailsRequest(final VmwareJobTicket ticket, final RecoveryState recoveryState, final String journalExtendId) throws ActionException {
        VmRecoveryJobImpl recoveryJob = (VmRecoveryJobImpl) ticket.getReplicaRecoveryJob();
        VmwareHypervisorHostInfo sourceHostInfo = recoveryJob.getSourceHostInfo();
        // Builds its own VmwareService from the source host info to read the thumbprint, whereas
        // the other request builders take it from ticket.getVmwareSource().
        VmwareService vmwareService = new VmwareService(sourceHostInfo);
        String thumbprint = vmwareService.getThumbprint();
        GetJournalExtentDetailsRequest request = (new GetJournalExtentDetailsRequest()).setHost(sourceHostInfo.getHost()).setUsername(sourceHostInfo.getUsername()).setPassword(sourceHostInfo.getPassword()).setPort(sourceHostInfo.getPort()).setMorId(recoveryJob.getSourceVm().getIdentifier()).setJournalExtentId(journalExtendId).setThumbprint(thumbprint);
        // The request id is the ticket uuid joined by "-" to the next remote call index, the same
        // scheme the recover action uses for stop requests.
        request.setId(ticket.getUuid() + "-" + recoveryState.nextRemoteCallIndex());
        return request;
    }

    /**
     * Any failure is logged by message only and never rethrown, so cleanup cannot fail the job.
     */
    public void cleanup(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        try {
            this.doCleanup((VmwareJobTicket) ticket, (RecoveryState) state);
        } catch (Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, t.getMessage(), new Object[0]);
        }

    }

    /**
     * Each remote step has its own catch, so a failed journal close still lets the detach run.
     */
    private void doCleanup(final VmwareJobTicket ticket, final RecoveryState state) {
        if (this.shouldRemoveJournalDisks) {
            // hasDeletedJournal is set by doExecute once the details call succeeded; without it
            // nothing is deleted.
            if (state.isHasDeletedJournal()) {
                try {
                    DeleteJournalRequest request = this.createRequest(ticket, state);
                    ticket.getJournalService().sendRequestToCleanup(request);
                } catch (Exception e) {
                    PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, e.getMessage(), new Object[0]);
                }
            }

        } else {
            if (state.isHasOpenJournalFile()) {
                try {
                    this.doCloseJournal(ticket, state);
                } catch (Throwable throwable) {
                    PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, throwable.getMessage(), new Object[0]);
                }
            }

            if (state.isHasDetach()) {
                try {
                    this.doDetach(ticket, state);
                } catch (ActionException actionException) {
                    PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, actionException.getMessage(), new Object[0]);
                }
            }

        }
    }

    /**
     * Builds the delete request from the source host credentials and the ticket's connection
     * thumbprint; the request id comes from ticket.getNextRequestUuid.
     */
    private DeleteJournalRequest createRequest(final VmwareJobTicket ticket, final RecoveryState recoveryState) throws ActionException {
        try {
            VmRecoveryJob recoveryJob = ticket.getReplicaRecoveryJob();
            VmwareHypervisorHostInfo sourceHostInfo = recoveryJob.getSourceHostInfo();
            String host = sourceHostInfo.getHost();
            String username = sourceHostInfo.getUsername();
            String password = sourceHostInfo.getPassword();
            String vmMorId = recoveryJob.getSourceVm().getIdentifier();
            VmwareService vmwareSource = ticket.getVmwareSource();
            String thumbprint = vmwareSource.getThumbprint();
            int port = sourceHostInfo.getPort();
            DeleteJournalRequest request = new DeleteJournalRequest(host, port, username, password, thumbprint, vmMorId);
            request.setId(ticket.getNextRequestUuid(recoveryState));
            return request;
        } catch (ActionException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * A failed close response is only logged, not thrown, so doCleanup goes on to the detach step
     * either way.
     */
    private void doCloseJournal(final VmwareJobTicket ticket, final RecoveryState state) throws Throwable {
        CloseJournalRequest request = this.createRequestCloseJournal(ticket, state);
        CloseJournalResponse response = (CloseJournalResponse) ticket.getJournalService().sendRequestToCleanup(request);
        if (!response.isSuccessful()) {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, response.getErrorMessage(), new Object[0]);
        }

    }

    /**
     * Returns without action when the recovery job has no source VM. The detach goes through a new
     * RealtimeReplicationServiceImpl rather than the journal service, and any throwable is wrapped
     * as INTERNAL_ERROR, which doCleanup then logs.
     */
    private void doDetach(final VmwareJobTicket ticket, final RecoveryState recoveryState) throws ActionException {
        try {
            VmRecoveryJob recover = ticket.getReplicaRecoveryJob();
            JobObjectInfo sourceVmInfo = recover.getSourceVm();
            if (sourceVmInfo == null) {
                return;
            }

            System.out.println("Detach action on: ");
            System.out.println(sourceVmInfo.getIdentifier());
            String vmMorId = sourceVmInfo.getIdentifier();
            RealtimeReplicationServiceImpl serviceImpl = new RealtimeReplicationServiceImpl();
            DetachJournalDisksRequest request = (new DetachJournalDisksRequest()).setVmMorId(vmMorId).setVmwareHypervisorHostInfo(recover.getSourceHostInfo());
            List<String> journalDisksPath = serviceImpl.detachJournalDisks(request);

            // The detached paths are only written to standard output; they are not kept for a
            // later reattach.
            for (int i = 0; i < journalDisksPath.size(); i++) {
                System.out.println("Detached disk: ");
                System.out.println(journalDisksPath.get(i));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Failed to detach journal disks", t);
        }
    }

    /**
     * Same fields and id scheme as the delete request above, but builds a request to close the
     * journal.
     */
    private CloseJournalRequest createRequestCloseJournal(final VmwareJobTicket ticket, final RecoveryState recoveryState) throws ActionException {
        try {
            VmRecoveryJob recoveryJob = ticket.getReplicaRecoveryJob();
            VmwareHypervisorHostInfo sourceHostInfo = recoveryJob.getSourceHostInfo();
            String host = sourceHostInfo.getHost();
            String username = sourceHostInfo.getUsername();
            String password = sourceHostInfo.getPassword();
            String vmMorId = recoveryJob.getSourceVm().getIdentifier();
            VmwareService vmwareSource = ticket.getVmwareSource();
            String thumbprint = vmwareSource.getThumbprint();
            int port = sourceHostInfo.getPort();
            CloseJournalRequest request = new CloseJournalRequest(host, port, username, password, thumbprint, vmMorId);
            request.setId(ticket.getNextRequestUuid(recoveryState));
            return request;
        } catch (ActionException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }
}
