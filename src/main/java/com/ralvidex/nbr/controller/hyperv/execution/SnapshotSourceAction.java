/*
 * Takes a checkpoint of the source Hyper-V virtual machine for a job run and disposes of it
 * afterwards. execute reads the VM and records its last configuration change time. It may build a
 * timestamped description and recovery point name, then creates the checkpoint through
 * Snapshot.create, retrying once without quiescing when the job tolerates quiescing failures; each
 * failure gets a notification event before it is rethrown. commit updates the change-tracking
 * reference point and per-disk change ids from the checkpoint, deletes it, and promotes the
 * recorded change version, while cleanup only deletes it. The checkpoint id passes between these
 * calls through ExecutionState.
 */
package com.ralvidex.nbr.controller.hyperv.execution;

import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error15;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error172;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error173;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error19;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error73;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.joex15;
import static com.company.product.api.plugin.factory.services.notification.hints.StringHint.of;

import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.hyperv.common.Constants.TYPE;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException.HypervFailureReason;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.state.DiskState;
import com.ralvidex.nbr.controller.hyperv.state.ExecutionState;
import com.ralvidex.nbr.controller.hyperv.utils.Snapshot;
import com.ralvidex.nbr.controller.hyperv.utils.Snapshot.OperationTicket;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.utils.StringUtils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;

import java.util.HashMap;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * The class has no fields; all per-run data lives in the ticket and the ExecutionState passed to
 * each call.
 */
public class SnapshotSourceAction extends ActionBase implements IAction
{
	/**
	 * Decides whether a quiescing failure may be retried as a plain checkpoint. The instanceof
	 * check guards the cast, since the two Hyper-V reasons exist only on HypervActionException.
	 */
	private boolean isQuiescingError(ActionException ex)
	{
		return ex.getReason() == FailureReason.OS_QUIESCING_FAILED
			|| ex.getReason() == FailureReason.OS_QUIESCING_NOT_SUPPORTED
			|| ex.getReason() == FailureReason.OS_QUIESCING_CREDENTIALS
			|| ex.getReason() == FailureReason.VSS_SERVICE_UNAVAILABLE
			|| ex.getReason() == FailureReason.SSH_CONNECTION
			|| ex.getReason() == FailureReason.SSH_AUTHENTICATION
			|| ex.getReason() == FailureReason.SSH_COMMAND_TIMEOUT
			|| ex.getReason() == FailureReason.SSH_COMMAND_FAILURE
			|| (ex instanceof HypervActionException && (((HypervActionException) ex).getHypervReason() == HypervFailureReason.QUIESCING_SCRIPT_MISSING
					|| ((HypervActionException) ex).getHypervReason() == HypervFailureReason.CHECKPOINT_OPERATION_FAILED)
			);
	}
	
	private void doExecute(HypervJobTicket ticket, ExecutionState state) throws ActionException
	{
		// Quiescing is used only when the job asks for it and the VM's enabled state below reads
		// 2; any other state gives a plain checkpoint.
		boolean quiesced = ticket.useQuiescing();
		
		InstanceId vmId = InstanceId.fromInstanceId(ticket.getSourceVm().getIdentifier());
		Msvm_ComputerSystem vm = null;
		HypervService service = ticket.getCurrentHypervSource();
		try
		{
			vm = service.getHypervVirtualMachineService().getVm(vmId);
			quiesced &= vm.getEnabledState().intValue() == 2;
		}
		catch(HypervException ex)
		{
			// Rethrown as the action exception that execute maps to an event; vm is never null
			// after this block.
			throw HypervActionException.translateHypervException(ex);
		}
		
		// Held as the current version only; commit copies it to the change version after success,
		// so a failed run keeps the previous one.
		state.setCurrentChangeVersion(vm.getTimeOfLastConfigurationChange());
		
		String snapshotDescription = null;
		// Without a timestamp format the description stays null and no creation time or recovery
		// point name is stored.
		if (null != ticket.getTimestampFormat())
		{
			// One instant feeds the description, the stored creation time and the recovery point
			// name, so all three agree.
			DateTime snapshotCreationTime = DateTime.now();
			String timestamp = StringUtils.convertDatetimeToStringEnglish(snapshotCreationTime, ticket.getTimestampFormat());
			snapshotDescription = com.ralvidex.nbr.controller.hyperv.utils.StringUtils.recoveryPointDescription(timestamp);
			state.setCreatedSnapshotTime(snapshotCreationTime);
			state.setRecoveryPoint(StringUtils.generateRecoveryPointName(snapshotCreationTime, ticket.getTimestampFormat()));
		}
		
		// The random UUID gives each run's temporary checkpoint a distinct label.
		OperationTicket operation = new OperationTicket()
				.setSource(vm)
				.setSourceCredential(ticket.getSourceCredential())
				.setLabel(com.ralvidex.nbr.controller.hyperv.utils.StringUtils.tempSnapshotName(UUID.randomUUID().toString()))
				.setDescription(snapshotDescription)
				.setQuiesced(quiesced, ticket.getQuiescingService())
				.setEnableAppAwareAgentMode(ticket.isEnableAppAwareAgentMode());
		
		Msvm_VirtualSystemSettingData snapshot;
		try
		{
			snapshot = Snapshot.create(operation, service, ticket.getStopToken());
		}
		catch(ActionException ex)
		{
			// Retry needs all of: quiescing was in use, the job ignores quiescing failures, and
			// either the forced-retry setting or a quiescing-type error. Example:
			// SSH_AUTHENTICATION with ignoreQuiescingFailure true posts the credentials warning
			// and retries; with quiesced false the error is rethrown.
			boolean isForceRetryQuiescedSnapshotFailed = PluginInfoService.getService().isForceNormalSnapshotOnQuiescedFailure();
			if (quiesced && ticket.ignoreQuiescingFailure() && (isForceRetryQuiescedSnapshotFailed || isQuiescingError(ex)))
			{
				// Quiescing failed: report the reason and retry without quiescing
				if (ex.getReason() == FailureReason.SSH_CONNECTION || ex.getReason() == FailureReason.SSH_COMMAND_TIMEOUT)
				{
					ticket.getEvent().create(error172, ex, LocalizedStringHint.of("notification.error172.text.connection")).post();
				}
				else if (ex.getReason() == FailureReason.OS_QUIESCING_CREDENTIALS || ex.getReason() == FailureReason.SSH_AUTHENTICATION)
				{
					ticket.getEvent().create(error172, ex, LocalizedStringHint.of("notification.error172.text.credentials")).post();
				}
				else
				{
					ticket.getEvent().create(error172, ex, LocalizedStringHint.of("notification.error172.text.configuration")).post();
				}
				// The same operation is reused, so label and description stay the same; a failure
				// of this second attempt propagates with no further retry.
				operation.setQuiesced(false, null);
				snapshot = Snapshot.create(operation, service, ticket.getStopToken());
			}
			else
			{
				// Logs each input of the retry decision before rethrowing, so it is clear which
				// condition blocked the retry.
				PluginInfoService.getService().debug(
                        PluginInfoService.Component.GENERAL,
                        "Failed to create snapshot, final error quiesced: {0}, " +
                                "ticket.ignoreQuiescingFailure(): {1}, isForceRetryQueuedSnapshotFailed: {2}, " +
                                "isQuiescingError(ex): {3}",
                        quiesced,
                        ticket.ignoreQuiescingFailure(),
                        isForceRetryQuiescedSnapshotFailed,
                        isQuiescingError(ex) );
				throw ex;
			}
		}
		
		// The watchdog learns of the checkpoint as soon as it exists, before the id is stored in
		// state.
		ticket.getWatchdog().reportCreation(new ReportCreationRequest(TYPE.VM, ticket.getSourceVm().getIdentifier(),
																	  TYPE.SNAPSHOT, snapshot.getInstanceID(), RoleHint.source()));
		// This id is what commit and cleanup later convert and delete.
		state.setSourceSnapshotId(snapshot.getInstanceID());
	}
	
	/**
	 * Casts to the Hyper-V ticket and state types. Hyper-V failures, stop requests and other
	 * action failures are handled separately, each rethrown after handling.
	 */
	@Override
	public void execute(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException
	{
		try
		{
			doExecute((HypervJobTicket) ticket, (ExecutionState) state);
		}
		catch(HypervActionException ex)
		{
			// Attaches an event to the exception by reason; only the default branch also marks it
			// non-critical.
			switch (ex.getHypervReason())
			{
			case CREDENTIALS:
			case NAME_TOO_LONG:
				ex.setEvent(ticket.getEvent().create(error19, ex));
				break;
			case CONNECTION:
				ex.setEvent(ticket.getEvent().create(error15, ex, RoleHint.source(), of(ex.getMessage())));
				break;
			case RESOURCE_NOT_FOUND:
				// Outside a cluster no event is attached and the exception is rethrown bare.
				if (((HypervJobTicket) ticket).sourceVmIsClustered())
				{
					ex.setEvent(ticket.getEvent().create(error73, ex));
				}
				break;
			case TOO_MANY_SNAPHOTS:
				ex.setEvent(ticket.getEvent().create(joex15, ex));
				break;
			case QUIESCING_SCRIPT_MISSING:
				ex.setEvent(ticket.getEvent().create(error173, ex,
													 LocalizedStringHint.of("notification.error173.text.configuration")));
				break;
			// Unlisted Hyper-V reasons get the generic event and are downgraded to non-critical.
			default:
				ex.setEvent(ticket.getEvent().create(error19, ex));
				ex.setCritical(false);
				break;
			}
			throw ex;
		}
		catch(StoppedActionException ex)
		{
			// Stop requests pass through with no event and no change to criticality.
			throw ex;
		}
		catch(ActionException ex)
		{
			// Quiescing and SSH reasons map to the quiescing event, with a text hint for
			// credentials or connection causes.
			switch (ex.getReason())
			{
			case OS_QUIESCING_FAILED:
				ex.setEvent(ticket.getEvent().create(error173, ex));
				break;
			case OS_QUIESCING_CREDENTIALS:
			case SSH_AUTHENTICATION:
				ex.setEvent(ticket.getEvent().create(error173, ex,
													 LocalizedStringHint.of("notification.error173.text.credentials")));
				break;
			case SSH_COMMAND_FAILURE:
			case VSS_SERVICE_UNAVAILABLE:
				ex.setEvent(ticket.getEvent().create(error173, ex));
				break;
			case SSH_CONNECTION:
			case SSH_COMMAND_TIMEOUT:
				ex.setEvent(ticket.getEvent().create(error173, ex,
													 LocalizedStringHint.of("notification.error173.text.connection")));
				break;
			case OS_QUIESCING_NOT_SUPPORTED:
				// The event depends on whether the job itself requested quiescing.
				if (((HypervJobTicket) ticket).useQuiescing())
				{
					ex.setEvent(ticket.getEvent().create(error173, ex));
				}
				else
				{
					// Quiescing is disabled for this job
					ex.setEvent(ticket.getEvent().create(error19, ex));
				}
				break;
			case NOT_SUPPORTED: //stays critical so the error shows up in the UI
				ex.setEvent(ticket.getEvent().create(error19, ex));
                break;
			// Any other reason gets the generic event and becomes non-critical.
			default:
				ex.setEvent(ticket.getEvent().create(error19, ex));
				ex.setCritical(false);
				break;
			}
			throw ex;
		}
	}
	
	/**
	 * Deletes only when an id is stored and the state does not ask to keep the checkpoint.
	 */
	private void doCleanup(HypervJobTicket ticket, ExecutionState state, HypervService service)
	{
		if (null != state.getSourceSnapshotId() && false == state.dontDestroySnapshot())
		{
			try
			{
				Snapshot.delete(InstanceId.fromInstanceId(state.getSourceSnapshotId()), service);
				ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(TYPE.VM, ticket.getSourceVm().getIdentifier(),
																			TYPE.SNAPSHOT, state.getSourceSnapshotId()));
			}
			catch(ActionException ex)
			{
				// On delete failure the error is logged and the checkpoint reported obsolete; a
				// failure of that report is logged and swallowed too.
				PluginInfoService.getService().error(Component.HYPERV, ex);
				try
				{
					ticket.getWatchdog().reportObsolete(new ReportObsoleteRequest(TYPE.VM, ticket.getSourceVm().getIdentifier(),
																				  TYPE.SNAPSHOT, state.getSourceSnapshotId()));
				}
				catch(Throwable ignore)
				{
					PluginInfoService.getService().error(Component.HYPERV, ignore);
				}
			}
			// Cleared after success or failure, so a later call, such as cleanup after commit,
			// does nothing.
			state.setSourceSnapshotId(null);
		}
	}
	
	/**
	 * Every ActionException here is logged and swallowed, so commit always goes on to delete the
	 * checkpoint.
	 */
	private void manageCbt(HypervJobTicket ticket, ExecutionState state, HypervService service)
	{
		try
		{
			if (false == ticket.isCbtSupported())
			{
				return;
			}
			// The previous reference point is removed first; if removal fails it is reported to
			// the watchdog as a live reference point, and the state field is cleared either way.
			if (null != state.getReferencePoint())
			{
				try
				{
					Snapshot.delete(InstanceId.fromInstanceId(ticket.getSourceVm().getIdentifier()),
									InstanceId.fromInstanceId(state.getReferencePoint()),
									service);
				}
				catch(ActionException ex)
				{
					PluginInfoService.getService().error(Component.HYPERV, ex);
					ticket.getWatchdog().reportCreation(new ReportCreationRequest(TYPE.VM, ticket.getSourceVm().getIdentifier(),
																				  TYPE.REFERENCE_POINT, state.getReferencePoint(),
																				  RoleHint.source()));
				}
				state.setReferencePoint(null);
			}
			// A new reference point is made from this run's checkpoint only in HYPERVISOR or
			// DOUBLE_CHECK mode; in other modes none remains.
			if (ticket.changesTrackingMode(state) == DIFF_TRACKING_MODE.HYPERVISOR ||
				ticket.changesTrackingMode(state) == DIFF_TRACKING_MODE.DOUBLE_CHECK)
			{
				HashMap<String, String> changesMap = new HashMap<>();
				InstanceId snapshotId = InstanceId.fromInstanceId(state.getSourceSnapshotId());
				// convert fills changesMap, which is looked up by each disk's getSourceCurrent
				// value, and returns the new reference point id.
				String refPoint = Snapshot.convert(snapshotId, changesMap, service);
				state.setReferencePoint(refPoint);
				
				for(DiskState disk : state.getDisksState().values())
				{
					// Skipped disks and disks without a current source keep their change id; a
					// disk absent from the map gets null.
					if (false == disk.shouldSkip() && null != disk.getSourceCurrent())
					{
						disk.setChangeId(changesMap.get(disk.getSourceCurrent()));
					}
				}
			}
		}
		catch(ActionException ignore)
		{
			PluginInfoService.getService().error(Component.HYPERV, ignore);
		}
	}
	
	/**
	 * manageCbt must run before doCleanup, because it reads the checkpoint id that doCleanup
	 * deletes and clears.
	 */
	@Override
	public void commit(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException
	{
		ExecutionState exec = (ExecutionState) state;
		HypervService service = ((HypervJobTicket) ticket).getCurrentHypervSource();
		manageCbt((HypervJobTicket) ticket, exec, service);
		doCleanup((HypervJobTicket) ticket, exec, service);
		// The change version is promoted only after tracking and deletion have been attempted.
		exec.setChangeVersion(exec.getCurrentChangeVersion());
	}
	
	/**
	 * Deletes the checkpoint only; reference point and change version are left unchanged.
	 */
	@Override
	public void cleanup(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException
	{
		doCleanup((HypervJobTicket) ticket, (ExecutionState) state, ((HypervJobTicket) ticket).getCurrentHypervSource());
	}
	
}
