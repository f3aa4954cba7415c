/*
 * Runs backup and backup-copy jobs for this plugin and undoes their leftovers. execute wraps the
 * request's listeners in a job ticket and sends the job to backup or copy by its type. Each of
 * those decodes an Office365BackupState from the job's custom-state bytes, builds an
 * ExecutionStack of actions and runs it against the ticket and that state. On success it reports a
 * backup object built from the state's disks and recovery point. On a stop or failure it reports
 * the custom state in a form chosen by first-run and critical-error rules. close and cleanup
 * rebuild the same stacks or state to release work, and each public job entry brackets its work
 * with SetupPlugin and CleanupPlugin.
 */
package com.ralvidex.nbr.controller.office365;

import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJobImpl;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365BackupJob;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginSavepoint;
import com.company.product.api.plugin.plugins.office365.plugin.Office365Plugin;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.ralvidex.nbr.controller.PluginBase;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.TransporterServiceImpl;
import com.ralvidex.nbr.controller.backup.BackupCopyFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.backup.ExportServiceImpl;
import com.ralvidex.nbr.controller.backup.RepositoryServiceImpl;
import com.ralvidex.nbr.controller.backup.execution.CommitBackupAction;
import com.ralvidex.nbr.controller.backup.execution.FinalizeTargetSealCartridgeAction;
import com.ralvidex.nbr.controller.backup.execution.PrepareCartridgesAction;
import com.ralvidex.nbr.controller.backup.execution.PrepareCopyStateAction;
import com.ralvidex.nbr.controller.backup.execution.RestoreCopyStateAction;
import com.ralvidex.nbr.controller.backup.execution.VerifyRepositoryAction;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ExecutionStack;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.CallResultImpl;
import com.ralvidex.nbr.controller.job.ExtendedCallResultImpl;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.office365.backup.execution.Office365BackupAction;
import com.ralvidex.nbr.controller.office365.backup.execution.Office365BackupCopyAction;
import com.ralvidex.nbr.controller.office365.backup.execution.PrepareBackupStateAction;
import com.ralvidex.nbr.controller.office365.backup.execution.RestoreBackupStateAction;
import com.ralvidex.nbr.controller.office365.backup.state.Office365BackupState;
import com.ralvidex.nbr.controller.office365.job.Office365ExtendedCallResultImpl;
import com.ralvidex.nbr.controller.office365.job.Office365JobTicket;
import com.ralvidex.nbr.controller.office365.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Serves as the job service as well as the plugin, since getJobService returns this same instance.
 * The transporter, repository and export getters build a new helper on each call, wired with the
 * inherited log, metadata, localization, settings and JVM-argument providers.
 */
public class PluginImpl extends PluginBase implements Office365Plugin, UniversalPlugin, JobService {

    @Override
    protected String getLogName() {
        return "ControllerOffice365";
    }

    /**
     * Executes a backup or a backup copy job
     */
    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        // Starts as null so the finally block posts an event only when dispatch actually produced
        // a result; if backup or copy throws, nothing is posted.
        ExtendedCallResultImpl result = null;
        Office365JobTicket ticket = null;
        try {
            // SetupPlugin gets a log prefix built from the job UUID; the matching CleanupPlugin in
            // the finally block runs even when the ticket constructor or dispatch throws.
            SetupPlugin(createLogPrefix(request.getJob().getUuid()));
            // The cast throws ClassCastException for jobs that are not StatefulJob; that exception
            // is not caught by the GenericException handler and leaves the method after the
            // finally block runs.
            ticket = new Office365JobTicket((StatefulJob) request.getJob(), request.getJobStopListener());
            ticket.withProgressListener(request.getJobProgressListener());
            ticket.withVolatileObjectListener(request.getJobVolatileObjectListener());
            ticket.withEventListener(request.getJobEventListener());
            ticket.withSkippedItemsReportEventListener(request.getSkippedItemsReportEventListener());
            // The custom state listener is attached to the ticket and also passed straight to
            // backup and copy, which call report on it themselves.
            ticket.withCustomStateListener(request.getCustomStateListener())
                    .withJobSavepointMetadataListener(request.getJobSavepointMetadataListener());
            // Office365BackupJob is tested first; any job that is neither kind is logged and
            // answered with a false result that carries no event.
            if (request.getJob() instanceof Office365BackupJob) {
                result = backup((Office365BackupJob) request.getJob(), ticket, request.getCustomStateListener());
            } else if (request.getJob() instanceof BackupCopyJob) {
                result = copy((BackupCopyJob) request.getJob(), ticket, request.getCustomStateListener());
            } else {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
                result = new ExtendedCallResultImpl(false);
            }
        } catch (GenericException ex) {
            // The return here still runs the finally block, where result is still null, so only
            // ticket cleanup and CleanupPlugin happen.
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job state", ex);
            return new ExtendedCallResultImpl(false);
        } finally {
            // Posting happens for success, stop and failure results alike, because backup and copy
            // always return a result object unless they throw.
            if ((null != result) && (null != result.getEvent())) {
                request.getJobEventListener().post(result.getEvent());
            }
            if (Objects.nonNull(ticket)) {
                // Ticket cleanup comes after the event is posted, so listeners held by the ticket
                // are still live while the event goes out.
                ticket.cleanup();
            }
            CleanupPlugin();
        }
        return result;
    }

    /**
     * Executes the backup job
     */
    private Office365ExtendedCallResultImpl backup(Office365BackupJob job, JobTicket ticket,
                                                   JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Backup job execution \"{0}\"", job.getUuid());
        // Decoding into a fresh instance lets a resumed run pick up the backup id and recovery
        // point saved by an earlier run.
        Office365BackupState state = Office365BackupState.fromBytes(new Office365BackupState(), job.getCustomState());
        // The backup id is filled only when missing or empty, in this order: target backup object
        // identifier, then custom target UUID, then a random UUID. A job with no target object and
        // a custom UUID therefore reuses that UUID, and a resumed run keeps its stored id.
        if (Objects.isNull(state.getBackupId()) || state.getBackupId().isEmpty()) {
            if (Objects.nonNull(job.getTargetBackupObject())) {
                state.setBackupId(job.getTargetBackupObject().getIdentifier());
            } else if (job.getCustomTargetBackupUuid() != null) {
                state.setBackupId(job.getCustomTargetBackupUuid());
            } else {
                state.setBackupId(UUID.randomUUID().toString());
            }
        }
        // A new recovery point is created only when none was stored, and proprietary tracking is
        // reset together with it, so a resumed run keeps both its recovery point and its tracking
        // flag.
        if (Objects.isNull(state.getRecoveryPoint()) || state.getRecoveryPoint().isEmpty()) {
            state.setRecoveryPoint(UUID.randomUUID().toString());
            state.setForceProprietaryTracking(false);
        }
        try {
            // Runs on the state before the stack is built, so every action in the stack sees the
            // block size it sets.
            checkAndSetCurrentBlockSizeIfNeeded(ticket, state);
            backupStack(ticket, state).execute(ticket, state);
            // Success stores the state without intermediate data before reporting progress. The
            // backup object is built after the stack has run, because it reads the disk states and
            // recovery point the actions left behind.
            custom.report(state.toBytesNoIntermediate());
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl()
                    .setBackupObject(buildBackupObject(ticket, state, job))
                    .addSavepoint(state.getRecoveryPoint())
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new Office365ExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            // A stop during the first run clears the custom state by reporting null; a stop in a
            // later run keeps the state minus intermediate data.
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntermediate());
            }
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new Office365ExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            // A critical error follows the same first-run rule as a stop. A non-critical error
            // keeps the full state, intermediate data included, through toBytes.
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toBytesNoIntermediate());
                }
            } else {
                custom.report(state.toBytes());
            }
            // A failed run reports only the copied totals, with no backup object or savepoint.
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.FAILED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new Office365ExtendedCallResultImpl(ex);
        }
    }

    /**
     * Builds the action order for a backup: verify repository, then prepare or restore state, then
     * the backup action, then commit for non-SaaS targets only.
     */
    private ExecutionStack backupStack(JobTicket ticket, Office365BackupState state) throws ActionException {
        Office365BackupJob job = (Office365BackupJob) ticket.getJob();
        ExecutionStack stack = new ExecutionStack();
        // Both variants pass true as the second argument; only the SaaS-target variant also gets
        // the JVM arguments provider.
        stack.addAction(!ticket.isSaasTargetRepository()
                        ? new VerifyRepositoryAction(job.getTargetBackupRepository(), true)
                        : new VerifyRepositoryAction(job.getTargetBackupRepository(), true, jvmArgumentsProvider));
        // State is restored only on a first run that has an existing target backup object and a
        // non-SaaS target. A SaaS target, a later run, or a missing target object all lead to
        // PrepareBackupStateAction.
        if (state.isFirstRun() && null != job.getTargetBackupObject()) {
            if (ticket.isSaasTargetRepository()) {
                stack.addAction(new PrepareBackupStateAction());
            } else {
                stack.addAction(new RestoreBackupStateAction());
            }
        } else {
            stack.addAction(new PrepareBackupStateAction());
        }
        stack.addAction(new Office365BackupAction(jvmArgumentsProvider));
        // For SaaS targets the stack ends with the backup action and has no commit step.
        if (!ticket.isSaasTargetRepository()) {
            stack.addAction(new CommitBackupAction());
        }
        return stack;
    }

    private Office365PluginBackupObject buildBackupObject(JobTicket ticket, Office365BackupState state,
                                                          StatefulJob job) {
        // Build the virtual disk list
        List<PboDisk> disks = new ArrayList<>(state.getCurrentDisksState().size());
        // Disks flagged shouldSkip are left out. The label serves as both identifier and name, and
        // capacity is divided by 1024 with truncation into KB, e.g. 1610612736 becomes 1572864 and
        // 1500 becomes 1.
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (!disk.shouldSkip()) {
                disks.add(new PboDisk()
                        .setIdentifier(disk.getLabel())
                        .setName(disk.getLabel())
                        .setCapacityKb(disk.getCapacity() / 1024L));
            }
        }
        // Build the savepoint
        JobObjectInfo sourceItem = null;
        // The source item comes from the job class: the source item for a backup job, the source
        // backup object for a BackupCopyJobImpl. Any other class is logged and leaves the
        // savepoint name and original id null.
        if (job instanceof Office365BackupJob) {
            sourceItem = ((Office365BackupJob) job).getSourceItem();
        } else if (job instanceof BackupCopyJobImpl) {
            sourceItem = ((BackupCopyJobImpl) job).getSourceBackupObject();
        } else {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
        }
        Office365PluginSavepoint savepoint = new Office365PluginSavepoint();
        savepoint.setName(Objects.nonNull(sourceItem) ? sourceItem.getName() : null);
        savepoint.setOriginalId(Objects.nonNull(sourceItem) ? sourceItem.getIdentifier() : null);
        savepoint.setPreviousSavepointUuid(ticket.getTargetPreviousSavepoint());
        savepoint.setCreated(ticket.getJob().getJobStartDate());
        // This value is replaced a few lines below by the unique-id branch, which decides the
        // final savepoint uuid.
        savepoint.setUuid(state.getRecoveryPoint());
        savepoint.setVirtualDisks(disks);
        savepoint.setType(detectSavepointType(ticket, state));
        // Source metadata is copied only when present, so a null value leaves the savepoint's
        // metadata unset.
        if (job instanceof Office365BackupJob) {
            if (Objects.nonNull(((Office365BackupJob) job).getSourceVmMetadata())) {
                savepoint.setSourceItemMetadata(((Office365BackupJob) job).getSourceVmMetadata());
            }
        } else if (job instanceof BackupCopyJobImpl) {
            if (Objects.nonNull(((BackupCopyJobImpl) ticket.getJob()).getSourceSavepointMetadata())) {
                savepoint.setSourceItemMetadata(((BackupCopyJobImpl) ticket.getJob()).getSourceSavepointMetadata());
            }
        } else {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
        }
        // When StringUtils finds a unique id inside the recovery point, the savepoint uuid becomes
        // the extracted savepoint part and the unique id is kept as the internal identifier.
        // Otherwise the whole recovery point string is the uuid.
        if (null != StringUtils.extractUniqueId(state.getRecoveryPoint())) {
            savepoint.setUuid(StringUtils.extractSavepointId(state.getRecoveryPoint()));
            savepoint.setInternalSavepointIdentifier(StringUtils.extractUniqueId(state.getRecoveryPoint()));
        } else {
            savepoint.setUuid(state.getRecoveryPoint());
        }
        // The backup object always carries exactly this one savepoint, the one produced by the
        // current run.
        List<Office365PluginSavepoint> savePoints = new ArrayList<>(1);
        savePoints.add(savepoint);
        // Build the backup object
        Office365PluginBackupObject backupObject = new Office365PluginBackupObject();
        // The backup's last-updated time and the savepoint's creation time are both the job start
        // date, not the finish time.
        backupObject.setLastUpdated(ticket.getJob().getJobStartDate());
        // Uses the backup id that backup or copy stored into the state before the stack ran.
        backupObject.setUuid(state.getBackupId());
        backupObject.setSavepoints(savePoints);
        return backupObject;
    }

    @Override
    public CallResult close(CloseJobRequest request) throws GenericException {
        Office365JobTicket ticket = null;
        try {
            SetupPlugin();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Close \"{0}\"", request.getJob().getUuid());
            ticket = new Office365JobTicket((StatefulJob) request.getJob(), request.getStopListener());
            ticket.withVolatileObjectListener(request.getJobVolatileObjectListener())
                    .withEventListener(request.getJobEventListener());
            if (request.getJob() instanceof Office365BackupJob) {
                Office365BackupJob backup = (Office365BackupJob) request.getJob();
                Office365BackupState state = Office365BackupState.fromBytes(new Office365BackupState(), backup.getCustomState());
                try {
                    // An ActionException from building or cleaning the stack is only logged, so
                    // the custom state is still reported afterwards.
                    backupStack(ticket, state).cleanup(ticket, state);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
                }
                // On a first run the stored state is cleared; later runs keep it without
                // intermediate data.
                if (state.isFirstRun()) {
                    request.getCustomStateListener().report(null);
                } else {
                    request.getCustomStateListener().report(state.toBytesNoIntermediate());
                }
            } else if (request.getJob() instanceof BackupCopyJob) {
                BackupCopyJob copy = (BackupCopyJob) request.getJob();
                Office365BackupState state = Office365BackupState.fromBytes(new Office365BackupState(),
                        copy.getCustomState());
                try {
                    // Passes true for cleanup; the copy path in execute passes false.
                    copyStack(ticket, state, true).cleanup(ticket, state);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
                }
                if (state.isFirstRun()) {
                    request.getCustomStateListener().report(null);
                } else {
                    request.getCustomStateListener().report(state.toBytesNoIntermediate());
                }
            } else {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
            }
        } finally {
            CleanupPlugin();
        }
        // The same default result is returned whichever branch ran, including the unrecognised-job
        // branch.
        return new CallResultImpl();
    }

    /**
     * Removes job temporary state and objects
     */
    @Override
    public CallResult cleanup(CleanupJobRequest request) throws GenericException {
        try {
            SetupPlugin();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "State cleanup");
            ExecutionState<?> state = null;
            // Backup and backup-copy states share the Office365BackupState format; any other job
            // type leaves state null, and nothing is cleaned.
            switch (request.getJobType()) {
                case BACKUP:
                case BACKUP_COPY:
                    state = Office365BackupState.fromBytes(new Office365BackupState(), request.getCustomState());
                    break;
                default:
                    break;
            }
            if (null != state) {
                cleanupState(state);
            }
        } finally {
            CleanupPlugin();
        }
        return new CallResultImpl();
    }

    @Override
    public JobService getJobService() {
        // Returns this plugin instance, so job requests come back to execute, close and cleanup
        // above.
        return this;
    }

    @Override
    public TransporterService getTransporterService() {
        // A new transporter service is built on every call and holds only the shared providers
        // copied from this plugin.
        TransporterServiceImpl plugin = new TransporterServiceImpl();
        plugin.setLogService(logService);
        plugin.setProductMetadataService(metadataService);
        plugin.setLocalizationService(localizationService);
        plugin.setJvmArgumentsProvider(jvmArgumentsProvider);
        plugin.setSettingsService(settingsService);
        return plugin;
    }

    @Override
    public RepositoryService getBackupRepositoryService() {
        // Each call returns a new repository service, so settings changed on one instance do not
        // reach another.
        RepositoryServiceImpl repositoryService = new RepositoryServiceImpl();
        repositoryService.setJvmArgumentsProvider(jvmArgumentsProvider);
        repositoryService.setLogService(logService);
        repositoryService.setProductMetadataService(metadataService);
        repositoryService.setLocalizationService(localizationService);
        repositoryService.setJvmArgumentsProvider(jvmArgumentsProvider);
        repositoryService.setSettingsService(settingsService);
        return repositoryService;
    }

    @Override
    public ExportBackupService getExportBackupService() {
        // Each call returns a new export service wired with the same shared providers.
        ExportServiceImpl exportService = new ExportServiceImpl();
        exportService.setJvmArgumentsProvider(jvmArgumentsProvider);
        exportService.setLogService(logService);
        exportService.setProductMetadataService(metadataService);
        exportService.setLocalizationService(localizationService);
        exportService.setJvmArgumentsProvider(jvmArgumentsProvider);
        exportService.setSettingsService(settingsService);
        return exportService;
    }

    @Override
    public TapeService getTapeService() {
        // Tape operations are not offered through this plugin; every call throws
        // IllegalArgumentException.
        throw new IllegalArgumentException("not supported");
    }

    /**
     * Executes the backup copy job
     */
    private Office365ExtendedCallResultImpl copy(BackupCopyJob job, JobTicket ticket,
                                                 JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Backup copy job execution \"{0}\"", job.getUuid());
        Office365BackupState state = Office365BackupState.fromBytes(new Office365BackupState(), job.getCustomState());
        // Unlike backup, only a null backup id triggers the fallback chain, so a stored empty
        // string is kept. The recovery point is not set here; the copy stack's actions must leave
        // it in the state.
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
            // Passes false for cleanup, so the stack is built for a real run rather than for
            // close.
            copyStack(ticket, state, false).execute(ticket, state);
            custom.report(state.toBytesNoIntermediate());
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl()
                    .setBackupObject(buildBackupObject(ticket, state, job))
                    .addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint()))
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new Office365ExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntermediate());
            }
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new Office365ExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            // A critical error uses the first-run rule: null on a first run, state without
            // intermediate data otherwise.
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toBytesNoIntermediate());
                }
            } else {
                custom.report(state.toBytes());
                // A non-critical error that TapeUtils treats as a recoverable tape issue is
                // reported as SUCCEEDED, with the backup object and savepoint. The savepoint is
                // marked incomplete when the issue crossed tapes, but the result still carries the
                // exception.
                if (TapeUtils.isRecoverableTapeIssue(ex, state)) {

                    ticket.getProgress().report(
                        new BackupCopyFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                            .setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
                            .setBackupObject(buildBackupObject(ticket, state, job))
                            .addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint()))
                            .setTotalCopied(state.getStateInfo().getTotalCopied())
                            .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                    );
                    return new Office365ExtendedCallResultImpl(ex);
                }
            }
            // Critical errors and non-critical errors that are not recoverable tape issues end
            // here as FAILED, with totals only.
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.FAILED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new Office365ExtendedCallResultImpl(ex);
        }
    }

    @Override
    protected ExecutionStack copyStack(JobTicket ticket, ExecutionState<?> state, boolean cleanup)
    throws ActionException {
        // Only copies whose source is a SaaS repository use this stack; all others get the base
        // class stack.
        if (ticket.isSaasSourceRepository()) {
            BackupCopyJob job = ticket.getBackupCopyJob();
            ExecutionStack stack = new ExecutionStack()
                    .addAction(new VerifyRepositoryAction(job.getTargetBackupDataStorage(), !ticket.isTargetTapeRepository()));
            // A first run with an existing target backup object always restores state, whatever
            // the target type.
            if (state.isFirstRun() && null != job.getTargetBackupObject()) {
                stack.addAction(new RestoreCopyStateAction());
            } else if (!ticket.isTargetTapeRepository()) {
                // Restores state for a stream target when the run is incremental, or full with
                // merge, and the stored previous recovery point differs from the ticket's target
                // previous savepoint. For example, a stored "A" against a target "B" leads to
                // restore.
                if (ticket.isStreamTargetRepository()
                        && (!ticket.isFullBackup() || ticket.isFullWithBackupMerge())
                        && state.getPreviousRecoveryPoint() != null && !state.getPreviousRecoveryPoint().equals(ticket.getTargetPreviousSavepoint())) {
                    stack.addAction(new RestoreCopyStateAction());
                } else if (ticket.getTargetBackup() != null && state.getPreviousRecoveryPoint() != null
                        && !isPreviousRecoveryPointExistOnTarget(ticket, state)) {
                    // Also restores when the target backup exists and a previous recovery point is
                    // known but is not found on the target.
                    stack.addAction(new RestoreCopyStateAction());
                } else {
                    stack.addAction(new PrepareCopyStateAction());
                }
            } else {
                // On later runs, tape targets always start from PrepareCopyStateAction.
                stack.addAction(new PrepareCopyStateAction());
            }
            stack.addAction(new Office365BackupCopyAction(jvmArgumentsProvider));
            // Unlike backupStack with a SaaS target, this stack always commits, including for tape
            // targets.
            stack.addAction(new CommitBackupAction());
            if (ticket.isTargetTapeRepository()) {
                // Tape targets then prepare cartridges and seal the target cartridge, in that
                // order, after the commit.
                stack.addAction(new PrepareCartridgesAction());
                stack.addAction(new FinalizeTargetSealCartridgeAction());
            }
            return stack;
        }
        return super.copyStack(ticket, state, cleanup);
    }
}
