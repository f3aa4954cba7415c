/*
 * Recovers a VM from a replica by reconfiguring the source VM in place with the recovery job's
 * target name, vNIC mapping and MAC-generation setting. The VM's identifier is then recorded as
 * the recovered VM. execute attaches notification events to timeout, connection, already-exists
 * and name-too-long failures and rethrows them. cleanup restores the source VM by applying the
 * job's source savepoint snapshot on the source host.
 */
package com.ralvidex.nbr.controller.hyperv.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.state.RecoveryState;
import com.ralvidex.nbr.controller.hyperv.utils.Vm;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.types.InstanceId;

public class RecoverReplicaAction extends ActionBase implements IAction {
	private void doExecute(final HypervJobTicket ticket, final RecoveryState state) throws ActionException {
		final VmRecoveryJob recover = ticket.getReplicaRecoveryJob();

		// Reconfigure the source VM as the recovered VM (name, NIC mapping, MAC generation).
		Vm.reconfig(
				recover.getSourceVm().getIdentifier(),
				new Vm.OperationTicket()
				    .setName(recover.getTargetVmName())
				    .setNicsMap(recover.getMappingInfo().getVnicMapping())
				    .setGenerateMac(recover.isGenerateMac())
				    .setStopToken(ticket.getStopToken()),
				ticket.getHypervSource()
				);

		// The same identifier passed to Vm.reconfig is recorded, and this line is reached only if
		// reconfig did not throw.
		state.setRecoveredVm(recover.getSourceVm().getIdentifier());
	}

	/** {@inheritDoc} */
	@Override
	public void execute(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
		try {
			doExecute((HypervJobTicket) ticket, (RecoveryState) state);
		}
		catch (final HypervActionException ex) {
			// Timeout and connection failures carry a source role hint because the work runs on
			// the source host; other reasons are rethrown with no event.
			switch (ex.getHypervReason()) {
			case TIMEOUT:
			case CONNECTION:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.source()));
				break;

			case ALREADY_EXISTS:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error29, ex));
				break;

			case NAME_TOO_LONG:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error35, ex));
				break;
			}

			throw ex;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void cleanup(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
		final HypervJobTicket hv = (HypervJobTicket) ticket;
		final VmRecoveryJob recover = hv.getReplicaRecoveryJob();

		// Hyper-V errors while applying the savepoint are logged as warnings and not propagated,
		// so cleanup does not fail on them.
		try {
			hv.getHypervSource().getVirtualSystemSnapshotService().applySnapshot(
					InstanceId.fromInstanceId(recover.getSourceSavepointIdentifier())
					);
		}
		catch (final HypervException ignore) {
			PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ignore);
		}
	}
}
