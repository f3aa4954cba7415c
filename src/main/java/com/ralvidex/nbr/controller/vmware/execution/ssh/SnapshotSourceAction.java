/*
 * Creates a temporary snapshot of a save job's source VM and removes it again on commit or
 * cleanup. doExecute stores in the VMware execution state the snapshot's reference and name and
 * the VM's change version. When a timestamp format is set, it also stores the recovery point time
 * and name. execute maps failures to notification events. removeSnapshot, shared by commit and
 * cleanup, deletes the snapshot and reports it to the watchdog, or queues it for later cleanup if
 * deletion fails. Commit also stores the change version captured before the snapshot.
 */
package com.ralvidex.nbr.controller.vmware.execution.ssh;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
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
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.ralvidex.nbr.controller.vmware.utils.free.Snapshot;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.VirtualMachine;

import org.joda.time.DateTime;

public class SnapshotSourceAction extends ActionBase {

    private void doExecute( final VmwareJobTicket ticket, final com.ralvidex.nbr.controller.vmware.state.ExecutionState state )
        throws ActionException {
        final VmSaveJob<VmwareHypervisorHostInfo> save = ticket.getSaveJob();
        String snapshotDescription = null;

        // Without a timestamp format the snapshot gets a null description, and no recovery point
        // time or name is recorded.
        if ( ticket.getTimestampFormat() != null ) {
            DateTime snapshotCreationTime = DateTime.now();
            String timestamp = StringUtils.convertDatetimeToStringEnglish( snapshotCreationTime, ticket.getTimestampFormat() );
            snapshotDescription = StringUtils.recoveryPointDescription( timestamp );
            state.setCreatedSnapshotTime( snapshotCreationTime );
            state.setRecoveryPoint( StringUtils.generateRecoveryPointName( snapshotCreationTime, ticket.getTimestampFormat() ) );
        }

        // The name is derived from the ticket UUID, so removeSnapshot can find the snapshot again
        // by name alone.
        final String tempSnapshot = StringUtils.tempSnapshotName( ticket.getUuid() );
        final VmwareService service = ticket.getVmwareSource();
        final VirtualMachine vm = Vm.newObject( save.getSourceVm().getIdentifier(), service );
        // Captured before the snapshot is taken. Commit later copies it into the stored change
        // version; cleanup never does.
        state.setCurrentChangeVersion( vm.getConfig().getChangeVersion() );

        try {
            // Creation is reported to the watchdog before the snapshot is attempted, so a snapshot
            // left behind by a failed or interrupted create is already tracked.
            ticket.getWatchdog().reportCreation( new ReportCreationRequest( Constants.TYPE.VM, save
                .getSourceVm().getIdentifier(), Constants.TYPE.SNAPSHOT, tempSnapshot, RoleHint.source() ) );
            Snapshot.create( vm, save.getSourceHostInfo(),
                save.getSourceVm().getIdentifier(), tempSnapshot, snapshotDescription, save.isUseAppAwareProcessing(),
                ticket.getStopToken(), ticket.shouldSkipVmwareToolsOutdatedChecking() );
        } catch ( ActionException e ) {
            // A retry happens only when app-aware processing was requested, the failure is a
            // quiescing error, and the job ignores app-aware failures. The retry posts a warning
            // and creates the snapshot again with quiescing off. Any other failure, or a failure
            // of the retry, propagates.
            if ( save.isUseAppAwareProcessing()
                && com.ralvidex.nbr.controller.vmware.execution.SnapshotSourceAction.isQuiescingError( e )
                && save.isIgnoreAppAwareProcessingFailure() ) {
                ticket.getEvent().create( NotificationService.ID.error26,
                    LocalizedStringHint.of( "notification.reason.generic.custom", "Other" ) ).post();
                Snapshot.create( save.getSourceHostInfo(),
                    save.getSourceVm().getIdentifier(), tempSnapshot, snapshotDescription, false, ticket.getStopToken() );
            } else {
                throw e;
            }
        }

        // The snapshot is looked up by name to get its managed object reference. If it is missing
        // or has no reference, the action fails with INTERNAL_ERROR and nothing is stored.
        final VirtualMachineSnapshotTree snapshot =
            Vm.findSnapshot( save.getSourceVm().getIdentifier(), tempSnapshot, service );
        if ( null != snapshot && null != snapshot.snapshot ) {
            state.setSourceSnapshotMor( snapshot.snapshot.getValue() );
            state.setSourceSnapshotName( tempSnapshot );
        } else {
            throw new ActionException( ActionException.FailureReason.INTERNAL_ERROR );
        }
    }

    @Override
    public void execute( final JobTicket ticket, final com.ralvidex.nbr.controller.state.ExecutionState<?> state )
        throws ActionException {
        try {
            this.doExecute( ( VmwareJobTicket )ticket, ( com.ralvidex.nbr.controller.vmware.state.ExecutionState )state );
        } catch ( final StoppedActionException e ) {
            throw e;
        } catch ( final VmwareActionException e ) {
            switch ( e.getVmwareReason() ) {
            case RESTRICTED_TO_MANAGEMENT:
                e.setEvent( ticket.getEvent().create( NotificationService.ID.error36, e, RoleHint.source() ) );
                break;
            case CONNECTION:
            case TIMEOUT:
                e.setEvent( ticket.getEvent().create( NotificationService.ID.error15, e, RoleHint.source() ) );
                break;
            case FILE_TOO_LARGE:
                e.setEvent( ticket.getEvent().create( NotificationService.ID.error38, e,
                    StringHint.of( ( String )e.getHint() ) ) );
                break;
            case TOO_MANY_SNAPSHOT:
                e.setEvent( ticket.getEvent().create( NotificationService.ID.joex15, e ) );
                break;
            case TOOLS_NOT_INSTALLED:
            case TOOLS_OUT_UPDATE:
            case TOOLS_NOT_RUNNING:
                e.setEvent( ticket.getEvent().create( NotificationService.ID.error139, e ) );
                break;
            // Unlisted VMware reasons and plain ActionExceptions share error19 and are marked
            // non-critical. The listed reasons keep their criticality unchanged.
            default:
                e.setEvent( ticket.getEvent().create( NotificationService.ID.error19, e ) );
                e.setCritical( false );
                break;
            }
            throw e;
        } catch ( final ActionException e ) {
            e.setEvent( ticket.getEvent().create( NotificationService.ID.error19, e ) );
            e.setCritical( false );
            throw e;
        }
    }

    /**
     * Does not throw ActionException. If the save job cannot be read or no snapshot name is
     * stored, it does nothing.
     */
    private void removeSnapshot(final VmwareJobTicket ticket, final com.ralvidex.nbr.controller.vmware.state.ExecutionState state) {
        VmSaveJob<VmwareHypervisorHostInfo> save = null;
        try {
            save = ticket.getSaveJob();
        } catch (ActionException e) {
            // do nothing
        }

        if (null != save && null != state.getSourceSnapshotName()) {
            try {
                final VirtualMachineSnapshotTree snapshot =
                    Vm.findSnapshot( save.getSourceVm().getIdentifier(), state.getSourceSnapshotName(), ticket.getVmwareSource() );
                // A missing snapshot or id is turned into INTERNAL_ERROR so it takes the same path
                // as a failed removal.
                if ( null != snapshot && null != snapshot.id ) {
                    Snapshot.remove( save.getSourceHostInfo(), save
                        .getSourceVm().getIdentifier(), snapshot.id, null );

                    final ReportRemovalRequest request = new ReportRemovalRequest( Constants.TYPE.VM, save
                        .getSourceVm().getIdentifier(), Constants.TYPE.SNAPSHOT, state.getSourceSnapshotName() );
                    ticket.getWatchdog().reportRemoval( request );

                } else {
                    throw new ActionException( ActionException.FailureReason.INTERNAL_ERROR );
                }
            } catch ( final ActionException e ) {
                PluginInfoService.getService().debug(
                    PluginInfoService.Component.GENERAL, e );
                // The name is queued in the state for later removal, and the watchdog is told the
                // snapshot is obsolete. A failure of that report is only logged.
                state.addSourceSnapshotCleanup( state.getSourceSnapshotName() );

                try {
                    final ReportObsoleteRequest request = new ReportObsoleteRequest( Constants.TYPE.VM, save
                        .getSourceVm().getIdentifier(), Constants.TYPE.SNAPSHOT, state.getSourceSnapshotName() );
                    ticket.getWatchdog().reportObsolete( request );
                } catch ( final Throwable ignore ) {
                    PluginInfoService.getService().debug(
                        PluginInfoService.Component.GENERAL, e );
                }
            } finally {
                // The state is cleared whether removal succeeded or not. Commit followed by
                // cleanup therefore removes the snapshot at most once: the second call finds no
                // name and returns.
                state.setSourceSnapshotMor( null );
                state.setSourceSnapshotName( null );
            }
        }
    }

    @Override
    public void commit( final JobTicket ticket, final com.ralvidex.nbr.controller.state.ExecutionState<?> state ) {
        final com.ralvidex.nbr.controller.vmware.state.ExecutionState exec = ( com.ralvidex.nbr.controller.vmware.state.ExecutionState )state;
        this.removeSnapshot( ( VmwareJobTicket )ticket, exec );
        // Runs after removal. The change version read before the snapshot becomes the stored one,
        // a step cleanup leaves out.
        exec.setChangeVersion( exec.getCurrentChangeVersion() );
    }

    @Override
    public void cleanup( final JobTicket ticket, final com.ralvidex.nbr.controller.state.ExecutionState<?> state ) {
        this.removeSnapshot( ( VmwareJobTicket )ticket, ( com.ralvidex.nbr.controller.vmware.state.ExecutionState )state );
    }

}
