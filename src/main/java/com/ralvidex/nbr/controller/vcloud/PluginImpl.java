/*
 * Runs the vCloud plugin's backup, backup recovery and backup copy jobs, and hands out the related
 * service objects. Each job call decodes the job's saved custom state bytes into a state object,
 * builds an ExecutionStack of actions for the job type and executes it (or, on close, cleans it
 * up) with a ticket that carries the request's listeners. The resulting state bytes go back
 * through the custom state listener, and a finished-state report with copy totals goes through the
 * ticket's progress listener. Every public job call is bracketed by SetupPlugin and CleanupPlugin
 * from the base class, with CleanupPlugin in a finally block. The service getters each build a
 * fresh object wired with the same shared services held by the base class.
 */
package com.ralvidex.nbr.controller.vcloud;

import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job.JobState;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.repository.RepositoryConstants.SAVEPOINT_TYPE;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject.SOURCE_TYPE;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.plugin.plugins.vcloud.common.Constants.TYPE;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vcloud.plugin.VcloudPlugin;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginSavepoint;
import com.ralvidex.nbr.controller.PluginBase;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.TransporterServiceImpl;
import com.ralvidex.nbr.controller.backup.BackupCopyFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.backup.RepositoryServiceImpl;
import com.ralvidex.nbr.controller.backup.execution.CommitBackupAction;
import com.ralvidex.nbr.controller.backup.execution.VerifyRepositoryAction;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.BackupType;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ExecutionStack;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.CallResultImpl;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.TapeServiceImpl;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.vcloud.backup.BackupRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.vmware.backup.VmwareExportServiceImpl;
import com.ralvidex.nbr.controller.vcloud.backup.VmBackupFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.vcloud.backup.execution.BackupVappAction;
import com.ralvidex.nbr.controller.vcloud.backup.execution.PrepareBackupStateAction;
import com.ralvidex.nbr.controller.vcloud.backup.execution.RecoverDisksAction;
import com.ralvidex.nbr.controller.vcloud.backup.execution.RecoverVmAction;
import com.ralvidex.nbr.controller.vcloud.backup.execution.RestoreBackupStateAction;
import com.ralvidex.nbr.controller.vcloud.backup.execution.SynchronizeDisksAction;
import com.ralvidex.nbr.controller.vmware.backup.state.BackupState;
import com.ralvidex.nbr.controller.vcloud.execution.ManageCBTAction;
import com.ralvidex.nbr.controller.vcloud.execution.SnapshotSourceAction;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException.VcloudFailureReason;
import com.ralvidex.nbr.controller.vcloud.job.VcloudExtendedCallResultImpl;
import com.ralvidex.nbr.controller.vcloud.job.VcloudJobTicket;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vcloud.utils.Snapshot;
import com.ralvidex.nbr.controller.vcloud.utils.StringUtils;
import com.ralvidex.nbr.controller.vcloud.utils.VcloudService;
import com.ralvidex.nbr.controller.vcloud.utils.Vm;
import com.vmware.vim25.VirtualMachineSnapshotTree;

import java.util.ArrayList;
import java.util.UUID;

/**
 * One instance acts as the vCloud plugin, the universal plugin and the job service at once;
 * getJobService returns this same object, so job calls and service lookups share the base class
 * fields.
 */
public class PluginImpl extends PluginBase implements VcloudPlugin, UniversalPlugin, JobService
{
    /** @see com.ralvidex.nbr.controller.PluginBase#getLogName() */
    @Override
    protected String getLogName()
    {
        return "ControllerVcloud";
    }

    private boolean isRequiresResetError(ActionException ex)
    {
        // True only for a VcloudActionException whose reason is CBT_REQUIRES_RESET; backup uses
        // this to keep the state after a critical first-run failure instead of discarding it.
        return (ex instanceof VcloudActionException &&
                ((VcloudActionException)ex).getVcloudReason().equals(VcloudFailureReason.CBT_REQUIRES_RESET));
    }
    // ---------------------------------------------------------------------------------------------
    /** @see com.company.product.api.plugin.features.job.JobService#execute(com.company.product.api.plugin.features.job.call.ExecuteJobRequest) */
    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request)
    {
        // Declared outside the try so the finally block can post the result's event and release
        // the ticket; both stay null if setup or ticket construction throws.
        VcloudJobTicket               ticket  = null;
        VcloudExtendedCallResultImpl  result  = null;

        try {
            // The log prefix is built from the job UUID; this must be matched by the CleanupPlugin
            // call in the finally block, which runs on every exit path including the early returns
            // below.
            super.SetupPlugin(this.createLogPrefix(request.getJob().getUuid()));
            // The job is cast to StatefulJob for the ticket; a job of another type makes this cast
            // throw ClassCastException, which the GenericException handler does not catch, but the
            // finally block still runs.
            ticket  = new VcloudJobTicket((StatefulJob)request.getJob(), request.getJobStopListener());
            // Attaches every listener from the request so the actions run later can report
            // progress, created or removed volatile objects, events, custom state and savepoint
            // metadata through the ticket.
            ticket.withProgressListener(request.getJobProgressListener())
                  .withVolatileObjectListener(request.getJobVolatileObjectListener())
                  .withEventListener(request.getJobEventListener())
                  .withCustomStateListener(request.getCustomStateListener())
                  .withJobSavepointMetadataListener(request.getJobSavepointMetadataListener());
            // Dispatch by concrete job type; the first matching instanceof wins, and each branch
            // gets the same ticket and custom state listener.
            if (request.getJob() instanceof VmBackupJob)
            {
                result = this.backup((VmBackupJob)request.getJob(), ticket, request.getCustomStateListener());
            }
            else if (request.getJob() instanceof BackupRecoveryJob)
            {
                result = this.recover((BackupRecoveryJob)request.getJob(), ticket, request.getCustomStateListener());
            }
            else if (request.getJob() instanceof BackupCopyJob)
            {
                result = this.copy((BackupCopyJob)request.getJob(), ticket, request.getCustomStateListener());
            }
            else
            {
                // An unsupported job type yields a plain failed result; result stays null, so the
                // finally block posts no event but still cleans up the ticket and the plugin.
                PluginInfoService.getService().error(Component.GENERAL, "Invalid job argument");
                return new VcloudExtendedCallResultImpl(false);
            }
        } catch (GenericException ex) {
            // GenericException can come from backup, recover or copy, which declare it; the
            // failure result is returned directly and result is still null, so no event is posted.
            PluginInfoService.getService().error(Component.GENERAL, "Invalid job state", ex);
            return new VcloudExtendedCallResultImpl(false);
        } finally {
            // An event is posted only when a branch produced a result carrying one, and this
            // happens before the ticket is cleaned up.
            if (null != result && null != result.getEvent())
                request.getJobEventListener().post(result.getEvent());
            // The ticket is released before CleanupPlugin so its cleanup still runs inside the
            // plugin setup made above.
            if (null != ticket)
                ticket.cleanup();
            super.CleanupPlugin();
        }
        return result;
    }

    /** @see com.company.product.api.plugin.features.job.JobService#close(com.company.product.api.plugin.features.job.call.CloseJobRequest) */
    @Override
    public CallResult close(CloseJobRequest request) throws GenericException
    {
        // Undoes what a previous execute left behind by running the cleanup side of the same stack
        // the job type uses; the ticket here carries only the stop, volatile object and event
        // listeners.
        VcloudJobTicket ticket = null;

        try {
            super.SetupPlugin();
            PluginInfoService.getService().debug(Component.GENERAL, "Job cleanup \"{0}\"", request.getJob().getUuid());
            ticket = new VcloudJobTicket((StatefulJob)request.getJob(), request.getStopListener());
            ticket.withVolatileObjectListener(request.getJobVolatileObjectListener())
                  .withEventListener(request.getJobEventListener());
            if (request.getJob() instanceof VmBackupJob) {
                VmBackupJob   backup  = (VmBackupJob)request.getJob();
                // The state is decoded from the job's custom state so the backup stack and its
                // cleanup see the data saved by the last run.
                BackupState   state   = BackupState.fromBytes(new BackupState(), backup.getCustomState());

                this.backupStack(backup, state).cleanup(ticket, state);
                // After cleanup a first-run state is discarded by reporting null; otherwise the
                // state is kept without its intermediate data.
                if (state.isFirstRun())
                    request.getCustomStateListener().report(null);
                else
                    request.getCustomStateListener().report(state.toBytesNoIntermediate());
            } else if (request.getJob() instanceof BackupRecoveryJob) {
                BackupRecoveryJob backup  = (BackupRecoveryJob)request.getJob();
                RecoveryState     state   = RecoveryState.fromBytes(new RecoveryState(), backup.getCustomState());

                // Recovery state is never kept after cleanup: null is always reported.
                this.backupRecoveryStack(backup).cleanup(ticket, state);
                request.getCustomStateListener().report(null);
            } else if (request.getJob() instanceof BackupCopyJob) {
                BackupCopyJob copy  = (BackupCopyJob)request.getJob();
                BackupState   state = BackupState.fromBytes(new BackupState(), copy.getCustomState());

                // An ActionException from building or cleaning up the copy stack is only logged,
                // so the state below is still reported and close still returns a result.
                try {
                    this.copyStack(ticket, state, true).cleanup(ticket, state);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error(Component.GENERAL, "Invalid job argument");
                }
                if (state.isFirstRun())
                    request.getCustomStateListener().report(null);
                else
                    request.getCustomStateListener().report(state.toBytesNoIntermediate());
            } else
                PluginInfoService.getService().error(Component.GENERAL, "Invalid job argument");
        } finally {
            if (null != ticket)
                ticket.cleanup();
            super.CleanupPlugin();
        }
        // Returns an empty CallResultImpl whatever the branch did; a GenericException still
        // propagates after the finally block.
        return new CallResultImpl();
    }

    /** @see com.company.product.api.plugin.features.job.JobService#cleanup(com.company.product.api.plugin.features.job.call.CleanupJobRequest) */
    @Override
    public CallResult cleanup(CleanupJobRequest request) throws GenericException
    {
        try {
            // Only BACKUP and BACKUP_COPY job types carry a state to clean up; both are decoded as
            // BackupState, matching how backup and copy store theirs, and any other type leaves
            // state null so nothing is done.
            super.SetupPlugin();
            PluginInfoService.getService().debug(Component.GENERAL, "State cleanup");

            ExecutionState<?> state = null;
            switch (request.getJobType())
            {
            case BACKUP:
            case BACKUP_COPY:
                state = BackupState.fromBytes(new BackupState(), request.getCustomState());
                break;
            default:
                break;
            }
            if (null != state)
                this.cleanupState(state);
        } finally {
            super.CleanupPlugin();
        }
        return new CallResultImpl();
    }

    @Override
    public JobService getJobService()
    {
        return this;
    }

    // ---------------------------------------------------------------------------------------------
    /** @see com.company.product.api.plugin.plugins.vcloud.plugin.VcloudPlugin#getEsxManagementService() */
    @Override
    public EsxManagementService getEsxManagementService()
    {
        // A new ManagementPlugin is built on each call and wired with this plugin's log, metadata,
        // localization, JVM argument and settings services; nothing is cached.
        ManagementPlugin plugin = new ManagementPlugin();
        plugin.setLogService(this.logService).setProductMetadataService(this.metadataService)
              .setLocalizationService(this.localizationService).setJvmArgumentsProvider(this.jvmArgumentsProvider)
              .setSettingsService(this.settingsService);
        return plugin;
    }

    /** @see com.company.product.api.plugin.plugins.vcloud.plugin.VcloudPlugin#getTransporterService() */
    @Override
    public TransporterService getTransporterService()
    {
        // Same wiring pattern as the management service: a fresh TransporterServiceImpl per call
        // with the shared base class services.
        TransporterServiceImpl plugin = new TransporterServiceImpl();
        plugin.setLogService(this.logService).setProductMetadataService(this.metadataService)
              .setLocalizationService(this.localizationService).setJvmArgumentsProvider(this.jvmArgumentsProvider)
              .setSettingsService(this.settingsService);
        return plugin;
    }

    // ---------------------------------------------------------------------------------------------
    /** @see com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin#getBackupRepositoryService() */
    @Override
    public RepositoryService getBackupRepositoryService()
    {
    	// Fresh repository service per call, wired with the same shared services.
    	RepositoryServiceImpl plugin = new RepositoryServiceImpl();
        plugin.setLogService(this.logService).setProductMetadataService(this.metadataService)
              .setLocalizationService(this.localizationService).setJvmArgumentsProvider(this.jvmArgumentsProvider)
              .setSettingsService(this.settingsService);
        return plugin;
    }

    // ---------------------------------------------------------------------------------------------
    /** @see com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin#getExportBackupService() */
    @Override
    public ExportBackupService getExportBackupService()
    {
        // The export service reuses the VMware export implementation, built per call with the same
        // shared services.
        VmwareExportServiceImpl plugin = new VmwareExportServiceImpl();
        plugin.setLogService(this.logService).setProductMetadataService(this.metadataService)
              .setLocalizationService(this.localizationService).setJvmArgumentsProvider(this.jvmArgumentsProvider)
              .setSettingsService(this.settingsService);
        return plugin;
    }

    // ---------------------------------------------------------------------------------------------
    /** @see com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin#getTapeService() */
    @Override
    public TapeService getTapeService()
    {
    	TapeServiceImpl plugin = new TapeServiceImpl();
        // Returns the value of the setter chain cast to TapeService rather than the local
        // variable, so this relies on the last setter returning the tape service object itself.
        return (TapeService) plugin.setLogService(this.logService).setProductMetadataService(this.metadataService)
                                   .setLocalizationService(this.localizationService).setJvmArgumentsProvider(this.jvmArgumentsProvider)
                                   .setSettingsService(this.settingsService);
    }

    // ---------------------------------------------------------------------------------------------
    private ExecutionStack backupStack(VmBackupJob job, BackupState state)
    {
        // Builds the backup action order. A single VM with HYPERVISOR tracking on its first run
        // against an existing target gets six actions: ManageCBT, VerifyRepository,
        // SnapshotSource, RestoreBackupState, SynchronizeDisks, CommitBackup. A vApp gets three:
        // VerifyRepository, BackupVapp, CommitBackup.
        ExecutionStack  stack = new ExecutionStack();
        boolean         isVapp = StringUtils.sourceIsVapp(job.getSourceVm().getIdentifier());

        // Changed block tracking is managed only for single VMs using HYPERVISOR or DOUBLE_CHECK
        // diff tracking; vApps and other tracking modes skip this action.
        if (!isVapp &&
            (job.getDiffTrackingMode() == JobConstants.DIFF_TRACKING_MODE.HYPERVISOR ||
             job.getDiffTrackingMode() == JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK))
        {
            stack.addAction(new ManageCBTAction());
        }

        // The target repository is checked before any snapshot or data transfer; the true flag
        // differs from recovery, which passes false for its source repository.
        stack.addAction(new VerifyRepositoryAction(job.getTargetBackupRepository(), true));

        if (isVapp)
            stack.addAction(new BackupVappAction());
        else {
            stack.addAction(new SnapshotSourceAction());
            // On a first run that already has a target backup object, the state is restored from
            // that backup; in every other case a new backup state is prepared before disks are
            // synchronized.
            if (state.isFirstRun() && null != job.getTargetBackupObject())
                stack.addAction(new RestoreBackupStateAction());
            else
                stack.addAction(new PrepareBackupStateAction());
            stack.addAction(new SynchronizeDisksAction());
        }
        // Commit is always the last action, after either the vApp path or the snapshot and disk
        // path.
        stack.addAction(new CommitBackupAction());
        return stack;
    }
    private ExecutionStack backupRecoveryStack(BackupRecoveryJob job)
    {
        // Recovery checks the source repository, recreates the VM and then its disks; close runs
        // the cleanup of this same stack.
        ExecutionStack stack  = new ExecutionStack();

        stack.addAction(new VerifyRepositoryAction(job.getSourceBackupRepository(), false));
        stack.addAction(new RecoverVmAction());
        stack.addAction(new RecoverDisksAction());
        return stack;
    }
    // ---------------------------------------------------------------------------------------------
    private VcloudPluginBackupObject buildBackupObject(JobTicket ticket, BackupState state)
    {
        // The list is sized for all disks in the state, but disks flagged to be skipped are left
        // out of the backup object.
        ArrayList<PboDisk> disks  = new ArrayList<PboDisk>(state.getCurrentDisksState().size());
        for (DiskState disk : state.getCurrentDisksState().values())
        {
            if (false == disk.shouldSkip())
            {
                // Each disk uses its label as both identifier and name; capacity is divided by
                // 1024 for the KB field, so 10737418240 becomes 10485760.
                disks.add(new PboDisk().setIdentifier(disk.getLabel()).setName(disk.getLabel())
                                       .setCapacityKb(disk.getCapacity() / 1024));
            }
        }
        ArrayList<PboNic> nics  = new ArrayList<PboNic>();
        for (NicState nic : state.getNicsState())
        {
            // Each NIC is identified by its MAC address and named by its NIC name.
            nics.add(new PboNic().setIdentifier(nic.getMac()).setName(nic.getName()));
        }
        SAVEPOINT_TYPE    type  = SAVEPOINT_TYPE.INCREMENTAL;
        try {
            if ((!ticket.isStreamTargetRepository() && !ticket.isTargetTapeRepository()) ||
                ticket.isFullWithActiveBackup() || ticket.isFullWithBackupMerge() ||
                (state.isFirstRun() && null == ticket.getTargetBackup()))
                type  = SAVEPOINT_TYPE.FULL;
        } catch (ActionException e) {}
        // Each backup object built here holds exactly one savepoint, the one produced by this run.
        ArrayList<VcloudPluginSavepoint> savepoint  = new ArrayList<VcloudPluginSavepoint>(1);
        {
            savepoint.add(new VcloudPluginSavepoint());
            savepoint.get(0).setHwVersion(state.getBackupHint().getVersion())
                            .setHwUuid(state.getBackupHint().getBiosUuid())
                            .setCoreCount(state.getBackupHint().getCpus())
                            .setMemorySize(1024L * 1024 * state.getBackupHint().getMemory())
                            .setUuid(state.getRecoveryPoint())
                            .setCreated(state.getCreatedSnapshotTime() != null ? state.getCreatedSnapshotTime() : ticket.getJob().getJobStartDate())
                            .setType(detectSavepointType(ticket, state))
                            .setName(state.getBackupHint().getName())
                            .setVirtualDisks(disks)
                            .setVirtualNics(nics)
                            .setSourceItemMetadata(state.getBackupHint().getMetadata().toByteArray())
                            .setConsumedSize(state.getStateInfo().getTotalCopied())
                            .setUncompressedSize(state.getStateInfo().getTotalCopiedUncompressed())
                            .setBlockSize(state.getCurrentBlockSize());
            // A composite recovery point is split: the savepoint id part becomes the savepoint
            // UUID and the unique id part is stored as the internal savepoint identifier; a plain
            // recovery point is used as the UUID unchanged.
            if (null != com.ralvidex.nbr.controller.utils.StringUtils.extractUniqueId(state.getRecoveryPoint()))
            {
                // In case recovery point is a composite one
                savepoint.get(0).setUuid(com.ralvidex.nbr.controller.utils.StringUtils.extractSavepointId(state.getRecoveryPoint()));
                savepoint.get(0).setInternalSavepointIdentifier(com.ralvidex.nbr.controller.utils.StringUtils.extractUniqueId(state.getRecoveryPoint()));
            }
            else
                savepoint.get(0).setUuid(state.getRecoveryPoint());
            // Links this savepoint to the previous one on the target as the ticket reports it.
            savepoint.get(0).setPreviousSavepointUuid(ticket.getTargetPreviousSavepoint());
        }
        // The source type follows the backup type that backup or copy set on the state before
        // running the stack.
        SOURCE_TYPE                sourceType  = (state.getBackupType() == BackupType.VCLOUD_VAPP ?
                                                  SOURCE_TYPE.VCLOUD_VAPP : SOURCE_TYPE.VCLOUD_VM);
        VcloudPluginBackupObject   backup      = new VcloudPluginBackupObject();
        {
            // The backup object's UUID is the backup id held in the state, and its last update
            // time is the job start date.
            backup.setSavepoints(savepoint).setUuid(state.getBackupId()).setLastUpdated(ticket.getJob().getJobStartDate())
                  .setSourceType(sourceType);
        }
        return backup;
    }
    // ---------------------------------------------------------------------------------------------
    private VcloudExtendedCallResultImpl backup(VmBackupJob job, JobTicket ticket, JobCustomStateListener custom) throws GenericException
    {
        PluginInfoService.getService().debug(Component.GENERAL, "Backup job execution \"{0}\"", job.getUuid());

        // State comes from the job's saved custom state, so a retried or resumed job continues
        // with the data reported by the previous run.
        BackupState   state =   BackupState.fromBytes(new BackupState(), job.getCustomState());

        // A backup id is chosen only once and then kept in the state: the existing target object's
        // id first, then the custom target UUID, and a random UUID only when neither exists.
        if (null == state.getBackupId())
        {
            if (null != job.getTargetBackupObject())
                state.setBackupId(job.getTargetBackupObject().getIdentifier());
            else if (null != job.getCustomTargetBackupUuid())
            	state.setBackupId(job.getCustomTargetBackupUuid());
            else
                state.setBackupId(UUID.randomUUID().toString());
        }
        // The source identifier alone decides whether this is a vApp or a single VM backup;
        // backupStack makes the same test to pick its actions.
        if (StringUtils.sourceIsVapp(job.getSourceVm().getIdentifier()))
            state.setBackupType(BackupType.VCLOUD_VAPP);
        else
            state.setBackupType(BackupType.VCLOUD_VM);

        try {
            // Snapshots left over from an earlier run are removed before the new run starts; a
            // stop during this removal leaves the stack unexecuted.
            if (!state.getSourceSnapshotsCleanup().isEmpty())
                this.performPendingCleanup((VmSaveJob<VcloudHypervisorHostInfo>)job, state.getSourceSnapshotsCleanup(),
                                           ticket.getStopToken(), ticket.getWatchdog());
            // The block size is settled before the stack runs, since buildBackupObject later reads
            // it into the savepoint.
            this.checkAndSetCurrentBlockSizeIfNeeded(ticket, state);
            this.backupStack(job, state).execute(ticket, state);
            // On success the state is reported without intermediate data before the finished
            // report, which carries the built backup object and the raw recovery point as its
            // savepoint.
            custom.report(state.toBytesNoIntermediate());
            ticket.getProgress().report(
                    new VmBackupFinishedJobStateInfoImpl().setBackupObject(this.buildBackupObject(ticket, state))
                                           .addSavepoint(state.getRecoveryPoint())
                                           .setTotalCopied(state.getStateInfo().getTotalCopied())
                                           .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new VcloudExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(Component.GENERAL, "Stopped: {0}", ex.getMessage());
            // A stopped first run discards its state by reporting null; later runs keep their
            // state without intermediate data.
            if (state.isFirstRun())
                custom.report(null);
            else
                custom.report(state.toBytesNoIntermediate());
            ticket.getProgress().report(new VmBackupFinishedJobStateInfoImpl(JobState.STOPPED)
                                                         .setTotalCopied(state.getStateInfo().getTotalCopied())
                                                         .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new VcloudExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(Component.GENERAL, "ActionException", ex);
            // A critical failure on a first run discards the state unless it is the CBT reset
            // error, which keeps it so the next run sees it; a critical failure on later runs
            // keeps state without intermediate data; a non-critical failure keeps the full state,
            // intermediate data included, so a retry can resume.
            if (ex.isCritical())
            {
                if (state.isFirstRun() && !this.isRequiresResetError(ex))
                    custom.report(null);
                else
                    custom.report(state.toBytesNoIntermediate());
            }
            else
                custom.report(state.toBytes());
            // Failed runs report only the copy totals reached so far, with no backup object.
            ticket.getProgress().report(new VmBackupFinishedJobStateInfoImpl(JobState.FAILED)
                                                         .setTotalCopied(state.getStateInfo().getTotalCopied())
                                                         .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new VcloudExtendedCallResultImpl(ex);
        }

    }

    private VcloudExtendedCallResultImpl recover(BackupRecoveryJob job, JobTicket ticket, JobCustomStateListener custom) throws GenericException
    {
        PluginInfoService.getService().debug(Component.GENERAL, "Backup recovery job execution \"{0}\"", job.getUuid());

        // Recovery state is decoded the same way, but it is never carried over after success or a
        // stop.
        RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), job.getCustomState());

        try {
            this.backupRecoveryStack(job).execute(ticket, state);
            // Null is reported on success because nothing is needed from a finished recovery; the
            // recovered VM reference is passed in the finished report instead.
            custom.report(null);

            ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(JobState.SUCCEEDED)
                                                                 .setRecoveredVm(state.getRecoveredVmMor())
                                                                 .setTotalCopied(state.getStateInfo().getTotalCopied())
                                                                 .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new VcloudExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(Component.GENERAL, "Stopped: {0}", ex.getMessage());
            custom.report(null);
            // A stopped recovery reports no totals and discards its state.
            ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(JobState.STOPPED));
            return new VcloudExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(Component.GENERAL, "ActionException", ex);

            // Only non-critical recovery failures keep the full state for a retry; critical ones
            // discard it.
            if (ex.isCritical())
                custom.report(null);
            else
                custom.report(state.toBytes());
            ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(JobState.FAILED));
            return new VcloudExtendedCallResultImpl(ex);
        }
    }
    // ---------------------------------------------------------------------------------------------
    public static void performPendingCleanup(VmSaveJob<VcloudHypervisorHostInfo> job, ArrayList<String> snapshots, IStopToken stopToken,
                                              JobVolatileObjectListener  watchdog) throws StoppedActionException
    {
        // Works through the given list from its head; each entry is removed from the list only
        // after its snapshot is handled and its removal reported, so the list passed in is changed
        // and after a stop holds only what remains.
        VcloudService   service   = null;
        try {
            service = new VcloudService(job.getSourceHostInfo());
            while (!snapshots.isEmpty())
            {
                // A snapshot that can no longer be found is still reported as removed and dropped
                // from the list, so a missing snapshot does not block the rest.
                VirtualMachineSnapshotTree e = Vm.findSnapshot(job.getSourceVm().getIdentifier(), snapshots.get(0), service);
                if (null != e && null != e.snapshot)
                    Snapshot.remove(e.snapshot, service, stopToken);
                watchdog.reportRemoval(new ReportRemovalRequest().setParentType(TYPE.VM)
                                                                 .setParentIdentifier(job.getSourceVm().getIdentifier())
                                                                 .setObjectType(TYPE.SNAPSHOT)
                                                                 .setIdentifier(snapshots.get(0)));
                snapshots.remove(0);
            }
        } catch (StoppedActionException ex) {
            // A stop is rethrown so the caller ends the job, while other action errors are only
            // logged and leave the remaining entries in the list; in both cases the service is
            // closed in the finally block.
            throw ex;
        } catch (ActionException ex) {
            PluginInfoService.getService().error(Component.GENERAL, ex);
        } finally {
            if (null != service)
                service.close();
        }
    }

    private VcloudExtendedCallResultImpl copy(BackupCopyJob job, JobTicket ticket, JobCustomStateListener custom) throws GenericException
    {
        PluginInfoService.getService().debug(Component.GENERAL, "Backup copy job execution \"{0}\"", job.getUuid());

        // Copy uses BackupState like backup, so close and cleanup can decode copy state with the
        // same type.
        BackupState   state       =   BackupState.fromBytes(new BackupState(), job.getCustomState());

        // Same backup id order as backup: target object id, then custom target UUID, then a random
        // UUID.
        if (null == state.getBackupId())
        {
            if (null != job.getTargetBackupObject())
                state.setBackupId(job.getTargetBackupObject().getIdentifier());
            else if (null != job.getCustomTargetBackupUuid())
                state.setBackupId(job.getCustomTargetBackupUuid());
            else
                state.setBackupId(UUID.randomUUID().toString());
        }
        // The backup type comes from the job's declared source type; a null source type is treated
        // as a single VM.
        if ((null != job.getSourceType()) && job.getSourceType().equals(SOURCE_TYPE.VCLOUD_VAPP))
            state.setBackupType(BackupType.VCLOUD_VAPP);
        else
            state.setBackupType(BackupType.VCLOUD_VM);
        try {
            // The false flag distinguishes executing from close, which builds the copy stack with
            // true for cleanup.
            this.copyStack(ticket, state, false).execute(ticket, state);
            custom.report(state.toBytesNoIntermediate());
            ticket.getProgress().report(
                    new BackupCopyFinishedJobStateInfoImpl().setBackupObject(this.buildBackupObject(ticket, state))
                                                            .addSavepoint(com.ralvidex.nbr.controller.utils.StringUtils.extractSavepointId(state.getRecoveryPoint()))
                                                            .setTotalCopied(state.getStateInfo().getTotalCopied())
                                                            .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new VcloudExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(Component.GENERAL, "Stopped: {0}", ex.getMessage());
            // Stop handling matches backup: a first run discards its state, later runs keep it
            // without intermediate data.
            if (state.isFirstRun())
                custom.report(null);
            else
                custom.report(state.toBytesNoIntermediate());
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(JobState.STOPPED)
                                                        .setTotalCopied(state.getStateInfo().getTotalCopied())
                                                        .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new VcloudExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(Component.GENERAL, "ActionException", ex);

            // Unlike backup, a critical copy failure on a first run discards the state with no CBT
            // reset exception.
            if (ex.isCritical()) {
                if (state.isFirstRun())
                    custom.report(null);
                else
                    custom.report(state.toBytesNoIntermediate());
            } else {
                // The full state is kept for every non-critical failure, whether or not the tape
                // check below applies.
                custom.report(state.toBytes());
                // Recoverable tape issues are reported as a succeeded savepoint
                if (TapeUtils.isRecoverableTapeIssue(ex, state))
                {
                    // A recoverable tape issue is reported to progress as SUCCEEDED with the
                    // backup object and savepoint, marked incomplete when the issue was caused by
                    // crossing tapes, while the returned call result still carries the exception.
                    ticket.getProgress().report(
                            new BackupCopyFinishedJobStateInfoImpl(JobState.SUCCEEDED)
                                                         .setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
                                                         .setBackupObject(this.buildBackupObject(ticket, state))
                                                         .addSavepoint(com.ralvidex.nbr.controller.utils.StringUtils.extractSavepointId(state.getRecoveryPoint()))
                                                         .setTotalCopied(state.getStateInfo().getTotalCopied())
                                                         .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
                    return new VcloudExtendedCallResultImpl(ex);
                }
            }
            // Any other failure reports FAILED with only the totals copied so far.
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(JobState.FAILED)
                                                        .setTotalCopied(state.getStateInfo().getTotalCopied())
                                                        .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new VcloudExtendedCallResultImpl(ex);
        }
    }
}
