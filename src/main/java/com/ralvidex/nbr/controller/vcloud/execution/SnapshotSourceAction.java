/*
 * Takes a temporary snapshot of the source VM for a save job, and deletes it again when the job
 * commits or cleans up. execute casts the ticket and state, runs doExecute, and turns any
 * ActionException into a notification event attached to the exception before rethrowing it.
 * doExecute records the VM's change version, builds a recovery point name from the job's timestamp
 * format, reports the snapshot to the watchdog and creates it. When app-aware quiescing fails and
 * such failures may be ignored, it falls back to a non-quiesced snapshot. The snapshot reference
 * value and name stored in the state are what commit and cleanup later read to delete it.
 */
package com.ralvidex.nbr.controller.vcloud.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.vcloud.common.Constants;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.utils.StringUtils;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException.VcloudFailureReason;
import com.ralvidex.nbr.controller.vcloud.job.VcloudJobTicket;
import com.ralvidex.nbr.controller.vmware.state.ExecutionState;
import com.ralvidex.nbr.controller.vcloud.utils.Snapshot;
import com.ralvidex.nbr.controller.vcloud.utils.VcloudService;
import com.ralvidex.nbr.controller.vcloud.utils.Vm;
import com.vmware.vim25.InvalidOperationOnSecondaryVm;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.VirtualMachine;

import org.joda.time.DateTime;

public class SnapshotSourceAction extends ActionBase
{
    /**
     * Fault-tolerance role value that marks the primary VM; any other role aborts the snapshot in
     * doExecute.
     */
    private static final int PRIMARY = 1;
    
    /**
     * True for failures caused by guest quiescing. That covers the three quiescing reasons on the
     * base exception, or a VcloudActionException whose tools are missing, not running or outdated.
     * doExecute uses it to decide whether to retry without quiescing.
     */
    public static boolean isQuiescingError(ActionException ex) {
        return ex.getReason() == FailureReason.OS_QUIESCING_FAILED || 
               ex.getReason() == FailureReason.OS_QUIESCING_NOT_SUPPORTED || 
               ex.getReason() == FailureReason.VSS_SERVICE_UNAVAILABLE ||  
              (ex instanceof VcloudActionException && 
                (((VcloudActionException) ex).getVcloudReason() == VcloudFailureReason.TOOLS_NOT_INSTALLED || 
                ((VcloudActionException) ex).getVcloudReason() == VcloudFailureReason.TOOLS_NOT_RUNNING || 
                ((VcloudActionException) ex).getVcloudReason() == VcloudFailureReason.TOOLS_OUT_UPDATE));
    }

    private void doExecute(final VcloudJobTicket ticket, ExecutionState state) throws ActionException
    {
	VmSaveJob<VcloudHypervisorHostInfo> save = ticket.getSaveJob();
	// Computed once from the ticket UUID; the same string goes to the watchdog report and into the
	// state, where removeSnapshot reads it back.
	String snapshotName = StringUtils.tempSnapshotName(ticket.getUuid());
	VcloudService service = ticket.getVcloudSource();
	VirtualMachine vm = Vm.newObject(save.getSourceVm().getIdentifier(), service);
	// Captured before the snapshot is taken, so that commit can later store it as the committed
	// change version.
	state.setCurrentChangeVersion(vm.getConfig().getChangeVersion());
	
	// Without a timestamp format no recovery point can be named, so the action fails with
	// NOT_SUPPORTED.
	if (ticket.getBackupJob().getTimestampFormat() != null)
	{
	    // One DateTime feeds the snapshot description, the stored creation time and the recovery
	    // point name, so all three agree.
	    DateTime snapshotCreationTime = new DateTime();
	    String timestamp = StringUtils.convertDatetimeToStringEnglish( 
	                        snapshotCreationTime, ticket.getBackupJob().getTimestampFormat());
	    state.setCreatedSnapshotTime(snapshotCreationTime);
	    state.setRecoveryPoint(StringUtils.generateRecoveryPointName( 
	                        snapshotCreationTime, ticket.getBackupJob().getTimestampFormat()));
	    String snapshotDescription = StringUtils.recoveryPointDescription(timestamp);
	    
	    ManagedObjectReference snapshotMor = null;
	    try {
		// Reported before the snapshot exists, so the report is made even if Snapshot.create later
		// fails or is stopped.
		ticket.getWatchdog().reportCreation( 
		                                 new ReportCreationRequest( 
		                                                           Constants.TYPE.VM, save.getSourceVm().getIdentifier(), 
		                                                           Constants.TYPE.SNAPSHOT, snapshotName, RoleHint.source()));
		
		boolean isFTEnabled = vm.getConfig().getFtInfo() != null;
		// A secondary fault-tolerance VM is refused here. The exception lands in the catch below,
		// where isQuiescingError is false for its reason, so it is rethrown to execute, which maps
		// it to an ft2 event.
		if (isFTEnabled && vm.getConfig().getFtInfo().getRole() != PRIMARY) {
		    PluginInfoService.getService().info(Component.WSDK, 
		            "Snapshot VM \"{0}\" is failed. Vm is Secondary, morId: {1}", 
		        save.getSourceVm().getName(), save.getSourceVm().getIdentifier());
		    throw new ActionException(FailureReason.SECONDARY_NOT_SUPPORTED_OPERATION);
		}
		
		// Quiescing is requested only when app-aware processing is on; the ticket can skip the
		// outdated-tools check.
		snapshotMor = Snapshot.create(vm, snapshotName, 
                                           snapshotDescription, save.isUseAppAwareProcessing(), 
                                           service, ticket.getStopToken(), ticket.shouldSkipVmwareToolsOutdatedChecking());
	    }
	    catch (ActionException ex) {
		// Handle app aware errors
		if (false == save.isUseAppAwareProcessing() ||
		        false == save.isIgnoreAppAwareProcessingFailure() ||
		        false == isQuiescingError(ex)) {
		    // Rethrown when app-aware processing is off, failures must not be ignored, or the
		    // error is not about quiescing. For example, a TIMEOUT VcloudActionException always
		    // goes straight back to execute.
		    throw ex;
		}
		
		// An "encrypted" hint takes precedence over the reason and selects its own notification
		// text.
		if (null != ex.getHint() && ex.getHint().equals("encrypted")) {
		    ticket.getEvent().create(NotificationService.ID.error26,
		            LocalizedStringHint.of("notification.reason.vmware.quiescing.encrypted.vm"))
		            .post();
		} else {		
		    // Posts an error26 event describing why quiescing failed, then falls through to the
		    // non-quiesced retry instead of failing the job.
		    switch (ex.getReason()) {
		        case OS_QUIESCING_NOT_SUPPORTED:
		        case VSS_SERVICE_UNAVAILABLE:
		            ticket.getEvent().create(NotificationService.ID.error26, 
		                LocalizedStringHint.of("notification.reason.vmware.quiescing.invalid.os.configuration"))
		                .post();
		            break;
		        // NESTED means the detail sits in the vcloud reason; handleVmwareActionException
		        // picks a text for each tools state.
		        case NESTED:
		            if (ex instanceof VcloudActionException) {
		                handleVmwareActionException((VcloudActionException) ex, ticket.getEvent());
		            }
		            break;
		        default:
		            ticket.getEvent().create(NotificationService.ID.error26, 
		                    LocalizedStringHint.of("notification.reason.generic.custom", "Other") 
		            ).post();
		            break;
		    }
		}
		
		// Try to create non-quiesced snapshot.
		snapshotMor = Snapshot.create(vm, snapshotName, 
		    	snapshotDescription, 
		    	false, service, ticket.getStopToken(), false);
	    }
	    
	    // Only the reference value and the name are kept; removeSnapshot rebuilds the reference
	    // from this value.
	    state.setSourceSnapshotMor(snapshotMor.getValue());
	    state.setSourceSnapshotName(snapshotName);
	
	} else
	    throw new ActionException(FailureReason.NOT_SUPPORTED);
    }
    
    /**
     * Every ActionException leaves with an event attached. The default and independent-disk cases
     * are forced non-critical, while the other cases keep the criticality already set on the
     * exception.
     */
    @Override
    public void execute(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state)
            throws ActionException
    {
	try {
	    doExecute((VcloudJobTicket)ticket, (ExecutionState)state);
	}
	catch (StoppedActionException ex) {
	    // A stop request passes through with no event attached.
	    throw ex;
	}
	catch (VcloudActionException ex) {
	    // This catch must precede the ActionException one because VcloudActionException is its
	    // subclass; each vcloud reason maps to an event ID, some with an extra hint.
	    switch (ex.getVcloudReason()) {
		case TIMEOUT:
		case CONNECTION:
		    ex.setEvent(ticket.getEvent().create( 
					     NotificationService.ID.error15, ex, RoleHint.source()));
		    break;
		
		case RESTRICTED_TO_MANAGEMENT:
		    ex.setEvent(ticket.getEvent().create( 
					     NotificationService.ID.error36, ex, RoleHint.source()));
		    break;
		
		case FILE_TOO_LARGE:
		    // For FILE_TOO_LARGE the hint is cast to a String and wrapped as a StringHint.
		    ex.setEvent(ticket.getEvent().create( 
					     NotificationService.ID.error38, ex, StringHint.of((String)ex.getHint())));
		    break;
		
		case TOO_MANY_SNAPSHOT:
		    ex.setEvent(ticket.getEvent().create( 
					     NotificationService.ID.joex15, ex));
		    break;
		
		case TOOLS_NOT_INSTALLED:
		case TOOLS_NOT_RUNNING:
		case TOOLS_OUT_UPDATE:
		    ex.setEvent(ticket.getEvent().create( 
						 NotificationService.ID.error139, ex));
		    break;
		
		// Here the hint is cast to StringHint instead, and its text fills the localized
		// independent-disk reason.
		case INDEPENDENT_DISK_FAILURE:
		    ex.setEvent(ticket.getEvent().create( 
						 NotificationService.ID.error19, ex, 
						 LocalizedStringHint.of("notification.error19.reason.independent.disk.failure", ((StringHint)ex.getHint()).getText())));
		    ex.setCritical(false);
		    break;
		
		default:
		    ex.setEvent(ticket.getEvent().create( 
						 NotificationService.ID.error19, ex));
		    ex.setCritical(false);
		    break;
	    }
	    throw ex;
	}
	catch (ActionException ex) {
	    switch (ex.getReason()) {
		case OS_QUIESCING_NOT_SUPPORTED:
		    // The same "encrypted" hint checked in doExecute selects a dedicated error139 text.
		    if (null != ex.getHint() && ex.getHint().equals("encrypted")) {
		        ex.setEvent(ticket.getEvent().create( 
		         NotificationService.ID.error139, ex,
		          LocalizedStringHint.of("notification.error139.text.encrypted")));
		    } else {
		        ex.setEvent(ticket.getEvent().create( 
		         NotificationService.ID.error139, ex));
		    }
		    break;
		case VSS_SERVICE_UNAVAILABLE:
		case OS_QUIESCING_FAILED:
		    ex.setEvent(ticket.getEvent().create(
		           NotificationService.ID.error139, ex));
		    break;
		
		case SECONDARY_NOT_SUPPORTED_OPERATION:
		    ex.setEvent(ticket.getEvent().create( 
			     NotificationService.ID.ft2, ex));
		    break;
		
		default:
		    // A secondary-VM fault that arrives as the cause under any other reason is still
		    // reported as ft2.
		    if (ex.getCause() instanceof InvalidOperationOnSecondaryVm) {
			ex.setEvent(ticket.getEvent().create( 
			                         NotificationService.ID.ft2, ex));
		    } else {
			ex.setEvent(ticket.getEvent().create(NotificationService.ID.error19, ex));
		    }
		    ex.setCritical(false);
		    break;
	    }
	    throw ex;
	}
    }
    
    /**
     * Deletes the stored source snapshot unless the state says to keep it or no reference was
     * recorded. If deletion fails, the name is queued on the state for later cleanup and reported
     * obsolete to the watchdog instead of removed. The reference and name are cleared either way,
     * so a second call, such as cleanup after commit, does nothing.
     */
    private void removeSnapshot(VcloudJobTicket ticket, ExecutionState state) throws ActionException
    {
	VmSaveJob<VcloudHypervisorHostInfo> save = ticket.getSaveJob();
	if (false == state.dontDestroySnapshot() && null != state.getSourceSnapshotMor())
        {
            try {
                Snapshot.remove(Snapshot.newMor(state.getSourceSnapshotMor()), ticket.getVcloudSource(), null);
                ticket.getWatchdog().reportRemoval( 
                                                  new ReportRemovalRequest( 
                                                                                      Constants.TYPE.VM, save.getSourceVm().getIdentifier(), 
                                                                                      Constants.TYPE.SNAPSHOT, state.getSourceSnapshotName()));
            }
            catch (Exception ex) {
                PluginInfoService.getService().debug(Component.GENERAL, ex);
                state.addSourceSnapshotCleanup(state.getSourceSnapshotName());
                try {
		    ticket.getWatchdog().reportObsolete( 
		                                       new ReportObsoleteRequest( 
		                                                                 Constants.TYPE.VM, save.getSourceVm().getIdentifier(), 
		                                                                 Constants.TYPE.SNAPSHOT, state.getSourceSnapshotName()));
        	} catch (Throwable ignore) {
        	    PluginInfoService.getService().debug(Component.GENERAL, ex);
        	}
            }
            state.setSourceSnapshotMor(null);
            state.setSourceSnapshotName(null);
        }
    }

    /**
     * Removal failures are swallowed; the change version captured in doExecute becomes the
     * committed one whether or not removal succeeded.
     */
    @Override
    public void commit(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) {
        ExecutionState exec = (ExecutionState)state;
        try {
            removeSnapshot((VcloudJobTicket)ticket, exec);
        }
        catch (ActionException e) {}
        exec.setChangeVersion(exec.getCurrentChangeVersion());
    }

    /**
     * Same removal as commit, but the committed change version is left unchanged.
     */
    @Override
    public void cleanup(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) {
        try {
            removeSnapshot((VcloudJobTicket)ticket, (ExecutionState)state);
        }
        catch (ActionException e) {}
    }
    
    /**
     * Only the three tools reasons post an error26 event; any other vcloud reason posts nothing.
     */
    private void handleVmwareActionException(VcloudActionException ex, PluginEventListener event) {
        switch (ex.getVcloudReason()) {
            case TOOLS_NOT_INSTALLED:
                event.create(NotificationService.ID.error26, 
                        LocalizedStringHint.of("notification.reason.vmware.quiescing.tools.not.installed"))
                        .post();
                break;
            case TOOLS_NOT_RUNNING:
                event.create(NotificationService.ID.error26, 
                         LocalizedStringHint.of("notification.reason.vmware.quiescing.tools.not.running"))
                         .post();
                break;
            case TOOLS_OUT_UPDATE:
                event.create(NotificationService.ID.error26,
                             LocalizedStringHint.of("notification.reason.vmware.quiescing.tools.outdated"))
                             .post();
                break;
            default:
                break;
        }
    }
}
