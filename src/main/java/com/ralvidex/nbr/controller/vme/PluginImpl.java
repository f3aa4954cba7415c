/*
 * Runs virtual machine jobs (backups, backup copies, recoveries from a backup and recoveries from
 * tape) by building an ExecutionStack of actions for the job type and executing it with a job
 * ticket and a state decoded from the job's custom state bytes. execute picks a job method by the
 * job's type. The job methods report a finished-state info to the progress listener and hand
 * updated state bytes back through the custom state listener, so a later run or close can resume
 * or clean up. close rebuilds the same stacks to run their cleanup, cleanup releases a backup
 * session and deletes host checkpoints recorded in a stored state, and remove deletes one volatile
 * object at a time. Host commands travel as primary protocol requests through a Transporter, and
 * virsh runs under setpriv.
 */
package com.ralvidex.nbr.controller.vme;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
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
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.plugin.plugins.vme.common.Constants;
import com.company.product.api.plugin.plugins.vme.common.VmeHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vme.common.VmeManagerInfo;
import com.company.product.api.plugin.plugins.vme.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vme.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vme.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.vme.plugin.VmePlugin;
import com.company.product.api.plugin.plugins.vme.repository.model.VmePluginBackupObject;
import com.company.product.api.plugin.plugins.vme.repository.model.VmePluginSavepoint;
import com.company.product.libs.vme.service.VmeService;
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
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ExecutionStack;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.CallResultImpl;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.ExecutionSessionHandler;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.tape.TapeServiceImpl;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;
import com.ralvidex.nbr.controller.vme.backup.BackupRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.vme.backup.TapeBackupRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.vme.backup.VmBackupFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.vme.backup.execution.PowerOnVmAction;
import com.ralvidex.nbr.controller.vme.backup.execution.PrepareBackupStateAction;
import com.ralvidex.nbr.controller.vme.backup.execution.RecoverDisksAction;
import com.ralvidex.nbr.controller.vme.backup.execution.RestoreBackupStateAction;
import com.ralvidex.nbr.controller.vme.backup.execution.RestoreVmAction;
import com.ralvidex.nbr.controller.vme.backup.execution.SynchronizeDisksAction;
import com.ralvidex.nbr.controller.vme.backup.execution.TapeRecoverDisksAction;
import com.ralvidex.nbr.controller.vme.backup.execution.TapeRestoreVmAction;
import com.ralvidex.nbr.controller.vme.backup.state.BackupState;
import com.ralvidex.nbr.controller.vme.execution.FreezeSourceVmAction;
import com.ralvidex.nbr.controller.vme.execution.HostCheckpoints;
import com.ralvidex.nbr.controller.vme.execution.IothreadDiskGuard;
import com.ralvidex.nbr.controller.vme.execution.VmeActionException;
import com.ralvidex.nbr.controller.vme.job.VmeExtendedCallResultImpl;
import com.ralvidex.nbr.controller.vme.job.VmeJobTicket;
import com.ralvidex.nbr.controller.vme.state.DiskState;
import com.ralvidex.nbr.controller.vme.state.ExecutionState;
import com.ralvidex.nbr.controller.vme.state.RecoveryState;
import com.ralvidex.nbr.controller.vme.utils.Vm;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Acts as the VM plugin, the universal plugin, its own job service and the remover of volatile
 * objects. The shared log, metadata, localization, JVM argument and settings services it hands to
 * the services it builds come from PluginBase fields.
 */
public class PluginImpl extends PluginBase
        implements VmePlugin, UniversalPlugin, JobService, SupportsVolatileObjectProcessing {

    /**
     * runVirshOnHost puts this first on each command line, with real user id 0, real group id 0
     * and cleared supplementary groups, so virsh runs with those ids on the host.
     */
    private static final String SETPRIV_PATH = "/usr/bin/setpriv";
    private static final String VIRSH_PATH = "/usr/bin/virsh";
    /**
     * Seconds; passed as the maximum execution time of every virsh command sent by runVirshOnHost.
     */
    private static final int VIRSH_EXECUTE_TIMEOUT_SECONDS = 300;
    /**
     * Seconds of idle time allowed on the connection that sends the backup session release
     * command.
     */
    private static final int RELEASE_BACKUP_TIMEOUT_SECONDS = 120;

    @Override
    protected String getLogName() {
        return "ControllerVme";
    }

    @Override
    public JobService getJobService() {
        // Job calls come back to this same instance, so execute, close and cleanup below handle
        // them.
        return this;
    }

    @Override
    public TransporterService getTransporterService() {
        // Each call builds a new service and wires it with this plugin's current shared services.
        // Nothing is cached, so a caller that needs one instance across calls has to keep the
        // returned object.
        TransporterServiceImpl plugin = new TransporterServiceImpl();
        plugin.setLogService(this.logService)
            .setProductMetadataService(this.metadataService)
            .setLocalizationService(this.localizationService)
            .setJvmArgumentsProvider(this.jvmArgumentsProvider)
            .setSettingsService(this.settingsService);
        return plugin;
    }

    @Override
    public RepositoryService getBackupRepositoryService() {
        // Built and wired like the transporter service, as a new instance on every call.
        RepositoryServiceImpl plugin = new RepositoryServiceImpl();
        plugin.setLogService(this.logService)
            .setProductMetadataService(this.metadataService)
            .setLocalizationService(this.localizationService)
            .setJvmArgumentsProvider(this.jvmArgumentsProvider)
            .setSettingsService(this.settingsService);
        return plugin;
    }

    @Override
    public ExportBackupService getExportBackupService() {
        // Same wiring again, with a new export service for each call.
        ExportServiceImpl plugin = new ExportServiceImpl();
        plugin.setLogService(this.logService)
            .setProductMetadataService(this.metadataService)
            .setLocalizationService(this.localizationService)
            .setJvmArgumentsProvider(this.jvmArgumentsProvider)
            .setSettingsService(this.settingsService);
        return plugin;
    }

    @Override
    public TapeService getTapeService() {
        // The tape service gets the same five setters, and the configured object that the setter
        // chain returns is the one handed back.
        return (TapeService) (Object) new TapeServiceImpl()
            .setLogService(this.logService)
            .setProductMetadataService(this.metadataService)
            .setLocalizationService(this.localizationService)
            .setJvmArgumentsProvider(this.jvmArgumentsProvider)
            .setSettingsService(this.settingsService);
    }

    /**
     * Actions run in the order they are added: verify the target repository, freeze the source VM,
     * restore or prepare the backup state, synchronize the disks, commit. close builds this same
     * stack from the stored state to run its cleanup, so the action list must depend only on the
     * job and the state.
     */
    private ExecutionStack backupStack(VmBackupJob job, BackupState state) {
        ExecutionStack stack = new ExecutionStack().addAction(
            new VerifyRepositoryAction(job.getTargetBackupRepository(), true));

        stack.addAction(new FreezeSourceVmAction());

        // For example, a first run into an existing target backup object restores that object's
        // state. A first run with no target object, and every later run, prepares the state
        // instead.
        if (state.isFirstRun() && null != job.getTargetBackupObject()) {
            stack.addAction(new RestoreBackupStateAction());
        } else {
            stack.addAction(new PrepareBackupStateAction());
        }

        stack.addAction(new SynchronizeDisksAction());
        return stack.addAction(new CommitBackupAction());
    }

    /**
     * Verifies the source repository, restores the VM and recovers its disks, and powers the VM on
     * only when the job asks for it. close rebuilds this stack to run its cleanup.
     */
    private ExecutionStack createRecoverStack(BackupRecoveryJob job, RecoveryState state) {
        ExecutionStack stack = new ExecutionStack().addAction(
            new VerifyRepositoryAction(job.getSourceBackupRepository(), false));

        stack.addAction(new RestoreVmAction());
        stack.addAction(new RecoverDisksAction());

        if (job.isPowerVmOn()) {
            stack.addAction(new PowerOnVmAction());
        }

        return stack;
    }

    /**
     * Builds the stack for one recovery point of a tape sequence. With cleanup set, the step
     * rewind at the end is skipped, so cleanup sees the step exactly as it was stored.
     */
    private ExecutionStack tapeBackupRecoveryStack(TapeBackupRecoveryJob job,
                                                   RecoveryState state,
                                                   JobTicket ticket,
                                                   boolean cleanup) throws ActionException {
        ExecutionStack stack = new ExecutionStack();

        // A continuing savepoint skips the repository check, so the stack starts with the VM
        // restore.
        if (!job.isNextSavepoint()) {
            stack.addAction(new VerifyRepositoryAction(job.getSourceBackupDataStorage(), false));
        }

        stack.addAction(new TapeRestoreVmAction());

        // Cartridge preparation, disk recovery and seal validation are added for a single recovery
        // point or for any run that is not the first. The first run of a multi-point sequence gets
        // only the VM restore, plus a power-on when that run is also the last point.
        if (job.isSingleRecoveryPoint()) {
            stack.addAction(new PrepareCartridgesAction())
                 .addAction(new TapeRecoverDisksAction())
                 .addAction(new ValidateSourceSealCartridgeAction());
        } else if (!state.isFirstRun()) {
            stack.addAction(new PrepareCartridgesAction())
                 .addAction(new TapeRecoverDisksAction())
                 .addAction(new ValidateSourceSealCartridgeAction());
        }

        if (job.isLastRecoveryPoint() && job.isPowerVmOn()) {
            stack.addAction(new PowerOnVmAction());
        }

        // The recovery state is read through the backup state type to get the source cartridge
        // recorded by an earlier run.
        com.ralvidex.nbr.controller.backup.state.BackupState backupState = state;

        // When a run resumes at or past the data transfer step from a tape repository, and the
        // ticket's cartridge differs from the one recorded, the step moves to one before the
        // transfer. With dataTransferStep 3 and a stored step 4, the step becomes 2. A state that
        // records no cartridge is never rewound.
        if (!cleanup &&
            state.getStep() >= stack.dataTransferStep() &&
            ticket.isSourceTapeRepository() &&
            null != backupState.getSourceCartridgeUuid() &&
            !ticket.getSourceCartridgeUuid().equals(backupState.getSourceCartridgeUuid())) {
            state.setStep(stack.dataTransferStep() - 1);
        }

        return stack;
    }

    /**
     * Recovers a VM from a backup. A leftover VM from an interrupted run is removed first. The
     * stack then runs, and one finished-state info is reported per outcome. Success clears the
     * custom state, and a stop keeps any recovered VM. Action and runtime failures remove the
     * recovered VM before reporting FAILED.
     */
    private VmeExtendedCallResultImpl recover(BackupRecoveryJob job,
                                              VmeJobTicket ticket,
                                              JobCustomStateListener custom)
            throws GenericException {
        PluginInfoService.getService().debug(
            PluginInfoService.Component.VME,
            "Backup recovery job execution \"{0}\"",
            job.getUuid());

        RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), job.getCustomState());
        this.handleDirectConnectCase(state, ticket);

        // An interrupted earlier run left its recovered VM behind. Remove it before restarting and
        // fail the job if that fails, keeping the VM id in the state so a later run can retry
        if (null != state.getRecoveredVm()) {
            PluginInfoService.getService().warn(
                PluginInfoService.Component.VME,
                "Recovered VM \"{0}\" was left by an interrupted recovery run; removing it before restarting",
                state.getRecoveredVm());

            // The failure is returned instead of thrown, so it can be wrapped together with the
            // leftover VM id into the job's ActionException.
            Exception removal = this.removeRecoveredVmFailure(ticket, state);

            if (null != removal) {
                ActionException ex = VmeActionException.fromLeftoverVmRemoval(
                                          removal, state.getRecoveredVm());

                // The removal failed, so the id is still set and the reported state keeps it for
                // the next attempt.
                PluginImpl.reportRecoveryTerminalState(custom, state);
                ticket.getProgress().report(
                    new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED));

                return new VmeExtendedCallResultImpl(ex);
            }
        }

        try {
            // The actions fill the state with the recovered VM id and the copy totals that the
            // success report below reads.
            this.createRecoverStack(job, state).execute(ticket, state);

            // A finished recovery leaves nothing to resume or remove, so the stored custom state
            // is cleared.
            custom.report(null);

            ticket.getProgress().report(
                new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                    .setRecoveredVm(state.getRecoveredVm())
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));

            return new VmeExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(
                PluginInfoService.Component.VME,
                "Stopped: {0}",
                ex.getMessage());

            // A stop does not remove the recovered VM; if an id is set, the reported state keeps
            // it.
            PluginImpl.reportRecoveryTerminalState(custom, state);

            ticket.getProgress().report(
                new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED));

            return new VmeExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.VME, "ActionException", ex);
            // The removal runs before the state report. If the VM was deleted, the id is null and
            // the state is cleared; if deletion failed, the id is kept for a later retry.
            this.removeRecoveredVm(ticket, state);
            PluginImpl.reportRecoveryTerminalState(custom, state);
            ticket.getProgress().report(
                new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED));
            return new VmeExtendedCallResultImpl(ex);
        } catch (RuntimeException ex) {
            PluginInfoService.getService().error(
                PluginInfoService.Component.VME,
                "Unexpected recovery failure",
                ex);
            this.removeRecoveredVm(ticket, state);
            PluginImpl.reportRecoveryTerminalState(custom, state);
            ticket.getProgress().report(
                new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED));
            return new VmeExtendedCallResultImpl(new ActionException(
                ActionException.FailureReason.INTERNAL_ERROR, ex));
        }
    }

    /**
     * Returns null when the disks recorded for the VM of an earlier recovery point match this
     * job's disk selection, and otherwise returns a message. A first run has nothing to compare.
     * The checks run in order: no recorded selection version, no recorded disks, a recorded disk
     * the mapping lacks, and a count difference.
     */
    private static String tapeSelectionMismatch(TapeBackupRecoveryJob job, RecoveryState state) {
        if (state.isFirstRun()) {
            return null;
        }

        if (null == state.getSelectionVersion()) {
            return "The VM recovered for an earlier recovery point of this sequence has no " +
                   "recorded disk selection (created before disk selection was applied, or " +
                   "its first recovery point did not complete) and may hold disks this job " +
                   "excludes";
        }

        if (state.getCurrentDisksState().isEmpty()) {
            return "The state of an earlier recovery point of this sequence records no disks " +
                   "for the recovered VM, so its disk set cannot be verified against this " +
                   "job's selection";
        }

        // A disk is matched by its UUID first, then by its label
        Map<String, String> mapping = job.getMappingInfo().getVdiskMapping();
        // Example: mapping keys {"uuid-a", "disk2"}, with recorded disks A (uuid-a, label disk1)
        // and B (uuid-b, label disk2). A matches by UUID and B by label, so 2 keys match 2 entries
        // and the result is null. A null mapping gives every disk a null key, so the first
        // recorded disk returns a message.
        Set<String> matched = new HashSet<>();

        for (DiskState disk : state.getCurrentDisksState().values()) {
            String key = null;

            if (null != mapping && mapping.containsKey(disk.getUuid())) {
                key = disk.getUuid();
            } else if (null != mapping && mapping.containsKey(disk.getLabel())) {
                key = disk.getLabel();
            }

            if (null == key) {
                return "The recovered VM holds disk \"" + disk.getLabel() +
                       "\", which this recovery job no longer selects";
            }

            // matched is a set. Two recorded disks that both resolve to "disk2", against mapping
            // {"disk2", "disk3"}, give 1 matched key against 2 entries, so the count check below
            // reports a mismatch.
            matched.add(key);
        }

        // The iteration above never looks at a selected disk the VM does not hold, so compare
        // the counts: the recovered disk set must equal the selected disk set exactly
        if (null != mapping && matched.size() != mapping.size()) {
            return "This recovery job selects disks the VM recovered for an earlier recovery " +
                   "point of this sequence does not have";
        }

        return null;
    }

    /**
     * True when the VM was deleted or when no recovered VM was recorded.
     */
    private boolean removeRecoveredVm(VmeJobTicket ticket, RecoveryState state) {
        return null == this.removeRecoveredVmFailure(ticket, state);
    }

    // Removes the recovered VM and returns the failure, null on success or when there is no
    // recovered VM to remove
    private Exception removeRecoveredVmFailure(VmeJobTicket ticket, RecoveryState state) {
        if (null == state.getRecoveredVm()) {
            return null;
        }

        // The service is closed by try-with-resources after the deletion. The ticket may have no
        // service, and that case returns a failure without touching the id.
        try (VmeService service = ticket.getVmeService()) {
            if (null == service) {
                PluginInfoService.getService().error(
                    PluginInfoService.Component.VME,
                    "Failed to remove recovered VM \"" + state.getRecoveredVm() + "\": no manager connection");
                return new IllegalStateException("The job carries no manager connection");
            }

            Vm.deleteRecoveredVm(service, state.getRecoveredVm());
            RestoreVmAction.reportInstanceRemoved(ticket, state.getRecoveredVm());
            // The id is cleared only after the deletion and the removal report both succeed, so a
            // throw from either leaves it set for a retry.
            state.setRecoveredVm(null);
            return null;
        } catch (Exception ex) {
            PluginInfoService.getService().error(
                PluginInfoService.Component.VME,
                "Failed to remove recovered VM on recovery failure",
                ex);
            return ex;
        }
    }

    /**
     * Used by both recovery flows to end a run that did not complete. The bytes come from
     * toRecoveredVmBytes, not from the full state encoding.
     */
    private static void reportRecoveryTerminalState(JobCustomStateListener custom,
                                                    RecoveryState state) {
        // Keep the id of a recovered VM that is still there, so a later run can remove it
        if (null != state.getRecoveredVm()) {
            custom.report(state.toRecoveredVmBytes());
        } else {
            custom.report(null);
        }
    }

    /**
     * Recovers one recovery point of a tape sequence, where successive jobs continue into the same
     * recovered VM. Between points the state is carried forward, and the last point clears it. A
     * first run must not have a recovered VM already. A later run needs the id and must keep the
     * disk selection recorded by earlier points.
     */
    private VmeExtendedCallResultImpl recoverTapeBackup(TapeBackupRecoveryJob job,
                                                        VmeJobTicket ticket,
                                                        JobCustomStateListener custom)
            throws GenericException {
        // Tape states use their own decoder, fromTapeBackupBytes. close uses the same decoder, so
        // the two must stay in step.
        RecoveryState state = RecoveryState.fromTapeBackupBytes(new RecoveryState(), job.getCustomState());
        this.handleDirectConnectCase(state, ticket);

        PluginInfoService.getService().debug(
            PluginInfoService.Component.VME,
            "Tape backup recovery job execution \"{0}\"",
            job.getUuid());

        // A continuing run needs the VM created by an earlier point. A missing or empty id fails
        // with INVALID_ARGUMENT before any host, custom state or progress call.
        if (!state.isFirstRun() && (state.getRecoveredVm() == null || state.getRecoveredVm().isEmpty())) {
            PluginInfoService.getService().error(
                PluginInfoService.Component.VME,
                "Invalid tape backup recovery job state: the recovered VM id is empty");
            return new VmeExtendedCallResultImpl(new ActionException(
                ActionException.FailureReason.INVALID_ARGUMENT));
        }

        // A continuing sequence must keep the disk selection of its earlier recovery points;
        // catch a changed selection before the stack touches the VM
        String selectionMismatch = PluginImpl.tapeSelectionMismatch(job, state);

        if (null != selectionMismatch) {
            PluginInfoService.getService().error(
                PluginInfoService.Component.VME,
                selectionMismatch + "; removing the recovered VM so the recovery can be restarted");

            // The removal result is not checked here. reportRecoveryTerminalState then clears the
            // state if the VM was deleted, or keeps the id if it was not.
            this.removeRecoveredVm(ticket, state);
            PluginImpl.reportRecoveryTerminalState(custom, state);

            ticket.getProgress().report(
                new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED));

            return new VmeExtendedCallResultImpl(new ActionException(
                ActionException.FailureReason.INVALID_ARGUMENT,
                selectionMismatch + "; restart the recovery, and remove the recovered VM first " +
                "if it still exists on the manager"));
        }

        try {
            this.tapeBackupRecoveryStack(job, state, ticket, false).execute(ticket, state);

            // Points before the last report the tape state with the flag false, so the next point
            // can continue from it. Only the last point clears the state.
            if (job.isLastRecoveryPoint()) {
                custom.report(null);
            } else {
                custom.report(state.toTapeBackupBytes(false));
            }

            ticket.getProgress().report(
                new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                    .setRecoveredVm(state.getRecoveredVm())
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));

            return new VmeExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(
                PluginInfoService.Component.VME,
                "Stopped: {0}",
                ex.getMessage());

            PluginImpl.reportRecoveryTerminalState(custom, state);

            ticket.getProgress().report(
                new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED));

            return new VmeExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.VME, "ActionException", ex);

            if (ex.isCritical()) {
                // Keep the recovered VM id so the VM is not stranded on the host
                PluginImpl.reportRecoveryTerminalState(custom, state);
            } else {
                // A non-critical failure keeps the full tape state, encoded with the flag true.
                // The VM is then reported through the same call removeRecoveredVmFailure makes
                // after a deletion, although nothing is deleted here.
                custom.report(state.toTapeBackupBytes(true));
                RestoreVmAction.reportInstanceRemoved(ticket, state.getRecoveredVm());

                // A recoverable tape issue reports SUCCEEDED, with the incomplete-savepoint flag
                // set when the issue spans tapes. The returned result still carries the exception.
                // Any other non-critical failure falls through to FAILED.
                if (TapeUtils.isRecoverableTapeIssue(ex, state)) {
                    ticket.getProgress().report(
                        new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                            .setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
                            .setRecoveredVm(state.getRecoveredVm())
                            .setTotalCopied(state.getStateInfo().getTotalCopied())
                            .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
                    return new VmeExtendedCallResultImpl(ex);
                }
            }

            ticket.getProgress().report(
                new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED));

            return new VmeExtendedCallResultImpl(ex);
        }
    }

    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        // Declared outside the try so that the finally block can post the result's event and clean
        // up the ticket.
        VmeJobTicket ticket = null;
        VmeExtendedCallResultImpl result = null;

        try {
            // The log prefix is built from the job id. CleanupPlugin in the finally block undoes
            // this setup on every exit.
            this.SetupPlugin(this.createLogPrefix(request.getJob().getUuid()));

            // The job must be a StatefulJob; the cast happens before the type dispatch below.
            ticket = new VmeJobTicket((StatefulJob)request.getJob(), request.getJobStopListener());
            ticket.withLockService(request.getLockService());
            ticket.withProgressListener(request.getJobProgressListener())
                  .withVolatileObjectListener(request.getJobVolatileObjectListener())
                  .withEventListener(request.getJobEventListener())
                  .withCustomStateListener(request.getCustomStateListener())
                  .withJobSavepointMetadataListener(request.getJobSavepointMetadataListener());

            // Dispatches on the concrete job type in this order. A job of any other type is logged
            // and gets a false result.
            if (request.getJob() instanceof VmBackupJob) {
                result = this.backup((VmBackupJob)request.getJob(), ticket, request.getCustomStateListener());
            } else if (request.getJob() instanceof BackupRecoveryJob) {
                result = this.recover((BackupRecoveryJob)request.getJob(), ticket, request.getCustomStateListener());
            } else if (request.getJob() instanceof TapeBackupRecoveryJob) {
                result = this.recoverTapeBackup(
                    (TapeBackupRecoveryJob)request.getJob(), ticket, request.getCustomStateListener());
            } else if (request.getJob() instanceof BackupCopyJob) {
                result = this.copy((BackupCopyJob)request.getJob(), ticket, request.getCustomStateListener());
            } else {
                PluginInfoService.getService().error(PluginInfoService.Component.VME, "Invalid job argument");
                result = new VmeExtendedCallResultImpl(false);
            }
        } catch (GenericException e) {
            PluginInfoService.getService().error(PluginInfoService.Component.VME, "Invalid job state", e);
            result = new VmeExtendedCallResultImpl(false);
        } finally {
            // A result's event is posted whether the job succeeded or failed. The result stays
            // null only if an unchecked exception escaped, and that exception still propagates
            // after cleanup.
            if (null != result && null != result.getEvent()) {
                request.getJobEventListener().post(result.getEvent());
            }

            if (null != ticket) {
                // The ticket is cleaned up before the plugin, and only if it was built.
                ticket.cleanup();
            }

            this.CleanupPlugin();
        }

        return result;
    }

    // Skipped disks are left out of the savepoint
    static ArrayList<PboDisk> savepointDisks(Collection<DiskState> disks) {
        // Capacity is divided by 1024 with integer division to fill the KB field, so 1536 gives 1
        // and 10737418240 gives 10485760. Label serves as both identifier and name.
        ArrayList<PboDisk> result = new ArrayList<>(disks.size());

        for (DiskState disk : disks) {
            if (false == disk.shouldSkip()) {
                result.add(new PboDisk()
                    .setIdentifier(disk.getLabel())
                    .setName(disk.getLabel())
                    .setCapacityKb(disk.getCapacity() / 1024L));
            }
        }

        return result;
    }

    /**
     * Builds the backup object reported after a backup or copy. It holds exactly one savepoint,
     * filled from the state's backup hint, disks, NICs, copy totals and recovery point, with the
     * backup id as the object uuid.
     */
    private VmePluginBackupObject buildBackupObject(JobTicket ticket, BackupState state) {
        ArrayList<PboDisk> disks = PluginImpl.savepointDisks(state.getCurrentDisksState().values());

        ArrayList<PboNic> nics = new ArrayList<>();

        // Each NIC is identified by its MAC and named by its NIC name.
        for (NicState nic : state.getNicsState()) {
            nics.add(new PboNic()
                .setIdentifier(nic.getMac())
                .setName(nic.getName()));
        }

        ArrayList<VmePluginSavepoint> savepoint = new ArrayList<>(1);
        savepoint.add(new VmePluginSavepoint());

        // Memory from the hint is multiplied by 1024 * 1024, so a hint of 4096 becomes 4294967296.
        // Creation time is the job start date.
        savepoint.get(0)
            .setHwUuid(state.getBackupHint().getBiosUuid())
            .setCoreCount(state.getBackupHint().getCpus())
            .setMemorySize(1024L * 1024L * state.getBackupHint().getMemory())
            .setCheckpointName(state.getCheckpointName())
            .setCreated(ticket.getJob().getJobStartDate())
            .setType(detectSavepointType(ticket, state))
            .setName(state.getBackupHint().getName())
            .setVirtualDisks(disks)
            .setVirtualNics(nics)
            .setSourceItemMetadata(state.getBackupHint().getMetadata().toByteArray())
            .setConsumedSize(state.getStateInfo().getTotalCopied())
            .setUncompressedSize(state.getStateInfo().getTotalCopiedUncompressed())
            .setBlockSize(state.getCurrentBlockSize());

        // When a unique id can be extracted from the recovery point string, the savepoint uuid and
        // the internal identifier are both taken from it. Otherwise the whole string becomes the
        // uuid.
        if (null != StringUtils.extractUniqueId(state.getRecoveryPoint())) {
            savepoint.get(0).setUuid(StringUtils.extractSavepointId(state.getRecoveryPoint()));
            savepoint.get(0).setInternalSavepointIdentifier(StringUtils.extractUniqueId(state.getRecoveryPoint()));
        } else {
            savepoint.get(0).setUuid(state.getRecoveryPoint());
        }

        // The previous savepoint comes from the ticket and links this savepoint to the one before
        // it.
        savepoint.get(0).setPreviousSavepointUuid(ticket.getTargetPreviousSavepoint());

        VmePluginBackupObject backup = new VmePluginBackupObject();

        backup.setSavepoints(savepoint)
            .setUuid(state.getBackupId())
            .setLastUpdated(ticket.getJob().getJobStartDate());

        return backup;
    }

    /**
     * Backs up a VM. A backup id is fixed in the state, the stack runs under the disk guard, and
     * the backup object is reported on success. The state kept afterwards depends on how the run
     * ended: success and stops keep only committed data, and non-critical failures keep
     * everything.
     */
    private VmeExtendedCallResultImpl backup(VmBackupJob job, VmeJobTicket ticket, JobCustomStateListener custom)
            throws GenericException {
        PluginInfoService.getService().debug(
            PluginInfoService.Component.VME,
            "Backup job execution \"{0}\"",
            job.getUuid());

        BackupState state = BackupState.fromBytes(new BackupState(), job.getCustomState());
        this.handleDirectConnectCase(state, ticket);

        // The backup id is chosen once and then stored in the state: the existing target object's
        // id, else the custom target uuid, else a random UUID. Later runs read it back from the
        // state.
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
            // The block size is checked before the stack runs, and buildBackupObject later reads
            // it from the state.
            this.checkAndSetCurrentBlockSizeIfNeeded(ticket, state);
            // The backup stack runs under the iothread disk guard
            IothreadDiskGuard.execute(ticket, state, this.backupStack(job, state));

            // After success only the non-intermediate part of the state is kept.
            custom.report(state.toBytesNoIntermediate());

            ticket.getProgress().report(
                new VmBackupFinishedJobStateInfoImpl()
                    .setBackupObject(this.buildBackupObject(ticket, state))
                    .addSavepoint(state.getRecoveryPoint())
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));

            return new VmeExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(
                PluginInfoService.Component.VME,
                "Stopped: {0}",
                ex.getMessage());

            // A stopped first run stores nothing. A stopped later run keeps its non-intermediate
            // state.
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntermediate());
            }

            ticket.getProgress().report(
                new VmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));

            return new VmeExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.VME, "ActionException", ex);

            // A critical failure stores the same state as a stop. A non-critical failure keeps the
            // full state, intermediate data included.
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
                new VmBackupFinishedJobStateInfoImpl(Job.JobState.FAILED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));

            return new VmeExtendedCallResultImpl(ex);
        }
    }

    /**
     * Copies a backup. The flow follows backup, but the stack comes from copyStack, the reported
     * savepoint id is extracted from the recovery point, and a recoverable tape issue ends as
     * SUCCEEDED with the backup object.
     */
    private VmeExtendedCallResultImpl copy(BackupCopyJob job, VmeJobTicket ticket, JobCustomStateListener custom)
            throws GenericException {
        PluginInfoService.getService().debug(
            PluginInfoService.Component.VME,
            "Backup copy job execution \"{0}\"",
            job.getUuid());

        BackupState state = BackupState.fromBytes(new BackupState(), job.getCustomState());
        this.handleDirectConnectCase(state, ticket);

        // Same backup id choice as in backup, fixed in the state on the first run.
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
            // The false flag is the cleanup argument; close passes true for the same stack.
            this.copyStack(ticket, state, false).execute(ticket, state);

            custom.report(state.toBytesNoIntermediate());

            ticket.getProgress().report(
                new BackupCopyFinishedJobStateInfoImpl()
                    .setBackupObject(this.buildBackupObject(ticket, state))
                    .addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint()))
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));

            return new VmeExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(
                PluginInfoService.Component.VME,
                "Stopped: {0}",
                ex.getMessage());

            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntermediate());
            }

            ticket.getProgress().report(
                new BackupCopyFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));

            return new VmeExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.VME, "ActionException", ex);

            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toBytesNoIntermediate());
                }
            } else {
                custom.report(state.toBytes());

                // The full state is already stored. A recoverable tape issue then reports
                // SUCCEEDED with the backup object, while the returned result still carries the
                // exception.
                if (TapeUtils.isRecoverableTapeIssue(ex, state)) {
                    ticket.getProgress().report(
                        new BackupCopyFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                            .setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
                            .setBackupObject(this.buildBackupObject(ticket, state))
                            .addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint()))
                            .setTotalCopied(state.getStateInfo().getTotalCopied())
                            .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
                    return new VmeExtendedCallResultImpl(ex);
                }
            }

            ticket.getProgress().report(
                new BackupCopyFinishedJobStateInfoImpl(Job.JobState.FAILED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));

            return new VmeExtendedCallResultImpl(ex);
        }
    }

    @Override
    public CallResult close(CloseJobRequest request) throws GenericException {
        VmeJobTicket ticket = null;

        try {
            this.SetupPlugin();

            PluginInfoService.getService().debug(
                PluginInfoService.Component.VME,
                "Job cleanup \"{0}\"",
                request.getJob().getUuid());

            ticket = new VmeJobTicket((StatefulJob)request.getJob(), request.getStopListener());
            ticket.withVolatileObjectListener(request.getJobVolatileObjectListener())
                  .withEventListener(request.getJobEventListener());

            if (request.getJob() instanceof VmBackupJob) {
                VmBackupJob backup = (VmBackupJob)request.getJob();
                BackupState state = BackupState.fromBytes(new BackupState(), backup.getCustomState());

                // Cleanup runs on the same stack that backupStack builds for execution, chosen
                // from the stored state.
                this.backupStack(backup, state).cleanup(ticket, state);

                // A first run leaves no state to resume; later runs keep their committed state
                if (state.isFirstRun()) {
                    request.getCustomStateListener().report(null);
                } else {
                    request.getCustomStateListener().report(state.toBytesNoIntermediate());
                }
            } else if (request.getJob() instanceof BackupRecoveryJob) {
                BackupRecoveryJob recover = (BackupRecoveryJob)request.getJob();
                RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), recover.getCustomState());

                this.createRecoverStack(recover, state).cleanup(ticket, state);

                // The state is reset only once the recovered VM is removed; when the removal fails
                // the old id is kept, so the next job run retries the removal
                if (this.removeRecoveredVm(ticket, state)) {
                    request.getCustomStateListener().report(null);
                }
            } else if (request.getJob() instanceof TapeBackupRecoveryJob) {
                TapeBackupRecoveryJob recover = (TapeBackupRecoveryJob)request.getJob();
                RecoveryState state = RecoveryState.fromTapeBackupBytes(new RecoveryState(), recover.getCustomState());
                // Building the tape stack can throw ActionException. That exception and any
                // cleanup failure are logged, so the state report below still runs.
                try {
                    this.tapeBackupRecoveryStack(recover, state, ticket, true).cleanup(ticket, state);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error(
                        PluginInfoService.Component.VME,
                        "Tape backup recovery cleanup failed",
                        ex);
                }

                // The state is kept while it still tracks a recovered VM
                if (null == state.getRecoveredVm()) {
                    request.getCustomStateListener().report(null);
                }
            } else if (request.getJob() instanceof BackupCopyJob) {
                BackupCopyJob copy = (BackupCopyJob)request.getJob();
                BackupState state = BackupState.fromBytes(new BackupState(), copy.getCustomState());
                try {
                    // A copy cleanup failure is only logged, and the state is then kept or cleared
                    // by the first-run rule used in backup.
                    this.copyStack(ticket, state, true).cleanup(ticket, state);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error(
                        PluginInfoService.Component.VME,
                        "Backup copy cleanup failed",
                        ex);
                }

                if (state.isFirstRun()) {
                    request.getCustomStateListener().report(null);
                } else {
                    request.getCustomStateListener().report(state.toBytesNoIntermediate());
                }
            } else {
                PluginInfoService.getService().error(PluginInfoService.Component.VME, "Invalid job argument");
            }
        } finally {
            if (null != ticket) {
                ticket.cleanup();
            }

            this.CleanupPlugin();
        }

        // An empty call result, returned whichever branch ran.
        return new CallResultImpl();
    }

    @Override
    public CallResult cleanup(CleanupJobRequest request) throws GenericException {
        try {
            this.SetupPlugin();

            PluginInfoService.getService().debug(PluginInfoService.Component.VME, "State cleanup");

            // Only backup and backup copy states carry a backup session and checkpoints
            ExecutionState state = null;

            // Other job types are not decoded, so their cleanup does nothing and returns an empty
            // result.
            switch (request.getJobType()) {
                case BACKUP:
                case BACKUP_COPY:
                    state = BackupState.fromBytes(new BackupState(), request.getCustomState());
                    break;
                default:
                    break;
            }

            if (null != state) {
                this.cleanupState(state);

                String session = state.getBackupSessionUri();

                // A release failure is only warned about, so checkpoint deletion still runs after
                // it.
                if (null != session && (Object)request.getEndpointInfo() instanceof VmeHypervisorHostInfo) {
                    VmeHypervisorHostInfo sessionHost = (VmeHypervisorHostInfo)(Object)request.getEndpointInfo();

                    if (sessionHost.getTransporterHostInfo() != null &&
                        sessionHost.getVmDomainName() != null) {
                        try {
                            this.sendReleaseBackup(sessionHost, sessionHost.getVmDomainName(), session);
                        } catch (Exception ex) {
                            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                                    "Failed to release backup session on state cleanup", ex);
                        }
                    }
                }

                // Delete the checkpoints the state still tracks so none pile up on the host
                List<String> checkpoints = HostCheckpoints.checkpointsToDelete(
                    state.getParentCheckpointName(),
                    state.getPendingPruneCheckpoints());

                // Checkpoints are deleted only when the endpoint gives both a transporter and a
                // domain; otherwise a warning is logged and the call still succeeds. A failed
                // delete call, or any checkpoint left over, throws GenericException. For example,
                // deleting [a, b] with [b] left warns about b and throws.
                if (!checkpoints.isEmpty() &&
                        (Object)request.getEndpointInfo() instanceof VmeHypervisorHostInfo) {
                    VmeHypervisorHostInfo hv = (VmeHypervisorHostInfo)(Object)request.getEndpointInfo();
                    String domain = hv.getVmDomainName();

                    if (hv.getTransporterHostInfo() != null &&
                        domain != null) {

                        List<String> left;
                        try {
                            left = HostCheckpoints.deleteAll(
                                new Transporter(hv.getTransporterHostInfo()), domain, checkpoints);
                        } catch (ActionException ex) {
                            throw new GenericException("Checkpoints " + checkpoints +
                                    " of \"" + domain + "\" were not deleted on state cleanup", ex);
                        }

                        if (!left.isEmpty()) {
                            PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                                    "Checkpoint(s) {0} stay on \"{1}\" after the state cleanup; with the VM running, " +
                                    "delete each on the host with: virsh checkpoint-delete \"{1}\" <name>",
                                    left, domain);
                            throw new GenericException("Checkpoints " + left + " are still on \"" + domain + "\"");
                        }
                    } else {
                        PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                                "Checkpoints {0} of \"{1}\" cannot be deleted on state cleanup: the source endpoint has no transporter or no domain",
                                checkpoints, domain);
                    }
                }
            }
        } finally {
            // Runs even when a GenericException leaves this method.
            this.CleanupPlugin();
        }

        return new CallResultImpl();
    }

    @Override
    public void remove(RemoveVolatileObjectRequest request) throws GenericException {
        this.SetupPlugin();

        try {
            // An endpoint of another type raises ClassCastException, which is wrapped as
            // GenericException below.
            VmeHypervisorHostInfo hv = (VmeHypervisorHostInfo)request.getEndpointInfo();

            switch ((Constants.TYPE)request.getObjectType()) {
                case CHECKPOINT:
                    removeCheckpoint(hv, request);
                    break;
                case VM_STATE_POWERED_ON:
                    // The object identifier is the domain name, and the domain is stopped only if
                    // it is paused.
                    sendPowerOffPausedVm(hv, request.getObjectIdentifier());
                    break;
                case BACKUP_SESSION:
                    // The parent identifier is the VM domain and the object identifier is the
                    // session URI.
                    sendReleaseBackup(hv, request.getParentIdentifier(), request.getObjectIdentifier());
                    break;
                case VM:
                    removeRecoveredInstance(hv, request.getObjectIdentifier());
                    break;
                default:
                    throw new IllegalArgumentException(
                        "Unsupported HPE VM Essentials volatile object type " + request.getObjectType());
            }
        } catch (GenericException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new GenericException("Failed to remove HPE VM Essentials volatile object", ex);
        } finally {
            this.CleanupPlugin();
        }
    }

    /**
     * Deletes one checkpoint of the parent domain. If it is still there, an error event is posted
     * on the first attempt and the call throws, so the caller sees the failure.
     */
    private static void removeCheckpoint(VmeHypervisorHostInfo hv,
                                         RemoveVolatileObjectRequest request)
            throws ActionException, GenericException {
        String domain = request.getParentIdentifier();
        String checkpoint = request.getObjectIdentifier();

        List<String> left = HostCheckpoints.deleteAll(
            new Transporter(hv.getTransporterHostInfo()),
            domain,
            List.of(checkpoint));

        if (left.isEmpty()) {
            return;
        }

        // The event goes out only when the failure count is 0, so retries do not repeat it. A null
        // listener or a null holder skips it.
        if (null != request.getPluginEventListener() && 0 == request.getFailureCount()) {
            PluginEventHolder holder = request.getPluginEventListener()
                .create(NotificationService.ID.error34, new Hint[]{StringHint.of(checkpoint)});
            if (null != holder) {
                holder.post();
            }
        }

        throw new GenericException("Checkpoint \"" + checkpoint + "\" is still on \"" + domain + "\"");
    }

    /**
     * Removes an instance left by a failed recovery, using a connection opened from the endpoint's
     * manager info rather than a job ticket. The connection is closed after the deletion.
     */
    private static void removeRecoveredInstance(VmeHypervisorHostInfo hv,
                                                String instanceId) throws Exception {
        VmeManagerInfo manager = hv.getManagerInfo();

        if (null == manager) {
            throw new IllegalStateException(
                "No manager connection to remove recovered instance \"" + instanceId + "\"");
        }

        PluginInfoService.getService().info(
            PluginInfoService.Component.VME,
            "Removing instance \"{0}\" left by a failed recovery",
            instanceId);

        try (VmeService service = new VmeService(manager.getHost(), manager.getPort(),
                                                 manager.getUsername(), manager.getPassword(), null)) {
            Vm.deleteRecoveredVm(service, instanceId);
        }
    }

    /**
     * Sends one release command for a backup session and logs only after send returns. A send
     * failure comes back as ActionException.
     */
    private void sendReleaseBackup(VmeHypervisorHostInfo hv, String vm, String uri)
            throws ActionException {

        Transporter transporter = new Transporter(hv.getTransporterHostInfo());

        // Releases the backup session on the host with a single primary protocol command
        PrimaryProtocol.Request.Builder protocolRequest = PrimaryProtocol.Request.newBuilder()
            .setId(UUID.randomUUID().toString())
            .setCommand(PrimaryProtocolExtender.Command.KVM_RELEASE_BACKUP.getCode())
            .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                .setKvm(PrimaryProtocol.Request.KvmEndpoint.newBuilder()
                    .setUri(uri)
                    .setVm(vm)));

        // The handler and the connection share the request id, so replies are matched to this
        // request.
        ExtendedIoHandler handler = new ExtendedIoHandler(protocolRequest.getId());

        new RemoteConnection(protocolRequest.getId(), handler)
            .setConnectRetries(1)
            .setIdleTimeout(RELEASE_BACKUP_TIMEOUT_SECONDS)
            .send(transporter, protocolRequest, null);

        PluginInfoService.getService().info(
            PluginInfoService.Component.VME,
            "Backup session {0} of \"{1}\" released",
            uri,
            vm);
    }

    /**
     * Reads the domain state with virsh domstate and force-stops the domain with destroy only when
     * the trimmed output is exactly "paused". Running or shut-off domains are left alone.
     */
    private void sendPowerOffPausedVm(VmeHypervisorHostInfo hv, String vm)
            throws ActionException {
        Transporter transporter = new Transporter(hv.getTransporterHostInfo());
        String domainState = this.runVirshOnHost(transporter, "domstate", vm);

        // Only a paused domain is force-stopped
        if ("paused".equals(domainState)) {
            this.runVirshOnHost(transporter, "destroy", vm);
        }
    }

    /**
     * Runs virsh on the host and returns its collected output. Arguments ("domstate", "vm1")
     * produce setpriv --reuid 0 --regid 0 --clear-groups /usr/bin/virsh domstate vm1.
     */
    private String runVirshOnHost(Transporter transporter, String... args)
            throws ActionException {
        PrimaryProtocol.Request.ExecuteRequest.Builder cmd = PrimaryProtocol.Request.ExecuteRequest.newBuilder()
            .setPath(SETPRIV_PATH)
                .addArgs("--reuid").addArgs("0").addArgs("--regid").addArgs("0").addArgs("--clear-groups")
                .addArgs(VIRSH_PATH);

        for (String arg : args) {
            cmd.addArgs(arg);
        }

        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
            .setId(UUID.randomUUID().toString())
            .setCommand(PrimaryProtocolExtender.Command.EXECUTE.getCode())
            .setExecute(cmd);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ExecutionSessionHandler handler = new ExecutionSessionHandler(request.getId(), output, null);

        // One connect retry and the virsh timeout; a failure is thrown as ActionException before
        // any output is returned.
        new RemoteConnection(request.getId(), handler)
            .setConnectRetries(1)
            .setMaxExecTimeout(VIRSH_EXECUTE_TIMEOUT_SECONDS)
            .send(transporter, request, null);

        // Output is decoded as UTF-8 and trimmed, so "paused\n" compares equal to "paused".
        return new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
    }
}
