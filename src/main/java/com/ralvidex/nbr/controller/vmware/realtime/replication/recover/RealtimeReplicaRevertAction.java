/*
 * Reverts the replica VM of a real-time replication recovery job to the reference id of a journal
 * extent, then records which journal key belongs to each of the replica's disk files. execute
 * first asks the journal service for the extent details, then reverts the VM, which must be
 * powered off, with its journal disks detached before the revert and reattached after it. It then
 * stores the disk pairs in RecoveryState. Flags set in RecoveryState along the way tell cleanup
 * what to undo: either delete the journal, or close it and detach the journal disks, depending on
 * the constructor flag. Cleanup logs failures and does not rethrow them.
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
import com.vmware.vim25.mo.VirtualMachine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealtimeReplicaRevertAction extends DataActionBase {

    /**
     * Selects the cleanup mode. When true, cleanup sends a DeleteJournalRequest. When false, it
     * closes the journal and detaches the journal disks, each step guarded by its own state flag.
     */
    private boolean shouldRemoveJournalDisks = false;

    public RealtimeReplicaRevertAction(boolean shouldRemoveJournalDisks) {
        this.shouldRemoveJournalDisks = shouldRemoveJournalDisks;
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((VmwareJobTicket) ticket, (RecoveryState) state);
        } catch (Throwable t) {
            throw RealtimeReplicationUtils.handleException((VmwareJobTicket) ticket, t);
        }
    }

    /**
     * The order is: fetch the extent details, revert the VM, then compute the disk pairs. A
     * failure at any step aborts the rest and goes to execute's handler.
     */
    private void doExecute(VmwareJobTicket ticket, RecoveryState state) throws Throwable {

        VmRecoveryJob recoveryJob = ticket.getReplicaRecoveryJob();
        GetJournalExtentDetailsRequest journalExtentDetailsRequest = createJournalExtentDetailsRequest(ticket, state,
                recoveryJob.getJournalExtentId());

        GetJournalExtentDetailsResponse journalExtentDetailsResponse = (GetJournalExtentDetailsResponse)ticket.getJournalService()
                .sendRequest(journalExtentDetailsRequest);

        if (journalExtentDetailsResponse.isSuccessful()) {

            // Both flags are set as soon as the details request succeeds, before the null check
            // and the revert. Cleanup therefore acts on the journal even if a later step here
            // fails.
            state.setHasOpenJournalFile(true);
            state.setHasDeletedJournal(true);

            JournalExtent journalExtent = journalExtentDetailsResponse.getJournalExtent();

            if (journalExtent == null) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Journal extent is null");
            }

            revertVm(ticket, journalExtent.getRefId(), recoveryJob);
            // hasDetach is set only after revertVm returns normally, so a failed revert or
            // power-state check never leads cleanup to detach disks.
            state.setHasDetach(true);
            setDiskPairs(ticket, state, journalExtent, recoveryJob);

        } else {
            // An unsuccessful details response is wrapped whole in the exception, so the failure
            // information from the journal service reaches the caller.
            throw new RealtimeReplicationActionException(journalExtentDetailsResponse, true);
        }
    }

    /**
     * Builds a map from journal key to replica disk file name. Each VirtualDisk's base disk path
     * is resolved and compared against the odd entries of the journal's base disk list. Example:
     * list [k0, p0, k1, p1], and a disk whose resolved base path equals p1 stores k1 mapped to
     * that disk's own file name. Disks with no match are left out. The map, which may be empty,
     * replaces the state's disk pairs.
     */
    private void setDiskPairs(VmwareJobTicket ticket, RecoveryState state, JournalExtent journalExtent, VmRecoveryJob recover) throws ActionException {

        List<String> baseDiskList = journalExtent.getBaseDiskList();

        Map<String, String> diskPairs = new HashMap<>();

        VirtualMachine replicaVm = Vm.newObject(recover.getSourceVm().getIdentifier(), ticket.getVmwareSource());

        VirtualHardware replicaDevices = replicaVm.getConfig().getHardware();

        // One map is passed to every getBaseDiskPath call for this VM, so anything it collects is
        // shared across all of the VM's disks.
        Map<String, DatastoreHolder> replicaDatastoreHolderMap = new HashMap<>();

        for (VirtualDevice replicaDevice : replicaDevices.getDevice()) {

            if (replicaDevice instanceof VirtualDisk) {

                VirtualDisk vd = (VirtualDisk)replicaDevice;
                // This cast assumes flat ver2 backing. Any other backing type throws
                // ClassCastException, which execute converts.
                VirtualDiskFlatVer2BackingInfo backingInfo = (VirtualDiskFlatVer2BackingInfo) vd.getBacking();
                // The disk's own backing file name is the value stored in the pair. The comparison
                // key comes from the source backing resolved on the next line.
                String replicaDiskPath = backingInfo.getFileName();

                VirtualDeviceFileBackingInfo backingInfoBi = (VirtualDeviceFileBackingInfo) RealtimeReplicationUtils.findSourceBi((VirtualDeviceFileBackingInfo) vd.getBacking());
                String replicaBaseDiskPath = RealtimeReplicationUtils.getBaseDiskPath(ticket.getVmwareSource(), replicaDatastoreHolderMap,
                        backingInfoBi);

                // Entries come in pairs: a key followed by the replica base disk path it belongs to
                for (int i = 1; i < baseDiskList.size(); i+=2) {

                    String replicaBaseDiskInJournal = baseDiskList.get(i);

                    if (replicaBaseDiskPath.equals(replicaBaseDiskInJournal)) {

                        diskPairs.put(baseDiskList.get(i-1), replicaDiskPath);
                        // The first matching journal entry wins. If two disks match the same
                        // entry, the later disk overwrites the earlier one's value.
                        break;

                    }
                }
            }
        }
        state.setDisksPair(diskPairs);
    }

    /**
     * The VM is identified by the source VM's identifier. The detach call returns the journal disk
     * paths, and exactly those paths are reattached after Vm.revert, so the revert runs with the
     * journal disks off the VM.
     */
    private void revertVm(VmwareJobTicket ticket, String refId, VmRecoveryJob recoveryJob) throws Exception{

        if (null == recoveryJob.getSourceVm()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }

        String vmMor = recoveryJob.getSourceVm().getIdentifier();
        VmwareService vmwareService = ticket.getVmwareSource();

        // Any power state other than POWERED_OFF, suspended included, fails with VM_STATE before
        // anything is detached.
        if (Vm.newObject(vmMor, vmwareService).getRuntime().getPowerState() != VirtualMachinePowerState.POWERED_OFF) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VM_STATE);
        }

        List<String> attachDisksPath = RealtimeReplicationUtils.detachJournalDisks(vmMor, recoveryJob.getSourceHostInfo());
        Vm.revert(vmMor, refId, vmwareService, ticket.getStopToken());
        RealtimeReplicationUtils.attachJournalDisks(vmMor, recoveryJob.getSourceHostInfo(), attachDisksPath);
    }

    /**
     * Credentials come from the job's source host info. The thumbprint comes from a new
     * VmwareService built from that same host info, not from the ticket's VmwareService. The id is
     * the ticket uuid, a hyphen and the state's next remote call index, for example the uuid
     * followed by "-3".
     */
    private GetJournalExtentDetailsRequest createJournalExtentDetailsRequest(VmwareJobTicket ticket, RecoveryState state, String journalExtendId) throws ActionException {

        final VmRecoveryJobImpl recoveryJob = (VmRecoveryJobImpl) ticket.getReplicaRecoveryJob();
        VmwareHypervisorHostInfo sourceHostInfo = recoveryJob.getSourceHostInfo();

        VmwareService vmwareService = new VmwareService(sourceHostInfo);
        String thumbprint = vmwareService.getThumbprint();

        GetJournalExtentDetailsRequest request = new GetJournalExtentDetailsRequest()
                .setHost(sourceHostInfo.getHost())
                .setUsername(sourceHostInfo.getUsername())
                .setPassword(sourceHostInfo.getPassword())
                .setPort(sourceHostInfo.getPort())
                .setMorId(recoveryJob.getSourceVm().getIdentifier())
                .setJournalExtentId(journalExtendId)
                .setThumbprint(thumbprint);

        request.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex());
        return request;
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {

        try {
            doCleanup((VmwareJobTicket)ticket, (RecoveryState)state);
        } catch (Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, t.getMessage());
        }
    }

    /**
     * In the non-delete mode, closing and detaching each have their own try, so a failed close
     * still lets detach run.
     */
    private void doCleanup(VmwareJobTicket ticket, RecoveryState state) {

        if (shouldRemoveJournalDisks) {
            // hasDeletedJournal is set only once the extent details request has succeeded, so no
            // delete is sent if execute failed before that point.
            if (state.isHasDeletedJournal()) {
                try {
                    DeleteJournalRequest request = createRequest(ticket, state);
                    ticket.getJournalService().sendRequestToCleanup(request);
                } catch (Exception e) {
                    PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, e.getMessage());
                }
            }
        } else {
            if (state.isHasOpenJournalFile()) {
                try {
                    doCloseJournal(ticket, state);
                } catch (Throwable throwable) {
                    PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, throwable.getMessage());
                }
            }

            if (state.isHasDetach()) {
                try {
                    doDetach(ticket, state);
                } catch (ActionException actionException) {
                    PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, actionException.getMessage());
                }
            }
        }
    }

    /**
     * The request uses the source host fields and the source VM identifier, with the thumbprint
     * taken from the ticket's VmwareService. Its id comes from ticket.getNextRequestUuid, unlike
     * the uuid-index scheme used for the details request.
     */
    private DeleteJournalRequest createRequest(VmwareJobTicket ticket, RecoveryState state) throws ActionException {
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
            request.setId(ticket.getNextRequestUuid(state));

            return request;
        } catch (ActionException ex) {
            // The stack trace is printed before rethrowing, and doCleanup then logs the message as
            // well.
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * An unsuccessful close response is only logged and not thrown, so doCleanup goes on to the
     * detach step.
     */
    private void doCloseJournal(VmwareJobTicket ticket, RecoveryState state) throws Throwable {

        CloseJournalRequest request = createRequestCloseJournal(ticket, state);
        CloseJournalResponse response = (CloseJournalResponse) ticket.getJournalService().sendRequestToCleanup(request);
        if (!response.isSuccessful()) {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, response.getErrorMessage());
        }
    }

    /**
     * A missing source VM returns quietly without detaching. Every other failure, including ones
     * from the detach service, is wrapped as an INTERNAL_ERROR ActionException, which doCleanup
     * logs.
     */
    private void doDetach(VmwareJobTicket ticket, RecoveryState state) throws ActionException {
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
            DetachJournalDisksRequest request = new DetachJournalDisksRequest().setVmMorId(vmMorId).setVmwareHypervisorHostInfo(recover.getSourceHostInfo());

            // The detach goes through a new RealtimeReplicationServiceImpl. The returned paths are
            // only printed and are not stored.
            List<String> journalDisksPath = serviceImpl.detachJournalDisks(request);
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
     * Builds the close request from the same fields and id source as createRequest, with the
     * source VM identifier as the target.
     */
    private CloseJournalRequest createRequestCloseJournal(VmwareJobTicket ticket, RecoveryState state) throws ActionException {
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
                request.setId(ticket.getNextRequestUuid(state));

                return request;
        } catch (ActionException ex) {
                ex.printStackTrace();
                throw ex;
        }
    }
}
