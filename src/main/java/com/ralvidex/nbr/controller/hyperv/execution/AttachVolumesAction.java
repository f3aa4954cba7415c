/*
 * Hot-adds the job's non-skipped disks to the transporter VM on a Hyper-V host. It then has the
 * transporter rescan its SCSI bus and records, for each disk, its attach path, an alternate path
 * built from its virtual disk id, and a creation report to the watchdog. The origin role selects
 * the source or target service, transporter and disk paths. Both steps require the side's hot-add
 * test to pass. The attach and the rescan run while the transporter lock is held. commit and
 * cleanup both detach through DetachVolumesAction.doDetach, and they skip the detach when the
 * hot-add test fails.
 */
package com.ralvidex.nbr.controller.hyperv.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.hyperv.common.Constants;
import com.company.product.api.plugin.plugins.hyperv.transporter.model.HypervTransporterHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.state.ExecutionState;
import com.ralvidex.nbr.controller.hyperv.utils.StringUtils;
import com.ralvidex.nbr.controller.hyperv.utils.Vm;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.services.Msvm_ImageManagementService;
import intel.management.wsman.core.services.HypervService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AttachVolumesAction extends ActionBase {

	/**
	 * Chooses the source or target side and is added as a hint to every notification and creation
	 * report.
	 */
	private RoleHint origin;

	public AttachVolumesAction(RoleHint origin) {
		this.origin = origin;
	}


	/**
	 * In milliseconds: after sending the rescan request, the caller blocks for this fixed 45000 ms
	 * (45 seconds) instead of waiting for the rescan to finish.
	 */
	protected static final int RESCAN_SLEEP_INTERVAL = 45000; // 45 seconds

	/**
	 * The request id is the ticket UUID followed by the state's next remote call index, so each
	 * remote call in a job gets its own id. Send failures and interruption are swallowed, so a
	 * failed rescan never fails the attach.
	 */
	protected static void rescanTransporter(Transporter transporter, HypervJobTicket ticket, ExecutionState state) {
		try {
			String request = ticket.getUuid() + state.nextRemoteCallIndex();

			new RemoteConnection(ticket.getUuid(), new ExtendedIoHandler(request))
				.send(transporter,
					  PrimaryProtocol.Request.newBuilder()
							 				 .setId(request)
							 				 .setCommand(PrimaryProtocolExtender.Command.RESCAN_SCSI.getCode()),
					  null);

			Thread.sleep(RESCAN_SLEEP_INTERVAL);
		} catch (ActionException | InterruptedException ignored) {}
	}

 	private void doExecute(HypervJobTicket ticket, ExecutionState state) throws ActionException {
		boolean useSource = origin.getRole().equals(RoleHint.source().getRole());

		HypervService service = null;
		HypervTransporterHostInfo transporter = null;
		List<String> disks = null;

		if (useSource) {
			// Hot-add is a precondition for this action; if the test fails, the action stops with
			// INVALID_ARGUMENT before anything is locked or attached.
			if (false == ticket.testSourceHotAdd()){
				throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
			}

			service = ticket.getHypervSource();
			transporter = ticket.getSourceHypervTransporter();
			disks = state.getCurrentDisksState()
						 .values()
						 .stream()
						 .filter(diskState -> (false == diskState.shouldSkip()))
						 .map(DiskState::getSourceCurrent)
						 .collect(Collectors.toList());
		} else {
			if (false == ticket.testTargetHotAdd()){
				throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
			}

			service = ticket.getHypervTarget();
			transporter = ticket.getTargetHypervTransporter();
			disks = state.getCurrentDisksState()
						 .values()
						 .stream()
						 .filter(diskState -> (false == diskState.shouldSkip()))
						 .map(DiskState::getTargetCurrent)
						 .collect(Collectors.toList());
		}

		Map<String, String> attached = null;

		// A failure to take the transporter lock becomes a TRANSPORTER_LOCK Hyper-V failure, which
		// execute turns into the default error164 event.
		try {
			transporter.getLock()
					   .lock();
		} catch (LockException ex) {
			throw new HypervActionException(HypervActionException.HypervFailureReason.TRANSPORTER_LOCK, ex);
		}

		// The lock stays held through the attach and the whole rescan, including the 45 second
		// sleep, and the finally block releases it even if the attach throws.
		try {
			// Disks are attached to the transporter VM, identified by its instance id; the result
			// maps each requested disk path to its attach path.
			attached = Vm.attach(transporter.getVmInstanceId(), disks, service);

			rescanTransporter(useSource ? ticket.getSourceTransporter() : ticket.getTargetTransporter(), ticket, state);
		} finally {
			transporter.getLock()
					   .unlock();
		}

		// If the image management service cannot be obtained, alternate paths are skipped for
		// every disk, but attach paths and reports are still recorded.
		Msvm_ImageManagementService ims = null;
		try {
			ims = service.getImageManagementService();
		} catch (HypervException ignored) {}

		// Each returned key is matched back to its disk state by current path; the first match
		// wins, and a key matching no state fails with INTERNAL_ERROR after earlier disks were
		// already updated.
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


				if (null != ims) {
					try {
						// The alternate path comes from the virtual disk id of the base disk, not
						// the current one; a lookup failure only leaves that disk without an
						// alternate path.
						String diskId = ims.getVirtualHardDiskSettingData(info.getSourceBase())
											.getSettingData()
											.getVirtualDiskId();
						info.setSourceAttachAlternate(StringUtils.buildHotaddPath(diskId));
					} catch (HypervException ignored) {}
				}

				// The new disk-on-transporter-VM object is reported to the watchdog and, on the
				// source side only, linked to the source VM and its snapshot; the target report
				// carries no link.
				ticket.getWatchdog()
					  .reportCreation(new ReportCreationRequest(Constants.TYPE.VM,
								 								transporter.getVmInstanceId(),
								 								Constants.TYPE.VDISK,
								 								attached.get(disk),
								 								origin).linkTo(Constants.TYPE.VM,
																			   ticket.getSourceVm().getIdentifier(),
																			   Constants.TYPE.SNAPSHOT,
																			   state.getSourceSnapshotId()));
			} else {
				info.setTargetAttachPath(attached.get(disk));

				if (null != ims) {
					try {
						String diskId = ims.getVirtualHardDiskSettingData(info.getTargetBase())
											.getSettingData()
											.getVirtualDiskId();
						info.setTargetAttachAlternate(StringUtils.buildHotaddPath(diskId));
					} catch (HypervException ignored) {}
				}

				ticket.getWatchdog()
					  .reportCreation(new ReportCreationRequest(Constants.TYPE.VM,
								 								transporter.getVmInstanceId(),
								 								Constants.TYPE.VDISK,
								 								attached.get(disk),
								 								origin));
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
	 * This mirrors the hot-add check in doExecute, so nothing is detached on a side where no
	 * attach could have happened. Detach errors are logged, posted as error167 and swallowed, and
	 * the state is flagged so the snapshot is not destroyed.
	 */
	private void doCleanup(HypervJobTicket ticket, ExecutionState state) throws ActionException {
		boolean useSource = origin.getRole().equals(RoleHint.source().getRole());

		if (useSource) {
			if (false == ticket.testSourceHotAdd()){
				return;
			}
		} else {
			if (false == ticket.testTargetHotAdd()){
				return;
			}
		}

		try {
			DetachVolumesAction.doDetach(useSource, ticket, state);
		} catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, ex);
			ticket.getEvent().create(NotificationService.ID.error167, ex, new Hint[]{origin}).post();

			state.setDontDestroySnapshot();
		}
	}

	/**
	 * Commit and cleanup share the same detach, so the disks are removed from the transporter
	 * whatever the job's outcome.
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
