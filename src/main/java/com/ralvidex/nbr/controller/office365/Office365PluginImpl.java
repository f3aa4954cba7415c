/*
 * Runs Office 365 backup jobs for the host and supplies the related services. execute checks the
 * job type and builds a ticket that carries the request's listeners. Backup jobs go to backup, and
 * a finally block posts any result event, cleans up the ticket and tears down the plugin setup.
 * backup settles the backup id and recovery point, runs a one-action execution stack, then reports
 * custom state and a finished-state record that depends on whether the run succeeded, was stopped
 * or failed. The service getters build new service objects from the inherited shared services, and
 * close and cleanup do nothing.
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
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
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
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ExecutionStack;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.CallResultImpl;
import com.ralvidex.nbr.controller.job.ExtendedCallResultImpl;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.office365.backup.execution.Office365BackupAction;
import com.ralvidex.nbr.controller.office365.backup.state.Office365BackupState;
import com.ralvidex.nbr.controller.office365.job.Office365ExtendedCallResultImpl;
import com.ralvidex.nbr.controller.office365.job.Office365JobTicket;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Acts as the plugin, the universal plugin and its own job service, so getJobService returns this
 * same instance.
 */
public class Office365PluginImpl extends PluginBase implements Office365Plugin, UniversalPlugin, JobService {

    @Override
    protected String getLogName() {
        // Name under which this plugin's log output is grouped.
        return "ControllerOffice365";
    }

    /**
     * Returns the backup outcome, or a failure result for a job of another type or for a
     * GenericException.
     */
    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {

        // Stays null until a dispatch branch assigns it, so the finally block checks for null
        // before posting an event.
        ExtendedCallResultImpl result = null;

        Office365JobTicket ticket = null;
        try {
            // Setup comes first, and CleanupPlugin in the finally block undoes it on every exit
            // path, including exceptions.
            SetupPlugin();

            // The ticket wraps the job and its stop listener, and the chained calls attach the
            // progress, volatile-object, event and skipped-items listeners from the same request.
            ticket = new Office365JobTicket((StatefulJob) request.getJob(), request.getJobStopListener());
            ticket.withProgressListener(request.getJobProgressListener());
            ticket.withVolatileObjectListener(request.getJobVolatileObjectListener());
            ticket.withEventListener(request.getJobEventListener());
            ticket.withSkippedItemsReportEventListener(request.getSkippedItemsReportEventListener());

            // Only Office365BackupJob is handled; any other job is logged and answered with a
            // failure result.
            if (request.getJob() instanceof Office365BackupJob) {
                result = backup((Office365BackupJob) request.getJob(), ticket, request.getCustomStateListener());
            } else {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                        "Invalid job argument");
                result = new ExtendedCallResultImpl(false);
            }
        } catch ( GenericException ex ) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                    "Invalid job state", ex);
            // This early return still runs the finally block, but result is null there, so no
            // event is posted.
            return new ExtendedCallResultImpl(false);
        } finally {
            if ( null != result && null != result.getEvent() ) {
                request.getJobEventListener().post( result.getEvent() );
            }

            // The ticket is null if the failure came before or during its construction, so cleanup
            // only runs on a ticket that was built.
            if ( Objects.nonNull( ticket ) ) {
                ticket.cleanup();
            }
            CleanupPlugin();
        }
        return result;
    }

    /**
     * Builds state from the job's custom state bytes, starting from a fresh default instance, and
     * makes sure it has a backup id and a recovery point. It then runs the stack, and each outcome
     * reports custom state and progress before returning a result.
     */
    private Office365ExtendedCallResultImpl backup(Office365BackupJob job, JobTicket ticket, JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                "Backup job execution \"" + "{0}" + "\"", job.getUuid());

        Office365BackupState state = Office365BackupState.fromBytes(new Office365BackupState(), job.getCustomState());
        // A missing or empty backup id is taken from the target backup object's identifier when
        // one exists, so the run adds to that backup; otherwise a new random UUID is used.
        if (Objects.isNull(state.getBackupId()) || state.getBackupId().isEmpty()) {
            if (Objects.nonNull(job.getTargetBackupObject())) {
                state.setBackupId(job.getTargetBackupObject().getIdentifier());
            } else {
                state.setBackupId(UUID.randomUUID().toString());
            }
        }

        // A recovery point already in the restored state is kept. A new one is generated only when
        // it is absent, and that also clears the proprietary-tracking flag.
        if (Objects.isNull(state.getRecoveryPoint()) || state.getRecoveryPoint().isEmpty()) {
            state.setRecoveryPoint(UUID.randomUUID().toString());
            state.setForceProprietaryTracking(false);
        }

        try {
            // The ticket and state go to the stack at execute time, and the action updates state,
            // which the reports below then read.
            backupStack(job, state).execute(ticket, state);
            // On success the state is persisted without intermediate data. The finished record
            // carries the new backup object, its recovery point and the copied totals.
            custom.report(state.toBytesNoIntermediate());
            ticket.getProgress().report(
                    new BackupCopyFinishedJobStateInfoImpl()
                            .setBackupObject(buildBackupObject(ticket, state, job))
                            .addSavepoint(state.getRecoveryPoint())
                            .setTotalCopied(state.getStateInfo().getTotalCopied())
                            .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new Office365ExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                    "Stopped: {0}", ex.getMessage());

            // After a stop on a first run, null is reported as the custom state; later runs keep
            // the state without intermediate data.
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntermediate());
            }
            ticket.getProgress().report(
                    new BackupCopyFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                            .setTotalCopied(state.getStateInfo().getTotalCopied())
                            .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new Office365ExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            // A critical failure is handled like a stop. A non-critical one reports the full
            // toBytes form instead of the no-intermediate form.
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toBytesNoIntermediate());
                }
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress().report(
                    new BackupCopyFinishedJobStateInfoImpl(Job.JobState.FAILED)
                            .setTotalCopied(state.getStateInfo().getTotalCopied())
                            .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new Office365ExtendedCallResultImpl(ex);
        }
    }

    /**
     * The stack holds one Office365BackupAction built with the JVM arguments provider.
     */
    private ExecutionStack backupStack(Office365BackupJob job, Office365BackupState state) {
        ExecutionStack stack = new ExecutionStack();
        stack.addAction(new Office365BackupAction(jvmArgumentsProvider));
        return stack;
    }

    /**
     * For example, a stream target repository with no active-full or merge option and a run that
     * is not the first gives INCREMENTAL. A non-stream target, either full option, or a first run
     * with no target backup gives FULL.
     */
    private Office365PluginBackupObject buildBackupObject(JobTicket ticket, Office365BackupState state, Office365BackupJob job) {
        RepositoryConstants.SAVEPOINT_TYPE type = RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL;
        try {
            if (!ticket.isStreamTargetRepository() || ticket.isFullWithActiveBackup() || ticket.isFullWithBackupMerge()
                    || (state.isFirstRun() && Objects.isNull(ticket.getTargetBackup()))) {
                type = RepositoryConstants.SAVEPOINT_TYPE.FULL;
            }
        } catch (ActionException ignored) {
        }

        // The source item comes from the ticket's job, which is cast to Office365BackupJob here.
        JobObjectInfo sourceItem = ((Office365BackupJob) ticket.getJob()).getSourceItem();
        Office365PluginSavepoint savepoint = new Office365PluginSavepoint();
        savepoint.setName(sourceItem.getName());
        savepoint.setOriginalId(sourceItem.getIdentifier());
        // The savepoint creation time and the backup object's lastUpdated both use the job start
        // date.
        savepoint.setCreated(ticket.getJob().getJobStartDate());
        // The savepoint uuid matches the recovery point added to the finished-state record in
        // backup.
        savepoint.setUuid(state.getRecoveryPoint());
        savepoint.setType(type);
        if (Objects.nonNull(job.getSourceVmMetadata())) {
            savepoint.setSourceItemMetadata(job.getSourceVmMetadata());
        }

        // The backup object carries exactly this one savepoint.
        List<Office365PluginSavepoint> savePoints = new ArrayList<>(1);
        savePoints.add(savepoint);

        Office365PluginBackupObject backupObject = new Office365PluginBackupObject();
        // The source type is set to VM_BACKUP.
        backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
        backupObject.setLastUpdated(ticket.getJob().getJobStartDate());
        backupObject.setUuid(state.getBackupId());
        backupObject.setSavepoints(savePoints);

        return backupObject;
    }

    @Override
    public CallResult close(CloseJobRequest closeJobRequest) {
        // Closing does no work and returns a new default result.
        return new CallResultImpl();
    }

    @Override
    public CallResult cleanup(CleanupJobRequest cleanupJobRequest) {
        // Cleanup is likewise a no-op that returns a new default result.
        return new CallResultImpl();
    }

    @Override
    public JobService getJobService() {
        return this;
    }

    @Override
    public TransporterService getTransporterService() {
        // Each call returns a new transporter service wired with the log, metadata, localization,
        // JVM-argument and settings services inherited from the base class.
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
        // A new repository service is built on each call from the same inherited services.
        RepositoryServiceImpl repositoryService = new RepositoryServiceImpl();
        repositoryService.setJvmArgumentsProvider(jvmArgumentsProvider)
                .setLogService(logService)
                .setProductMetadataService(metadataService)
                .setLocalizationService(localizationService)
                .setJvmArgumentsProvider(jvmArgumentsProvider)
                .setSettingsService(settingsService);
        return repositoryService;
    }

    @Override
    public ExportBackupService getExportBackupService() {
        // The export service is also built new on each call from the inherited services.
        ExportServiceImpl exportService = new ExportServiceImpl();
        exportService.setJvmArgumentsProvider(jvmArgumentsProvider)
                .setLogService(logService)
                .setProductMetadataService(metadataService)
                .setLocalizationService(localizationService)
                .setJvmArgumentsProvider(jvmArgumentsProvider)
                .setSettingsService(settingsService);
        return exportService;
    }

    @Override
    public TapeService getTapeService() {
        // Tape operations are unsupported, and callers get an IllegalArgumentException instead of
        // a service.
        throw new IllegalArgumentException("not supported");
    }
}
