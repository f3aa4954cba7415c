/*
 * Runs backup, recovery, replication, backup copy and flash boot jobs against a hypervisor host,
 * and deletes hypervisor objects left over from earlier runs. execute decodes a job's persisted
 * custom state, builds an ordered ExecutionStack of actions for the job's runtime type, runs it,
 * then reports the new custom state and a finished-job state through the request's listeners. The
 * stack builders also set hot-add flags on the state, and those flags decide which attach and
 * detach actions join the stack. close rebuilds the same stack from the stored state and calls its
 * cleanup; cleanup discards decoded backup state; remove deletes a snapshot, VM, virtual disk or
 * reference point. The service getters return new helper services wired to this plugin's log,
 * metadata, localization, JVM argument and settings services.
 */
package com.ralvidex.nbr.controller.hyperv;

import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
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
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.hyperv.common.Constants;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.hyperv.job.replication.backup.BackupReplicationJob;
import com.company.product.api.plugin.plugins.hyperv.plugin.HypervPlugin;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginSavepoint;
import com.company.product.api.plugin.plugins.hyperv.transporter.model.HypervTransporterHostInfo;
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
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ExecutionStack;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.hyperv.backup.BackupRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.hyperv.backup.TapeBackupRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.hyperv.backup.VmBackupFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.hyperv.backup.execution.PrepareBackupStateAction;
import com.ralvidex.nbr.controller.hyperv.backup.execution.RecoverDisksAction;
import com.ralvidex.nbr.controller.hyperv.backup.execution.RestoreBackupStateAction;
import com.ralvidex.nbr.controller.hyperv.backup.execution.RestoreVmAction;
import com.ralvidex.nbr.controller.hyperv.backup.execution.SynchronizeDisksAction;
import com.ralvidex.nbr.controller.hyperv.backup.execution.TapeRecoverDisksAction;
import com.ralvidex.nbr.controller.hyperv.backup.execution.TapeRestoreVmAction;
import com.ralvidex.nbr.controller.hyperv.backup.flash.PrepareHostAction;
import com.ralvidex.nbr.controller.hyperv.backup.flash.ProxyTargetsAction;
import com.ralvidex.nbr.controller.hyperv.backup.state.BackupState;
import com.ralvidex.nbr.controller.hyperv.backup.state.FlashBootState;
import com.ralvidex.nbr.controller.hyperv.execution.AttachVolumesAction;
import com.ralvidex.nbr.controller.hyperv.execution.DetachVolumesAction;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.execution.PowerOnVmAction;
import com.ralvidex.nbr.controller.hyperv.execution.PrepareSourceAction;
import com.ralvidex.nbr.controller.hyperv.execution.SnapshotSourceAction;
import com.ralvidex.nbr.controller.hyperv.job.HypervExtendedCallResultImpl;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.replication.VmRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.hyperv.replication.VmReplicationFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.hyperv.replication.backup.execution.RecoverVmAction;
import com.ralvidex.nbr.controller.hyperv.replication.execution.CreateSavepointAction;
import com.ralvidex.nbr.controller.hyperv.replication.execution.RecoverReplicaAction;
import com.ralvidex.nbr.controller.hyperv.replication.execution.RevertReplicaAction;
import com.ralvidex.nbr.controller.hyperv.replication.execution.SynchronizeReplicaAction;
import com.ralvidex.nbr.controller.hyperv.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.hyperv.state.DiskState;
import com.ralvidex.nbr.controller.hyperv.state.RecoveryState;
import com.ralvidex.nbr.controller.hyperv.utils.Snapshot;
import com.ralvidex.nbr.controller.hyperv.utils.Vm;
import com.ralvidex.nbr.controller.job.CallResultImpl;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.TapeServiceImpl;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.services.Msvm_ImageManagementService;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.proxy.ProxyTransporterHostInfo;
import intel.management.wsman.core.services.HypervService;

import java.util.ArrayList;
import java.util.UUID;

/**
 * One object serves as the plugin, the job service (getJobService returns this) and the volatile
 * object remover. execute, close, cleanup and remove each call SetupPlugin before their work and
 * CleanupPlugin in a finally block, so per-call plugin setup is released on every return and
 * exception path.
 */
public class PluginImpl extends PluginBase implements HypervPlugin, UniversalPlugin, JobService, SupportsVolatileObjectProcessing {

    /**
     * Overrides a supertype hook; the constant name is returned unchanged on every call.
     */
    @Override
    protected String getLogName() {
        return "ControllerHyperv";
    }

    /**
     * Builds the ordered action list for a VM backup and sets the source hot-add flag on the state
     * first, because the later branches read that flag. For example, with a hot-add source on a
     * first run against an existing backup object the stack is Verify, SnapshotSource,
     * RestoreBackupState, PrepareSource, Attach(source), SynchronizeDisks, Detach(source),
     * CommitBackup: eight actions. With no hot-add and no prior object it is Verify,
     * SnapshotSource, PrepareBackupState, SynchronizeDisks, CommitBackup: five actions.
     */
    private ExecutionStack backupStack(VmBackupJob job, BackupState state) {
        // The flag is true only when the source transporter is a HypervTransporterHostInfo. It is
        // stored on the state that is later handed to execute and cleanup, so the state and the
        // stack agree on whether volumes are attached.
        state.setSourceTransporterHotadd(job.getSourceTransporter() instanceof HypervTransporterHostInfo);
        // @formatter:off
        ExecutionStack stack = new ExecutionStack()
                .addAction(new VerifyRepositoryAction(job.getTargetBackupRepository(), true))
                .addAction(new SnapshotSourceAction())
        ;
        if (state.isFirstRun() && null != job.getTargetBackupObject())
            // First run against an existing backup object: restore its state
            stack.addAction(new RestoreBackupStateAction());
        else
            // Otherwise prepare a fresh backup state
            stack.addAction(new PrepareBackupStateAction());
        // In hot-add mode the source is prepared before its volumes are attached. Both actions
        // come after the snapshot and the backup state step, so the attached volumes belong to the
        // state that was just prepared or restored.
        if (state.isSourceTransporterHotadd())
            stack.addAction(new PrepareSourceAction())
                 .addAction(new AttachVolumesAction(RoleHint.source()));
        // The disk synchronization sits between attach and detach, so in hot-add mode it runs with
        // the source volumes attached.
        stack.addAction(new SynchronizeDisksAction());
        // Checks the same flag as the attach step, so every Attach(source) gets a matching
        // Detach(source) and the stack never leaves one unpaired.
        if (state.isSourceTransporterHotadd())
            stack.addAction(new DetachVolumesAction(RoleHint.source()));
        // The commit is the final action and runs only after the disks are synchronized and, in
        // hot-add mode, after the volumes are detached.
        stack.addAction(new CommitBackupAction());
        // @formatter:on
        return stack;
    }

    /**
     * Builds the action list for restoring a VM from a backup repository. Only the target hot-add
     * flag is set here. For example, a hot-add target with power-on requested gives Verify,
     * RestoreVm, Attach(target), RecoverDisks, Detach(target), PowerOn: six actions. Without
     * hot-add and without power-on it gives Verify, RestoreVm, RecoverDisks: three actions. The
     * repository check passes false where the backup stack passes true.
     */
    private ExecutionStack backupRecoveryStack(BackupRecoveryJob job, RecoveryState state) {
        // Don't create a snapshot of the source VM
        state.setTargetTransporterHotadd(job.getTargetTransporter() instanceof HypervTransporterHostInfo);
        // @formatter:off
        ExecutionStack stack = new ExecutionStack()
                .addAction(new VerifyRepositoryAction(job.getSourceBackupRepository(), false))
                .addAction(new RestoreVmAction())
        ;
        // Target volumes are attached only after RestoreVmAction, so the disks are attached to the
        // VM that has just been restored.
        if (state.isTargetTransporterHotadd())
            stack.addAction(new AttachVolumesAction(RoleHint.target()));
        stack.addAction(new RecoverDisksAction());
        // Checks the same flag as the attach step so attach and detach stay paired.
        if (state.isTargetTransporterHotadd())
            stack.addAction(new DetachVolumesAction(RoleHint.target()));
        // Power-on is appended last, after recovered disks are detached, and only when the job
        // asks for it.
        if (job.isPowerVmOn())
            stack.addAction(new PowerOnVmAction());
        // @formatter:on
        return stack;
    }

    /**
     * Builds the tape restore stack and can move the persisted step backwards. The cleanup
     * argument is true only from close, and it turns off that step change so unwinding uses the
     * stored step as-is. The method can throw ActionException, which close catches separately.
     */
    private ExecutionStack tapeBackupRecoveryStack(TapeBackupRecoveryJob job, RecoveryState state, JobTicket ticket, boolean cleanup)
            throws ActionException {
        // Don't create a snapshot of the source VM
        state.setTargetTransporterHotadd(job.getTargetTransporter() instanceof HypervTransporterHostInfo);

        ExecutionStack stack = new ExecutionStack();
        // Don't verify Tape Repository only for restore from the next (after current data transfer is finished) savepoint
        if (!job.isNextSavepoint()) {
            stack.addAction(new VerifyRepositoryAction(job.getSourceBackupDataStorage(), false));
        }
        // The VM restore action is always present, so even a run that adds no data actions still
        // restores the VM.
        stack.addAction(new TapeRestoreVmAction());
        // The expression reduces to single-recovery-point OR not-first-run. A single-point ticket
        // always gets the cartridge and disk actions. A multi-point ticket gets none of them on
        // its first run, so that run holds only the VM restore and possibly the power-on; every
        // later run adds them.
        if (ticket.isSingleRecoveryPoint()
                || (!ticket.isSingleRecoveryPoint() && !state.isFirstRun())) {
            // Cartridges are prepared before the target volumes are attached and before any data
            // is read from tape.
            stack.addAction(new PrepareCartridgesAction());
            if (state.isTargetTransporterHotadd())
                stack.addAction(new AttachVolumesAction(RoleHint.target()));
            stack.addAction(new TapeRecoverDisksAction());
            if (state.isTargetTransporterHotadd())
                stack.addAction(new DetachVolumesAction(RoleHint.target()));
            // The source cartridge is validated after the disks are recovered and the volumes are
            // detached, as the last data action of the block.
            stack.addAction(new ValidateSourceSealCartridgeAction());
        }
        // Power-on is added only for the job's last recovery point; runs for earlier points add no
        // power-on action.
        if (job.isLastRecoveryPoint())
            stack.addAction(new PowerOnVmAction());

        // The recovery state is cast to the shared backup state type to read the source cartridge
        // UUID recorded by an earlier run.
        com.ralvidex.nbr.controller.backup.state.BackupState backupState = (com.ralvidex.nbr.controller.backup.state.BackupState)state;
        // The step is rewound only on a real run, and only when the persisted step has reached or
        // passed the data transfer step. For example, with dataTransferStep 5, a stored step of 7
        // and a ticket cartridge UUID that differs from the stored one, the step becomes 4. A null
        // stored UUID or a non-tape source repository leaves the step at 7.
        if (!cleanup && state.getStep() >= stack.dataTransferStep()) {
            // If the source cartridge differs from the stored one, step back to redo the data transfer
            if (ticket.isSourceTapeRepository() && null != backupState.getSourceCartridgeUuid() &&
                    !ticket.getSourceCartridgeUuid().equals(backupState.getSourceCartridgeUuid())) {
                state.setStep(stack.dataTransferStep() - 1);
            }
        }
        return stack;
    }

    /**
     * Builds the action list for VM replication and sets both hot-add flags before they are read.
     * For example, with both ends hot-add and a first run against an existing target VM, the stack
     * is Snapshot, CreateSavepoint(ROLLBACK), SynchronizeReplica, PrepareSource, Attach(source),
     * Attach(target), SynchronizeDisks, Detach(target), Detach(source),
     * CreateSavepoint(SAVEPOINT): ten actions. With neither end hot-add it has five.
     */
    private ExecutionStack replicationStack(VmReplicationJob job, ReplicationState state) {
        state.setSourceTransporterHotadd(job.getSourceTransporter() instanceof HypervTransporterHostInfo);
        state.setTargetTransporterHotadd(job.getTargetTransporter() instanceof HypervTransporterHostInfo);
        // @formatter:off
        ExecutionStack stack = new ExecutionStack()
                .addAction(new SnapshotSourceAction())
        ;
        if (state.isFirstRun() && null != job.getTargetVm())
            // First run against an existing target VM: create a rollback point
            stack.addAction(new CreateSavepointAction(CreateSavepointAction.POINT_ROLE.ROLLBACK));
        else
            // Otherwise revert the replica
            stack.addAction(new RevertReplicaAction());
        // The replica is synchronized before any volumes are attached, so it runs whether or not
        // hot-add is in use.
        stack.addAction(new SynchronizeReplicaAction());
        // The source is prepared and attached before the target is attached, and it is detached
        // after the target, so the two attachments nest.
        if (state.isSourceTransporterHotadd())
            stack.addAction(new PrepareSourceAction())
                 .addAction(new AttachVolumesAction(RoleHint.source()))
            ;
        if (state.isTargetTransporterHotadd())
            stack.addAction(new AttachVolumesAction(RoleHint.target()));
        // The name is fully qualified because the backup flavour of SynchronizeDisksAction is
        // imported under the same simple name.
        stack.addAction(new com.ralvidex.nbr.controller.hyperv.replication.execution.SynchronizeDisksAction());
        if (state.isTargetTransporterHotadd())
            stack.addAction(new DetachVolumesAction(RoleHint.target()));
        // Detaching the source after the target reverses the attach order.
        if (state.isSourceTransporterHotadd())
            stack.addAction(new DetachVolumesAction(RoleHint.source()));
        // The SAVEPOINT point is created last, after all volumes are detached. A success report
        // lists it together with the rollback point.
        stack.addAction(new CreateSavepointAction(CreateSavepointAction.POINT_ROLE.SAVEPOINT));
        // @formatter:on
        return stack;
    }

    /**
     * Builds the replica failover list: revert, then recover, then power-on if the job requests
     * it. Unlike the other builders it takes no state and sets no hot-add flags, so no attach or
     * detach actions appear.
     */
    private ExecutionStack replicaRecoveryStack(VmRecoveryJob job) {
        // @formatter:off
        ExecutionStack stack = new ExecutionStack()
                .addAction(new RevertReplicaAction())
                .addAction(new RecoverReplicaAction())
        ;
        if (job.isPowerVmOn())
            stack.addAction(new PowerOnVmAction());
        // @formatter:on
        return stack;
    }

    /**
     * Builds the flash boot list from the job alone, without state. close and flashBoot can
     * therefore build the same list independently. Without a proxy transporter the list is Verify,
     * PrepareTargets(true), PrepareHost, RestoreVm, PowerOn: five actions. With a proxy
     * transporter it is Verify, PrepareTargets(false), ProxyTargets, PrepareHost, RestoreVm,
     * PowerOn: six actions.
     */
    private ExecutionStack flashBootStack(VmBootJob job) {
        ExecutionStack stack = new ExecutionStack();
        // @formatter:off
        stack.addAction(new VerifyRepositoryAction(job.getSourceBackupRepository(), false));

        // A proxy transporter switches the target preparation flag to false and adds the proxy
        // targets action right after it.
        if (null != job.getProxyTransporter()) {
            stack.addAction(new PrepareTargetsAction(false)).
                addAction(new ProxyTargetsAction());
        } else {
            stack.addAction(new PrepareTargetsAction(true));
        }
        // The host is prepared before the VM is restored, and the VM is powered on last; power-on
        // is unconditional for flash boot. The restore action is the flash boot variant, fully
        // qualified because the backup RestoreVmAction is imported.
        stack.addAction(new PrepareHostAction())
             .addAction(new com.ralvidex.nbr.controller.hyperv.backup.flash.RestoreVmAction())
             .addAction(new PowerOnVmAction())
        ;
        // @formatter:on
        return stack;
    }

    /**
     * Builds the action list for replicating from an existing backup. No hot-add flags are set and
     * no attach or detach actions appear, so every run has five actions: Verify,
     * rollback-or-revert, RecoverVm, RecoverDisks, CreateSavepoint(SAVEPOINT).
     */
    private ExecutionStack replicationFromBackupStack(BackupReplicationJob job, ReplicationState state) {
        // Don't create new snapshot of the source VM
        // @formatter:off
        ExecutionStack stack = new ExecutionStack()
                .addAction(new VerifyRepositoryAction(job.getSourceBackupRepository(), false));
        if (state.isFirstRun() && null != job.getTargetVm())
            // First run against an existing target VM: create a rollback point
            stack.addAction(new CreateSavepointAction(CreateSavepointAction.POINT_ROLE.ROLLBACK));
        else
            // Otherwise revert the replica
            stack.addAction(new RevertReplicaAction());
        stack.addAction(new RecoverVmAction());
        // Fully qualified because the backup execution RecoverDisksAction is imported under the
        // same simple name.
        stack.addAction(new com.ralvidex.nbr.controller.hyperv.replication.backup.execution.RecoverDisksAction());
        stack.addAction(new CreateSavepointAction(CreateSavepointAction.POINT_ROLE.SAVEPOINT));
        // @formatter:on
        return stack;
    }

    /**
     * Entry point for running any job. It wires a ticket to the request's listeners and services,
     * dispatches on the job's runtime type, and in all cases posts the result's event, releases
     * the ticket and tears down the plugin setup.
     */
    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        HypervJobTicket ticket = null;
        HypervExtendedCallResultImpl result = null;
        try {
            // The plugin is set up with a log prefix derived from the job UUID before the ticket
            // is built or anything is logged.
            SetupPlugin(createLogPrefix(request.getJob().getUuid()));
            // The request's job must be a StatefulJob; the cast happens before the type dispatch
            // below.
            ticket = new HypervJobTicket((StatefulJob)request.getJob(), request.getJobStopListener());
            // @formatter:off
            ticket
                .withQuiescingSerivce(request.getQuiescingService())
                .withLockService(request.getLockService())
                .withProgressListener(request.getJobProgressListener())
                .withVolatileObjectListener(request.getJobVolatileObjectListener())
                .withEventListener(request.getJobEventListener())
                .withCustomStateListener(request.getCustomStateListener())
                .withJobSavepointMetadataListener(request.getJobSavepointMetadataListener());
            // @formatter:on
            if (request.getJob() instanceof VmBackupJob) {
                // The else-if chain tests the job types in a fixed order, and the first type the
                // job matches decides the handler; later tests are not reached.
                result = backup((VmBackupJob)request.getJob(), ticket, request.getCustomStateListener());

            } else if (request.getJob() instanceof BackupRecoveryJob) {
                result = recover((BackupRecoveryJob)request.getJob(), ticket, request.getCustomStateListener());

            } else if (request.getJob() instanceof TapeBackupRecoveryJob) {
                result = recoverTapeBackup((TapeBackupRecoveryJob)request.getJob(), ticket, request.getCustomStateListener());

            } else if (request.getJob() instanceof VmReplicationJob) {
                result = replicate((VmReplicationJob)request.getJob(), ticket, request.getCustomStateListener());

            } else if (request.getJob() instanceof BackupReplicationJob) {
                result = replicateFromBackup((BackupReplicationJob)request.getJob(), ticket, request.getCustomStateListener());

            } else if (request.getJob() instanceof VmRecoveryJob) {
                result = recover((VmRecoveryJob)request.getJob(), ticket, request.getCustomStateListener());

            } else if (request.getJob() instanceof BackupCopyJob) {
                result = copy((BackupCopyJob)request.getJob(), ticket, request.getCustomStateListener());
            } else if (request.getJob() instanceof VmBootJob) {
                result = flashBoot((VmBootJob)request.getJob(), ticket, request.getCustomStateListener());
            } else {
                // An unknown job type is logged and produces a failed result, without reporting
                // custom state or progress.
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
                result = new HypervExtendedCallResultImpl(false);
            }
            return result;
        } catch (GenericException ex) {
            // A GenericException thrown by a handler or while building the ticket becomes a failed
            // result instead of propagating.
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job state", ex);
            result = new HypervExtendedCallResultImpl(false);
            return result;
        } finally {
            // The event is posted in finally, so every path that produced a result with an event
            // forwards it to the job's event listener.
            if (null != result && null != result.getEvent())
                request.getJobEventListener().post(result.getEvent());
            // ticket stays null if its construction failed, and then there is nothing to release.
            if (null != ticket)
                ticket.cleanup();
            // Plugin teardown runs last, after the ticket has been released.
            CleanupPlugin();
        }
    }

    /**
     * Turns a finished backup state into the backup object that is reported to the caller. It
     * always holds exactly one savepoint. Disks marked to be skipped are left out, and the
     * savepoint's UUID and parent come from the state's recovery point and the ticket.
     */
    private HypervPluginBackupObject buildBackupObject(JobTicket ticket, BackupState state) {
        // Build disks info
        ArrayList<PboDisk> disks = new ArrayList<PboDisk>(state.getCurrentDisksState().size());
        for (DiskState disk : state.getCurrentDisksState().values())
            if (false == disk.shouldSkip())
                disks.add(new PboDisk().setIdentifier(disk.getLabel()).setName(disk.getLabel())
                    .setCapacityKb(disk.getCapacity() / 1024));

        // Build NICs info
        ArrayList<PboNic> nics = new ArrayList<PboNic>();
        for (NicState nic : state.getNicsState())
            nics.add(new PboNic().setIdentifier(nic.getMac()).setName(nic.getName()));

        // Build savepoint info -- there will always be 1
        ArrayList<HypervPluginSavepoint> savepoint = new ArrayList<HypervPluginSavepoint>(1);
        savepoint.add(new HypervPluginSavepoint());

        // Most savepoint fields come from the backup hint. The long literal makes the memory
        // multiplication 64-bit: 4096 MB becomes 4294967296 bytes, which is larger than the int
        // maximum 2147483647. The creation time falls back to the job start date when no snapshot
        // time was recorded.
        savepoint.get(0).setHwVersion(state.getBackupHint().getVersion())
                .setHwUuid(state.getBackupHint().getBiosUuid())
                .setCoreCount(state.getBackupHint().getCpus())
                .setVmGeneration(state.getBackupHint().getVmGeneration())
                // Rescale mem value from mb to bytes
                .setMemorySize(1048576L * state.getBackupHint().getMemory())
                .setUuid(state.getRecoveryPoint())
                .setCreated(state.getCreatedSnapshotTime() != null ?
                        state.getCreatedSnapshotTime() : ticket.getJob().getJobStartDate())
                .setType(detectSavepointType(ticket, state))
                .setName(state.getBackupHint().getName())
                .setVirtualDisks(disks)
                .setVirtualNics(nics)
                .setSourceItemMetadata(state.getBackupHint().getMetadata().toByteArray())
                .setConsumedSize(state.getStateInfo().getTotalCopied())
                .setUncompressedSize(state.getStateInfo().getTotalCopiedUncompressed())
                .setBlockSize(state.getCurrentBlockSize())
        ;

        // When the recovery point string carries an embedded unique id, it is split: the savepoint
        // id becomes the UUID and the unique id becomes the internal identifier. Otherwise the
        // whole string is the UUID. Both branches overwrite the UUID set in the chain above.
        if (null != StringUtils.extractUniqueId(state.getRecoveryPoint())) {
            savepoint.get(0).setUuid(StringUtils.extractSavepointId(state.getRecoveryPoint()));
            savepoint.get(0).setInternalSavepointIdentifier(StringUtils.extractUniqueId(state.getRecoveryPoint()));
        } else {
            savepoint.get(0).setUuid(state.getRecoveryPoint());
        }

        // Links the savepoint to the ticket's previous target savepoint.
        savepoint.get(0).setPreviousSavepointUuid(ticket.getTargetPreviousSavepoint());

        // Build backup object info
        HypervPluginBackupObject backup = new HypervPluginBackupObject();
        // @formatter:off
        backup.setSavepoints(savepoint)
              .setUuid(state.getBackupId())
              .setLastUpdated(ticket.getJob().getJobStartDate())
        ;
        // @formatter:on
        return backup;

    }

    /**
     * Runs a VM backup job. It decodes the stored state, fixes the backup id, runs the backup
     * stack, and reports custom state and a finished-job state. The custom state it reports
     * depends on the outcome and on whether this is the first run.
     */
    private HypervExtendedCallResultImpl backup(VmBackupJob job, JobTicket ticket, JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Backup job execution \"{0}\"",
                job.getUuid());

        // The job's stored custom state bytes are decoded into a fresh BackupState.
        BackupState state = BackupState.fromBytes(new BackupState(), job.getCustomState());
        handleDirectConnectCase(state, ticket);

        // Check if backup already has an uuid, i.e., the first backup job of the backup object has failed.
        if (null == state.getBackupId()) {
            // Precedence is the existing backup object's id, then the caller's custom UUID, then a
            // random UUID. A generated id survives to the next run only through the reported
            // custom state; a stop or critical failure on a first run reports null, so the next
            // run chooses an id again.
            if (null != job.getTargetBackupObject())
                // Re-use existing backup object identifier
                state.setBackupId(job.getTargetBackupObject().getIdentifier());
            else if (job.getCustomTargetBackupUuid() != null)
                // Use custom passed backup uuid
                state.setBackupId(job.getCustomTargetBackupUuid());
            else
                // Generate new identifier
                state.setBackupId(UUID.randomUUID().toString());
        }
        try {
            // The block size check runs inside the try, so any ActionException it throws gets the
            // same stopped or failed handling as the stack.
            checkAndSetCurrentBlockSizeIfNeeded(ticket, state);
            backupStack(job, state).execute(ticket, state);

            // On success the state is persisted without intermediate data before progress is
            // reported. The finished state carries the built backup object and the raw recovery
            // point as its savepoint.
            custom.report(state.toBytesNoIntermediate());
            // @formatter:off
            ticket
                .getProgress()
                .report(new VmBackupFinishedJobStateInfoImpl()
                    .setBackupObject(buildBackupObject(ticket, state))
                    .addSavepoint(state.getRecoveryPoint())
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            // @formatter:on
            return new HypervExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            // A stopped first run discards the state; later runs keep it without intermediate
            // data. Either way STOPPED is reported with the bytes copied so far.
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            if (state.isFirstRun())
                custom.report(null);
            else
                custom.report(state.toBytesNoIntermediate());
            // @formatter:off
            ticket
                .getProgress()
                .report(new VmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            // @formatter:on
            return new HypervExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            // After a critical failure the state is dropped on a first run and kept without
            // intermediate data otherwise. A non-critical failure keeps the full state,
            // intermediate data included.
            if (ex.isCritical()) {
                if (state.isFirstRun())
                    custom.report(null);
                else
                    custom.report(state.toBytesNoIntermediate());
            } else {
                custom.report(state.toBytes());
            }
            // @formatter:off
            ticket
                .getProgress()
                .report(new VmBackupFinishedJobStateInfoImpl(Job.JobState.FAILED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            // @formatter:on
            return new HypervExtendedCallResultImpl(ex);
        }
    }

    /**
     * Runs a restore from a backup repository. Success and stop both clear the custom state, so a
     * finished or stopped restore leaves no state for a later run.
     */
    private HypervExtendedCallResultImpl recover(BackupRecoveryJob job, JobTicket ticket, JobCustomStateListener custom)
            throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Backup recovery job execution \"{0}\"",
                job.getUuid());

        RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), job.getCustomState());
        handleDirectConnectCase(state, ticket);

        try {
            backupRecoveryStack(job, state).execute(ticket, state);
            // The state is cleared on success; the recovered VM and the copy totals go only into
            // the progress report.
            custom.report(null);
            // @formatter:off
            ticket
                .getProgress()
                .report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                    .setRecoveredVm(state.getRecoveredVm())
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            // @formatter:on
            return new HypervExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            custom.report(null);
            ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED));
            return new HypervExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            // Only a non-critical failure keeps the full state; a critical one clears it.
            if (ex.isCritical())
                custom.report(null);
            else
                custom.report(state.toBytes());
            ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED));
            return new HypervExtendedCallResultImpl(ex);
        }
    }

    /**
     * Runs a tape backup restore. The state is stored in a tape-specific format and kept between
     * recovery points until the last point succeeds.
     */
    private HypervExtendedCallResultImpl recoverTapeBackup(TapeBackupRecoveryJob job, JobTicket ticket,
                                                           JobCustomStateListener custom) throws GenericException {
        // Tape recovery state uses its own decoder rather than RecoveryState.fromBytes.
        RecoveryState state = RecoveryState.fromTapeBackupBytes(new RecoveryState(), job.getCustomState());

        logInfo(PluginInfoService.Component.GENERAL, "[{0}] Tape Backup recovery job execution starts. {1}",
                ticket.getJob().getUuid(), state.toString());

        // After the first run the recovered VM id must be present. A null or empty id ends the job
        // at once as an invalid argument, before handleDirectConnectCase runs, and without
        // reporting custom state or progress.
        if (!state.isFirstRun() && (state.getRecoveredVm() == null || state.getRecoveredVm().isEmpty())) {
            logInfo(PluginInfoService.Component.GENERAL, "[{0}] Invalid job. VM ID can not empty. {1}",
                    ticket.getJob().getUuid(), state.toString());
            return new HypervExtendedCallResultImpl(new ActionException(ActionException.FailureReason.INVALID_ARGUMENT));
        }

        handleDirectConnectCase(state, ticket);

        try {
            tapeBackupRecoveryStack(job, state, ticket, false).execute(ticket, state);
            // Only the last recovery point clears the state; an earlier point stores the tape
            // state with the flag false so a later run can continue it.
            if (job.isLastRecoveryPoint()) {
                custom.report(null);
            }
            else {
                custom.report(state.toTapeBackupBytes(false));
                logInfo(PluginInfoService.Component.GENERAL,
                        "[{0}] Tape Backup recovery job execution finished. {1}",
                        ticket.getJob().getUuid(), state.toString());
            }

            // @formatter:off
            ticket.getProgress().
                    report(new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                           .setRecoveredVm(state.getRecoveredVm())
                           .setTotalCopied(state.getStateInfo().getTotalCopied())
                           .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                    );
            // @formatter:on
            return new HypervExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            custom.report(null);
            ticket.getProgress().report(new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED));
            return new HypervExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                custom.report(null);
            }
            else {
                logInfo(PluginInfoService.Component.GENERAL,
                    "[{0}] Tape Backup recovery job execution failed. {1}",
                    ticket.getJob().getUuid(), state.toString());
                // On a non-critical failure the tape state is stored with the flag true, the
                // opposite of the success path.
                custom.report(state.toTapeBackupBytes(true));
                logInfo(PluginInfoService.Component.GENERAL,
                        "[{0}] Tape Backup recovery job execution failed. {1}",
                        ticket.getJob().getUuid(), state.toString());

                // A tape problem judged recoverable is reported as SUCCEEDED with the
                // incomplete-savepoint mark taken from isCrossTapeCausedIssue, while the returned
                // result still carries the exception. Critical failures never reach this check.
                if (TapeUtils.isRecoverableTapeIssue(ex, state)) {
                    // @formatter:off
                    ticket
                        .getProgress()
                        .report(new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                            .setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
                            .setRecoveredVm(state.getRecoveredVm())
                            .setTotalCopied(state.getStateInfo().getTotalCopied())
                            .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                        );
                    // @formatter:on
                    return new HypervExtendedCallResultImpl(ex);
                }
            }
            // Critical failures, and non-critical ones that are not recoverable tape issues,
            // report FAILED.
            ticket.getProgress().report(new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED));
            return new HypervExtendedCallResultImpl(ex);
        }
    }

    /**
     * Runs a backup copy. It follows the same id selection and state persistence rules as backup,
     * and adds the recoverable-tape path used by tape recovery.
     */
    private HypervExtendedCallResultImpl copy(BackupCopyJob job, JobTicket ticket, JobCustomStateListener custom)
            throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Backup copy job execution \"{0}\"",
                job.getUuid());

        BackupState state = BackupState.fromBytes(new BackupState(), job.getCustomState());
        handleDirectConnectCase(state, ticket);

        // Check if backup already has an uuid, i.e., the first backup copy job of the backup object has failed.
        if (null == state.getBackupId()) {
            if (null != job.getTargetBackupObject())
                // Re-use existing backup object identifier
                state.setBackupId(job.getTargetBackupObject().getIdentifier());
            else if (job.getCustomTargetBackupUuid() != null)
                // Use custom passed backup uuid
                state.setBackupId(job.getCustomTargetBackupUuid());
            else
                // Generate new identifier
                state.setBackupId(UUID.randomUUID().toString());
        }
        try {
            // The false argument marks a real run; close calls copyStack with true when unwinding.
            copyStack(ticket, state, false).execute(ticket, state);

            // Unlike backup, the reported savepoint is the id extracted from the recovery point,
            // not the raw recovery point string.
            custom.report(state.toBytesNoIntermediate());
            // @formatter:off
            ticket
                .getProgress()
                .report(new BackupCopyFinishedJobStateInfoImpl()
                    .setBackupObject(buildBackupObject(ticket, state))
                    .addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint()))
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            // @formatter:on
            return new HypervExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            if (state.isFirstRun())
                custom.report(null);
            else
                custom.report(state.toBytesNoIntermediate());
            // @formatter:off
            ticket
                .getProgress()
                .report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            // @formatter:on
            return new HypervExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                if (state.isFirstRun())
                    custom.report(null);
                else
                    custom.report(state.toBytesNoIntermediate());
            } else {
                custom.report(state.toBytes());

                // A recoverable tape issue still reports SUCCEEDED with the backup object and
                // savepoint, flagged incomplete when the issue crosses tapes.
                if (TapeUtils.isRecoverableTapeIssue(ex, state)) {
                    // @formatter:off
                    ticket
                            .getProgress()
                            .report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                                    .setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
                                    .setBackupObject(buildBackupObject(ticket, state))
                                    .addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint()))
                                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                            );
                    // @formatter:on
                    return new HypervExtendedCallResultImpl(ex);
                }
            }
            // @formatter:off
            ticket
                .getProgress()
                .report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.FAILED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            // @formatter:on
            return new HypervExtendedCallResultImpl(ex);
        }
    }

    /**
     * Runs VM replication. The block size is checked before the stack runs, and on success both
     * the rollback point and the new recovery point are reported as savepoints.
     */
    private HypervExtendedCallResultImpl replicate(VmReplicationJob job, HypervJobTicket ticket, JobCustomStateListener custom)
            throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Replication job execution \"{0}\"",
                job.getUuid());

        ReplicationState state = ReplicationState.fromBytes(new ReplicationState(), job.getCustomState());
        handleDirectConnectCase(state, ticket);

        try {
            checkAndSetCurrentBlockSizeIfNeeded(ticket, state);
            replicationStack(job, state).execute(ticket, state);
            // Persisted without intermediate data, as backup does on success.
            custom.report(state.toBytesNoIntermediate());
            // @formatter:off
            ticket
                .getProgress()
                .report(new VmReplicationFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                    .setCreatedSnapshotTime(state.getCreatedSnapshotTime())
                    .setReplicaVm(state.getTargetVm(), job.getTargetVmName())
                    .addSavepoint(state.getRollbackPoint())
                    .addSavepoint(state.getRecoveryPoint())
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            // @formatter:on
            return new HypervExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            // A stopped first run discards the state; later runs keep it without intermediate
            // data.
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntermediate());
            }
            // @formatter:off
            ticket
                .getProgress()
                .report(new VmReplicationFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            // @formatter:on
            return new HypervExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            // Critical failures drop the state on a first run and keep it without intermediate
            // data otherwise; non-critical failures keep the full state.
            if (ex.isCritical()) {
                if (state.isFirstRun())
                    custom.report(null);
                else
                    custom.report(state.toBytesNoIntermediate());
            } else {
                custom.report(state.toBytes());
            }
            // @formatter:off
            ticket
                .getProgress()
                .report(new VmReplicationFinishedJobStateInfoImpl(Job.JobState.FAILED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            // @formatter:on
            return new HypervExtendedCallResultImpl(ex);
        }
    }

    /**
     * Replicates from an existing backup. It mirrors replicate, with the same state rules, except
     * that no block size check runs before the stack.
     */
    private HypervExtendedCallResultImpl replicateFromBackup(BackupReplicationJob job, HypervJobTicket ticket, JobCustomStateListener custom)
            throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Replication job execution \"{0}\"",
                job.getUuid());

        ReplicationState state = ReplicationState.fromBytes(new ReplicationState(), job.getCustomState());
        handleDirectConnectCase(state, ticket);

        try {
            replicationFromBackupStack(job, state).execute(ticket, state);
            // Persisted without intermediate data; the success report lists both rollback and
            // recovery points.
            custom.report(state.toBytesNoIntermediate());
            // @formatter:off
            ticket
                .getProgress()
                .report(new VmReplicationFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                    .setCreatedSnapshotTime(state.getCreatedSnapshotTime())
                    .setReplicaVm(state.getTargetVm(), job.getTargetVmName())
                    .addSavepoint(state.getRollbackPoint())
                    .addSavepoint(state.getRecoveryPoint())
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            // @formatter:on
            return new HypervExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntermediate());
            }
            // @formatter:off
            ticket
                .getProgress()
                .report(new VmReplicationFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            // @formatter:on
            return new HypervExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            // The same critical and non-critical state rules as replicate.
            if (ex.isCritical()) {
                if (state.isFirstRun())
                    custom.report(null);
                else
                    custom.report(state.toBytesNoIntermediate());
            } else {
                custom.report(state.toBytes());
            }
            // @formatter:off
            ticket
                .getProgress()
                .report(new VmReplicationFinishedJobStateInfoImpl(Job.JobState.FAILED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            // @formatter:on
            return new HypervExtendedCallResultImpl(ex);
        }
    }

    /**
     * Runs replica failover. Success and stop clear the state; only a non-critical failure keeps
     * it.
     */
    private HypervExtendedCallResultImpl recover(VmRecoveryJob job, JobTicket ticket, JobCustomStateListener custom)
            throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Replica recovery job execution \"{0}\"",
                job.getUuid());

        RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), job.getCustomState());
        handleDirectConnectCase(state, ticket);

        try {
            // The stack is built from the job alone; the decoded state is used only while it runs.
            replicaRecoveryStack(job).execute(ticket, state);
            custom.report(null);
            // @formatter:off
            ticket
                .getProgress()
                .report(new VmRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            // @formatter:on
            return new HypervExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            custom.report(null);
            ticket.getProgress().report(new VmRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new HypervExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            // A critical failure clears the state; a non-critical one keeps the full state.
            if (ex.isCritical())
                custom.report(null);
            else
                custom.report(state.toBytes());
            ticket.getProgress().report(new VmRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED)
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new HypervExtendedCallResultImpl(ex);
        }
    }

    /**
     * The step value -1 is written only after a successful boot. For example, step -1 with
     * recovered VM "" gives false, and step -1 with a non-empty id gives true.
     */
    private boolean isFlashBootCompleted(FlashBootState state) {
        // The boot is complete only if the last step was committed and the recovered VM id is present.
        return -1 == state.getStep() && null != state.getRecoveredVm() && false == state.getRecoveredVm().isEmpty();
    }

    /**
     * Checks whether the flash booted VM still exists on the target host or, if it is absent there,
     * on the cluster node that owns it.
     *
     * Any failure while checking is reported as {@link Vm.VmPresence#UNKNOWN} instead of a definite
     * result, so an unreachable host is never mistaken for a removed VM.
     */
    private Vm.VmPresence probeRecoveredVm(HypervJobTicket ticket, String vmId) throws StoppedActionException {
        // Probes the target host first; a PRESENT or UNKNOWN answer is returned without any
        // cluster lookup.
        try {
            HypervService target = ticket.getHypervTarget();
            Vm.VmPresence presence = Vm.probeVmPresence(vmId, target);
            if (Vm.VmPresence.ABSENT != presence)
                return presence;

            // Absent on the target host; look it up on the owning cluster node, if any.
            String ownerHost = Vm.findClusterOwnerHost(vmId, target);
            // No owning cluster node means the VM is reported absent without a second probe.
            if (null == ownerHost)
                return Vm.VmPresence.ABSENT;

            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                    "VM \"{0}\" is owned by cluster node \"{1}\".", vmId, ownerHost);
            // A separate connection is opened to the owner node and closed in finally, whatever
            // the probe returns.
            HypervService owner = ticket.createHypervTarget(ownerHost);
            try {
                return Vm.probeVmPresence(vmId, owner);
            } finally {
                // A failure while closing is swallowed, so it cannot replace the probe's result or
                // exception.
                try { owner.close(); } catch (Throwable ignore) {}
            }
        } catch (StoppedActionException ex) {
            // A stop request is rethrown so the caller can handle it as a stop rather than as an
            // unknown presence.
            throw ex;
        } catch (Error e) {
            // JVM errors are rethrown and not converted into UNKNOWN.
            throw e;
        } catch (Throwable t) {
            // An error while checking must not be interpreted as a removed VM.
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                    "Could not determine whether VM \"" + vmId + "\" still exists", t);
            // Any other failure, including one from the owner node probe, yields UNKNOWN.
            return Vm.VmPresence.UNKNOWN;
        }
    }

    /**
     * Runs or destroys a flash booted VM. It destroys, re-confirms an earlier completed boot, or
     * runs the stack and marks the boot completed.
     */
    private HypervExtendedCallResultImpl flashBoot(VmBootJob job, JobTicket ticket, JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Flash boot job execution \"{0}\"", job.getUuid());

        FlashBootState state = FlashBootState.fromBytes(new FlashBootState(), job.getCustomState());
        handleDirectConnectCase(state, ticket);
        // The stack is built once before the try, so both the destroy path and the run path use
        // the same action list.
        ExecutionStack stack = flashBootStack(job);
        try {
            if (job.isDestroy()) {
                // The recorded step is moved to the stack's last step before cleanup, instead of
                // keeping whatever step the stored state held.
                state.setStep(stack.lastStep());
                stack.cleanup(ticket, state);
                // After destruction the state is cleared and SUCCEEDED is reported with no
                // recovered VM.
                custom.report(null);
                // @formatter:off
                ticket
                        .getProgress()
                        .report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                                .setRecoveredVm(null));
                // @formatter:on
            } else {
                // An already completed boot is not run again; the VM's presence decides the
                // outcome.
                if (isFlashBootCompleted(state)) {
                    // Already booted: report success only if the VM still exists.
                    final Vm.VmPresence presence;
                    try {
                        presence = probeRecoveredVm((HypervJobTicket)ticket, state.getRecoveredVm());
                    } catch (StoppedActionException ex) {
                        PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
                        // @formatter:off
                        custom.report(state.toBytes());
                        // A stop during the presence check keeps the completed state, unlike the
                        // outer stop handler, which clears it.
                        ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED));
                        // @formatter:on
                        return new HypervExtendedCallResultImpl(ex);
                    }
                    // Only PRESENT reports success. ABSENT raises an ActionException that the
                    // outer catch reports as FAILED; UNKNOWN raises a connection failure.
                    switch (presence) {
                    case PRESENT:
                        // @formatter:off
                        custom.report(state.toBytes());
                        ticket
                                .getProgress()
                                .report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                                        .setRecoveredVm(state.getRecoveredVm()));
                        // @formatter:on
                        return new HypervExtendedCallResultImpl(true);
                    case ABSENT:
                        // The VM is gone from the target host and its cluster.
                        throw new ActionException(ActionException.FailureReason.TRANSPORTER_TARGET_OBJECT_NOT_FOUND,
                            "Flash booted VM \"" + state.getRecoveredVm() +
                            "\" was not found on the target host or its cluster");
                    case UNKNOWN:
                    default:
                        // Presence could not be determined.
                        throw new HypervActionException(HypervActionException.HypervFailureReason.CONNECTION,
                            "Cannot verify whether flash booted VM \"" + state.getRecoveredVm() + "\" still exists");
                    }
                }
                // A fresh or unfinished boot runs the whole stack from the state's recorded step.
                stack.execute(ticket, state);
                // -1 marks the boot completed, which isFlashBootCompleted checks on the next run;
                // it is set before the state is persisted.
                state.setStep(-1);
                // @formatter:off
                custom.report(state.toBytes());
                ticket
                        .getProgress()
                        .report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                                .setRecoveredVm(state.getRecoveredVm()));
                // @formatter:on
            }
            return new HypervExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            // A stop while the stack runs clears the state.
            custom.report(null);
            ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED));
            return new HypervExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            // A critical failure clears the state; a non-critical one keeps it.
            if (ex.isCritical())
                custom.report(null);
            else
                custom.report(state.toBytes());
            ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED));
            return new HypervExtendedCallResultImpl(ex);
        }
    }

    /**
     * Unwinds a job by rebuilding its stack from the stored custom state and running that stack's
     * cleanup, then reports the custom state that should survive. It always returns a plain result
     * unless a GenericException escapes.
     */
    @Override
    public CallResult close(CloseJobRequest request) throws GenericException {
        HypervJobTicket ticket = null;
        try {
            // Unlike execute, setup here uses no job-specific log prefix.
            SetupPlugin();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Job cleanup \"{0}\"",
                    request.getJob().getUuid());

            // The ticket used for cleanup gets only the stop, volatile object and event listeners.
            ticket = new HypervJobTicket((StatefulJob)request.getJob(), request.getStopListener());
            // @formatter:off
            ticket
                .withVolatileObjectListener(request.getJobVolatileObjectListener())
                .withEventListener(request.getJobEventListener());
            // @formatter:on
            if (request.getJob() instanceof VmBackupJob) {
                VmBackupJob backup = (VmBackupJob)request.getJob();
                BackupState state = BackupState.fromBytes(new BackupState(), backup.getCustomState());
                // The same builder as execute is used, and it recomputes the hot-add flags from
                // the job, so cleanup sees the same action list the run built.
                backupStack(backup, state).cleanup(ticket, state);
                if (state.isFirstRun())
                    request.getCustomStateListener().report(null);
                else
                    request.getCustomStateListener().report(state.toBytesNoIntermediate());

            } else if (request.getJob() instanceof BackupRecoveryJob) {
                BackupRecoveryJob recover = (BackupRecoveryJob)request.getJob();
                RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), recover.getCustomState());
                backupRecoveryStack(recover, state).cleanup(ticket, state);
                request.getCustomStateListener().report(null);

            } else if (request.getJob() instanceof TapeBackupRecoveryJob) {
                TapeBackupRecoveryJob recover = (TapeBackupRecoveryJob)request.getJob();
                RecoveryState state = RecoveryState.fromTapeBackupBytes(new RecoveryState(), recover.getCustomState());
                try {
                    // true skips the cartridge step rewind, so cleanup works from the stored step.
                    tapeBackupRecoveryStack(recover, state, ticket, true).cleanup(ticket, state);
                } catch (ActionException ex) {
                    // A builder ActionException is logged, and the state is cleared on the next
                    // line regardless.
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
                }
                request.getCustomStateListener().report(null);

            } else if (request.getJob() instanceof BackupCopyJob) {
                BackupCopyJob copy = (BackupCopyJob)request.getJob();
                BackupState state = BackupState.fromBytes(new BackupState(), copy.getCustomState());
                try {
                    // A failure while building the copy stack is logged, and state reporting below
                    // still runs.
                    copyStack(ticket, state, true).cleanup(ticket, state);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
                }
                if (state.isFirstRun())
                    request.getCustomStateListener().report(null);
                else
                    request.getCustomStateListener().report(state.toBytesNoIntermediate());

            } else if (request.getJob() instanceof VmReplicationJob) {
                VmReplicationJob replicate = (VmReplicationJob)request.getJob();
                ReplicationState state = ReplicationState.fromBytes(new ReplicationState(), replicate.getCustomState());
                replicationStack(replicate, state).cleanup(ticket, state);
                if (state.isFirstRun())
                    request.getCustomStateListener().report(null);
                else
                    request.getCustomStateListener().report(state.toBytesNoIntermediate());

            } else if (request.getJob() instanceof BackupReplicationJob) {
                BackupReplicationJob backupReplicationJob = (BackupReplicationJob)request.getJob();
                ReplicationState state =
                        ReplicationState.fromBytes(new ReplicationState(), backupReplicationJob.getCustomState());
                replicationFromBackupStack(backupReplicationJob, state).cleanup(ticket, state);
                if (state.isFirstRun())
                    request.getCustomStateListener().report(null);
                else
                    request.getCustomStateListener().report(state.toBytesNoIntermediate());

            } else if (request.getJob() instanceof VmRecoveryJob) {
                VmRecoveryJob recover = (VmRecoveryJob)request.getJob();
                RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), recover.getCustomState());
                replicaRecoveryStack(recover).cleanup(ticket, state);
                request.getCustomStateListener().report(null);
            } else if (request.getJob() instanceof VmBootJob) {
                VmBootJob boot = (VmBootJob)request.getJob();
                FlashBootState state = FlashBootState.fromBytes(new FlashBootState(), boot.getCustomState());
                // No custom state is reported for a flash boot job on close.
                flashBootStack(boot).cleanup(ticket, state);
            } else {
                // An unknown job type is logged only; nothing is cleaned up.
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
            }
        } finally {
            if (null != ticket)
                ticket.cleanup();
            CleanupPlugin();
        }
        // The result is the same whichever branch ran.
        return new CallResultImpl();
    }

    /**
     * Discards persisted state for a job. Only BACKUP and BACKUP_COPY states are decoded; any
     * other job type leaves state null, so nothing is cleaned.
     */
    @Override
    public CallResult cleanup(CleanupJobRequest request) throws GenericException {
        try {
            SetupPlugin();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "State cleanup");
            ExecutionState<?> state = null;
            switch (request.getJobType()) {
            case BACKUP:
            case BACKUP_COPY:
                state = BackupState.fromBytes(new BackupState(), request.getCustomState());
                break;
            default:
                break;
            }
            // cleanupState runs only when a state was decoded.
            if (null != state)
                cleanupState(state);
        } finally {
            CleanupPlugin();
        }
        return new CallResultImpl();
    }

    /**
     * Deletes one hypervisor object by type through a service connection opened for this call,
     * optionally through a proxy transporter. Hypervisor and action failures are rethrown wrapped
     * in GenericException.
     */
    @Override
    public void remove(RemoveVolatileObjectRequest request) throws GenericException {
        SetupPlugin();
        HypervService service = null;
        try {
            // The endpoint must be a HypervHypervisorHostInfo.
            HypervHypervisorHostInfo hv = (HypervHypervisorHostInfo)request.getEndpointInfo();
            ProxyTransporterHostInfo proxyTransporterHostInfo = null;

            // A proxy is used only when the endpoint names one; otherwise null is passed and the
            // service connects without a proxy.
            if (hv.getProxyHostInfo() != null) {
                TransporterHostInfo proxyInfo = hv.getProxyHostInfo();
                proxyTransporterHostInfo = new ProxyTransporterHostInfo(proxyInfo.getHost(), proxyInfo.getPort(), proxyInfo.getKey(),
                        proxyInfo.getFingerprint(), proxyInfo.getUuid(), proxyInfo.isActiveDirectConnect(),proxyInfo.getInternalPort());
            }
            service = HypervService.create(hv.getHost(), hv.getPort(), hv.getUsername(),
                    hv.getPassword(), proxyTransporterHostInfo);

            // The object type must be a Constants.TYPE value.
            switch ((Constants.TYPE)request.getObjectType()) {
            case SNAPSHOT:
                Snapshot.delete(InstanceId.fromInstanceId(request.getObjectIdentifier()), service);
                break;
            case VM:
                Vm.delete(request.getObjectIdentifier(), null, service);
                break;
            case VDISK:
                // A disk whose parent is a VM is detached from that VM first, and then its file is
                // deleted.
                if (Constants.TYPE.VM == (Constants.TYPE)request.getParentType()) {
                    ArrayList<String> disks = new ArrayList<String>();
                    disks.add(request.getObjectIdentifier());
                    Vm.detach(request.getParentIdentifier(), disks, service);
                }
                Msvm_ImageManagementService.deleteVirtualHardDisk(service.getConnection(), request.getObjectIdentifier());
                break;
            // A reference point is deleted from the parent snapshot identified by the parent
            // identifier.
            case REFERENCE_POINT:
                Snapshot.delete(InstanceId.fromInstanceId(request.getParentIdentifier()),
                        InstanceId.fromInstanceId(request.getObjectIdentifier()), service);
                break;
            default:
                // Any other object type raises IllegalArgumentException, which the catch below
                // does not wrap.
                throw new IllegalArgumentException();
            }
        } catch (HypervException | ActionException ex) {
            // Both hypervisor and action failures are rethrown as GenericException with the cause
            // attached.
            throw new GenericException("Failed", ex);
        } finally {
            if (null != service) {
                // Close failures are swallowed, so they cannot hide the outcome of the deletion.
                try { service.close(); } catch (Throwable ignore) {}
            }
            CleanupPlugin();
        }
    }

    /**
     * The plugin itself implements JobService, so no separate object is created.
     */
    @Override
    public JobService getJobService() {
        return this;
    }

    /**
     * Each call creates a new service instance wired to this plugin's services; instances are not
     * cached.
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
        // A new repository service per call, wired like the transporter service.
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
        // A new export service per call, wired the same way.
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
        // The cast is applied to what the setter chain returns, which is the newly created tape
        // service instance.
        return (TapeService) new TapeServiceImpl()
                .setLogService(logService)
                .setProductMetadataService(metadataService)
                .setLocalizationService(localizationService)
                .setJvmArgumentsProvider(jvmArgumentsProvider)
                .setSettingsService(settingsService);
    }

}
