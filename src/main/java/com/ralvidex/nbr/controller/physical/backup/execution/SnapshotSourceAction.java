/*
 * Takes a volume snapshot of the source for a backup job that has a timestamp format, names the
 * recovery point from the snapshot time, and deletes the snapshot on commit or cleanup. doExecute
 * stores the creation time and recovery point name in the state before it snapshots. It then uses
 * the same quiescing fallback as the file-level snapshot action, with one difference: on a
 * non-Windows host that lacks free space, it reports that the backup runs without snapshots
 * instead of retrying. execute attaches error215 events to physical failures, and always-critical
 * pm002 events to all other failures.
 */
package com.ralvidex.nbr.controller.physical.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.state.BackupState;
import com.ralvidex.nbr.controller.physical.execution.PhysicalActionException;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.utils.VolumeSnapshot;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.StringUtils;

import org.joda.time.DateTime;

public class SnapshotSourceAction extends ActionBase {

    // Action helper methods
    private boolean isQuiescingError(ActionException ex) {
        return ex.getReason() == ActionException.FailureReason.OS_QUIESCING_FAILED
                || ((ex instanceof PhysicalActionException) && (
                ((PhysicalActionException) ex).getPhysicalReason() == PhysicalActionException.PhysicalFailureReason.QUIESCING_SCRIPT_MISSING
                        || ((PhysicalActionException) ex).getPhysicalReason() == PhysicalActionException.PhysicalFailureReason.OS_QUIESCING_FAILED
                        || ((PhysicalActionException) ex).getPhysicalReason() == PhysicalActionException.PhysicalFailureReason.VSS_SERVICE_NOT_AVAILABLE
                        || ((PhysicalActionException) ex).getPhysicalReason() == PhysicalActionException.PhysicalFailureReason.NO_FREE_SPACE_FOR_SNAPSHOT
                        || ((PhysicalActionException) ex).getPhysicalReason() == PhysicalActionException.PhysicalFailureReason.VOLUME_SNAPSHOT_CREATION_FAILED
        ));
    }

    // Action details
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((PhysicalJobTicket) ticket, (BackupState) state);
        } catch (PhysicalActionException ex) {
            // Physical failures are caught ahead of their ActionException supertype. Named reasons
            // get a specific error215 text; the default marks the exception non-critical.
            switch (ex.getPhysicalReason()) {
                // map error string to textual description
                case QUIESCING_SCRIPT_MISSING :
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error215, ex,
                            LocalizedStringHint.of("notification.error215.text.quiescing.not.detected")));
                    break;
                case VOLUME_SNAPSHOT_CREATION_FAILED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error215, ex,
                            LocalizedStringHint.of("notification.error215.text.snapshot")));
                    break;
                case VSS_SERVICE_NOT_AVAILABLE:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error215, ex,
                            LocalizedStringHint.of("notification.error215.text.vss")));
                    break;
                case NO_FREE_SPACE_FOR_SNAPSHOT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error215, ex,
                            LocalizedStringHint.of("notification.error215.text.no.free.space.for.snapshot")));
                    break;
                case OS_QUIESCING_FAILED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error215, ex,
                            LocalizedStringHint.of("notification.error215.text.quiescing")));
                    break;
                default:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error215, ex));
                    ex.setCritical(false);
                    break;
            }
            throw ex;
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            // Non-physical failures, including NOT_SUPPORTED from a missing timestamp format, get
            // a pm002 event. The source-host no-free-space reason gets its own text; every other
            // reason gets the generic text.
            if (ex.getReason() == ActionException.FailureReason.TRANSPORTER_SOURCE_HOST_NO_FREE_SPACE_FOR_SNAPSHOT) {
                ex.setEvent(ticket.getEvent()
                        .create(NotificationService.ID.pm002, ex,
                                LocalizedStringHint.of("notification.pm002.text.no.free.space.for.snapshot")));
            } else {
                ex.setEvent(ticket.getEvent()
                        .create(NotificationService.ID.pm002, ex,
                                LocalizedStringHint.of("notification.pm002.text.generic")));
            }
            // Unlike unmatched physical reasons, every failure in this branch is marked critical.
            ex.setCritical(true);
            // and re-throw exception
            throw ex;
        }
    }

    private void doExecute(PhysicalJobTicket ticket, BackupState state) throws ActionException {
        // A timestamp format is required; without one, NOT_SUPPORTED is thrown before any snapshot
        // is tried.
        if (ticket.getBackupJob().getTimestampFormat() != null) {
            // One timestamp feeds both the stored creation time and the recovery point name, so
            // the two match. Both are set before the snapshot call and stay set if it fails.
            final DateTime snapshotCreationTime = new DateTime();
            state.setCreatedSnapshotTime(snapshotCreationTime);
            state.setRecoveryPoint(StringUtils.generateRecoveryPointName(snapshotCreationTime,
                    ticket.getBackupJob().getTimestampFormat()));
            try {
                VolumeSnapshot.create(ticket, state, ticket.useQuiescing(), true);
            } catch (ActionException ex) {
                // The failure is rethrown unless quiescing was requested, the ticket allows
                // ignoring its failures, and isQuiescingError accepts the exception.
                if (!ticket.useQuiescing() || !ticket.ignoreQuiescingFailure() || !isQuiescingError(ex)) {
                    throw ex;
                }
                // A warning is posted immediately as an error214 event, with a text chosen by the
                // physical reason, and the action goes on.
                if (ex instanceof PhysicalActionException) {
                    switch (((PhysicalActionException) ex).getPhysicalReason()) {
                        case QUIESCING_SCRIPT_MISSING:
                            ticket.getEvent()
                                    .create(NotificationService.ID.error214, ex, LocalizedStringHint
                                            .of("notification.error214.text.quiescing.not.detected")).post();
                            break;
                        case VOLUME_SNAPSHOT_CREATION_FAILED:
                            ticket.getEvent().create(NotificationService.ID.error214, ex,
                                    LocalizedStringHint.of("notification.error214.text.snapshot")).post();
                            break;
                        case VSS_SERVICE_NOT_AVAILABLE:
                            ticket.getEvent().create(NotificationService.ID.error214, ex,
                                    LocalizedStringHint.of("notification.error214.text.vss")).post();
                            break;
                        case NO_FREE_SPACE_FOR_SNAPSHOT:
                            ticket.getEvent()
                                    .create(NotificationService.ID.error214, ex, LocalizedStringHint
                                            .of("notification.error214.text.no.free.space.for.snapshot")).post();
                            break;
                        // This case catches OS_QUIESCING_FAILED, and any physical exception that
                        // isQuiescingError accepted only through its general reason.
                        default:
                            ticket.getEvent()
                                    .create(NotificationService.ID.error214, ex,
                                            LocalizedStringHint.of("notification.error214.text.quiescing")).post();
                            break;
                    }
                } else {
                    ticket.getEvent().create(NotificationService.ID.error214, ex).post();
                }
                // A no-free-space failure on a host known not to be Windows skips the retry and
                // only calls notifyBackupWithoutSnapshots. With no host info, or on Windows, the
                // retry below runs. Example: a Linux host with no free space and an ignorable
                // quiescing failure posts the warning, sends the notice and does not call create a
                // second time.
                if (ex instanceof PhysicalActionException
                        && ((PhysicalActionException) ex).getPhysicalReason() == PhysicalActionException.PhysicalFailureReason.NO_FREE_SPACE_FOR_SNAPSHOT
                        && ticket.getHostInfo() != null && !ticket.getHostInfo().isWindows()) {
                    VolumeSnapshot.notifyBackupWithoutSnapshots(ticket);
                } else {
                    // The retry runs without quiescing; if it fails, execute maps the failure.
                    VolumeSnapshot.create(ticket, state, false, false);
                }
            }
        } else {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED);
        }
    }

    private void doCleanup(PhysicalJobTicket ticket, BackupState state) throws ActionException {
        try {
            // commit and cleanup both come here, and a failed delete is only logged so the job
            // state is kept.
            VolumeSnapshot.delete(ticket, state);
        } catch (ActionException ignore) {
            // only log, suppress exception for correct job state
            PluginInfoService.getService().error(PluginInfoService.Component.PHYSICAL, ignore);
        }
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((PhysicalJobTicket)ticket, (BackupState)state);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((PhysicalJobTicket)ticket, (BackupState)state);
    }

}
