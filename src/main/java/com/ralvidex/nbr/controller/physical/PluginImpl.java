/*
 * Runs the jobs of a PhysicalPlugin. execute sends each job, by its runtime type, to a handler.
 * The handler decodes a resumable state from the job's custom-state bytes, builds an
 * ExecutionStack of ordered actions for that kind of job and runs it against a ticket. It then
 * reports both the state to keep and a finished-state record through the ticket's progress
 * listener. close rebuilds the same stacks and runs their cleanup, cleanup decodes leftover state
 * for cleanupState, and remove deletes one volume snapshot on a transporter host; each of these
 * and execute pairs SetupPlugin with CleanupPlugin in a finally block.
 */
package com.ralvidex.nbr.controller.physical;

import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.physical.common.Constants;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.company.product.api.plugin.plugins.physical.job.backup.fileLevel.FileLevelBackupJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BareMetalRecoveryJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareBackupRecoveryJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareTapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.flash.PhysicalToVmwareBootJob;
import com.company.product.api.plugin.plugins.physical.plugin.PhysicalPlugin;
import com.company.product.api.plugin.plugins.physical.repository.model.FileLevelPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.FileLevelPluginSavepoint;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginSavepoint;
import com.company.product.api.plugin.plugins.physical.transporter.model.PhysicalTransporterHostInfo;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.ralvidex.nbr.controller.PluginBase;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.TransporterServiceImpl;
import com.ralvidex.nbr.controller.backup.BackupCopyFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.backup.ExportServiceImpl;
import com.ralvidex.nbr.controller.backup.RepositoryServiceImpl;
import com.ralvidex.nbr.controller.backup.execution.CommitBackupAction;
import com.ralvidex.nbr.controller.backup.execution.PrepareCartridgesAction;
import com.ralvidex.nbr.controller.backup.execution.ValidateSourceSealCartridgeAction;
import com.ralvidex.nbr.controller.backup.execution.VerifyRepositoryAction;
import com.ralvidex.nbr.controller.backup.flash.PrepareTargetsAction;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ExecutionStack;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.CallResultImpl;
import com.ralvidex.nbr.controller.job.ExtendedCallResultImpl;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.BackupRecoveryToVmwareFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.physical.backup.BmrFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.physical.backup.FileLevelBackupFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.physical.backup.PmBackupFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.physical.backup.TapeBackupRecoveryToVmwareFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.physical.backup.execution.CreateFileLevelSkippedItemReportAction;
import com.ralvidex.nbr.controller.physical.backup.execution.PrepareRecoverStateAction;
import com.ralvidex.nbr.controller.physical.backup.execution.RecoverDisksAction;
import com.ralvidex.nbr.controller.physical.backup.execution.RecoverVmwareDisksAction;
import com.ralvidex.nbr.controller.physical.backup.execution.RestoreBackupStateAction;
import com.ralvidex.nbr.controller.physical.backup.execution.RestoreFileLevelBackupStateAction;
import com.ralvidex.nbr.controller.physical.backup.execution.SnapshotFileLevelSourceAction;
import com.ralvidex.nbr.controller.physical.backup.execution.SnapshotSourceAction;
import com.ralvidex.nbr.controller.physical.backup.execution.SummarizeBackupAction;
import com.ralvidex.nbr.controller.physical.backup.execution.SummarizeFileLevelBackupAction;
import com.ralvidex.nbr.controller.physical.backup.execution.SynchronizeDisksAction;
import com.ralvidex.nbr.controller.physical.backup.execution.SynchronizeFileLevelFoldersAction;
import com.ralvidex.nbr.controller.physical.backup.execution.TapeRecoverVmwareDisksAction;
import com.ralvidex.nbr.controller.physical.backup.execution.TapeRecoverVmwareVmAction;
import com.ralvidex.nbr.controller.physical.backup.flash.PrepareVmwareHostAction;
import com.ralvidex.nbr.controller.physical.backup.flash.ProxyVmwareTargetsAction;
import com.ralvidex.nbr.controller.physical.backup.flash.RecoverVmwareVmAction;
import com.ralvidex.nbr.controller.physical.backup.state.BackupState;
import com.ralvidex.nbr.controller.physical.backup.state.FileLevelBackupState;
import com.ralvidex.nbr.controller.physical.backup.state.PhysicalToVmwareFlashBootState;
import com.ralvidex.nbr.controller.physical.execution.PowerOnVmwareVmAction;
import com.ralvidex.nbr.controller.physical.job.PhysicalExtendedCallResultImpl;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.state.BmrState;
import com.ralvidex.nbr.controller.physical.state.DiskState;
import com.ralvidex.nbr.controller.physical.state.ExecutionState;
import com.ralvidex.nbr.controller.physical.state.RecoveryToVmwareState;
import com.ralvidex.nbr.controller.physical.utils.VolumeSnapshot;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.tape.TapeServiceImpl;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * getJobService returns this object, so job requests arrive at execute, close and cleanup here.
 * The transporter, repository, export and tape services are served by getters that build a fresh
 * object on each call.
 */
public class PluginImpl extends PluginBase
    implements PhysicalPlugin, UniversalPlugin, JobService, SupportsVolatileObjectProcessing {
    @Override
    protected String getLogName() {
        return "ControllerPhysical";
    }

    /**
     * Builds one PhysicalJobTicket carrying all of the request's listeners and a new transporter
     * service, then picks a handler with an instanceof chain. The first matching branch wins, so
     * the order of the checks decides where a job goes if it matched more than one. Handlers turn
     * their own ActionException into a result, so only GenericException is caught here; any other
     * exception leaves execute, but the finally block still runs.
     */
    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        // Both start as null so the finally block can tell how far setup got: ticket stays null if
        // the cast or constructor fails, and result stays null if an unchecked exception escapes
        // before a handler returns.
        PhysicalJobTicket ticket = null;
        ExtendedCallResultImpl result = null;
        try {
            // The prefix passed here is derived from the job UUID, whereas close, cleanup and
            // remove call SetupPlugin without one.
            SetupPlugin(createLogPrefix(request.getJob().getUuid()));
            // The cast requires a StatefulJob. Any other job throws ClassCastException here,
            // before a ticket exists, so the finally block skips ticket cleanup.
            ticket = new PhysicalJobTicket((StatefulJob) request.getJob(), request.getJobStopListener());
            ticket.withProgressListener(request.getJobProgressListener());
            ticket.withVolatileObjectListener(request.getJobVolatileObjectListener());
            ticket.withEventListener(request.getJobEventListener());
            ticket.withTransporterService(getTransporterService());
            // The custom-state listener is attached to the ticket and is also passed separately to
            // each handler, which reports the state to keep through it.
            ticket.withCustomStateListener(request.getCustomStateListener())
                .withJobSavepointMetadataListener(request.getJobSavepointMetadataListener());
            if (request.getJob() instanceof PhysicalBackupJob) {
                result = backup((PhysicalBackupJob) request.getJob(), ticket, request.getCustomStateListener());
            } else if (request.getJob() instanceof BackupCopyJob) {
                BackupCopyJob job = (BackupCopyJob) request.getJob();
                if (AbstractPluginBackupObject.SOURCE_TYPE.FILE_LEVEL.equals(job.getSourceType())) {
                    FileLevelBackupState state =
                        FileLevelBackupState.fromBytes(new FileLevelBackupState(), job.getCustomState());
                    result = copy(job, ticket, request.getCustomStateListener(), state);
                } else {
                    BackupState state = BackupState.fromBytes(new BackupState(), job.getCustomState());
                    result = copy(job, ticket, request.getCustomStateListener(), state);
                }
            } else if (request.getJob() instanceof PhysicalToVmwareBackupRecoveryJob) {
                result = vmwareRecover(
                    (PhysicalToVmwareBackupRecoveryJob) request.getJob(), ticket, request.getCustomStateListener());
            } else if (request.getJob() instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
                result = vmwareRecoverTapeBackup(
                    (PhysicalToVmwareTapeBackupRecoveryJob) request.getJob(), ticket, request.getCustomStateListener());
            } else if (request.getJob() instanceof PhysicalToVmwareBootJob) {
                result = vmwareFlashBoot(
                    (PhysicalToVmwareBootJob) request.getJob(), ticket, request.getCustomStateListener());
            } else if (request.getJob() instanceof BareMetalRecoveryJob) {
                result = recover((BareMetalRecoveryJob) request.getJob(), ticket, request.getCustomStateListener());
            } else if (request.getJob() instanceof FileLevelBackupJob) {
                result = backup((FileLevelBackupJob) request.getJob(), ticket, request.getCustomStateListener());
            } else {
                // An unknown job type raises no exception; it is logged and answered with a false
                // result.
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                    "Invalid job argument");
                result = new ExtendedCallResultImpl(false);
            }
        } catch (GenericException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                "Invalid job state", ex);
            result = new ExtendedCallResultImpl(false);
            return result;
        } finally {
            // The event is posted after the handler has finished and before the ticket is cleaned
            // up, on every path that produced a result carrying an event.
            if (null != result && null != result.getEvent()) {
                request.getJobEventListener().post(result.getEvent());
            }
            // Ticket cleanup runs even when a handler failed, and CleanupPlugin follows it, the
            // same order close uses.
            if (null != ticket) {
                ticket.cleanup();
            }
            CleanupPlugin();
        }

        return result;
    }

    /**
     * Runs a PhysicalBackupJob and chooses what state to keep by outcome. Success keeps
     * toBytesNoIntermediate. A stop or a critical failure keeps the same form, except on a first
     * run, where null is reported. A non-critical failure keeps the fuller toBytes form. Success
     * returns a plain ExtendedCallResultImpl, while stop and failure wrap the exception in
     * PhysicalExtendedCallResultImpl.
     */
    private ExtendedCallResultImpl backup(PhysicalBackupJob job, PhysicalJobTicket ticket,
        JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
            "Backup job execution \"{0}\"", job.getUuid());
        BackupState state = BackupState.fromBytes(new BackupState(), job.getCustomState());
        // Called on the freshly decoded state, before the backup ID is settled and before any
        // action runs.
        handleDirectConnectCase(state, ticket);
        // A backup ID already in the state is kept, so a resumed run writes to the same backup.
        // Otherwise the order is: the target backup object's identifier, then the job's custom
        // target UUID, then a fresh random UUID. For example, a first run with neither target set
        // gets a random UUID, which then travels in the state reported at the end.
        if (null == state.getBackupId()) {
            if (null != job.getTargetBackupObject()) {
                state.setBackupId(job.getTargetBackupObject().getIdentifier());
            } else if (job.getCustomTargetBackupUuid() != null) {
                state.setBackupId(job.getCustomTargetBackupUuid());
            } else {
                state.setBackupId(UUID.randomUUID().toString());
            }
        }
        try {
            // Called ahead of the stack on the same state, so whatever it sets there is in place
            // before the first action. An ActionException from it lands in the same catch blocks
            // as a failing action.
            checkAndSetCurrentBlockSizeIfNeeded(ticket, state);
            backupStack(job, state).execute(ticket, state);
            // The state is reported before the finished-state record, and buildBackupObject then
            // reads the same state after the stack has filled it in.
            custom.report(state.toBytesNoIntermediate());
            // Here the savepoint list gets the raw recovery point, whereas copy adds
            // StringUtils.extractSavepointId of it.
            ticket.getProgress().report(new PmBackupFinishedJobStateInfoImpl()
                .setBackupObject(buildBackupObject(ticket, state))
                .addSavepoint(state.getRecoveryPoint())
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new ExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                "Stopped: {0}", ex.getMessage());
            // A stopped first run reports null in place of a state. Any later run reports
            // toBytesNoIntermediate, the same form a successful run keeps.
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntermediate());
            }
            // Stopped and failed records carry only the copied totals, with no backup object or
            // savepoint.
            ticket.getProgress().report(new PmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new PhysicalExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                "ActionException", ex);
            // A critical failure is handled like a stop. Only a non-critical one reports toBytes
            // rather than toBytesNoIntermediate.
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toBytesNoIntermediate());
                }
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress().report(new PmBackupFinishedJobStateInfoImpl(Job.JobState.FAILED)
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new PhysicalExtendedCallResultImpl(ex);
        }
    }

    /**
     * Runs a PhysicalToVmwareBackupRecoveryJob. Success and stop both report null, so no state
     * survives them, and only a non-critical ActionException keeps toBytes. Only the succeeded
     * record carries getRecoveredVmMor and the copied totals.
     */
    private PhysicalExtendedCallResultImpl vmwareRecover(PhysicalToVmwareBackupRecoveryJob job, JobTicket ticket,
        JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
            "Backup recovery job execution \"{0}\"", job.getUuid());
        RecoveryToVmwareState state = RecoveryToVmwareState.fromBytes(new RecoveryToVmwareState(), job.getCustomState());
        handleDirectConnectCase(state, ticket);
        try {
            // vmwareBackupRecoveryStack throws ActionException for an isFreeEsx target while the
            // stack is being built, so that case reaches the ActionException catch below without
            // any action having run.
            vmwareBackupRecoveryStack(job).execute(ticket, state);
            custom.report(null);
            ticket.getProgress().report(new BackupRecoveryToVmwareFinishedJobStateInfoImpl(
                Job.JobState.SUCCEEDED)
                .setRecoveredVm(state.getRecoveredVmMor())
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new PhysicalExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                "Stopped: {0}", ex.getMessage());
            custom.report(null);
            ticket.getProgress().report(new BackupRecoveryToVmwareFinishedJobStateInfoImpl(
                Job.JobState.STOPPED));
            return new PhysicalExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                "ActionException", ex);
            if (ex.isCritical()) {
                custom.report(null);
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress().report(new BackupRecoveryToVmwareFinishedJobStateInfoImpl(
                Job.JobState.FAILED));
            return new PhysicalExtendedCallResultImpl(ex);
        }
    }

    private PhysicalExtendedCallResultImpl vmwareRecoverTapeBackup(PhysicalToVmwareTapeBackupRecoveryJob job,
        JobTicket ticket, JobCustomStateListener custom) throws GenericException {

        // This handler reads state with fromTapeBackupBytes and saves it with toTapeBackupBytes
        // instead of fromBytes and toBytes. Its saved state must therefore be read back with the
        // tape variant, as close does.
        RecoveryToVmwareState state =
            RecoveryToVmwareState.fromTapeBackupBytes(new RecoveryToVmwareState(), job.getCustomState());

        handleDirectConnectCase(state, ticket);

        logInfo(PluginInfoService.Component.GENERAL,
            "[{0}] Tape Backup recovery execution starts. {1}", job.getUuid(), state.toString());

        // validate recovered VM id
        if (!state.isFirstRun()) {
            // On a run that is not the first, the state must already hold the recovered VM
            // identifier. If that identifier is null or empty, the method returns an
            // INVALID_ARGUMENT result at once, without running the stack and without reporting
            // state or progress.
            if (state.getRecoveredVmMor() == null || state.getRecoveredVmMor().isEmpty()) {
                logInfo(PluginInfoService.Component.GENERAL,
                    "[{0}] Invalid job. VM ID can not empty. {1}", ticket.getJob().getUuid(), state.toString());
                return new PhysicalExtendedCallResultImpl(
                    new ActionException(ActionException.FailureReason.INVALID_ARGUMENT));
            }
        }

        try {
            // cleanup is passed as false, so the builder may move the state's step back when the
            // source cartridge has changed.
            vmwareTapeBackupRecoveryStack(job, ticket, state, false).execute(ticket, state);
            // When isLastRecoveryPoint is true the state is cleared by reporting null; otherwise
            // toTapeBackupBytes(false) is kept for the next run to decode.
            if (job.isLastRecoveryPoint()) {
                custom.report(null);
            } else {
                custom.report(state.toTapeBackupBytes(false));
                logInfo(PluginInfoService.Component.GENERAL,
                    "[{0}] Tape Backup recovery execution finished. {1}", job.getUuid(), state.toString());
            }
            ticket.getProgress().report(new TapeBackupRecoveryToVmwareFinishedJobStateInfoImpl(
                Job.JobState.SUCCEEDED)
                .setRecoveredVm(state.getRecoveredVmMor())
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new PhysicalExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                "Stopped: {0}", ex.getMessage());
            custom.report(null);
            ticket.getProgress().report(new TapeBackupRecoveryToVmwareFinishedJobStateInfoImpl(
                Job.JobState.STOPPED));
            return new PhysicalExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                "ActionException", ex);
            logInfo(PluginInfoService.Component.GENERAL,
                "[{0}] Backup recovery execution critical failed. {1}", job.getUuid(), state.toString());
            // A critical failure keeps no state on a first run and toTapeBackupBytes(false) after
            // that. A non-critical failure keeps toTapeBackupBytes(true), so the boolean argument
            // is the only difference between the saved forms.
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toTapeBackupBytes(false));
                    logInfo(PluginInfoService.Component.GENERAL,
                        "[{0}] Backup recovery execution critical failed. {1}", job.getUuid(), state.toString());
                }
            } else {
                custom.report(state.toTapeBackupBytes(true));
                logInfo(PluginInfoService.Component.GENERAL,
                    "[{0}] Backup recovery execution failed. {1}", job.getUuid(), state.toString());
                // For a non-critical failure that TapeUtils.isRecoverableTapeIssue accepts,
                // progress reports SUCCEEDED, with the incomplete-savepoint flag taken from
                // isCrossTapeCausedIssue. The returned result still wraps the exception, so the
                // progress record says SUCCEEDED while the call result carries the failure.
                if (TapeUtils.isRecoverableTapeIssue(ex, state)) {
                    ticket.getProgress().report(new TapeBackupRecoveryToVmwareFinishedJobStateInfoImpl(
                        Job.JobState.SUCCEEDED)
                        .setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
                        .setRecoveredVm(state.getRecoveredVmMor())
                        .setTotalCopied(state.getStateInfo().getTotalCopied())
                        .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
                    return new PhysicalExtendedCallResultImpl(ex);
                }
            }
            ticket.getProgress().report(new TapeBackupRecoveryToVmwareFinishedJobStateInfoImpl(
                Job.JobState.FAILED));
            return new PhysicalExtendedCallResultImpl(ex);
        }
    }

    /**
     * Copies a backup whose source is not FILE_LEVEL. The target backup ID follows the same order
     * as in backup. Success and tape-recoverable failures report a backup object whose savepoint
     * is StringUtils.extractSavepointId of the recovery point.
     */
    private PhysicalExtendedCallResultImpl copy(BackupCopyJob job, JobTicket ticket, JobCustomStateListener custom,
        BackupState state) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
            "Backup copy job execution \"{0}\"", job.getUuid());

        // The ID set here goes into the state reported below, so a later run of the same copy
        // finds it already present.
        if (null == state.getBackupId()) {
            if (null != job.getTargetBackupObject()) {
                state.setBackupId(job.getTargetBackupObject().getIdentifier());
            } else if (job.getCustomTargetBackupUuid() != null) {
                state.setBackupId(job.getCustomTargetBackupUuid());
            } else {
                state.setBackupId(UUID.randomUUID().toString());
            }
        }
        try {
            checkAndSetCurrentBlockSizeIfNeeded(ticket, state);
            // copyStack is inherited and receives cleanup as false here; close builds the same
            // stack with true before running its cleanup.
            copyStack(ticket, state, false).execute(ticket, state);
            custom.report(state.toBytesNoIntermediate());
            // The savepoint added to the record is the ID part extracted from the recovery point,
            // matching the UUID that buildBackupObject stores when the recovery point has a unique
            // part.
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl()
                .setBackupObject(buildBackupObject(ticket, state))
                .addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint()))
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new PhysicalExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                "Stopped: {0}", ex.getMessage());
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntermediate());
            }
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new PhysicalExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                "ActionException", ex);
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toBytesNoIntermediate());
                }
            } else {
                custom.report(state.toBytes());
                // Only non-critical failures can count as a recoverable tape issue. They report
                // SUCCEEDED with a full backup object and savepoint, after saving the full toBytes
                // state, while the returned result still wraps the exception.
                if (TapeUtils.isRecoverableTapeIssue(ex, state)) {
                    ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                        .setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
                        .setBackupObject(buildBackupObject(ticket, state))
                        .addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint()))
                        .setTotalCopied(state.getStateInfo().getTotalCopied())
                        .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
                    return new PhysicalExtendedCallResultImpl(ex);
                }
            }
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.FAILED)
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new PhysicalExtendedCallResultImpl(ex);
        }
    }

    /**
     * File-level form of copy. It also calls handleDirectConnectCase and sets the current sector
     * size before the stack runs. It builds a FileLevelPluginBackupObject through the file-level
     * buildBackupObject overload.
     */
    private PhysicalExtendedCallResultImpl copy(BackupCopyJob job, JobTicket ticket,
        JobCustomStateListener custom, FileLevelBackupState state) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
            "Backup copy job execution for File level\"{0}\"", job.getUuid());
        handleDirectConnectCase(state, ticket);

        if (null == state.getBackupId()) {
            if (null != job.getTargetBackupObject()) {
                state.setBackupId(job.getTargetBackupObject().getIdentifier());
            } else if (job.getCustomTargetBackupUuid() != null) {
                state.setBackupId(job.getCustomTargetBackupUuid());
            } else {
                state.setBackupId(UUID.randomUUID().toString());
            }
        }
        try {
            checkAndSetCurrentBlockSizeIfNeeded(ticket, state);
            // Runs after the block-size check and before the stack, the same order as in the
            // file-level backup.
            setCurrentSectorSizeIfAny(ticket, state);
            copyStack(ticket, state, false).execute(ticket, state);
            custom.report(state.toBytesNoIntermediate());
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl()
                .setBackupObject(buildBackupObject(ticket, state))
                .addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint()))
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new PhysicalExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                "Stopped: {0}", ex.getMessage());
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntermediate());
            }
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new PhysicalExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                "ActionException", ex);
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toBytesNoIntermediate());
                }
            } else {
                custom.report(state.toBytes());
                if (TapeUtils.isRecoverableTapeIssue(ex, state)) {
                    ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                        .setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
                        .setBackupObject(buildBackupObject(ticket, state))
                        .addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint()))
                        .setTotalCopied(state.getStateInfo().getTotalCopied())
                        .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
                    return new PhysicalExtendedCallResultImpl(ex);
                }
            }
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.FAILED)
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new PhysicalExtendedCallResultImpl(ex);
        }
    }

    /**
     * Runs a BareMetalRecoveryJob through bmrStack. Success, stop and critical failure all report
     * null, and only a non-critical failure keeps toBytes. Only the succeeded record carries the
     * copied totals.
     */
    private PhysicalExtendedCallResultImpl recover(BareMetalRecoveryJob job, JobTicket ticket,
        JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
            "Bare Metal Recovery job execution \"{0}\"", job.getUuid());
        BmrState state = BmrState.fromBytes(new BmrState(), job.getCustomState());
        handleDirectConnectCase(state, ticket);
        try {
            // bmrStack may throw ActionException while building; that is caught below like a
            // failing action.
            bmrStack(job, state).execute(ticket, state);
            custom.report(null);
            ticket.getProgress().report(new BmrFinishedJobStateInfoImpl(
                Job.JobState.SUCCEEDED)
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new PhysicalExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                "Stopped: {0}", ex.getMessage());
            custom.report(null);
            ticket.getProgress().report(new BmrFinishedJobStateInfoImpl(
                Job.JobState.STOPPED));
            return new PhysicalExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                "ActionException", ex);
            if (ex.isCritical()) {
                custom.report(null);
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress().report(new BmrFinishedJobStateInfoImpl(
                Job.JobState.FAILED));
            return new PhysicalExtendedCallResultImpl(ex);
        }
    }

    /**
     * Builds the backup object reported after an image backup or copy: one disk entry per
     * non-skipped disk, one NIC entry per NIC state, and exactly one savepoint describing this
     * run.
     */
    private PhysicalPluginBackupObject buildBackupObject(JobTicket ticket, BackupState state) {
        // Sized to every disk in the state, skipped ones included, so the list may keep spare
        // capacity.
        ArrayList<PboDisk> disks = new ArrayList<PboDisk>(state.getCurrentDisksState().size());
        for (DiskState disk : state.getCurrentDisksState().values()) {
            // Skipped disks are left out of the savepoint entirely. Capacity is divided by 1024
            // for setCapacityKb, so a disk capacity of 1073741824 gives 1048576.
            if (false == disk.shouldSkip()) {
                disks.add(new PboDisk()
                    .setIdentifier(disk.getLabel())
                    .setName(disk.getLabel())
                    .setCapacityKb(disk.getCapacity() / 1024));
            }
        }
        // Every NIC state is included, with getMac as identifier and getName as name.
        ArrayList<PboNic> nics = new ArrayList<PboNic>();
        for (NicState nic : state.getNicsState()) {
            nics.add(new PboNic()
                .setIdentifier(nic.getMac())
                .setName(nic.getName()));
        }
        ArrayList<PhysicalPluginSavepoint> savepoint = new ArrayList<PhysicalPluginSavepoint>(1);
        savepoint.add(new PhysicalPluginSavepoint());
        // The memory value is cast to long before the multiply, so large values do not overflow
        // int: 4096 becomes 4294967296, above the int maximum of 2147483647. The created time
        // prefers the stored snapshot time and falls back to the job start date when there is
        // none.
        savepoint.get(0).setBiosGuid(state.getBackupHint().getBiosUuid())
            .setCoreCount(state.getBackupHint().getCpus())
            .setMemorySize(1024 * 1024 * (long) state.getBackupHint().getMemory()) // MB => bytes
            .setOs(state.getBackupHint().getVersion())
            .setUuid(state.getRecoveryPoint())
            .setCreated(((state.getCreatedSnapshotTime() != null) ? state.getCreatedSnapshotTime()
                : ticket.getJob().getJobStartDate()))
            .setType(detectSavepointType(ticket, state))
            .setName(state.getBackupHint().getName())
            .setVirtualDisks(disks)
            .setVirtualNics(nics)
            .setSourceItemMetadata(state.getBackupHint().getMetadata().toByteArray())
            .setConsumedSize(state.getStateInfo().getTotalCopied())
            .setUncompressedSize(state.getStateInfo().getTotalCopiedUncompressed());
        // The UUID set in the chain above is replaced on both branches. When extractUniqueId
        // returns a value, the recovery point is split: the savepoint UUID becomes
        // extractSavepointId's part, and the unique part becomes the internal savepoint
        // identifier. Otherwise the raw recovery point stays the UUID.
        if (null != StringUtils.extractUniqueId(state.getRecoveryPoint())) {
            savepoint.get(0).setUuid(StringUtils.extractSavepointId(state.getRecoveryPoint()));
            savepoint.get(0).setInternalSavepointIdentifier(StringUtils.extractUniqueId(state.getRecoveryPoint()));
        } else {
            savepoint.get(0).setUuid(state.getRecoveryPoint());
        }
        // Links this savepoint to the previous savepoint as the ticket reports it for the target.
        savepoint.get(0).setPreviousSavepointUuid(ticket.getTargetPreviousSavepoint());
        PhysicalPluginBackupObject backup = new PhysicalPluginBackupObject();
        // The backup object is marked VM_BACKUP, carries the state's backup ID, and uses the job
        // start date as last update, not the snapshot time.
        backup.setSavepoints(savepoint)
            .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP)
            .setUuid(state.getBackupId())
            .setLastUpdated(ticket.getJob().getJobStartDate());
        return backup;
    }

    /**
     * File-level counterpart. Sizes on the host are read from the target's transporter over a
     * remote connection. The savepoint type is worked out here instead of by detectSavepointType.
     * The skipped item count comes from getTotalIgnored.
     */
    private FileLevelPluginBackupObject buildBackupObject(JobTicket ticket, FileLevelBackupState state) {
        long folderSizeOnHost = 0;
        long folderSizeOnHostDelta = 0;
        try {
            // Tape targets are not queried, so both sizes stay 0 for them.
            if (false == ticket.isTargetTapeRepository()) {
                PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket,
                    state, ticket.getTargetTransporter(), ticket.getTargetRepository(),
                    state.getBackupId(), state.getRecoveryPoint());
                BackupSessionHandler handler = new BackupSessionHandler(request.getId());
                // Set to 3 connect retries, a retry interval given as 60 * 1000 and 300 * 1000
                // (60000 and 300000), and an idle timeout of 300; the send also receives the
                // ticket's stop token.
                RemoteConnection connection = new RemoteConnection(ticket.getUuid(), handler)
                    .setConnectRetries(3)
                    .setConnectRetryInterval(60 * 1000, 300 * 1000)
                    .setIdleTimeout(300);
                connection.send(ticket.getTargetTransporter(), request, ticket.getStopToken());
                // The handler collects folder hints during send. Each capacity adds to the delta
                // and each full capacity to the total: for folders with capacities 10 and 30 and
                // full capacities 100 and 200, the delta is 40 and the total 300.
                for (String id : handler.getFolders().keySet()) {
                    BackupSessionHandler.FolderHint hint = handler.getFolders().get(id);
                    folderSizeOnHostDelta += hint.getCapacity();
                    folderSizeOnHost += hint.getFullCapacity();
                }
            }
        } catch (ActionException ex) {
            // A failed read is logged and swallowed, so the backup object is still built. The
            // sizes keep whatever had been summed, which is 0 when the request itself failed.
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                "ActionException", ex);
        }

        // Defaults to INCREMENTAL and becomes FULL in any of these cases: the target is neither a
        // stream nor a tape repository, the ticket asks for a full with active backup or with
        // backup merge, or this is a first run with no target backup. A target that is neither
        // stream nor tape therefore always yields FULL. If a check throws ActionException, the
        // empty catch leaves INCREMENTAL.
        RepositoryConstants.SAVEPOINT_TYPE type = RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL;
        try {
            if ((false == ticket.isStreamTargetRepository() && false == ticket.isTargetTapeRepository())
                || ticket.isFullWithActiveBackup() || ticket.isFullWithBackupMerge()
                || (state.isFirstRun() && null == ticket.getTargetBackup()))
                type = RepositoryConstants.SAVEPOINT_TYPE.FULL;
        } catch (ActionException ex) { }

        ArrayList<FileLevelPluginSavepoint> savepoint = new ArrayList<FileLevelPluginSavepoint>(1);
        FileLevelPluginSavepoint sp = new FileLevelPluginSavepoint();
        sp.setUuid(state.getRecoveryPoint())
            .setCreated(ticket.getJob().getJobStartDate())
            .setType(type).setName(state.getBackupHint().getName())
            .setSourceItemMetadata(state.getBackupHint().getMetadata().toByteArray());
        // Both sizes come from the folder sums above, and both are 0 for a tape target.
        sp.setSourcesSize(folderSizeOnHost).setSourcesSizeDelta(folderSizeOnHostDelta);
        sp.setOs(state.getBackupHint().getVersion());
        // The recovery point is split into savepoint UUID and internal identifier in the same way
        // as in the image-backup overload.
        if (null != StringUtils.extractUniqueId(state.getRecoveryPoint())) {
            sp.setUuid(StringUtils.extractSavepointId(state.getRecoveryPoint()));
            sp.setInternalSavepointIdentifier(StringUtils.extractUniqueId(state.getRecoveryPoint()));
        } else {
            sp.setUuid(state.getRecoveryPoint());
        }
        sp.setPreviousSavepointUuid(ticket.getTargetPreviousSavepoint());
        savepoint.add(sp);
        FileLevelPluginBackupObject backup = new FileLevelPluginBackupObject();
        // getTotalIgnored from the state's info becomes the skipped item count. The source type is
        // FILE_LEVEL, which is what execute and close test on a copy job to pick the file-level
        // state.
        backup.setSavepoints(savepoint)
            .setSkippedItemCount(state.getStateInfo().getTotalIgnored())
            .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.FILE_LEVEL)
            .setUuid(state.getBackupId())
            .setLastUpdated(ticket.getJob().getJobStartDate());
        return backup;
    }

    /**
     * Builds the image-backup stack in a fixed order. VerifyRepositoryAction gets the target
     * repository with true, whereas each recovery stack passes a source repository with false.
     * RestoreBackupStateAction is added only on a first run into an existing target backup object.
     * close decodes the same bytes, so it takes the same branch and builds an identical stack.
     */
    private ExecutionStack backupStack(PhysicalBackupJob job, BackupState state) {
        ExecutionStack stack = new ExecutionStack();
        stack.addAction(new VerifyRepositoryAction(job.getTargetBackupRepository(), true));
        if (state.isFirstRun() && null != job.getTargetBackupObject()) {
            stack.addAction(new RestoreBackupStateAction());
        }
        stack
            .addAction(new SummarizeBackupAction())
            .addAction(new SnapshotSourceAction())
            .addAction(new SynchronizeDisksAction())
            .addAction(new CommitBackupAction());
        return stack;
    }

    /**
     * Runs a PhysicalToVmwareBootJob in one of two modes: with isDestroy it only runs the stack's
     * cleanup, otherwise it runs the stack. A successful normal run keeps toBytesNoIntermediate
     * instead of null, so its state outlives the job, unlike in the other recovery handlers. A
     * destroy run reports null state and a null recovered VM.
     */
    private PhysicalExtendedCallResultImpl vmwareFlashBoot(PhysicalToVmwareBootJob job, JobTicket ticket,
        JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
            "Flash boot job execution \"{0}\"", job.getUuid());
        PhysicalToVmwareFlashBootState state = PhysicalToVmwareFlashBootState.fromBytes(
            new PhysicalToVmwareFlashBootState(), job.getCustomState());
        handleDirectConnectCase(state, ticket);
        try {
            ExecutionStack stack = vmwareFlashBootStack(job);
            if (job.isDestroy()) {
                // Moving the step to lastStep before cleanup makes cleanup start from the end of
                // the stack, whatever step the stored state held.
                state.setStep(stack.lastStep());
                stack.cleanup(ticket, state);
                custom.report(null);
                ticket.getProgress().report(new BackupRecoveryToVmwareFinishedJobStateInfoImpl(
                    Job.JobState.SUCCEEDED).setRecoveredVm(null));
            } else {
                stack.execute(ticket, state);
                custom.report(state.toBytesNoIntermediate());
                ticket.getProgress().report(new BackupRecoveryToVmwareFinishedJobStateInfoImpl(
                    Job.JobState.SUCCEEDED).setRecoveredVm(state.getRecoveredVmMor()));
            }
            return new PhysicalExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                "Stopped: {0}", ex.getMessage());
            custom.report(null);
            ticket.getProgress().report(new BackupRecoveryToVmwareFinishedJobStateInfoImpl(
                Job.JobState.STOPPED));
            return new PhysicalExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                "ActionException", ex);
            if (ex.isCritical()) {
                custom.report(null);
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress().report(new BackupRecoveryToVmwareFinishedJobStateInfoImpl(
                Job.JobState.FAILED));
            return new PhysicalExtendedCallResultImpl(ex);
        }
    }

    /**
     * Actions are added before the isFreeEsx check, so for such a host the partly built stack is
     * dropped and the NOT_SUPPORTED ActionException reaches the caller. vmwareFlashBoot turns it
     * into a failed result, and close logs it and skips cleanup.
     */
    private ExecutionStack vmwareFlashBootStack(PhysicalToVmwareBootJob job) throws ActionException {
        ExecutionStack stack = new ExecutionStack();
        stack.addAction(new VerifyRepositoryAction(job.getSourceBackupRepository(), false));
        // With a proxy transporter, PrepareTargetsAction gets false and ProxyVmwareTargetsAction
        // follows it. Without one, it gets true and no proxy action is added, so that stack has
        // one action fewer.
        if (null != job.getProxyTransporter()) {
            stack.addAction(new PrepareTargetsAction(false)).addAction(new ProxyVmwareTargetsAction());
        } else {
            stack.addAction(new PrepareTargetsAction(true));
        }
        if (job.getTargetHostInfo().isFreeEsx()) {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Free Esx is not supported");
        }
        stack.addAction(new PrepareVmwareHostAction())
            .addAction(new RecoverVmwareVmAction())
            .addAction(new PowerOnVmwareVmAction());
        return stack;
    }

    /**
     * Builds the non-tape recovery stack: verify the source repository, recover the VM, recover
     * its disks, and power it on only when isPowerVmOn is set.
     */
    private ExecutionStack vmwareBackupRecoveryStack(PhysicalToVmwareBackupRecoveryJob job) throws ActionException {
        ExecutionStack stack = new ExecutionStack();
        stack.addAction(new VerifyRepositoryAction(job.getSourceBackupRepository(), false));
        // The check runs after only the repository action has been added, so no recovery action is
        // ever built for an isFreeEsx host.
        if (job.getTargetHostInfo().isFreeEsx()) {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Free Esx is not supported");
        }
        // The fully qualified name selects RecoverVmwareVmAction from physical.backup.execution,
        // not the one from physical.backup.flash that is imported for the flash-boot stack.
        stack.addAction(new com.ralvidex.nbr.controller.physical.backup.execution.RecoverVmwareVmAction())
            .addAction(new RecoverVmwareDisksAction());
        if (job.isPowerVmOn()) {
            stack.addAction(new PowerOnVmwareVmAction());
        }
        return stack;
    }

    /**
     * Builds the tape recovery stack and, on a normal run, may move the state's step back. The
     * cleanup flag only switches that step change off, which lets close run cleanup against the
     * stored step unchanged.
     */
    private ExecutionStack vmwareTapeBackupRecoveryStack(PhysicalToVmwareTapeBackupRecoveryJob job,
        JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state, boolean cleanup)
        throws ActionException {
        ExecutionStack stack = new ExecutionStack();
        // With isNextSavepoint set, the repository check is left out, so the stack starts at
        // TapeRecoverVmwareVmAction.
        if (!job.isNextSavepoint()) {
            stack.addAction(new VerifyRepositoryAction(job.getSourceBackupDataStorage(), false));
        }
        if (job.getTargetHostInfo().isFreeEsx()) {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Free Esx is not supported");
        }

        stack.addAction(new TapeRecoverVmwareVmAction());
        // The condition reduces to isSingleRecoveryPoint or not a first run. So a multi-point
        // job's first run adds only the VM action, plus power-on if it is also the last point.
        // Cartridge preparation, disk recovery and seal validation are added on later runs and on
        // single-point jobs.
        if (job.isSingleRecoveryPoint() || (!job.isSingleRecoveryPoint() && !state.isFirstRun())) {
            stack.addAction(new PrepareCartridgesAction());
            stack.addAction(new TapeRecoverVmwareDisksAction());
            stack.addAction(new ValidateSourceSealCartridgeAction());
        }
        // Power-on is added only for the last recovery point, the same case in which the handler
        // reports null state on success.
        if (job.isLastRecoveryPoint()) {
            stack.addAction(new PowerOnVmwareVmAction());
        }

        // The cast requires the passed state to be a
        // com.ralvidex.nbr.controller.backup.state.BackupState. Both callers pass a
        // RecoveryToVmwareState, and the cast happens even when the step check below does not
        // apply.
        com.ralvidex.nbr.controller.backup.state.BackupState backupState =
            (com.ralvidex.nbr.controller.backup.state.BackupState) state;
        // The step moves back only when all of these hold: this is a normal run, the stored step
        // has reached dataTransferStep, the source is a tape repository, and a stored cartridge
        // UUID differs from the ticket's. With no stored cartridge, nothing changes.
        if (false == cleanup && state.getStep() >= stack.dataTransferStep()) {
            if (ticket.isSourceTapeRepository()) {
                // Repeat the data transfer step when the source cartridge has changed
                if (null != backupState.getSourceCartridgeUuid() &&
                    false == ticket.getSourceCartridgeUuid().equals(backupState.getSourceCartridgeUuid())) {
                    // Sets the step one below the transfer step: with dataTransferStep 4 and a
                    // stored step of 5, the state continues from step 3.
                    state.setStep(stack.dataTransferStep() - 1);
                }
            }
        }
        return stack;
    }

    /**
     * Always the same three actions in this order, so execute and close build identical stacks for
     * a bare-metal recovery.
     */
    private ExecutionStack bmrStack(BareMetalRecoveryJob job, BmrState state) throws ActionException {
        return new ExecutionStack()
            .addAction(new VerifyRepositoryAction(job.getSourceBackupRepository(), false))
            .addAction(new PrepareRecoverStateAction())
            .addAction(new RecoverDisksAction());
    }

    /**
     * Ends a job by rebuilding its stack from the stored custom state and running the stack's
     * cleanup instead of its actions. Backup and copy jobs report their state again: null after a
     * first run, toBytesNoIntermediate otherwise. The non-tape, tape and bare-metal recovery
     * branches report null, and the flash-boot branch reports no state. Any branch that completes
     * normally returns a plain CallResultImpl.
     */
    public CallResult close(CloseJobRequest request) throws GenericException {
        PhysicalJobTicket ticket = null;
        try {
            // No log prefix is set here, and the ticket gets no progress or custom-state listener,
            // unlike in execute.
            SetupPlugin();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                "Close \"{0}\"", request.getJob().getUuid());
            ticket = new PhysicalJobTicket((StatefulJob) request.getJob(), request.getStopListener());
            ticket.withVolatileObjectListener(request.getJobVolatileObjectListener())
                .withEventListener(request.getJobEventListener());
            ticket.withTransporterService(getTransporterService());
            if (request.getJob() instanceof PhysicalBackupJob) {
                PhysicalBackupJob backup = (PhysicalBackupJob) request.getJob();
                BackupState state = BackupState.fromBytes(new BackupState(), backup.getCustomState());
                // backupStack reads the same decoded state as in execute, so it includes
                // RestoreBackupStateAction exactly when execute did.
                backupStack(backup, state).cleanup(ticket, state);
                if (state.isFirstRun()) {
                    request.getCustomStateListener().report(null);
                } else {
                    request.getCustomStateListener().report(state.toBytesNoIntermediate());
                }
            } else if (request.getJob() instanceof BackupCopyJob) {
                BackupCopyJob copy = (BackupCopyJob) request.getJob();
                ExecutionState state = null;
                if (AbstractPluginBackupObject.SOURCE_TYPE.FILE_LEVEL.equals(copy.getSourceType())) {
                    state = FileLevelBackupState.fromBytes(new FileLevelBackupState(), copy.getCustomState());
                } else {
                    state = BackupState.fromBytes(new BackupState(), copy.getCustomState());
                }
                try {
                    // copyStack is built with cleanup true. If building throws ActionException,
                    // the error is logged as an invalid job argument, no cleanup runs, and the
                    // state is still reported below.
                    copyStack(ticket, state, true).cleanup(ticket, state);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                        "Invalid job argument");
                }
                if (state.isFirstRun()) {
                    request.getCustomStateListener().report(null);
                } else {
                    request.getCustomStateListener().report(state.toBytesNoIntermediate());
                }
            } else if (request.getJob() instanceof PhysicalToVmwareBootJob) {
                PhysicalToVmwareBootJob boot = (PhysicalToVmwareBootJob) request.getJob();
                PhysicalToVmwareFlashBootState state = PhysicalToVmwareFlashBootState.fromBytes(
                    new PhysicalToVmwareFlashBootState(), boot.getCustomState());
                try {
                    // Stack building throws for an isFreeEsx host, so for such a job cleanup is
                    // skipped and only the error is logged. Unlike the destroy path of
                    // vmwareFlashBoot, the step is not moved to lastStep first.
                    vmwareFlashBootStack(boot).cleanup(ticket, state);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                }
            } else if (request.getJob() instanceof PhysicalToVmwareBackupRecoveryJob) {
                PhysicalToVmwareBackupRecoveryJob recoveryJob = (PhysicalToVmwareBackupRecoveryJob) request.getJob();
                RecoveryToVmwareState state = RecoveryToVmwareState.fromBytes(
                    new RecoveryToVmwareState(), recoveryJob.getCustomState());
                try {
                    vmwareBackupRecoveryStack(recoveryJob).cleanup(ticket, state);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                }
                // The recovery state is cleared whether or not cleanup ran.
                request.getCustomStateListener().report(null);
            } else if (request.getJob() instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
                PhysicalToVmwareTapeBackupRecoveryJob recoveryJob =
                    (PhysicalToVmwareTapeBackupRecoveryJob) request.getJob();
                RecoveryToVmwareState state = RecoveryToVmwareState.fromTapeBackupBytes(
                    new RecoveryToVmwareState(), recoveryJob.getCustomState());
                try {
                    // cleanup is passed as true, so the stored step is not moved back before
                    // cleanup.
                    vmwareTapeBackupRecoveryStack(recoveryJob, ticket, state, true).cleanup(ticket, state);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                }
                // As in the non-tape branch, the state is cleared even when building the stack
                // failed.
                request.getCustomStateListener().report(null);
            } else if (request.getJob() instanceof BareMetalRecoveryJob) {
                BareMetalRecoveryJob recoveryJob = (BareMetalRecoveryJob) request.getJob();
                BmrState state = BmrState.fromBytes(new BmrState(), recoveryJob.getCustomState());
                try {
                    bmrStack(recoveryJob, state).cleanup(ticket, state);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                }
                request.getCustomStateListener().report(null);
            } else if (request.getJob() instanceof FileLevelBackupJob) {
                FileLevelBackupJob backup = (FileLevelBackupJob) request.getJob();
                FileLevelBackupState state = FileLevelBackupState.fromBytes(new FileLevelBackupState(),
                    backup.getCustomState());
                backupStack(backup, state).cleanup(ticket, state);
                if (state.isFirstRun()) {
                    request.getCustomStateListener().report(null);
                } else {
                    request.getCustomStateListener().report(state.toBytesNoIntermediate());
                }
            } else {
                // An unknown job type is logged and still answered with a normal CallResultImpl.
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                    "Invalid job argument");
            }
        } finally {
            if (null != ticket) {
                ticket.cleanup();
            }
            CleanupPlugin();
        }
        return new CallResultImpl();
    }

    /**
     * Handles stored state of a backup, file-level backup or backup copy without a ticket. The
     * custom state is decoded into the matching state class and passed to the inherited
     * cleanupState. Any other job type decodes nothing, so cleanupState is not called and a normal
     * result is returned.
     */
    public CallResult cleanup(CleanupJobRequest request) throws GenericException {
        try {
            SetupPlugin();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                "State cleanup");
            com.ralvidex.nbr.controller.state.ExecutionState<?> state = null;
            switch (request.getJobType()) {
                case FILE_LEVEL:
                    // A FileLevelBackupState instance is handed to BackupState.fromBytes here,
                    // just as the copy branch below does for file-level sources.
                    state = BackupState.fromBytes(new FileLevelBackupState(), request.getCustomState());
                    break;
                case BACKUP:
                    state = BackupState.fromBytes(new BackupState(), request.getCustomState());
                    break;
                case BACKUP_COPY:
                    // A copy's source type picks the state class, as in execute and close.
                    if (AbstractPluginBackupObject.SOURCE_TYPE.FILE_LEVEL.equals(request.getSourceType())) {
                        state = BackupState.fromBytes(new FileLevelBackupState(), request.getCustomState());
                    } else {
                        state = BackupState.fromBytes(new BackupState(), request.getCustomState());
                    }
                    break;
                default:
                    break;
            }
            // Reached with null for job types the switch does not decode.
            if (null != state) {
                cleanupState(state);
            }
        } finally {
            CleanupPlugin();
        }
        return new CallResultImpl();
    }

    /**
     * Returns a new TransporterServiceImpl on every call; execute and close each take one for
     * their ticket.
     */
    @Override
    public TransporterService getTransporterService() {
        TransporterServiceImpl plugin = new TransporterServiceImpl();
        plugin.setLogService(logService)
            .setProductMetadataService(metadataService)
            .setLocalizationService(localizationService)
            .setJvmArgumentsProvider(jvmArgumentsProvider)
            .setSettingsService(settingsService);
        return plugin;
    }

    @Override
    public RepositoryService getBackupRepositoryService() {
        RepositoryServiceImpl plugin = new RepositoryServiceImpl();
        plugin.setLogService(logService)
            .setProductMetadataService(metadataService)
            .setLocalizationService(localizationService)
            .setJvmArgumentsProvider(jvmArgumentsProvider)
            .setSettingsService(settingsService);
        return plugin;
    }

    @Override
    public ExportBackupService getExportBackupService() {
        ExportServiceImpl plugin = new ExportServiceImpl();
        plugin.setLogService(logService)
            .setProductMetadataService(metadataService)
            .setLocalizationService(localizationService)
            .setJvmArgumentsProvider(jvmArgumentsProvider)
            .setSettingsService(settingsService);
        return plugin;
    }

    @Override
    public TapeService getTapeService() {
        TapeServiceImpl plugin = new TapeServiceImpl();
        plugin.setLogService(logService)
            .setProductMetadataService(metadataService)
            .setLocalizationService(localizationService)
            .setJvmArgumentsProvider(jvmArgumentsProvider)
            .setSettingsService(settingsService);
        return plugin;
    }

    @Override
    public JobService getJobService() {
        return this;
    }

    /**
     * Removes one volatile object from a transporter host. Only VOLUME_SNAPSHOT is handled; any
     * other type throws IllegalArgumentException, which is not wrapped. An ActionException from
     * the deletion becomes a GenericException.
     */
    @Override
    public void remove(RemoveVolatileObjectRequest request) throws GenericException {
        SetupPlugin();
        try {
            // The endpoint info must be a PhysicalTransporterHostInfo and the object type a
            // Constants.TYPE; otherwise the casts throw ClassCastException, and CleanupPlugin
            // still runs.
            PhysicalTransporterHostInfo transporterHostInfo =
                (PhysicalTransporterHostInfo) request.getEndpointInfo();
            switch ((Constants.TYPE) request.getObjectType()) {
                case VOLUME_SNAPSHOT: {
                    // The parent identifier becomes the volume ID, and the object identifier
                    // serves as both snapshot path and snapshot ID.
                    PrimaryProtocol.VolumeHint snapshot = PrimaryProtocol.VolumeHint.newBuilder()
                        .setId(request.getParentIdentifier())
                        .setSnapshotPath(request.getObjectIdentifier())
                        .setSnapshotId(request.getObjectIdentifier()).build();
                    List<PrimaryProtocol.VolumeHint> unDeletedSnapshots =
                        VolumeSnapshot.delete(transporterHostInfo, Arrays.asList(snapshot), null);
                    // delete returns the snapshots it could not remove. Exactly one was passed, so
                    // a list of size one means nothing was deleted.
                    if (unDeletedSnapshots.size() == 1) {
                        throw new GenericException("No snapshot was deleted");
                    }
                    break;
                }
                default:
                    throw new IllegalArgumentException();
            }
        } catch (ActionException ex) {
            throw new GenericException("Failed", ex);
        } finally {
            CleanupPlugin();
        }
    }

    /**
     * Runs a FileLevelBackupJob with the same rules for kept state as the image backup. Its backup
     * ID comes from the state, else the target backup object's identifier, else a random UUID.
     * Success and stop records use FileLevelBackupFinishedJobStateInfoImpl, and a non-critical
     * failure keeps toBytes.
     */
    private ExtendedCallResultImpl backup(FileLevelBackupJob job, PhysicalJobTicket ticket,
        JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
            "File Level Backup job execution \"{0}\"", job.getUuid());
        FileLevelBackupState state = FileLevelBackupState.fromBytes(new FileLevelBackupState(), job.getCustomState());
        handleDirectConnectCase(state, ticket);
        if (null == state.getBackupId()) {
            if (null != job.getTargetBackupObject()) {
                state.setBackupId(job.getTargetBackupObject().getIdentifier());
            } else {
                state.setBackupId(UUID.randomUUID().toString());
            }
        }
        try {
            checkAndSetCurrentBlockSizeIfNeeded(ticket, state);
            // The sector size is set after the block size and before the stack runs, as in the
            // file-level copy.
            setCurrentSectorSizeIfAny(ticket, state);
            // The FileLevelBackupJob overload of backupStack is chosen by the argument types, so
            // this stack uses the file-level actions.
            backupStack(job, state).execute(ticket, state);
            custom.report(state.toBytesNoIntermediate());
            ticket.getProgress().report(new FileLevelBackupFinishedJobStateInfoImpl()
                .setBackupObject(buildBackupObject(ticket, state))
                .addSavepoint(state.getRecoveryPoint())
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new ExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                "Stopped: {0}", ex.getMessage());
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntermediate());
            }
            ticket.getProgress().report(new FileLevelBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new PhysicalExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                "ActionException", ex);
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toBytesNoIntermediate());
                }
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress().report(new FileLevelBackupFinishedJobStateInfoImpl(Job.JobState.FAILED)
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new PhysicalExtendedCallResultImpl(ex);
        }
    }

    /**
     * Same layout as the image-backup stack, but with file-level actions.
     * RestoreFileLevelBackupStateAction is added only on a first run into an existing target
     * object. CreateFileLevelSkippedItemReportAction is placed after CommitBackupAction as the
     * last action.
     */
    private ExecutionStack backupStack(FileLevelBackupJob job, FileLevelBackupState state) {
        ExecutionStack stack = new ExecutionStack();
        stack.addAction(new VerifyRepositoryAction(job.getTargetBackupRepository(), true));
        if (state.isFirstRun() && null != job.getTargetBackupObject()) {
            stack.addAction(new RestoreFileLevelBackupStateAction());
        }
        stack
            .addAction(new SummarizeFileLevelBackupAction())
            .addAction(new SnapshotFileLevelSourceAction())
            .addAction(new SynchronizeFileLevelFoldersAction())
            .addAction(new CommitBackupAction())
            .addAction(new CreateFileLevelSkippedItemReportAction());
        return stack;
    }
}
