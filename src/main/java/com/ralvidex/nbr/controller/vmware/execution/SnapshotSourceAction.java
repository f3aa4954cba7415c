/*
 * Creates the temporary VMware snapshot that a save job reads from, records it in the shared
 * execution state, and removes it again on commit or cleanup. execute casts the generic ticket and
 * state, runs doExecute, and attaches a notification event to any ActionException before
 * rethrowing it. If a quiescing error occurs and the job uses application-aware processing and
 * allows that failure to be ignored, doExecute posts an error26 event and retries the snapshot
 * without quiescing. commit and cleanup both call removeSnapshot; only commit also copies the
 * change version captured in doExecute into the applied change version.
 */
package com.ralvidex.nbr.controller.vmware.execution;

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
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException.VmwareFailureReason;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.utils.Snapshot;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.InvalidOperationOnSecondaryVm;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.VirtualMachine;

import org.joda.time.DateTime;

public class SnapshotSourceAction extends ActionBase {

	// fault tolerance role of the primary VM
	private final static int PRIMARY = 1;

    /**
     * True for the three base quiescing reasons, or for a VmwareActionException whose VMware
     * reason is one of the three tools reasons; because && binds tighter than ||, the instanceof
     * test guards every cast. doExecute uses this to decide whether a failed snapshot may be
     * retried without quiescing.
     */
    public static boolean isQuiescingError(ActionException ex) {
        return ex.getReason() == ActionException.FailureReason.OS_QUIESCING_FAILED
                || ex.getReason() == ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED
                || ex.getReason() == ActionException.FailureReason.VSS_SERVICE_UNAVAILABLE
                || ex instanceof VmwareActionException
                    && (
                            ((VmwareActionException) ex).getVmwareReason() == VmwareFailureReason.TOOLS_NOT_INSTALLED
                            || ((VmwareActionException) ex).getVmwareReason() == VmwareFailureReason.TOOLS_NOT_RUNNING
                            || ((VmwareActionException) ex).getVmwareReason() == VmwareFailureReason.TOOLS_OUT_UPDATE
                    )
                ;
    }

    private void doExecute( final VmwareJobTicket ticket, ExecutionState state ) throws ActionException {
        VmSaveJob<VmwareHypervisorHostInfo> save = ticket.getSaveJob();
        // The name comes from the ticket UUID, so the watchdog reports and the later removal all
        // refer to the same snapshot name.
        String snapshotName = StringUtils.tempSnapshotName( ticket.getUuid() );
        VmwareService service = ticket.getVmwareSource();
        VirtualMachine vm = Vm.newObject( save.getSourceVm().getIdentifier(), service );
        // For backup jobs, a VM that became a template since the job was set up, or the reverse,
        // fails with VM_TYPE_CHANGED before anything is created.
        if ( ticket.isVmBackupJob() &&
             ticket.getBackupJob().isSourceVmTemplate() != vm.getConfig().isTemplate() )
            throw new VmwareActionException( VmwareFailureReason.VM_TYPE_CHANGED );

        DateTime snapshotCreationTime = null;
        String snapshotDescription = null;

        // With no timestamp format, no creation time or recovery point is stored and the first
        // snapshot attempt gets a null description.
        if ( ticket.getTimestampFormat() != null ) {
        	snapshotCreationTime = DateTime.now();
        	String timestamp = StringUtils.convertDatetimeToStringEnglish( snapshotCreationTime, ticket.getTimestampFormat() );
        	snapshotDescription = StringUtils.recoveryPointDescription( timestamp );

            // save the recovery creation time
            state.setCreatedSnapshotTime( snapshotCreationTime );

            // save the recovery point name
            state.setRecoveryPoint( StringUtils.generateRecoveryPointName( snapshotCreationTime, ticket.getTimestampFormat() ) );
        }

        // the change version is applied on commit, when the job completes successfully
        state.setCurrentChangeVersion( vm.getConfig().getChangeVersion() );

        // if template, no need to take a snapshot
        if (vm.getConfig().isTemplate()) {
            // A template is read directly: its own identifier stands in as the snapshot reference,
            // and removeSnapshot skips templates so it is never deleted.
            state.setSourceSnapshotMor(save.getSourceVm().getIdentifier());
            state.setSourceSnapshotName(snapshotName);
            // not reported to the watchdog
            return;
        }

        ManagedObjectReference snapshotMor = null;
        try {
            // Creation is reported before the snapshot is attempted, using the same VM identifier
            // and snapshot name that removeSnapshot later reports as removed or obsolete.
            ticket.getWatchdog().reportCreation(
                    new ReportCreationRequest(
                            Constants.TYPE.VM,
                            save.getSourceVm().getIdentifier(),
                            Constants.TYPE.SNAPSHOT,
                            snapshotName,
                            RoleHint.source()
                    )
            );

            // A null FT info means fault tolerance is off; any other role than 1 is treated as
            // secondary. The exception thrown here is caught by the catch below, where
            // isQuiescingError is false, so it is rethrown and execute maps it to ft2.
            boolean isFTEnabled = vm.getConfig().getFtInfo() != null;
            if (isFTEnabled && vm.getConfig().getFtInfo().getRole() != PRIMARY) {
                PluginInfoService.getService().info(PluginInfoService.Component.WSDK, "Snapshot VM \"{0}\" is failed. Vm is Secondary, morId: {1}",
                        new Object[] {save.getSourceVm().getName(), save.getSourceVm().getIdentifier()});
                throw new ActionException(ActionException.FailureReason.SECONDARY_NOT_SUPPORTED_OPERATION);
            }

            // First attempt honours the job's application-aware setting and the ticket's flag for
            // skipping the outdated-tools check.
            snapshotMor = Snapshot.create(vm, snapshotName, snapshotDescription, save.isUseAppAwareProcessing(), service,
                    ticket.getStopToken(), ticket.shouldSkipVmwareToolsOutdatedChecking(), ticket, true);
         } catch( ActionException ex ) {
            // Initial snapshot will be failed if Quiescing cannot be taken for VSS / Scripts / VM Tools
            if ( false == save.isUseAppAwareProcessing() || false == save.isIgnoreAppAwareProcessingFailure()
                    || false == isQuiescingError( ex ) )
                throw ex;

            // reaching here, application-aware processing will be turned off
            // and the snapshot is taken with no Quiescing
            if ( null != ex.getHint() && ex.getHint().equals( "encrypted" ) ) {
                // Reaching here means the retry below will happen, so the reason is posted as a
                // standalone event instead of being attached to an exception.
                ticket.getEvent()
                .create(
                    NotificationService.ID.error26,
                    new Hint[] { LocalizedStringHint.of( "notification.reason.vmware.quiescing.encrypted.vm" ) }
                ).post();
            } else {
                // The base reason picks the message; OS_QUIESCING_FAILED has no case of its own
                // and falls to the generic one.
                switch ( ex.getReason() ) {
                    case VSS_SERVICE_UNAVAILABLE:
                        // Fall through, same message is used.
                        //$FALL-THROUGH$
                    case OS_QUIESCING_NOT_SUPPORTED:
                        ticket.getEvent()
                        .create(
                            NotificationService.ID.error26,
                            new Hint[] { LocalizedStringHint.of( "notification.reason.vmware.quiescing.invalid.os.configuration" ) }
                        )
                        .post();
                        break;
                    // Every VmwareActionException carries the base reason NESTED, so the
                    // tools-related failures accepted by isQuiescingError arrive here.
                    case NESTED:
                        if (ex instanceof VmwareActionException)
                            handleVmwareActionException((VmwareActionException) ex, ticket.getEvent() );
                        break;
                    // Example: a base OS_QUIESCING_FAILED posts error26 with the generic reason
                    // text and the argument "Other".
                    default:
                        ticket.getEvent().create(
                            NotificationService.ID.error26,
                            new Hint[] { LocalizedStringHint.of( "notification.reason.generic.custom", new Object[] { "Other" } ) }
                        ).post();
                    break;
                }
            }
            // Retry with quiescing off and the tools check not skipped; its description is built
            // from ticket.getTimestamp() instead of snapshotDescription. Creation is not reported
            // again, and if this call throws, the exception leaves doExecute and is mapped in
            // execute.
            snapshotMor = Snapshot.create(vm, snapshotName, StringUtils.recoveryPointDescription(ticket.getTimestamp()),
                    false, service, ticket.getStopToken(), false, ticket, true);
         }
        // Only the reference's value string is kept; removeSnapshot rebuilds the reference from it
        // with Snapshot.newMor.
        state.setSourceSnapshotMor(snapshotMor.getValue());
        state.setSourceSnapshotName(snapshotName);
    }

    /**
     * A StoppedActionException is rethrown with no event. The VmwareActionException handler comes
     * before the ActionException one because it is the subtype; otherwise the VMware-specific
     * mapping would never run.
     */
    public void execute(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state ) throws ActionException {
        try {
            doExecute( (VmwareJobTicket)ticket, (ExecutionState)state);
        } catch( StoppedActionException ex ) {
            throw ex;
        } catch( VmwareActionException ex ) {
            // Example: TIMEOUT gets error15 with the source role hint and keeps the non-critical
            // flag set by its enum constant, as only some branches call setCritical.
            switch( ex.getVmwareReason() ) {
                case TIMEOUT:
                case CONNECTION:
                    ex.setEvent( ticket.getEvent().create(NotificationService.ID.error15, ex, new Hint[] { RoleHint.source() }) );
                    break;
                case RESTRICTED_TO_MANAGEMENT:
                    ex.setEvent(
                        ticket.getEvent().create(
                            NotificationService.ID.error36,
                            ex,
                            new Hint[] { RoleHint.source() }
                        )
                    );
                    break;
                // FILE_TOO_LARGE expects the exception's hint to be a String, while
                // INDEPENDENT_DISK_FAILURE below expects a StringHint; a hint of another type
                // throws ClassCastException here.
                case FILE_TOO_LARGE:
                    ex.setEvent(
                        ticket.getEvent().create(
                            NotificationService.ID.error38,
                            ex,
                            new Hint[] { StringHint.of( (String)ex.getHint() ) }
                        )
                    );
                    break;
                case TOO_MANY_SNAPSHOT:
                    ex.setEvent(
                        ticket.getEvent().create(
                            NotificationService.ID.joex15,
                            ex,
                            new Hint[0]
                        )
                    );
                    break;
                case TOOLS_NOT_INSTALLED:
                case TOOLS_NOT_RUNNING:
                case TOOLS_OUT_UPDATE:
                    ex.setEvent(
                        ticket.getEvent().create(
                            NotificationService.ID.error139,
                            ex,
                            new Hint[0]
                        )
                    );
                    break;
            	case INDEPENDENT_DISK_FAILURE:
            		ex.setEvent(
            				ticket.getEvent().create(
            						NotificationService.ID.error19,
            						ex,
            						new Hint[] { LocalizedStringHint.of( "notification.error19.reason.independent.disk.failure", new Object[] { ((StringHint)ex.getHint()).getText() } ) }
            				)
            				);
            		// Overrides the critical flag that INDEPENDENT_DISK_FAILURE sets in its enum
            		// constant.
            		ex.setCritical( false );
            		break;
            	case MIGRATION_TIMEOUT:
                    ex.setEvent(
                            ticket.getEvent().create( NotificationService.ID.error385, ex,
                                    new Hint[] { LocalizedStringHint.of( "notification.reason.vmware.migration.vm" ) } ) );
                    ex.setCritical( true );
                    break;
                // Any other VMware reason becomes a non-critical error19.
                default:
                    ex.setEvent( ticket.getEvent().create( NotificationService.ID.error19, ex, new Hint[0] ) );
                    ex.setCritical( false );
                    break;
            }
            throw ex;
        } catch( ActionException ex ) {
            switch ( ex.getReason() ) {
                case OS_QUIESCING_NOT_SUPPORTED:
                    // An "encrypted" hint adds an "Encrypted VM" text hint to the error139 event;
                    // otherwise error139 has no hints.
                    if ( null != ex.getHint() && ex.getHint().equals( "encrypted" ) ) {
                        ex.setEvent(
                            ticket.getEvent().create(
                                NotificationService.ID.error139,
                                ex, new Hint[] { StringHint.of( "Encrypted VM" ) }
                            )
                        );
                    } else {
                        ex.setEvent(
                            ticket.getEvent().create(
                                NotificationService.ID.error139,
                                ex,
                                new Hint[0]
                            )
                        );
                    }
                    break;
                case VSS_SERVICE_UNAVAILABLE:
                case OS_QUIESCING_FAILED:
                    ex.setEvent(
                        ticket.getEvent().create(
                            NotificationService.ID.error139,
                            ex,
                            new Hint[0]
                        )
                    );
                    break;
            	case SECONDARY_NOT_SUPPORTED_OPERATION:
                    ex.setEvent(
                        ticket.getEvent().create(
                            NotificationService.ID.ft2,
                            ex,
                            new Hint[0]
                        )
                    );
                    break;
                default:
                    // A cause of InvalidOperationOnSecondaryVm still maps to the fault-tolerance
                    // event ft2. Only this default branch marks the exception non-critical; the
                    // named cases above leave the flag unchanged.
                    if ( ex.getCause() instanceof InvalidOperationOnSecondaryVm ) {
                        ex.setEvent(
                            ticket.getEvent().create(
                                NotificationService.ID.ft2,
                                ex,
                                new Hint[0]
                            )
                        );
                    } else {
                        ex.setEvent(
                            ticket.getEvent().create(
                                NotificationService.ID.error19,
                                ex,
                                new Hint[0]
                            )
                        );
                    }
                    ex.setCritical( false );
                    break;
            }
            throw ex;
        }
    }

    /**
     * Does nothing when the state forbids destroying the snapshot or holds no reference. A
     * template keeps its reference untouched but the fields are still cleared. A failed removal is
     * logged, its name is queued for later cleanup, and it is reported as obsolete. The outer
     * catch swallows every Throwable, so commit and cleanup never throw from here.
     */
    private void removeSnapshot(final VmwareJobTicket ticket, ExecutionState state) {
        try {
            VmSaveJob<VmwareHypervisorHostInfo> save = ticket.getSaveJob();
            VmwareService service = ticket.getVmwareSource();
            VirtualMachine vm = Vm.newObject( save.getSourceVm().getIdentifier(), service );
            if (false == state.dontDestroySnapshot()) {
                if (null != state.getSourceSnapshotMor()) {
                    if (!vm.getConfig().isTemplate()) {
                        try {
                            // The third argument is passed as null.
                            Snapshot.remove(Snapshot.newMor(state.getSourceSnapshotMor()), ticket.getVmwareSource(), null);
                            ticket.getWatchdog().reportRemoval(
                                    new ReportRemovalRequest(
                                            Constants.TYPE.VM,
                                            save.getSourceVm().getIdentifier(),    // parentId
                                            Constants.TYPE.SNAPSHOT,
                                            state.getSourceSnapshotName()          // objectId
                                    )
                            );
                        } catch (Exception ex) {
                            PluginInfoService.getService().error( PluginInfoService.Component.GENERAL, ex );
                            // The snapshot name is queued in the state so the leftover snapshot
                            // can be removed later.
                            state.addSourceSnapshotCleanup(state.getSourceSnapshotName());
                            try {
                                ticket.getWatchdog().reportObsolete(
                                        new ReportObsoleteRequest(
                                                Constants.TYPE.VM,
                                                save.getSourceVm().getIdentifier(),    // parentId
                                                Constants.TYPE.SNAPSHOT,
                                                state.getSourceSnapshotName()          // objectId
                                        )
                                );
                            } catch (Throwable ex2) {
                                PluginInfoService.getService().error( PluginInfoService.Component.GENERAL, ex2 );
                            }
                        }
                    }
                    // Cleared after success and after failure alike, so a later call finds no
                    // reference and does nothing.
                    state.setSourceSnapshotMor(null);
                    state.setSourceSnapshotName(null);
                }
            }
        } catch (Throwable ignore) {
            PluginInfoService.getService().error( PluginInfoService.Component.GENERAL, ignore );
        }
    }

	/* (non-Javadoc)
	 * @see com.ralvidex.nbr.controller.execution.ActionBase#commit(com.ralvidex.nbr.controller.job.JobTicket, com.ralvidex.nbr.controller.state.ExecutionState)
	 */
	@Override
	public void commit(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) {
        ExecutionState exec = (ExecutionState)state;
		removeSnapshot((VmwareJobTicket) ticket, exec);
        // The captured change version is applied even when removal failed, since removeSnapshot
        // swallows its errors.
        exec.setChangeVersion( exec.getCurrentChangeVersion() );
	}
	
	/* (non-Javadoc)
	 * @see com.ralvidex.nbr.controller.execution.ActionBase#cleanup(com.ralvidex.nbr.controller.job.JobTicket, com.ralvidex.nbr.controller.state.ExecutionState)
	 */
	@Override
	public void cleanup(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) {
		// Removes the snapshot but, unlike commit, leaves the applied change version unchanged.
		removeSnapshot((VmwareJobTicket) ticket, (ExecutionState) state);
	}


    /**
     * Posts error26 with a tools-specific reason for the three tools reasons; any other VMware
     * reason posts nothing.
     */
    private void handleVmwareActionException( VmwareActionException ex, PluginEventListener event ) {
        switch( ex.getVmwareReason() ) {
            case TOOLS_NOT_INSTALLED:
            event.create(
                NotificationService.ID.error26,
                new Hint[] { LocalizedStringHint.of( "notification.reason.vmware.quiescing.tools.not.installed" ) }
            ).post();
            break;
            case TOOLS_NOT_RUNNING:
            event.create(
                NotificationService.ID.error26,
                new Hint[] { LocalizedStringHint.of( "notification.reason.vmware.quiescing.tools.not.running" ) }
            ).post();
            break;
            case TOOLS_OUT_UPDATE:
            event.create(
                NotificationService.ID.error26,
                new Hint[] { LocalizedStringHint.of( "notification.reason.vmware.quiescing.tools.outdated" ) }
            ).post();
            break;
            default:
                break;
        }
    }
}
