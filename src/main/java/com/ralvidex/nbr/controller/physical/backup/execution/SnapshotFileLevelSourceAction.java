/*
 * Creates a volume snapshot of the source for a file-level backup and deletes it when the job
 * commits or cleans up. doExecute tries the snapshot with the ticket's quiescing setting. If that
 * fails for a quiescing-related reason and the ticket allows such failures to be ignored, it posts
 * a warning event and retries without quiescing. execute attaches an error215 event to any failure
 * that still escapes, with a text chosen by the physical reason. commit and cleanup both delete
 * the snapshot and only log a failed delete.
 */
package com.ralvidex.nbr.controller.physical.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.state.FileLevelBackupState;
import com.ralvidex.nbr.controller.physical.execution.PhysicalActionException;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.utils.VolumeSnapshot;
import com.ralvidex.nbr.controller.state.ExecutionState;

public class SnapshotFileLevelSourceAction extends ActionBase {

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
            doExecute((PhysicalJobTicket)ticket, (FileLevelBackupState)state);
        } catch (PhysicalActionException ex) {
            // PhysicalActionException is a subtype of ActionException and is caught first, so
            // physical failures get a reason-specific text. The five named cases leave the
            // exception's critical flag as it was.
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
                // Any other physical reason gets the plain error215 event and is marked
                // non-critical.
                default:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error215, ex));
                    ex.setCritical(false);
                    break;
            }
            throw ex;
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            // The switch has only a default, so every other ActionException, including one from
            // the retried snapshot, gets the plain error215 event and is marked non-critical.
            switch (ex.getReason()) {
                //map error string to textual description
                default:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error215, ex));
                    ex.setCritical(false);

            }
            // and re-throw exception
            throw ex;
        }
    }

    private void doExecute(PhysicalJobTicket ticket, FileLevelBackupState state) throws ActionException {
            try {
                // The first attempt uses the ticket's quiescing choice, with the last argument
                // true here and false on the retry below.
                VolumeSnapshot.create(ticket, state, ticket.useQuiescing(), true);
            } catch (ActionException ex) {
                // The failure is rethrown unless all three hold: quiescing was requested, the
                // ticket allows ignoring quiescing failures, and isQuiescingError accepts the
                // exception.
                if (!ticket.useQuiescing() || !ticket.ignoreQuiescingFailure() || !isQuiescingError(ex)) {
                    throw ex;
                }
                // The failure is posted at once as an error214 event instead of being attached to
                // an exception, because the action goes on to retry.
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
                        // isQuiescingError accepted only through its general OS_QUIESCING_FAILED
                        // reason.
                        default:
                            ticket.getEvent()
                                    .create(NotificationService.ID.error214, ex,
                                            LocalizedStringHint.of("notification.error214.text.quiescing")).post();
                            break;
                    }
                } else {
                    // Only a non-physical exception whose general reason is OS_QUIESCING_FAILED
                    // gets here, and it is posted without a text hint.
                    ticket.getEvent().create(NotificationService.ID.error214, ex).post();
                }
                // The retry runs without quiescing. A failure here is not caught, so it goes to
                // the handlers in execute.
                VolumeSnapshot.create(ticket, state, false, false);
            }
    }

    private void doCleanup(PhysicalJobTicket ticket, FileLevelBackupState state) throws ActionException {
        try {
            // Both commit and cleanup call this, so the snapshot is deleted either way. A failed
            // delete is logged under PHYSICAL and not rethrown, so it does not change the job's
            // outcome.
            VolumeSnapshot.delete(ticket, state);
        } catch (ActionException ignore) {
            // only log, suppress exception for correct job state
            PluginInfoService.getService().error(PluginInfoService.Component.PHYSICAL, ignore);
        }
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((PhysicalJobTicket)ticket, (FileLevelBackupState)state);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((PhysicalJobTicket)ticket, (FileLevelBackupState)state);
    }

}
