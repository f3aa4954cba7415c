/*
 * Reverts a VM to its last savepoint by applying that snapshot. VM replication and backup
 * replication jobs use the target VM and the target host; any other job is treated as a replica
 * recovery and uses its source VM and the source host. Replication jobs lacking a target VM or
 * savepoint UUID are skipped, while a recovery job lacking either value fails with
 * INVALID_ARGUMENT. execute attaches notification events to failures, except stop requests.
 */
package com.ralvidex.nbr.controller.hyperv.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.hyperv.job.replication.backup.BackupReplicationJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.state.ExecutionState;
import com.ralvidex.nbr.controller.job.JobTicket;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;

public class RevertReplicaAction extends ActionBase implements IAction {
	public void doExecute(final HypervJobTicket ticket, final ExecutionState state) throws ActionException {
		String vmId = null;
		String point = null;
		HypervService service = null;

		// Any job that is neither replication type falls through to the recovery branch, which
		// reads getReplicaRecoveryJob.
		if (ticket.getJob() instanceof VmReplicationJob) {
			final VmReplicationJob replicate = ticket.getReplicationJob();
			if (null == replicate.getTargetVm()) {
				// Without a target VM there is nothing to revert, so this returns with no error
				// and no log entry.
				return;
			}

			vmId = replicate.getTargetVm().getIdentifier();
            if(null == replicate.getLastSavepointUuid()) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Missing replica savepoint UUID, VM revert is skipped...");
                return;
            }
			point = replicate.getLastSavepointUuid();
			service = ticket.getHypervTarget();
		}
		else if (ticket.getJob() instanceof BackupReplicationJob) {
			final BackupReplicationJob replicateFromBackup = ticket.getReplicateFromBackupJob();
			if (null == replicateFromBackup.getTargetVm()) {
				return;
			}

			vmId = replicateFromBackup.getTargetVm().getIdentifier();
			if(null == replicateFromBackup.getLastSavepointUuid()) {
			    PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Missing replica savepoint UUID, VM revert is skipped...");
			    return;
			}
			point = replicateFromBackup.getLastSavepointUuid();
			service = ticket.getHypervTarget();
		}
		else {
			// For recovery, a missing VM or savepoint is an error rather than a skip.
			final VmRecoveryJob recover = ticket.getReplicaRecoveryJob();
			if (null == recover.getSourceVm()) {
				throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
			}

			vmId = recover.getSourceVm().getIdentifier();
			if (null == recover.getSourceSavepointIdentifier()) {
				throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
			}

			point = recover.getSourceSavepointIdentifier();
			service = ticket.getHypervSource();
		}

		try {
			// The VM is looked up and its power state checked before the snapshot is applied, so a
			// running VM is never reverted.
			final Msvm_ComputerSystem vm = service.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(vmId));
			// Revert requires the VM to be in enabled state 3 (disabled / powered off).
			if (vm.getEnabledState().intValue() != 3) {
				throw new HypervActionException(HypervActionException.HypervFailureReason.VM_STATE);
			}
			service.getVirtualSystemSnapshotService().applySnapshot(
					InstanceId.fromInstanceId(point)
					);
		}
		catch (final HypervException ex) {
			final ActionException translated = HypervActionException.translateHypervException(ex);
			// An INVALID_ARGUMENT from Hyper-V is re-raised as SNAPSHOT_MISSING, wrapping the
			// translated error and carrying the snapshot ID as a hint that execute puts into the
			// ict29 event.
			if (translated.getReason() == ActionException.FailureReason.INVALID_ARGUMENT) {
				throw new HypervActionException(HypervActionException.HypervFailureReason.SNAPSHOT_MISSING, translated).setHint(point);
			}

			throw translated;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void execute(final JobTicket ticket, final com.ralvidex.nbr.controller.state.ExecutionState<?> state)
		throws ActionException
	{
		try {
			doExecute((HypervJobTicket) ticket, (ExecutionState) state);
		}
		catch (final HypervActionException ex) {
			// Only these reasons get an event, and the SNAPSHOT_MISSING case casts the hint back
			// to the snapshot ID string set in doExecute.
			switch (ex.getHypervReason()) {
			case TIMEOUT:
			case CONNECTION:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex));
				break;

			case VM_STATE:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.ict32, ex));
				break;

			case SNAPSHOT_MISSING:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.ict29, ex, StringHint.of((String) ex.getHint())));
				break;
			}

			throw ex;
		}
		catch (final StoppedActionException ex) {
			throw ex;
		}
		catch (final ActionException ex) {
			switch (ex.getReason()) {

			case INVALID_ARGUMENT:
				// This mainly covers the recovery branch's null checks, and the hint is the fixed
				// string NULL rather than a specific value.
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error31, ex, StringHint.of("NULL")));
				break;
			}

			throw ex;
		}
	}
}
