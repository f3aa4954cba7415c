/*
 * Creates a Hyper-V snapshot on a replication VM in one of two roles, a savepoint or a rollback
 * point, and handles it through the execute, commit and cleanup phases. doExecute picks the VM and
 * builds the snapshot name and description from the state's recorded snapshot time, or else from
 * the current time. It then creates the snapshot, reports it to the ticket's watchdog and stores
 * its instance ID in the state field for the role. execute attaches notification events to Hyper-V
 * failures before rethrowing them, and commit and cleanup read the stored ID back, so they depend
 * on execute having run on the same state.
 */
package com.ralvidex.nbr.controller.hyperv.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.hyperv.common.Constants;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.hyperv.utils.Snapshot;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.StringUtils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;

import org.joda.time.DateTime;

public class CreateSavepointAction extends ActionBase implements IAction {
	public enum POINT_ROLE {
		SAVEPOINT,
		ROLLBACK
	}

	/**
	 * Fixed at construction; it selects the VM source, the naming rule and which state field
	 * (recovery point or rollback point) holds the created snapshot ID.
	 */
	private POINT_ROLE role;

	public CreateSavepointAction(final POINT_ROLE role) {
		this.role = role;
	}

	public void doExecute(final HypervJobTicket ticket, final ReplicationState state) throws ActionException {
		// These stay null when there is no recorded snapshot time and no ticket timestamp format,
		// and are then passed to Snapshot.create as null.
		String point = null;
		String recoveryPointDescription = null;
		InstanceId vm = null;

		// The SAVEPOINT branch builds a recovery point name from the timestamp; ROLLBACK always builds
		// its own name from the timestamp.
		switch (this.role) {
		case SAVEPOINT:
			// SAVEPOINT takes the VM identifier from the replication state, whereas ROLLBACK takes
			// it from the ticket's target VM.
			vm = InstanceId.fromInstanceId(state.getTargetVm());

			// A recorded snapshot time takes precedence, and the break skips the current-time
			// fallback below.
			if (state.getCreatedSnapshotTime() != null) {
				point = StringUtils.generateRecoveryPointName(state.getCreatedSnapshotTime(), ticket.getTimestampFormat());
				final String timestamp = StringUtils.convertDatetimeToStringEnglish(
						state.getCreatedSnapshotTime(), ticket.getTimestampFormat());
				recoveryPointDescription = StringUtils.recoveryPointDescription(timestamp);
				break;
			}

			if (ticket.getTimestampFormat() != null) {
				// Name and description are both derived from this single now() value, so they
				// describe the same instant.
				final DateTime snapshotCreationTime = DateTime.now();
				final String timestamp = StringUtils.convertDatetimeToStringEnglish(
						snapshotCreationTime, ticket.getTimestampFormat());
				recoveryPointDescription = StringUtils.recoveryPointDescription(timestamp);
				point = StringUtils.generateRecoveryPointName(snapshotCreationTime, ticket.getTimestampFormat());
			}

			break;

		case ROLLBACK:
			vm = InstanceId.fromInstanceId(ticket.getTargetVm().getIdentifier());
			final HypervService service = ticket.getHypervTarget();

			// The power-state check runs before any name is built, so a VM in the wrong state
			// raises VM_STATE and no snapshot is created; Hyper-V errors from the lookup are
			// translated instead.
			try {
				// Rollback point requires the VM to be in enabled state 3 (disabled / powered off).
				if (service.getHypervVirtualMachineService().getVm(vm).getEnabledState().intValue() != 3) {
					throw new HypervActionException(HypervActionException.HypervFailureReason.VM_STATE);
				}
			}
			catch (final HypervException ex) {
				throw HypervActionException.translateHypervException(ex);
			}

			if (state.getCreatedSnapshotTime() != null) {
				final String timestamp = StringUtils.convertDatetimeToStringEnglish(
						state.getCreatedSnapshotTime(), ticket.getTimestampFormat());
				recoveryPointDescription = StringUtils.recoveryPointDescription(timestamp);
				// Unlike the savepoint, the rollback name is built from the already formatted
				// timestamp string rather than from the DateTime.
				point = StringUtils.rollbackPointName(timestamp);
				break;
			}

			if (ticket.getTimestampFormat() != null) {
				final DateTime snapshotCreationTime = DateTime.now();
				final String timestamp = StringUtils.convertDatetimeToStringEnglish(
						snapshotCreationTime, ticket.getTimestampFormat());
				recoveryPointDescription = StringUtils.recoveryPointDescription(timestamp);
				point = StringUtils.rollbackPointName(timestamp);
			}

			break;
		}

		final Msvm_VirtualSystemSettingData snapshot = Snapshot.create(
				vm, point, recoveryPointDescription, ticket.getHypervTarget(), ticket.getStopToken());

		// The creation is reported under the target role, with the VM as parent and the new
		// snapshot's instance ID as child.
		ticket.getWatchdog().reportCreation(new ReportCreationRequest(
				Constants.TYPE.VM, vm.getInstanceId(),
				Constants.TYPE.SNAPSHOT, snapshot.getInstanceID(),
				RoleHint.target()
				));

		// The stored ID is what commit and doCleanup later read to find this snapshot.
		switch (this.role) {
		case SAVEPOINT:
			state.setRecoveryPoint(snapshot.getInstanceID());
			break;
		case ROLLBACK:
			state.setRollbackPoint(snapshot.getInstanceID());
			break;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void execute(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
		try {
			doExecute((HypervJobTicket) ticket, (ReplicationState) state);
		}
		catch (final HypervActionException ex) {
			// Reasons not listed here are rethrown without an event attached.
			switch (ex.getHypervReason()) {
			case TIMEOUT:
			case CONNECTION:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.target()));
				break;

			case NAME_TOO_LONG:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error35, ex));
				break;

			case VM_STATE:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.ict32, ex));
				break;
			}

			throw ex;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void commit(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
		// SAVEPOINT keeps its snapshot and only files a removal report with the watchdog, while
		// ROLLBACK actually deletes its snapshot through doCleanup.
		switch (this.role) {
		case SAVEPOINT:
			final String snapshot = state.getRecoveryPoint();

			if (null != snapshot) {
				ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(
						Constants.TYPE.VM, ((ReplicationState) state).getTargetVm(),
						Constants.TYPE.SNAPSHOT, snapshot
						));
			}

			// Use current block size as a starting block size for next sampling.
			state.setPreviousBlockSize(state.getCurrentBlockSize());
			break;

		case ROLLBACK:
			/* Deletes Rollback Point snapshot. */
			doCleanup((HypervJobTicket) ticket, (ReplicationState) state);
			break;
		}
	}

	/**
	 * The state field is cleared before deletion, so a second call, such as cleanup after a
	 * ROLLBACK commit, finds null and does nothing. A failed delete is logged at debug level and
	 * not rethrown, and the removal report is sent only after a successful delete.
	 */
	private void doCleanup(final HypervJobTicket ticket, final ReplicationState state) {
		String snapshot = null;

		switch (this.role) {
		case SAVEPOINT:
			snapshot = state.getRecoveryPoint();
			state.setRecoveryPoint(null);
			break;
		case ROLLBACK:
			snapshot = state.getRollbackPoint();
			state.setRollbackPoint(null);
			break;
		}

		if (null != snapshot) {
			try {
				Snapshot.delete(InstanceId.fromInstanceId(snapshot), ticket.getHypervTarget());
				// When the state has no target VM, the ticket's target VM identifier is reported
				// instead, matching the VM the ROLLBACK branch used.
				ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(
						Constants.TYPE.VM, (null != state.getTargetVm()) ?
								state.getTargetVm() :
								ticket.getTargetVm().getIdentifier(),
								Constants.TYPE.SNAPSHOT, snapshot
								));
			}
			catch (final ActionException ex) {
				PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, ex);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void cleanup(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
		doCleanup((HypervJobTicket) ticket, (ReplicationState) state);
	}
}
