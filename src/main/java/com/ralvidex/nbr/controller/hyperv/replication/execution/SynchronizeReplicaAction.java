/*
 * Copies a Hyper-V source VM snapshot to a replica VM on the target host, then rebuilds the
 * per-disk state that later steps use. `execute` casts the ticket and state and runs `doExecute`.
 * On a `HypervActionException` it attaches a notification event chosen by the failure reason and
 * rethrows. `doExecute` reads the source VM and snapshot, builds disk tickets, calls
 * `Vm.replicate`, records the replica id in the state, and gives each disk a new `DiskState` with
 * a base action. `cleanup` runs only while a replica id is recorded: it either deletes a VM this
 * run created or reverts an existing replica to a savepoint, then clears the id.
 */
package com.ralvidex.nbr.controller.hyperv.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.hyperv.job.replication.VmReplicationJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.hyperv.state.DiskState;
import com.ralvidex.nbr.controller.hyperv.utils.Vm;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;

import java.util.HashMap;

public class SynchronizeReplicaAction extends ActionBase implements IAction {

    /**
     * Every `HypervException` from a Hyper-V lookup is converted with `translateHypervException`,
     * so callers see only `ActionException` types. The state passed in is mutated: it gets the
     * target VM id and one new current disk per ticket.
     */
    private void doExecute(HypervJobTicket jobTicket, ReplicationState state) throws ActionException {

        VmReplicationJob replicaJob = jobTicket.getReplicationJob();
        Msvm_ComputerSystem sourceVm = null;
        Msvm_VirtualSystemSettingData snapshot = null;
        HypervService source = jobTicket.getCurrentHypervSource();
        HypervService destination;
        try {
            // Both lookups go to the current source host. The snapshot id is read from the state,
            // so an earlier step must already have stored it there.
            sourceVm = source.getHypervVirtualMachineService().getVm(
                InstanceId.fromInstanceId(jobTicket.getSourceVm().getIdentifier()));
            snapshot = source.getVirtualSystemSnapshotService().getSnapshot(
                InstanceId.fromInstanceId(state.getSourceSnapshotId()));
        }
        catch (HypervException ex) {
            throw HypervActionException.translateHypervException(ex);
        }

        // This check comes before any replication work. A Gen2 snapshot on a target host whose
        // version is not supported fails here, before anything is created on the target.
        if (Vm.isGen2(snapshot.getVirtualSystemSubType())
            && !Vm.isHostSupportedGen2(replicaJob.getTargetHostInfo().getVersion())) {
            throw new HypervActionException(
                HypervActionException.HypervFailureReason.INVALID_VERSION_SUPPORTED_GEN2);
        }

        // Tickets are keyed by the lowercased source base file name. If two disks' names differ
        // only in case, the later one replaces the earlier one in this map.
        HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<>();
        for (DiskState disk : state.getDisksState().values()) {
            disksTickets.put(disk.getSourceBase().toLowerCase(), new Vm.DiskTicket()
                .setUuid(disk.getUuid())
                .setBaseFileName(disk.getSourceBase())
                .setBaseFileUuid(disk.getSourceDiskUuid())
                .setTargetBaseFileName(disk.getTargetBase())
                .setCapacity(disk.getCapacity()));
        }

        // The disk tickets map is handed over as the same object. After `Vm.replicate`, the loop
        // below reads fields that are not set here from these same tickets: latest file names,
        // label, and the skip and rebuild flags.
        Vm.OperationTicket replicationTicket = new Vm.OperationTicket()
            .setName(replicaJob.getTargetVmName())
            .setVersionChanged(state.isVersionChanged())
            .setNicsMap(replicaJob.getVnicMapping())
            .setDisksMap(replicaJob.getVdiskMapping())
            .setDisksTickets(disksTickets)
            .setHost(replicaJob.getTargetHostInfo().getHost())
            .setConfigPath(replicaJob.getVmMappingInfo().getConfigurationFilePath())
            .setForceThinDisks(replicaJob.getVmMappingInfo().getForceThinDisk())
            .setStopToken(jobTicket.getStopToken())
            .setEventListener(jobTicket.getEvent());

        destination = jobTicket.getHypervTarget();

        // A VM is attached to the ticket only when the job already names a target VM. Without one,
        // `doCleanup` later treats the replica as created by this run and deletes it.
        if (null != replicaJob.getTargetVm()) {
            try {
                replicationTicket.setVm(destination.getHypervVirtualMachineService().getVm(
                    InstanceId.fromInstanceId(replicaJob.getTargetVm().getIdentifier())));
            }
            catch (HypervException ex) {
                throw HypervActionException.translateHypervException(ex);
            }
        }

        String replica = Vm.replicate(sourceVm, snapshot, replicationTicket, destination);

        // The replica id is recorded before the disk loop. If anything below throws, `cleanup`
        // still sees a target VM and can undo the replica.
        state.setTargetVm(replica);
        JobConstants.DIFF_TRACKING_MODE dtMode = jobTicket.changesTrackingMode(state);

        for (Vm.DiskTicket disk : disksTickets.values()) {
            DiskState active = state.newDisk();
            // A ticket with no latest file name is a disk no longer on the VM. It is kept as a
            // skipped entry with DISCARD, and its previous base id is read from the stored disk
            // state by uuid.
            if (null == disk.getLatestFileName()) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                    "Disk \"{0}\" is removed from VM", disk.getBaseFileName());
                active.setUuid(disk.getUuid())
                    .setShouldSkip(true)
                    .setBaseId(state.getDisksState().get(disk.getUuid()).getBaseId())
                    .setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.DISCARD);
                state.addCurrentDisk(active);
                continue;
            }

            active.setSourceDiskUuid(disk.getBaseFileUuid())
                .setUuid(disk.getUuid())
                .setSourceBase(disk.getBaseFileName())
                .setSourceCurrent(disk.getLatestFileName())
                .setTargetBase(disk.getTargetBaseFileName())
                .setTargetCurrent(disk.getTargetLatestFileName())
                .setCapacity(disk.getCapacity())
                .setLabel(disk.getLabel())
                .setShouldSkip(disk.shouldSkip());

            // Decision order: skipped disks get DISCARD. A first run against an existing target
            // VM, or a forced rebuild, gets REBUILD. A disk known from the previous run defers to
            // `DifferentialBaseHelper`. Any other disk gets USE unless the tracking mode is NONE
            // or HYPERVISOR. For example, a hot-added disk under HYPERVISOR mode keeps whatever
            // action `newDisk()` gave it.
            if (false == disk.shouldSkip()) {
                if ((state.isFirstRun() && null != replicaJob.getTargetVm())
                    || disk.forceRebuild()) {
                    // The previous base id is carried over only if the disk existed before. A
                    // forced rebuild of a new disk has no base id.
                    if (state.getDisksState().containsKey(disk.getUuid())) {
                        active.setBaseId(state.getDisksState().get(disk.getUuid()).getBaseId());
                    }
                    active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.REBUILD);
                }
                else {
                    if (state.getDisksState().containsKey(disk.getUuid())) {
                        DiskState prev = state.getDisksState().get(disk.getUuid());
                        // The change id and reset flag are copied onto the new entry first,
                        // because the helper receives both the new entry and `prev` and decides
                        // the base action from them.
                        active.setChangeId(prev.getChangeId())
                            .setCbtRequiresReset((prev.isCbtRequiresReset()));
                        DifferentialBaseHelper.handleBaseActionForPreviousRunDiskForReplication(jobTicket, state, active, dtMode, prev);
                    }
                    else {
                        // This shall be a new disk, hot-added to source VM.
                        if (JobConstants.DIFF_TRACKING_MODE.NONE != dtMode
                            && JobConstants.DIFF_TRACKING_MODE.HYPERVISOR != dtMode) {
                            active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.USE);
                        }
                    }
                }
            }
            else {
                active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.DISCARD);
            }
            // Every ticket, including skipped ones, ends up as a current disk. The removed-disk
            // branch above adds its own entry before continuing.
            state.addCurrentDisk(active);
        }
    }

    /**
     * The exception is always rethrown. Only the listed reasons get an event, and
     * RESOURCE_NOT_FOUND gets one only for a clustered source VM. Other reasons, and exceptions
     * that are not `HypervActionException`, pass through unchanged.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> executionState) throws ActionException {
        try {
            doExecute((HypervJobTicket) ticket, (ReplicationState) executionState);
        }
        catch (HypervActionException ex) {
            switch (ex.getHypervReason()) {
                case CONNECTION:
                case TIMEOUT:
                    // CONNECTION and TIMEOUT share one event, and only this event carries the
                    // target role hint.
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15,
                        ex, RoleHint.target()));
                    break;
                case ALREADY_EXISTS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error29, ex));
                    break;
                case NAME_TOO_LONG:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error35, ex));
                    break;
                case NO_DISK_SPACE:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error28, ex));
                    break;
                case INVALID_VERSION_SUPPORTED_GEN2:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.joex122, ex));
                    break;
                case RESOURCE_NOT_FOUND:
                    if (((HypervJobTicket) ticket).sourceVmIsClustered()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error73, ex));
                    }
                    break;
            }
            throw ex;
        }
    }

    /**
     * With no target VM on the job, the replica id from the state is deleted. Otherwise the
     * replica is reverted, using the current run's savepoint first and the previous run's
     * savepoint second.
     */
    private void doCleanup(HypervJobTicket jobTicket, ReplicationState state) throws ActionException {

        VmReplicationJob replicaJob = jobTicket.getReplicationJob();
        HypervService destination = jobTicket.getHypervTarget();

        if (null == replicaJob.getTargetVm()) {
            // First replication run: the target VM was created by this run, so it is deleted.
            Vm.delete(state.getTargetVm(), null, destination);
        }
        else {
            String point = null;
            if (null != state.getRollbackPoint()) {
                // The savepoint of the current run takes precedence.
                point = state.getRollbackPoint();
            }
            else if (null != replicaJob.getLastSavepointUuid()) {
                // Otherwise fall back to the savepoint left by the previous run.
                point = replicaJob.getLastSavepointUuid();
            }

            // When neither savepoint exists the replica is left as it is, with only a warning. The
            // target id is still cleared below.
            if (null != point) {
                try {
                    destination.getVirtualSystemSnapshotService().applySnapshot(
                        InstanceId.fromInstanceId(point));
                }
                catch (HypervException ex) {
                    // If applying the snapshot fails, the method exits before the id is cleared,
                    // so a later cleanup call will try the revert again.
                    throw HypervActionException.translateHypervException(ex);
                }
            }
            else {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                    "Missing replica savepoint UUID, VM revert is skipped...");
            }
        }

        // Clearing the id makes a repeated `cleanup` call do nothing, because `cleanup` checks
        // this field first.
        state.setTargetVm(null);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Cleanup runs only when a target VM is recorded in the state: either the new target VM
        // is removed or the replica is reverted to a savepoint.
        if (null != ((ReplicationState) state).getTargetVm()) {
            doCleanup((HypervJobTicket) ticket, (ReplicationState) state);
        }
    }

}
