/*
 * Takes the source VM snapshot for a Nutanix backup step, and removes snapshots when the step is
 * committed or cleaned up. execute names the recovery point from the current time, reports the
 * planned snapshot to the watchdog, creates it with or without quiescing, and stores its UUID in
 * the execution state. Any failure is given a notification event before it is rethrown. commit and
 * cleanup share doCleanup, which reads the stored source and reference snapshot IDs from that same
 * state, so it relies on execute having run first.
 */
package com.ralvidex.nbr.controller.nutanix.execution;

import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error139;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error15;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error19;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error26;
import static com.company.product.api.plugin.factory.services.notification.hints.RoleHint.source;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.nutanix.common.Constants;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nutanix.job.NutanixJobTicket;
import com.ralvidex.nbr.controller.nutanix.utils.NutanixService;
import com.ralvidex.nbr.controller.nutanix.utils.Snapshot;
import com.ralvidex.nbr.controller.state.ExecutionState;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.VmSnapshotIntentResponse;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class SnapshotSourceAction extends ActionBase {
    /**
     * True for the three generic quiescing reasons, or for a NutanixActionException with one of
     * the four NGT_ reasons. Only failures that pass this test can be tolerated when app-aware
     * failures are set to be ignored.
     */
    private boolean isQuiescingError(ActionException ex) {
        return ex.getReason() == ActionException.FailureReason.OS_QUIESCING_FAILED
                || ex.getReason() == ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED
                || ex.getReason() == ActionException.FailureReason.VSS_SERVICE_UNAVAILABLE
                || ex instanceof NutanixActionException
                && (((NutanixActionException) ex).getNutanixReason() == NutanixActionException.NutanixFailureReason.NGT_NOT_ENABLED
                || ((NutanixActionException) ex).getNutanixReason() == NutanixActionException.NutanixFailureReason.NGT_NOT_ACTIVE
                || ((NutanixActionException) ex).getNutanixReason() == NutanixActionException.NutanixFailureReason.NGT_NOT_WORKING
                || ((NutanixActionException) ex).getNutanixReason() == NutanixActionException.NutanixFailureReason.NGT_NO_VSS_SNAPSHOT);
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state)
            throws ActionException {
        // The casts assume the Nutanix ticket and state types. Any other type fails with
        // ClassCastException before any snapshot work starts.
        try {
            doExecute((NutanixJobTicket) ticket, (com.ralvidex.nbr.controller.nutanix.state.ExecutionState) state);
        } catch (NutanixActionException ex) {
            switch (ex.getNutanixReason()) {
                case TIMEOUT:
                case CONNECTION: {
                    ex.setEvent(ticket.getEvent()
                            .create(error15, ex, source()));
                    break;
                }
                case NGT_NOT_ENABLED:
                case NGT_NOT_ACTIVE:
                case NGT_NO_VSS_SNAPSHOT:
                case NGT_NOT_WORKING: {
                    ex.setEvent(ticket.getEvent().create(error139, ex));
                    break;
                }
                case UNAUTHORIZED: {
                    ex.setEvent(ticket.getEvent()
                            .create(error19, ex, LocalizedStringHint.of("notification.error19.text.permission")));
                    break;
                }
                // Any other Nutanix reason gets a plain error19 event, and the exception is marked
                // non-critical before it is rethrown.
                default: {
                    ex.setEvent(ticket.getEvent().create(error19, ex));
                    ex.setCritical(false);
                    break;
                }
            }
            throw ex;
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            switch (ex.getReason()) {
                case OS_QUIESCING_FAILED:
                    ex.setEvent(ticket.getEvent().create(error139, ex));
                    break;
                case OS_QUIESCING_CREDENTIALS: {
                    ex.setEvent(ticket.getEvent()
                            .create(error139, ex, LocalizedStringHint.of("notification.error139.text.credentials")));
                    break;
                }
                case VSS_SERVICE_UNAVAILABLE:
                    ex.setEvent(ticket.getEvent().create(error139, ex));
                    break;
                case OS_QUIESCING_NOT_SUPPORTED:
                    // The same reason maps to error139 when the ticket asks for quiescing, and to
                    // error19 otherwise.
                    if (((NutanixJobTicket) ticket).useQuiescing()) {
                        ex.setEvent(ticket.getEvent().create(error139, ex));
                    } else {
                        ex.setEvent(ticket.getEvent().create(error19, ex));
                    }
                    break;
                case NOT_SUPPORTED:
                    ex.setEvent(ticket.getEvent().create(error19, ex));
                    break;
                // Unlisted reasons get error19 and are marked non-critical. NOT_SUPPORTED above
                // gets error19 but keeps its critical flag.
                default:
                    ex.setEvent(ticket.getEvent().create(error19, ex));
                    ex.setCritical(false);
                    break;
            }
            throw ex;
        }
    }

    /**
     * The order is: name the recovery point, report the snapshot, create it, then record its UUID.
     */
    private void doExecute(NutanixJobTicket ticket, com.ralvidex.nbr.controller.nutanix.state.ExecutionState state) throws ActionException {
        NutanixService service = ticket.getNutanixSource();
        VmSaveJob<NutanixHypervisorHostInfo> job = ticket.getSaveJob();

        GetDtoUhuraVmConfigDTO vm = service.getVm(ticket.getSourceVm().getIdentifier());
        // The UUID is made before the snapshot exists, so it can be reported to the watchdog and
        // reused if creation is retried.
        String snapshotUuid = service.createUuid();
        // FIRST, generate and store recovery point name
        // Throw not supported exception if no timestamp format is set
        if (ticket.getBackupJob().getTimestampFormat() != null) {
            DateTime snapshotCreationTime = new DateTime();
            state.setCreatedSnapshotTime(snapshotCreationTime);
            state.setRecoveryPoint(com.ralvidex.nbr.controller.utils.StringUtils.generateRecoveryPointName(snapshotCreationTime,
                    ticket.getBackupJob().getTimestampFormat()));
        } else {
            // Without a timestamp format this throws before any watchdog report or snapshot
            // creation, so nothing is left to clean up.
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED);
        }
        // Main actions.
        try {
            // Creation is reported before the create call, so the watchdog already tracks the UUID
            // if creation fails part way.
            ticket.getWatchdog()
                    .reportCreation(new ReportCreationRequest(Constants.TYPE.VM, ticket.getSourceVm().getIdentifier(),
                            Constants.TYPE.SNAPSHOT, snapshotUuid, RoleHint.source()));
            //create snapshot
            boolean doQuiescing = ticket.getBackupJob().isUseAppAwareProcessing();
            VmSnapshotIntentResponse vmSnapshotIntentResponse = Snapshot.create(vm, snapshotUuid, service, doQuiescing);
            // Quiescing was requested but the response shows the snapshot is not quiesced. The
            // snapshot exists, but is not application-consistent.
            if (doQuiescing && !Snapshot.isQuiesced(vmSnapshotIntentResponse)) {
                if (!job.isIgnoreAppAwareProcessingFailure()) {
                    //create exception
                    state.setSourceSnapshotId(snapshotUuid);
                    throw new NutanixActionException(NutanixActionException.NutanixFailureReason.NGT_NOT_WORKING);
                } else {
                    ticket.getEvent().create(error26, LocalizedStringHint.of("notification.reason.nutanix.quiescing.invalid.os.configuration")).post();
                }
            }
        } catch (ActionException ex) {
            // The exception is rethrown unless all three hold: app-aware processing is on,
            // failures are ignored, and isQuiescingError accepts it. For example, a
            // NutanixActionException with reason TIMEOUT is always rethrown here.
            if (!(job.isUseAppAwareProcessing() && job.isIgnoreAppAwareProcessingFailure() && isQuiescingError(ex))) {
                throw ex;
            } else {
                switch (ex.getReason()) {
                    case VSS_SERVICE_UNAVAILABLE:
                    case OS_QUIESCING_NOT_SUPPORTED:
                        ticket.getEvent().create(error26, LocalizedStringHint.of("notification.reason.nutanix.quiescing.invalid.os.configuration")).post();
                        break;
                    // A NESTED exception that carries a Nutanix reason is posted with its specific
                    // NGT message. A NESTED exception without a Nutanix reason posts nothing here,
                    // but is still retried.
                    case NESTED: {
                        if (ex instanceof NutanixActionException) {
                            handleNutanixActionException(((NutanixActionException) ex), ticket.getEvent());
                        }
                        break;
                    }
                    default:
                        ticket.getEvent().create(error26, LocalizedStringHint.of("notification.reason.generic.custom", "Other")).post();
                }
                // Retries under the same UUID without quiescing. If this retry fails, its
                // exception propagates to execute.
                Snapshot.create(vm, snapshotUuid, service, false);
            }
        }

        //store snapshot uuid
        state.setSourceSnapshotId(snapshotUuid);
    }

    /**
     * Collects up to two snapshot IDs to delete and updates the reference ID for the next run.
     * With change tracking, source S and reference R: on success R is deleted and S becomes the
     * reference; on failure only S is deleted and R is kept. Without change tracking both are
     * deleted and the reference is cleared.
     */
    private void doCleanup(NutanixJobTicket ticket, com.ralvidex.nbr.controller.nutanix.state.ExecutionState state, boolean isSuccess) throws ActionException {
        VmSaveJob<NutanixHypervisorHostInfo> job = ticket.getSaveJob();
        // HYPERVISOR and DOUBLE_CHECK both count as change tracking, which keeps snapshots between
        // runs.
        boolean useCbt = JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == ticket.changesTrackingMode(state) || JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state);

        // No branch adds more than two IDs.
        ArrayList<String> snapshotsDelete = new ArrayList<>(2);

        // if cbt and success => delete old reference snapshot:
        if (useCbt && isSuccess) {
            if (state.getReferenceSnapshotId() != null && !state.getReferenceSnapshotId().isEmpty()) {
                snapshotsDelete.add(state.getReferenceSnapshotId());
            }
            // The new source snapshot becomes the reference that the next incremental run compares
            // against.
            state.setReferenceSnapshotId(state.getSourceSnapshotId());
        } else if (useCbt) {
            // A failed run keeps the previous reference, so the next run can still diff against
            // it.
            snapshotsDelete.add(state.getSourceSnapshotId());
        } else {
            // not cbt: delete source snapshot, then delete reference snapshot and unlink it
            snapshotsDelete.add(state.getSourceSnapshotId());
            if (state.getReferenceSnapshotId() != null && !state.getReferenceSnapshotId().isEmpty()) {
                snapshotsDelete.add(state.getReferenceSnapshotId());
                // The reference is cleared only when one was actually set.
                state.setReferenceSnapshotId(null);
            }
        }

        // The source ID is cleared before deleting, so a failed deletion does not leave it in the
        // state.
        state.setSourceSnapshotId(null);

        for (String snapshotDelete : snapshotsDelete) {
            try {
                Snapshot.delete(snapshotDelete, ticket.getNutanixSource());
                ticket.getWatchdog()
                        .reportRemoval(new ReportRemovalRequest(Constants.TYPE.VM, job.getSourceVm().getIdentifier(),
                                Constants.TYPE.SNAPSHOT, snapshotDelete));
            } catch (ActionException ex) {
                // A failed deletion does not stop the loop; the snapshot is reported to the
                // watchdog as obsolete instead of removed.
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, ex);
                try {
                    ticket.getWatchdog()
                            .reportObsolete(new ReportObsoleteRequest(Constants.TYPE.VM, job.getSourceVm().getIdentifier(),
                                    Constants.TYPE.SNAPSHOT, snapshotDelete));

                } catch (Throwable ignore) {
                    // Errors from the obsolete report are logged and swallowed, so the remaining
                    // IDs are still processed.
                    PluginInfoService.getService().error(PluginInfoService.Component.NUTANIX, ignore);
                }
            }
        }

        if (isSuccess && state.getReferenceSnapshotId() != null) {
            // report the kept reference snapshot as removed so the watchdog no longer tracks it
            ticket.getWatchdog()
                    .reportRemoval(new ReportRemovalRequest(Constants.TYPE.VM, job.getSourceVm().getIdentifier(),
                            Constants.TYPE.SNAPSHOT, state.getReferenceSnapshotId()));
        }
    }


    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Success path: with change tracking, the new snapshot is kept as the reference.
        doCleanup((NutanixJobTicket) ticket, (com.ralvidex.nbr.controller.nutanix.state.ExecutionState) state, true);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Failure path: the snapshot from this run is always queued for deletion.
        doCleanup((NutanixJobTicket) ticket, (com.ralvidex.nbr.controller.nutanix.state.ExecutionState) state, false);
    }

    /**
     * Maps the NGT_ reasons to error26 warnings with specific texts. Any other reason, including
     * NGT_NOT_WORKING, gets the generic "Other" text.
     */
    private void handleNutanixActionException(NutanixActionException ex, PluginEventListener event) {
        switch (ex.getNutanixReason()) {
            case NGT_NOT_ENABLED:
                event.create(error26, LocalizedStringHint.of("notification.reason.nutanix.quiescing.tools.not.enabled")).post();
                break;
            case NGT_NOT_ACTIVE:
                event.create(error26, LocalizedStringHint.of("notification.reason.nutanix.quiescing.tools.not.active")).post();
                break;
            case NGT_NO_VSS_SNAPSHOT:
                event.create(error26, LocalizedStringHint.of("notification.reason.nutanix.quiescing.tools.no.vss.snapshot")).post();
                break;
            default:
                event.create(error26, LocalizedStringHint.of("notification.reason.generic.custom", "Other")).post();

        }
    }

}
