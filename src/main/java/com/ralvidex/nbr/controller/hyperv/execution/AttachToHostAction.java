/*
 * Attaches the job's non-skipped disks to a Hyper-V host and records where each one appeared, then
 * detaches them again when the job ends. The origin role picks the side: the source service,
 * source disk paths and read-only attach, or the target service, target disk paths and writable
 * attach. execute runs the attach and tags any failure with a notification event. commit and
 * cleanup both detach through DetachFromHostAction.doDetach and handle detach failures themselves
 * instead of propagating them.
 */
package com.ralvidex.nbr.controller.hyperv.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.state.ExecutionState;
import com.ralvidex.nbr.controller.hyperv.utils.Vm;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.DiskState;

import intel.management.wsman.core.services.HypervService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AttachToHostAction extends ActionBase {

	/**
	 * Fixed at construction; it chooses source or target, and it is passed as a hint on every
	 * notification this action creates.
	 */
	private RoleHint origin;

	public AttachToHostAction(RoleHint origin) {
		this.origin = origin;
	}

	private void doExecute(HypervJobTicket ticket, ExecutionState state) throws ActionException {
		// Only an exact match with the source role selects the source side; any other role is
		// treated as target.
		boolean useSource = origin.getRole().equals(RoleHint.source().getRole());
		
		HypervService service = null;
		List<String> disks = null;
		// Source disks are attached read-only; the target branch clears this flag, so target disks
		// are attached writable.
		boolean readOnly = true;

		if (useSource) {
			service = ticket.getHypervSource();
			// Disks whose state says to skip are left out, so they are never attached and never
			// get an attach path.
			disks = state.getCurrentDisksState()
						 .values()
						 .stream()
						 .filter(diskState -> (false == diskState.shouldSkip()))
						 .map(DiskState::getSourceCurrent)
						 .collect(Collectors.toList());
		} else {
			service = ticket.getHypervTarget();
			disks = state.getCurrentDisksState()
						 .values()
						 .stream()
						 .filter(diskState -> (false == diskState.shouldSkip()))
						 .map(DiskState::getTargetCurrent)
						 .collect(Collectors.toList());
			readOnly = false;
		}

		// The returned map's keys are the disk paths passed in, and its values are the paths where
		// each disk became available on the host.
		Map<String, String> attached = Vm.attach(disks, readOnly, service);

		// Each returned key is matched back to its disk state by current path; the first match
		// wins, and a key matching no state fails the action with INTERNAL_ERROR, leaving earlier
		// disks already updated.
		for (String disk : attached.keySet()) {
			com.ralvidex.nbr.controller.hyperv.state.DiskState info = state.getCurrentDisksState()
								  .values()
								  .stream()
								  .filter(diskState -> {
									  if (useSource) {
										  return disk.equals(diskState.getSourceCurrent());
									  }

									  return disk.equals(diskState.getTargetCurrent());
								  })
								  .findFirst()
								  .orElseThrow(() -> new ActionException(ActionException.FailureReason.INTERNAL_ERROR));

			if (useSource) {
				info.setSourceAttachPath(attached.get(disk));
			} else {
				info.setTargetAttachPath(attached.get(disk));
			}
		}
	}

	@Override
	public void execute(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
		try {
			doExecute((HypervJobTicket) ticket, (ExecutionState) state);
		} catch (HypervActionException ex) {
			switch (ex.getHypervReason()) {
				case TIMEOUT:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error164, ex, new Hint[]{origin, LocalizedStringHint.of("notification.error164.text.timeout")}));
				break;
				case CREDENTIALS:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error164, ex, new Hint[]{origin, LocalizedStringHint.of("notification.error164.text.permission")}));
				break;
				case CONNECTION:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, new Hint[]{origin}));
				break;
				default:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error164, ex, new Hint[]{origin}));
			}

			throw ex;
		} catch (StoppedActionException ex) {
			throw ex;
		} catch (ActionException ex) {
			ex.setEvent(ticket.getEvent().create(NotificationService.ID.error164, ex, new Hint[]{origin}));
			throw ex;
		}
	}

	/**
	 * Detach errors are logged, posted as error167 and swallowed, so commit and cleanup do not
	 * fail because of them; the state is also flagged so the snapshot is not destroyed.
	 */
	private void doCleanup(HypervJobTicket ticket, ExecutionState state) throws ActionException {
		boolean useSource = origin.getRole().equals(RoleHint.source().getRole());

		try {
			DetachFromHostAction.doDetach(useSource, ticket, state);
		} catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, ex);
			ticket.getEvent().create(NotificationService.ID.error167, ex, new Hint[]{origin}).post();

			state.setDontDestroySnapshot();
		}
	}

	/**
	 * Commit and cleanup do the same work, so the disks are detached whether the job succeeded or
	 * failed.
	 */
	@Override
	public void commit(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
		doCleanup((HypervJobTicket) ticket, (ExecutionState) state);
	}

	@Override
	public void cleanup(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
		doCleanup((HypervJobTicket) ticket, (ExecutionState) state);
	}

}
