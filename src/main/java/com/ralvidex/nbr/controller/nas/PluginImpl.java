/*
 * Runs network-share backup jobs and backup copy jobs, and serves the repository, export, tape and
 * transporter services. A job's persisted custom state is decoded into a BackupState, and an
 * ordered action stack runs against it with a NasJobTicket. Afterwards the updated state goes back
 * through the custom state listener, and a finished-job report with the new backup object goes to
 * the progress listener. close() rebuilds the same stacks from the stored state to undo partial
 * work, and cleanup() drops state left by earlier runs. Every job entry point calls SetupPlugin
 * first and CleanupPlugin in a finally block, so the two always run as a pair.
 */
package com.ralvidex.nbr.controller.nas;

import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.nas.job.backup.NasBackupJob;
import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.company.product.api.plugin.plugins.nas.model.NasPluginSavepoint;
import com.company.product.api.plugin.plugins.nas.plugin.NasPlugin;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.ralvidex.nbr.controller.PluginBase;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.TransporterServiceImpl;
import com.ralvidex.nbr.controller.backup.BackupCopyFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.backup.ExportServiceImpl;
import com.ralvidex.nbr.controller.backup.RepositoryServiceImpl;
import com.ralvidex.nbr.controller.backup.execution.CommitBackupAction;
import com.ralvidex.nbr.controller.backup.execution.VerifyRepositoryAction;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ExecutionStack;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.CallResultImpl;
import com.ralvidex.nbr.controller.job.ExtendedCallResultImpl;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nas.backup.FileShareBackupFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.nas.backup.execution.CreateSkippedItemReportAction;
import com.ralvidex.nbr.controller.nas.backup.execution.RestoreBackupStateAction;
import com.ralvidex.nbr.controller.nas.backup.execution.SummarizeBackupAction;
import com.ralvidex.nbr.controller.nas.backup.execution.SynchronizeFoldersAction;
import com.ralvidex.nbr.controller.nas.backup.state.BackupState;
import com.ralvidex.nbr.controller.nas.job.NasExtendedCallResultImpl;
import com.ralvidex.nbr.controller.nas.job.NasJobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.TapeServiceImpl;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Plugin entry class: getJobService returns this instance, so execute, close and cleanup are
 * reached through the same object that hands out the other services.
 */
public class PluginImpl extends PluginBase implements NasPlugin, UniversalPlugin, JobService, SupportsVolatileObjectProcessing {

    @Override
    protected String getLogName() {
        return "ControllerNas";
    }

    /**
     * Builds a ticket carrying the request's stop, progress, volatile-object and event listeners
     * plus a fresh transporter service, then dispatches on the job's runtime type. Only a
     * GenericException is caught here; any other exception propagates with result still null, so
     * the finally block posts no event but still runs CleanupPlugin.
     */
    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        NasJobTicket ticket = null;
        ExtendedCallResultImpl result = null;
        try {
            SetupPlugin();
            // The cast assumes every job handed to this plugin is a StatefulJob, since its custom
            // state is what backup and copy resume from.
            ticket = new NasJobTicket(((StatefulJob) request.getJob()), request.getJobStopListener());
            ticket.withProgressListener(request.getJobProgressListener());
            ticket.withVolatileObjectListener(request.getJobVolatileObjectListener());
            ticket.withEventListener(request.getJobEventListener());
            ticket.withTransporterService(getTransporterService());

            // NasBackupJob is checked before BackupCopyJob, and any other job type is logged and
            // answered with a failed result without running any action.
            if (request.getJob() instanceof NasBackupJob) {
                NasBackupJob nasJob = ((NasBackupJob) request.getJob());
                result = backup(nasJob, ticket, request.getCustomStateListener());
            } else if (request.getJob() instanceof BackupCopyJob) {
                result = copy(((BackupCopyJob) request.getJob()), ticket, request.getCustomStateListener());
            } else {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
                result = new ExtendedCallResultImpl(false);
            }

        } catch (GenericException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,  "Invalid job state", ex);
            result = new ExtendedCallResultImpl(false);
            // Returning inside the catch still runs the finally block, so the failure result's
            // event, if it has one, is posted before the method exits.
            return result;
        } finally {
            // The event is posted from finally so it goes out whichever branch produced the
            // result, and only when the result actually carries one.
            if(null != result && null != result.getEvent()) {
                request.getJobEventListener().post(result.getEvent());
            }
            CleanupPlugin();
        }
        return result;
    }

    /**
     * Resumes or starts a backup from the job's stored custom state and reports one of three
     * outcomes: success, stopped or failed. Each outcome writes the custom state before the
     * progress report, so the persisted state matches what the report describes.
     */
    private ExtendedCallResultImpl backup(NasBackupJob job, NasJobTicket ticket, JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,  "Backup job execution \"{0}\"", job.getUuid());
        BackupState state = BackupState.fromBytes(new BackupState(), job.getCustomState());
        // A stored backup id wins, so a resumed run keeps writing to the same backup. Otherwise
        // the id of an existing target backup object is reused. If neither exists, a random UUID
        // starts a new backup.
        if (null == state.getBackupId()) {
            if (null != job.getTargetBackupObject()) {
                state.setBackupId(job.getTargetBackupObject().getIdentifier());
            } else {
                state.setBackupId(UUID.randomUUID().toString());
            }
        }

        try {
            // The block size is settled before the stack runs, because buildBackupObject later
            // copies state.getCurrentBlockSize() into the savepoint.
            checkAndSetCurrentBlockSizeIfNeeded(ticket, state);
            backupStack(job, state).execute(ticket, state);
            // On success the state is persisted without intermediate data, and the savepoint id in
            // the report is the one extracted from the recovery point.
            custom.report(state.toBytesNoIntemediate());
            ticket.getProgress().report(new FileShareBackupFinishedJobStateInfoImpl()
                    .setBackupObject(buildBackupObject(ticket, state))
                    .addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint()))
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
            );
            return new ExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,  "Stopped: {0}", ex.getMessage());
            // A stop during the first run clears the persisted state by reporting null, so nothing
            // half-built is kept. Later runs keep their state minus intermediate data.
            if (state.isFirstRun())
                custom.report(null);
            else
                custom.report(state.toBytesNoIntemediate());
            ticket.getProgress().report(new FileShareBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                            .setTotalCopied(state.getStateInfo().getTotalCopied())
                            .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
            );
            return new NasExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,  "ActionException", ex);
            // A critical failure is handled like a stop. A non-critical one persists the full
            // state, intermediate data included, and is the only path in this method that keeps
            // it.
            if(ex.isCritical()) {
                if(state.isFirstRun())
                    custom.report(null);
                else
                    custom.report(state.toBytesNoIntemediate());
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress().report(new FileShareBackupFinishedJobStateInfoImpl(Job.JobState.FAILED)
                            .setTotalCopied(state.getStateInfo().getTotalCopied())
                            .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
            );
            return new NasExtendedCallResultImpl(ex);
        }
    }

    /**
     * Same flow as backup, but it runs the copy stack with its final argument false (close passes
     * true for cleanup) and skips the block-size check. It also adds one extra outcome for tape
     * problems.
     */
    private NasExtendedCallResultImpl copy(BackupCopyJob job, JobTicket ticket, JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,  "Backup copy job execution \"{0}\"", job.getUuid());
        BackupState state = BackupState.fromBytes(new BackupState(), job.getCustomState());
        // Backup id selection matches backup(): the stored id first, then the target backup
        // object's identifier, then a new random UUID.
        if (null == state.getBackupId()) {
            if (null != job.getTargetBackupObject()) {
                state.setBackupId(job.getTargetBackupObject().getIdentifier());
            } else {
                state.setBackupId(UUID.randomUUID().toString());
            }
        }
        try {
            copyStack(ticket, state, false).execute(ticket, state);
            custom.report(state.toBytesNoIntemediate());
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl()
                            .setBackupObject(buildBackupObject(ticket, state))
                            .addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint()))
                            .setTotalCopied(state.getStateInfo().getTotalCopied())
                            .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
            );
            return new NasExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,  "Stopped: {0}", ex.getMessage());
            if (state.isFirstRun())
                custom.report(null);
            else
                custom.report(state.toBytesNoIntemediate());
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                            .setTotalCopied(state.getStateInfo().getTotalCopied())
                            .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
            );
            return new NasExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,  "ActionException", ex);
            if(ex.isCritical()) {
                if(state.isFirstRun())
                    custom.report(null);
                else
                    custom.report(state.toBytesNoIntemediate());
            } else {
                custom.report(state.toBytes());

                // For a non-critical failure judged a recoverable tape issue, the job is reported
                // as SUCCEEDED with the backup object and savepoint. The savepoint is flagged
                // incomplete only when the issue was caused by crossing tapes. The returned call
                // result still carries the exception.
                if (TapeUtils.isRecoverableTapeIssue(ex, state)) {
                    ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                                    .setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
                                    .setBackupObject(buildBackupObject(ticket, state))
                                    .addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint()))
                                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                    );
                    return new NasExtendedCallResultImpl(ex);
                }
            }

            // Reached for critical failures and for non-critical ones that are not recoverable
            // tape issues. Only totals are reported, with no backup object.
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.FAILED)
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
            );
            return new NasExtendedCallResultImpl(ex);
        }
    }
        
    /**
     * Asks the target transporter for the backup's folder sizes, then builds a backup object
     * holding exactly one savepoint for the current recovery point.
     */
    private NasPluginBackupObject buildBackupObject(JobTicket ticket, BackupState state) {
        long folderSizeOnHost = 0;
        long folderSizeOnHostDelta = 0;

        try {
            // The request is built for the target transporter and repository with the state's
            // backup id and recovery point. The handler collects the folder hints returned over
            // the connection.
            PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket, state, ticket.getTargetTransporter(), ticket.getTargetRepository(), state.getBackupId(), state.getRecoveryPoint());
            BackupSessionHandler handler = new BackupSessionHandler(request.getId());
            // Connection settings pass 3 connect retries, retry interval values 60_000 and
            // 300_000, and an idle timeout of 300. The stop token lets a job stop interrupt the
            // call.
            new RemoteConnection(ticket.getUuid(), handler)
                    .setConnectRetries(3)
                    .setConnectRetryInterval(60_000, 300_000)
                    .setIdleTimeout(300)
                    .send(ticket.getTargetTransporter(), request, ticket.getStopToken());
            // Each folder hint adds its capacity to the delta and its full capacity to the host
            // size. For example, folders with capacity 10 and 4 and full capacity 100 and 50 give
            // a delta of 14 and a size of 150.
            for (String id : handler.getFolders().keySet()) {
                BackupSessionHandler.FolderHint hint = handler.getFolders().get(id);
                folderSizeOnHostDelta += hint.getCapacity();
                folderSizeOnHost += hint.getFullCapacity();
            }
        } catch (ActionException ex) {
            // Sizes stay zero when the backup request fails
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,  "ActionException", ex);
        }
        ArrayList<NasPluginSavepoint> savepoint = new ArrayList<>(1);
        NasPluginSavepoint sp = new NasPluginSavepoint();
        savepoint.add(sp);
        // The uuid set here is always replaced by one of the two branches below. Creation time is
        // the job start date, and name and metadata come from the state's backup hint.
        sp.setUuid(state.getRecoveryPoint())
                .setCreated(ticket.getJob().getJobStartDate())
                .setType(detectSavepointType(ticket, state))
                .setName(state.getBackupHint().getName())
                .setSourceItemMetadata(state.getBackupHint().getMetadata().toByteArray());
        sp.setSourcesSize(folderSizeOnHost)
                .setSourcesSizeDelta(folderSizeOnHostDelta)
                .setBlockSize(state.getCurrentBlockSize());
        // A recovery point with an embedded unique id is split: the savepoint id becomes the uuid
        // and the unique id becomes the internal identifier. Otherwise the whole recovery point
        // string is the uuid.
        if (null != StringUtils.extractUniqueId(state.getRecoveryPoint())) {
            sp.setUuid(StringUtils.extractSavepointId(state.getRecoveryPoint()));
            sp.setInternalSavepointIdentifier(StringUtils.extractUniqueId(state.getRecoveryPoint()));
        } else {
            sp.setUuid(state.getRecoveryPoint());
        }
        NasPluginBackupObject backup = new NasPluginBackupObject();
        // The skipped item count comes from the state's total ignored items. The backup's uuid is
        // the backup id chosen in backup() or copy(), so repeated runs update the same object.
        backup
                .setSavepoints(savepoint)
                .setSkippedItemCount(state.getStateInfo().getTotalIgnored())
                .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP)
                .setUuid(state.getBackupId())
                .setLastUpdated(ticket.getJob().getJobStartDate());
        return backup;
    }

    /**
     * Order matters: the repository is verified first, stored state is restored before anything is
     * summarized, folders are synchronized before the commit, and the skipped item report comes
     * last.
     */
    private ExecutionStack backupStack(NasBackupJob job, BackupState state) {
        ExecutionStack stack = new ExecutionStack();

        stack.addAction(new VerifyRepositoryAction(job.getTargetBackupRepository(), true));

        // Restoring state is added only on a first run into an existing backup object. Because
        // close() rebuilds this stack from stored state, the same condition decides whether the
        // restore step is cleaned up there.
        if (state.isFirstRun() && null != job.getTargetBackupObject())
            stack.addAction(new RestoreBackupStateAction());

        stack.addAction(new SummarizeBackupAction());
        stack.addAction(new SynchronizeFoldersAction());

        stack.addAction(new CommitBackupAction());
        stack.addAction(new CreateSkippedItemReportAction());

        return stack;
    }

    /**
     * Undoes unfinished work by running cleanup on the stack rebuilt from the job's stored state,
     * then persists the state exactly as a stop would. It always returns a plain success result,
     * even for an unknown job type.
     */
    @Override
    public CallResult close(CloseJobRequest request) throws GenericException {
        NasJobTicket ticket = null;
        try {
            SetupPlugin();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,  "Close \"{0}\"", request.getJob().getUuid());
            ticket = new NasJobTicket(((StatefulJob) request.getJob()), request.getStopListener());
            ticket.withVolatileObjectListener(request.getJobVolatileObjectListener())
                    .withEventListener(request.getJobEventListener());
            ticket.withTransporterService(getTransporterService());
            if (request.getJob() instanceof NasBackupJob) {
                NasBackupJob backup = ((NasBackupJob)request.getJob());
                // The state is decoded from the stored custom state, so the rebuilt stack's
                // cleanup sees what the last execution persisted.
                BackupState state = BackupState.fromBytes(new BackupState(), backup.getCustomState());
                backupStack(backup, state).cleanup(ticket, state);
                // A first-run state is cleared by reporting null, and otherwise it is kept without
                // intermediate data, matching the stop handling in backup().
                if(state.isFirstRun())
                    request.getCustomStateListener().report(null);
                else
                    request.getCustomStateListener().report(state.toBytesNoIntemediate());

            } else if (request.getJob() instanceof BackupCopyJob) {
                BackupCopyJob copy = ((BackupCopyJob)request.getJob());
                BackupState state = BackupState.fromBytes(new BackupState(), copy.getCustomState());
                // An ActionException from copy cleanup is only logged, so the custom state is
                // still reported afterwards. An exception from backup cleanup is not caught here
                // and skips that report.
                try {
                    copyStack(ticket, state, true).cleanup(ticket, state);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
                }
                if (state.isFirstRun())
                    request.getCustomStateListener().report(null);
                else
                    request.getCustomStateListener().report(state.toBytesNoIntemediate());

            } else {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,  "Invalid job argument");
            }
        } finally {
            CleanupPlugin();
        }
        return new CallResultImpl();
    }

    /**
     * Decodes leftover state only for backup and backup copy job types and passes it to
     * cleanupState. Any other job type leaves state null, so nothing is cleaned and a success
     * result is still returned.
     */
    @Override
    public CallResult cleanup(CleanupJobRequest request) throws GenericException {
        try {
            SetupPlugin();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,  "State cleanup");
            ExecutionState<?> state = null;

            switch (request.getJobType()) {
                case BACKUP:
                case BACKUP_COPY:
                    state = BackupState.fromBytes(new BackupState(), request.getCustomState());
                    break;
                default:
                    break;
            }
            if (null != state)
                cleanupState(state);

        } finally {
            CleanupPlugin();
        }
        return new CallResultImpl();
    }

    /**
     * Each call returns a new transporter service wired with this plugin's log, metadata,
     * localization, JVM argument and settings services. execute and close use it to give every
     * ticket its own instance.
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

    /**
     * Creates a new repository service instance per call, wired with the same shared services as
     * the transporter service.
     */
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

    /**
     * Creates a new export service instance per call, wired with the same shared services as the
     * transporter service.
     */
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

    /**
     * Creates a new tape service per call. It is wired with the log, metadata, localization and
     * JVM argument services, then cast because the builder chain returns a different type.
     */
    @Override
    public TapeService getTapeService() {
        return (TapeService) new TapeServiceImpl()
                .setLogService(logService)
                .setProductMetadataService(metadataService)
                .setLocalizationService(localizationService)
                .setJvmArgumentsProvider(jvmArgumentsProvider);
    }

    @Override
    public JobService getJobService() {
        return this;
    }

    @Override
    public void remove(RemoveVolatileObjectRequest request) throws GenericException {
        SetupPlugin();
        try {
            TransporterHostInfo endpointInfo = (TransporterHostInfo)request.getEndpointInfo();
        } finally {
            CleanupPlugin();
        }
    }

}
