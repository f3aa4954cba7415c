/*
 * Runs, closes and cleans up hypervisor VM jobs (backup, backup copy, replication, replication
 * from backup, backup and tape recovery, replica recovery and flash boot). For each job type it
 * builds an ordered ExecutionStack of actions and runs it against state decoded from the job's
 * custom state bytes. execute picks a runner by job class; each runner decodes state, executes the
 * stack, then reports custom state through the listener and a finished-state info through the
 * ticket's progress. close rebuilds the same stack from saved state and calls its cleanup, cleanup
 * discards backup state, and remove deletes single host objects over its own connection. execute,
 * close, cleanup and remove each call SetupPlugin first and CleanupPlugin in a finally block.
 */
package com.ralvidex.nbr.controller.hyperv;

import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job.JobState;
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
import com.company.product.api.plugin.plugins.hyperv.common.Constants.TYPE;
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
import com.ralvidex.nbr.controller.PluginInfoService.Component;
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
import com.ralvidex.nbr.controller.hyperv.backup.state.BackupState;
import com.ralvidex.nbr.controller.hyperv.backup.state.FlashBootState;
import com.ralvidex.nbr.controller.hyperv.execution.AttachVolumesAction;
import com.ralvidex.nbr.controller.hyperv.execution.DetachVolumesAction;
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
import intel.management.wsman.core.services.HypervService;

import java.util.ArrayList;

/**
 * Acts as the hypervisor plugin, the universal plugin, the job service and the volatile-object
 * remover in one instance, so getJobService hands back this same object and all job entry points
 * share the inherited setup, logging and service fields.
 */
public class PluginImpl 
    extends PluginBase 
    implements
        HypervPlugin,
        UniversalPlugin,
        JobService,
        SupportsVolatileObjectProcessing
{
    /**
     * Returns the constant log name used for this controller's logging.
     */
    @Override
    protected String getLogName() {
        return "ControllerHyperv";
    }
    
    /**
     * Builds the backup stack and, as a side effect, records in the state whether the source
     * transporter is a host transporter (hot-add mode). That flag decides which actions are added,
     * so execute and close get the same action list for the same job and state. Order: verify
     * target repository, snapshot the source, restore or prepare backup state, optionally prepare
     * and attach, synchronize disks, optionally detach, commit.
     */
    private ExecutionStack backupStack(VmBackupJob job, BackupState state) {
        // define mode
        state.setSourceTransporterHotadd(job.getSourceTransporter() instanceof HypervTransporterHostInfo);
        
        // backup stack
        final ExecutionStack stack = new ExecutionStack()
            .addAction(new VerifyRepositoryAction(job.getTargetBackupRepository(), true))
            .addAction(new SnapshotSourceAction());
        // Only a first run against a job that already has a target backup object uses
        // RestoreBackupStateAction; a later run, or a first run with no target object, uses
        // PrepareBackupStateAction. Example: first run with a target set takes the restore action,
        // the second run of that job takes the prepare action.
        if (state.isFirstRun() && null != job.getTargetBackupObject()) {
            stack.addAction(new RestoreBackupStateAction());
        } else {
            stack.addAction(new PrepareBackupStateAction());
        }
        // In hot-add mode the source is prepared and its volumes attached before disks are
        // synchronized, and the matching detach below removes them right after, so attach and
        // detach bracket SynchronizeDisksAction.
        if (state.isSourceTransporterHotadd()) {
            stack.addAction(new PrepareSourceAction())
                .addAction(new AttachVolumesAction(RoleHint.source()));
        }
        // Sits between the optional attach and detach, so in hot-add mode disk data is read while
        // the source volumes are attached.
        stack.addAction(new SynchronizeDisksAction());
        if (state.isSourceTransporterHotadd()) {
            stack.addAction(new DetachVolumesAction(RoleHint.source()));
        }
        
        // Commit is the final action, after the optional detach, so it comes after every earlier
        // action in the list.
        stack.addAction(new CommitBackupAction());
        
        return stack;
    }
    
    /**
     * Builds the backup recovery stack and records hot-add mode for the target transporter in the
     * state. Order: verify the source repository (second argument false, where backup passes
     * true), restore the VM, optionally attach target volumes, recover disks, optionally detach,
     * and optionally power on.
     */
    private ExecutionStack backupRecoveryStack(BackupRecoveryJob job, RecoveryState state) {
        // define mode
        state.setTargetTransporterHotadd(job.getTargetTransporter() instanceof HypervTransporterHostInfo);
        
        // recovery stack
        final ExecutionStack stack = new ExecutionStack()
            .addAction(new VerifyRepositoryAction(job.getSourceBackupRepository(), false))
            .addAction(new RestoreVmAction());
        // Target volumes are attached only in hot-add mode and detached right after
        // RecoverDisksAction, keeping attach and detach symmetric around the disk recovery.
        if (state.isTargetTransporterHotadd()) {
            stack.addAction(new AttachVolumesAction(RoleHint.target()));
        }
        stack.addAction(new RecoverDisksAction());
        if (state.isTargetTransporterHotadd()) {
            stack.addAction(new DetachVolumesAction(RoleHint.target()));
        }
        // Power-on is appended last and only when the job asks for it, so it follows disk recovery
        // and any detach.
        if (job.isPowerVmOn()) {
            stack.addAction(new PowerOnVmAction());
        }
        
        return stack;
    }

    /**
     * Builds the tape recovery stack; ticket and state decide whether the data transfer actions
     * are included, and isCleanup turns off the cartridge-change rewind so cleanup works from the
     * step the state actually reached. The declared ActionException is caught and logged by close.
     */
    private ExecutionStack tapeBackupRecoveryStack(TapeBackupRecoveryJob job, RecoveryState state, JobTicket ticket, boolean isCleanup) throws ActionException{
        // define mode
        state.setTargetTransporterHotadd(job.getTargetTransporter() instanceof HypervTransporterHostInfo);

        // recovery stack
        final ExecutionStack stack = new ExecutionStack();
        // Verifies the tape data storage rather than a backup repository, then restores the VM
        // before any data is moved.
        stack.addAction(new VerifyRepositoryAction(job.getSourceBackupDataStorage(), false));
        stack.addAction(new TapeRestoreVmAction());

        // The data transfer branch is taken when the ticket has a single recovery point or when
        // this is not the first run. The only case that skips it is the first run of a multi-point
        // recovery, which then only verifies storage, restores the VM and, if it is also the last
        // point, powers it on.
        if(ticket.isSingleRecoveryPoint() || !ticket.isSingleRecoveryPoint() && !state.isFirstRun()){
            stack.addAction(new PrepareCartridgesAction());
            // Volumes are attached only in hot-add mode, and only inside the data transfer branch.
            if (state.isTargetTransporterHotadd()) stack.addAction(new AttachVolumesAction(RoleHint.target()));
            stack.addAction(new TapeRecoverDisksAction());
            if (state.isTargetTransporterHotadd()) stack.addAction(new DetachVolumesAction(RoleHint.target()));
            // Cartridge validation closes the branch, after the volumes have been detached.
            stack.addAction(new ValidateSourceSealCartridgeAction());
        }

        // Power-on depends on the last recovery point rather than a job flag, so runs for
        // intermediate points leave the VM off.
        if(job.isLastRecoveryPoint()){
            stack.addAction(new PowerOnVmAction());
        }

        // The recovery state is viewed through the generic backup state type to read the source
        // cartridge recorded by an earlier run.
        com.ralvidex.nbr.controller.backup.state.BackupState backupState = state;
        // The step is rewound only outside cleanup, when the saved step has reached the data
        // transfer step, the source is a tape repository, a cartridge was recorded, and the
        // ticket's cartridge differs from it. Example: with dataTransferStep() returning 3 and a
        // saved step of 5 after a cartridge swap, the step becomes 2.
        if(!isCleanup && state.getStep() >= stack.dataTransferStep() && ticket.isSourceTapeRepository() && null != backupState.getSourceCartridgeUuid() && !ticket.getSourceCartridgeUuid().equals(backupState.getSourceCartridgeUuid())){
            state.setStep(stack.dataTransferStep() - 1); //source cartridge changed: go back to the step before data transfer
        }

        return stack;
    }
    
    /**
     * Builds the replication stack and records hot-add mode for both the source and the target
     * transporter in the state, so a job can use hot-add on either side, both or neither.
     */
    private ExecutionStack replicationStack(VmReplicationJob job, ReplicationState state) {
        // define mode
        state.setSourceTransporterHotadd(job.getSourceTransporter() instanceof HypervTransporterHostInfo);
        state.setTargetTransporterHotadd(job.getTargetTransporter() instanceof HypervTransporterHostInfo);
        
        // replication stack
        final ExecutionStack stack = new ExecutionStack()
            .addAction(new SnapshotSourceAction());
        // A first run with an existing target VM creates a rollback savepoint on it; in every
        // other case the replica is reverted. Either action runs before the replica and its disks
        // are synchronized.
        if (state.isFirstRun() && null != job.getTargetVm()) {
            stack.addAction(new CreateSavepointAction(CreateSavepointAction.POINT_ROLE.ROLLBACK));
        } else {
            stack.addAction(new RevertReplicaAction());
        }
        stack.addAction(new SynchronizeReplicaAction());
        // Source volumes are attached before target volumes, and the detaches below run target
        // first, then source, so volumes come off in the reverse order of attachment around disk
        // synchronization.
        if (state.isSourceTransporterHotadd()) {
            stack.addAction(new PrepareSourceAction())
                .addAction(new AttachVolumesAction(RoleHint.source()));
        }
        if (state.isTargetTransporterHotadd()) {
            stack.addAction(new AttachVolumesAction(RoleHint.target()));
        }
        // Uses the replication package's SynchronizeDisksAction, not the backup one imported
        // above, hence the fully qualified name.
        stack.addAction(new com.ralvidex.nbr.controller.hyperv.replication.execution.SynchronizeDisksAction());
        if (state.isTargetTransporterHotadd()) {
            stack.addAction(new DetachVolumesAction(RoleHint.target()));
        }
        if (state.isSourceTransporterHotadd()) {
            stack.addAction(new DetachVolumesAction(RoleHint.source()));
        }
        // The final savepoint is created only after all attached volumes have been detached.
        stack.addAction(new CreateSavepointAction(CreateSavepointAction.POINT_ROLE.SAVEPOINT));
        
        return stack;
    }
    
    /**
     * Builds the replica recovery stack from the job alone; it sets no hot-add mode and takes no
     * state. Revert the replica, recover it, then power it on when the job asks.
     */
    private ExecutionStack replicaRecoveryStack(VmRecoveryJob job) {
        // replica recovery stack
        final ExecutionStack stack = new ExecutionStack()
            .addAction(new RevertReplicaAction())
            .addAction(new RecoverReplicaAction());
        if (job.isPowerVmOn()) {
            stack.addAction(new PowerOnVmAction());
        }
        
        return stack;
    }
    
    /**
     * Builds the flash boot stack, the same five actions for every job: verify the source
     * repository, prepare targets, prepare the host, restore the VM with the flash package's
     * RestoreVmAction, and power on. With no conditions the step count is fixed, which flashBoot's
     * destroy path uses through lastStep.
     */
    private ExecutionStack flashBootStack(VmBootJob job) {
        final ExecutionStack stack = new ExecutionStack();
        
        // recovery stack
        stack.addAction(new VerifyRepositoryAction(job.getSourceBackupRepository(), false))
            .addAction(new PrepareTargetsAction())
            .addAction(new PrepareHostAction())
            .addAction(new com.ralvidex.nbr.controller.hyperv.backup.flash.RestoreVmAction())
            .addAction(new PowerOnVmAction());
        
        return stack;
    }
    
    /**
     * Builds the replication-from-backup stack. No transporter mode is set, so no attach or detach
     * actions appear. After the repository check it takes a rollback savepoint or reverts the
     * replica by the same first-run rule as replicationStack, recovers the VM and its disks with
     * the replication backup package's actions, and ends with a savepoint.
     */
    private ExecutionStack replicationFromBackupStack(BackupReplicationJob job, ReplicationState state) {
        // replication stack
        final ExecutionStack stack = new ExecutionStack()
            .addAction(new VerifyRepositoryAction(job.getSourceBackupRepository(), false));
        if (state.isFirstRun() && null != job.getTargetVm()) {
            stack.addAction(new CreateSavepointAction(CreateSavepointAction.POINT_ROLE.ROLLBACK));
        } else {
            stack.addAction(new RevertReplicaAction());
        }
        stack.addAction(new RecoverVmAction());
        stack.addAction(new com.ralvidex.nbr.controller.hyperv.replication.backup.execution.RecoverDisksAction());
        stack.addAction(new CreateSavepointAction(CreateSavepointAction.POINT_ROLE.SAVEPOINT));
        
        return stack;
    }
    
    /**
     * Entry point for running a job. Builds a HypervJobTicket carrying the stop, quiescing, lock,
     * progress, volatile-object and event listeners, then hands the job to the runner for its
     * class. A job matching none of the checked classes, or a GenericException thrown inside the
     * try, yields a failed result; any other exception leaves the method after the finally block
     * has run.
     */
    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        // Declared outside the try so the finally block can post the result's event and clean up
        // the ticket whatever happens inside.
        HypervJobTicket ticket = null;
        HypervExtendedCallResultImpl result = null;
        try {
            SetupPlugin();
            // The job is cast to StatefulJob, so a job that does not implement it fails with
            // ClassCastException before any runner starts.
            ticket = new HypervJobTicket((StatefulJob) request.getJob(), request.getJobStopListener());
            ticket
                .withQuiescingSerivce(request.getQuiescingService())
                .withLockService(request.getLockService())
                .withProgressListener(request.getJobProgressListener())
                .withVolatileObjectListener(request.getJobVolatileObjectListener())
                .withEventListener(request.getJobEventListener())
            ;
            // Labeled block used as a dispatch table: the first instanceof match runs its runner
            // and breaks out, so later checks are skipped once one matches.
            loop : {
                if (request.getJob() instanceof VmBackupJob) {
                    result = backup((VmBackupJob) request.getJob(), ticket, request.getCustomStateListener());
                    break loop;
                }
                if (request.getJob() instanceof BackupRecoveryJob) {
                    result = recover((BackupRecoveryJob) request.getJob(), ticket, request.getCustomStateListener());
                    break loop;
                }
                if (request.getJob() instanceof TapeBackupRecoveryJob) {
                    result = recoverTapeBackup((TapeBackupRecoveryJob) request.getJob(), ticket, request.getCustomStateListener());
                    break loop;
                }
                if (request.getJob() instanceof VmReplicationJob) {
                    result = replicate((VmReplicationJob) request.getJob(), ticket, request.getCustomStateListener());
                    break loop;
                }
                if (request.getJob() instanceof BackupReplicationJob) {
                    result = replicateFromBackup((BackupReplicationJob) request.getJob(), ticket, request.getCustomStateListener());
                    break loop;
                }
                if (request.getJob() instanceof VmRecoveryJob) {
                    result = recover((VmRecoveryJob) request.getJob(), ticket, request.getCustomStateListener());
                    break loop;
                }
                if (request.getJob() instanceof BackupCopyJob) {
                    result = copy((BackupCopyJob) request.getJob(), ticket, request.getCustomStateListener());
                    break loop;
                }
                if (request.getJob() instanceof VmBootJob) {
                    result = flashBoot((VmBootJob) request.getJob(), ticket, request.getCustomStateListener());
                    break loop;
                }
                // Reached only when no class check matched; the job is logged as invalid and a
                // failed result is returned.
                PluginInfoService.getService().error(Component.GENERAL, "Invalid job argument", new Object[0]);
                result = new HypervExtendedCallResultImpl(false);
            }
        } catch (GenericException ex) {
            // Runners and setup declare GenericException; catching it here turns it into a failed
            // result instead of letting it reach the caller.
            PluginInfoService.getService().error(Component.GENERAL, "Invalid job state", ex);
            result = new HypervExtendedCallResultImpl(false);
        } finally {
            // The result's event is posted for successful, stopped and failed runs alike; nothing
            // is posted when no result was built, as when an unchecked exception escaped the try.
            if (null != result && null != result.getEvent()) {
                request.getJobEventListener().post(result.getEvent());
            }
            // The ticket is null only if setup or ticket construction failed; its cleanup runs
            // before CleanupPlugin.
            if (null != ticket) {
                ticket .cleanup();
            }
            CleanupPlugin();
        }
        return result;
    }
    
    /**
     * Builds the backup object reported after a successful backup or copy: the non-skipped disks,
     * the NICs, and a single savepoint filled from the backup hint, the recovery point and the
     * copy counters.
     */
    private HypervPluginBackupObject buildBackupObject(JobTicket ticket, BackupState state) {
        // Capacity is sized for all disks, though skipped disks are left out below.
        final ArrayList<PboDisk> disks = new ArrayList<>(state.getCurrentDisksState().size());
        for (DiskState disk : state.getCurrentDisksState().values()) {
            // Disks marked to skip do not appear in the savepoint; the label serves as both
            // identifier and name. Capacity is divided by 1024 for the KB field, so 10737418240
            // becomes 10485760.
            if (false == disk.shouldSkip()) {
                disks.add(new PboDisk()
                    .setIdentifier(disk.getLabel())
                    .setName(disk.getLabel())
                    .setCapacityKb(disk.getCapacity() / 1024L)
                );
            }
        }
        // Each NIC is keyed by its MAC address, with its name kept separately.
        final ArrayList<PboNic> nics = new ArrayList<>();
        for (NicState nic : state.getNicsState()) {
            nics.add(new PboNic()
                .setIdentifier(nic.getMac())
                .setName(nic.getName())
            );
        }
        // The list holds exactly one savepoint, the one produced by this run.
        final ArrayList<HypervPluginSavepoint> savepoint = new ArrayList<>(1);
        savepoint.add(new HypervPluginSavepoint());
        // The hint's memory is multiplied by 1048576, so 4096 becomes 4294967296. The UUID set
        // here is replaced by the check below, and the savepoint type comes from
        // detectSavepointType with the ticket and state.
        savepoint.get(0)
            .setHwVersion(state.getBackupHint().getVersion())
            .setHwUuid(state.getBackupHint().getBiosUuid())
            .setCoreCount(state.getBackupHint().getCpus())
            .setVmGeneration(state.getBackupHint().getVmGeneration())
            .setMemorySize(1024L * 1024L * state.getBackupHint().getMemory())
            .setUuid(state.getRecoveryPoint())
            .setCreated(ticket.getJob().getJobStartDate())
            .setType(detectSavepointType(ticket, state))
            .setName(state.getBackupHint().getName())
            .setVirtualDisks(disks)
            .setVirtualNics(nics)
            .setSourceItemMetadata(state.getBackupHint().getMetadata().toByteArray())
            .setConsumedSize(state.getStateInfo().getTotalCopied())
            .setUncompressedSize(state.getStateInfo().getTotalCopiedUncompressed())
            .setBlockSize(state.getCurrentBlockSize())
        ;
        // When a unique id can be extracted from the recovery point, the savepoint UUID becomes
        // the extracted savepoint id and the unique id is stored as the internal identifier;
        // otherwise the whole recovery point string is the UUID.
        if (null != StringUtils.extractUniqueId(state.getRecoveryPoint())) {
            savepoint.get(0).setUuid(StringUtils.extractSavepointId(state.getRecoveryPoint()));
            savepoint.get(0).setInternalSavepointIdentifier(StringUtils.extractUniqueId(state.getRecoveryPoint()));
        } else {
            savepoint.get(0).setUuid(state.getRecoveryPoint());
        }
        // Links this savepoint to the previous savepoint the ticket holds for the target.
        savepoint.get(0)
            .setPreviousSavepointUuid(ticket.getTargetPreviousSavepoint());
        // The object's uuid is the state's backup id, so repeated runs of one job report the same
        // object; last-updated uses the job start date, as does the savepoint's created time.
        final HypervPluginBackupObject backup = new HypervPluginBackupObject();
        backup
            .setSavepoints(savepoint)
            .setUuid(state.getBackupId())
            .setLastUpdated(ticket.getJob().getJobStartDate());
        return backup;
    }
    
    /**
     * Runs a VM backup job: ensures a backup id, handles block size, executes the backup stack,
     * then reports custom state and a finished info. On success the trimmed state from
     * toBytesNoIntemediate is kept for the next run, and the finished info carries the built
     * backup object, the new savepoint and the copy counters.
     */
    private HypervExtendedCallResultImpl backup(final VmBackupJob job, final JobTicket ticket, final JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(Component.GENERAL, "Backup job execution \"{0}\"", job.getUuid());
        // Custom state from the job is decoded into a fresh BackupState; whether this is a first
        // run is read from it later through isFirstRun.
        final BackupState state = BackupState.fromBytes(new BackupState(), job.getCustomState());
        // The backup id is chosen once and then carried in custom state: the id already in state,
        // else the target backup object's identifier, else a random UUID. Example: a new job with
        // no target object gets a random UUID, which later runs read back from state.
        if (null == state.getBackupId()) {
            if (null != job.getTargetBackupObject()) {
                state.setBackupId(job.getTargetBackupObject().getIdentifier());
            } else {
                state.setBackupId(java.util.UUID.randomUUID().toString());
            }
        }
        try {
            // Block size handling runs before the stack is built and executed.
            checkAndSetCurrentBlockSizeIfNeeded(ticket, state);
            backupStack(job, state).execute(ticket, state);
            // Custom state is reported first, then the finished info through the ticket's
            // progress.
            custom.report(state.toBytesNoIntemediate());
            ticket.getProgress()
                .report(new VmBackupFinishedJobStateInfoImpl()
                    .setBackupObject(buildBackupObject(ticket, state))
                    .addSavepoint(state.getRecoveryPoint())
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new HypervExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            // On a stop, a first run reports null so no state is kept, while a later run keeps the
            // same trimmed form as on success. The finished info has the copy counters but no
            // backup object.
            PluginInfoService.getService().info(Component.GENERAL, "Stopped: {0}", ex.getMessage());
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntemediate());
            }
            ticket.getProgress()
                .report(new VmBackupFinishedJobStateInfoImpl(JobState.STOPPED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new HypervExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            // A critical failure is handled like a stop for custom state; a non-critical failure
            // saves state with toBytes, the only path in this method that stores the full form.
            PluginInfoService.getService().error(Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toBytesNoIntemediate());
                }
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress()
                .report(new VmBackupFinishedJobStateInfoImpl(JobState.FAILED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new HypervExtendedCallResultImpl(ex);
        }
    }
    
    /**
     * Runs a recovery from a backup repository. Custom state is cleared on success and on stop;
     * only a non-critical failure saves the full state. The success info carries the recovered VM
     * and copy counters, while stopped and failed infos carry neither.
     */
    private HypervExtendedCallResultImpl recover(final BackupRecoveryJob job, final JobTicket ticket, final JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(Component.GENERAL, "Backup recovery job execution \"{0}\"", job.getUuid());
        final RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), job.getCustomState());
        try {
            backupRecoveryStack(job, state).execute(ticket, state);
            custom.report(null);
            ticket.getProgress()
                .report(new BackupRecoveryFinishedJobStateInfoImpl(JobState.SUCCEEDED)
                    .setRecoveredVm(state.getRecoveredVm())
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new HypervExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(Component.GENERAL, "Stopped: {0}", ex.getMessage());
            custom.report(null);
            ticket.getProgress()
                .report(new BackupRecoveryFinishedJobStateInfoImpl(JobState.STOPPED));
            return new HypervExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                custom.report(null);
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress()
                .report(new BackupRecoveryFinishedJobStateInfoImpl(JobState.FAILED));
            return new HypervExtendedCallResultImpl(ex);
        }
    }

    /**
     * Runs one recovery point of a tape backup recovery. State is decoded with the tape form
     * fromTapeBackupBytes, and runs after the first must find the recovered VM id left in state by
     * an earlier run.
     */
    private HypervExtendedCallResultImpl recoverTapeBackup(final TapeBackupRecoveryJob job, final JobTicket ticket, final JobCustomStateListener custom) throws GenericException {
        final RecoveryState state = RecoveryState.fromTapeBackupBytes(new RecoveryState(), job.getCustomState());

        logInfo(Component.GENERAL, "[{0}] Tape Backup recovery job execution starts. {1}", ticket.getJob().getUuid(), state.toString());
        // A later run with a null or empty recovered VM id returns an INVALID_ARGUMENT failure
        // before any action runs, reporting neither custom state nor progress.
        if(!state.isFirstRun() && ((state.getRecoveredVm() == null) || state.getRecoveredVm().isEmpty())){
            logInfo(Component.GENERAL, "[{0}] Invalid job. VM ID can not empty. {1}", ticket.getJob().getUuid(), state.toString());
            return new HypervExtendedCallResultImpl(new ActionException(ActionException.FailureReason.INVALID_ARGUMENT));
        }
        try {
            tapeBackupRecoveryStack(job, state, ticket, false).execute(ticket, state);
            // After the last recovery point the state is cleared; after an intermediate one it is
            // saved in tape form with argument false, carrying the recovered VM into the next
            // point's run.
            if(job.isLastRecoveryPoint()) {
                custom.report(null);
            }
            else{
                custom.report(state.toTapeBackupBytes(false));
                logInfo(Component.GENERAL, "[{0}] Tape Backup recovery job execution finished. {1}", ticket.getJob().getUuid(), state.toString());
            }
            ticket.getProgress()
                .report(new TapeBackupRecoveryFinishedJobStateInfoImpl(JobState.SUCCEEDED)
                    .setRecoveredVm(state.getRecoveredVm())
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new HypervExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(Component.GENERAL, "Stopped: {0}", ex.getMessage());
            custom.report(null);
            ticket.getProgress()
                .report(new TapeBackupRecoveryFinishedJobStateInfoImpl(JobState.STOPPED));
            return new HypervExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            // A non-critical failure saves tape state with argument true. If TapeUtils judges the
            // issue recoverable, progress reports SUCCEEDED, marked incomplete when
            // isCrossTapeCausedIssue holds, while the returned result still wraps the exception.
            // Critical and other failures report FAILED.
            PluginInfoService.getService().error(Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                custom.report(null);
            } else {
                logInfo(Component.GENERAL, "[{0}] Tape Backup recovery job execution failed. {1}", ticket.getJob().getUuid(), state.toString());
                custom.report(state.toTapeBackupBytes(true));
                logInfo(Component.GENERAL, "[{0}] Tape Backup recovery job execution failed. {1}", ticket.getJob().getUuid(), state.toString());
                if (TapeUtils.isRecoverableTapeIssue(ex, state)) {
                    ticket.getProgress().
                        report(new TapeBackupRecoveryFinishedJobStateInfoImpl(JobState.SUCCEEDED)
                            .setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
                            .setRecoveredVm(state.getRecoveredVm())
                            .setTotalCopied(state.getStateInfo().getTotalCopied())
                            .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
                    return new HypervExtendedCallResultImpl(ex);
                }
            }
            ticket.getProgress()
                .report(new TapeBackupRecoveryFinishedJobStateInfoImpl(JobState.FAILED));
            return new HypervExtendedCallResultImpl(ex);
        }
    }

    /**
     * Runs a backup copy job: the backup id is chosen as in backup, the stack comes from copyStack
     * with isCleanup false, and custom state follows the same rules as backup. There is no block
     * size step here, and the reported savepoint id is extracted from the recovery point rather
     * than used whole.
     */
    private HypervExtendedCallResultImpl copy(final BackupCopyJob job, final JobTicket ticket, final JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(Component.GENERAL, "Backup copy job execution \"{0}\"", job.getUuid());
        final BackupState state = BackupState.fromBytes(new BackupState(), job.getCustomState());
        if (null == state.getBackupId()) {
            if (null != job.getTargetBackupObject()) {
                state.setBackupId(job.getTargetBackupObject().getIdentifier());
            } else {
                state.setBackupId(java.util.UUID.randomUUID().toString());
            }
            
        }
        try {
            copyStack(ticket, state, false).execute(ticket, state);
            custom.report(state.toBytesNoIntemediate());
            ticket.getProgress()
                .report(new BackupCopyFinishedJobStateInfoImpl()
                    .setBackupObject(buildBackupObject(ticket, state))
                    .addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint()))
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new HypervExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(Component.GENERAL, "Stopped: {0}", ex.getMessage());
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntemediate());
            }
            ticket.getProgress()
                .report(new BackupCopyFinishedJobStateInfoImpl(JobState.STOPPED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new HypervExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toBytesNoIntemediate());
                }
            } else {
                custom.report(state.toBytes());
                // A recoverable tape issue reports SUCCEEDED with the backup object and savepoint,
                // marked incomplete when isCrossTapeCausedIssue holds; the returned result still
                // wraps the exception.
                if (TapeUtils.isRecoverableTapeIssue(ex, state)) {
                    ticket.getProgress().
                        report(new BackupCopyFinishedJobStateInfoImpl(JobState.SUCCEEDED)
                            .setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
                            .setBackupObject(buildBackupObject(ticket, state))
                            .addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint()))
                            .setTotalCopied(state.getStateInfo().getTotalCopied())
                            .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
                    return new HypervExtendedCallResultImpl(ex);
                }
            }
            ticket.getProgress()
                .report(new BackupCopyFinishedJobStateInfoImpl(JobState.FAILED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new HypervExtendedCallResultImpl(ex);
        }
    }
    
    /**
     * Runs a VM replication job with the hypervisor-specific ticket: block size handling, the
     * replication stack, then on success the snapshot time, the replica VM with the job's target
     * name, and both the rollback and recovery savepoints. Custom state follows the same first-run
     * and criticality rules as backup.
     */
    private HypervExtendedCallResultImpl replicate(final VmReplicationJob job, final HypervJobTicket ticket, final JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(Component.GENERAL, "Replication job execution \"{0}\"", job.getUuid());
        final ReplicationState state = ReplicationState.fromBytes(new ReplicationState(), job.getCustomState());
        try {
            checkAndSetCurrentBlockSizeIfNeeded(ticket, state);
            replicationStack(job, state).execute(ticket, state);
            custom.report(state.toBytesNoIntemediate());
            ticket.getProgress()
                .report(new VmReplicationFinishedJobStateInfoImpl(JobState.SUCCEEDED)
                    .setCreatedSnapshotTime(state.getCreatedSnapshotTime())
                    .setReplicaVm(state.getTargetVm(), job.getTargetVmName())
                    .addSavepoint(state.getRollbackPoint())
                    .addSavepoint(state.getRecoveryPoint())
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            return new HypervExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(Component.GENERAL, "Stopped: {0}", ex.getMessage());
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntemediate());
            }
            ticket.getProgress()
                .report(new VmReplicationFinishedJobStateInfoImpl(JobState.STOPPED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            return new HypervExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toBytesNoIntemediate());
                }
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress()
                .report(new VmReplicationFinishedJobStateInfoImpl(JobState.FAILED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            return new HypervExtendedCallResultImpl(ex);
        }
    }
    
    /**
     * Same flow as replicate for replication from a backup, but without the block size step and
     * without a snapshot time in the success info.
     */
    private HypervExtendedCallResultImpl replicateFromBackup(final BackupReplicationJob job, final HypervJobTicket ticket, final JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(Component.GENERAL, "Replication job execution \"{0}\"", job.getUuid());
        final ReplicationState state = ReplicationState.fromBytes(new ReplicationState(), job.getCustomState());
        try {
            replicationFromBackupStack(job, state).execute(ticket, state);
            custom.report(state.toBytesNoIntemediate());
            ticket.getProgress()
                .report(new VmReplicationFinishedJobStateInfoImpl(JobState.SUCCEEDED)
                    .setReplicaVm(state.getTargetVm(), job.getTargetVmName())
                    .addSavepoint(state.getRollbackPoint())
                    .addSavepoint(state.getRecoveryPoint())
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            return new HypervExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(Component.GENERAL, "Stopped: {0}", ex.getMessage());
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntemediate());
            }

            ticket.getProgress()
                .report(new VmReplicationFinishedJobStateInfoImpl(JobState.STOPPED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            return new HypervExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toBytesNoIntemediate());
                }
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress()
                .report(new VmReplicationFinishedJobStateInfoImpl(JobState.FAILED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            return new HypervExtendedCallResultImpl(ex);
        }
    }
    
    /**
     * Runs a replica recovery. The stack is built from the job alone, while the decoded state is
     * still passed to execute. State is cleared on success and on stop; only a non-critical
     * failure saves it in full.
     */
    private HypervExtendedCallResultImpl recover(final VmRecoveryJob job, final JobTicket ticket, final JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(Component.GENERAL, "Replica recovery job execution \"{0}\"", job.getUuid());
        final RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), job.getCustomState());
        try {
            replicaRecoveryStack(job).execute(ticket, state);
            custom.report(null);
            ticket.getProgress()
                .report(new VmRecoveryFinishedJobStateInfoImpl(JobState.SUCCEEDED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            return new HypervExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(Component.GENERAL, "Stopped: {0}", ex.getMessage());
            custom.report(null);
            ticket.getProgress()
                .report(new VmRecoveryFinishedJobStateInfoImpl(JobState.STOPPED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            return new HypervExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                custom.report(null);
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress()
                .report(new VmRecoveryFinishedJobStateInfoImpl(JobState.FAILED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                );
            return new HypervExtendedCallResultImpl(ex);
        }
    }
    
    /**
     * Runs or destroys a flash boot. The stack is built before the try so the destroy path can
     * read its step count.
     */
    private HypervExtendedCallResultImpl flashBoot(final VmBootJob job, final JobTicket ticket, final JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(Component.GENERAL, "Flash boot job execution \"{0}\"", job.getUuid());
        final FlashBootState state = FlashBootState.fromBytes(new FlashBootState(), job.getCustomState());
        final ExecutionStack stack = flashBootStack(job);
        try {
            // Destroy: the step is set to the last step so cleanup covers the whole stack, custom
            // state is cleared, and success is reported with no recovered VM.
            if (job.isDestroy()) {
                state.setStep(stack.lastStep());
                stack.cleanup(ticket, state);
                custom.report(null);
                ticket.getProgress()
                    .report(new BackupRecoveryFinishedJobStateInfoImpl(JobState.SUCCEEDED)
                        .setRecoveredVm(null));
            } else {
                // A completed boot keeps its state, unlike other recoveries, with the step reset
                // to -1 before saving; a later destroy run decodes this state and sets its own
                // step.
                stack.execute(ticket, state);
                state.setStep(-1);
                custom.report(state.toBytes());
                ticket.getProgress()
                    .report(new BackupRecoveryFinishedJobStateInfoImpl(JobState.SUCCEEDED)
                        .setRecoveredVm(state.getRecoveredVm()));
            }
            return new HypervExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(Component.GENERAL, "Stopped: {0}", ex.getMessage());
            // A stop clears state here, so nothing is left for a destroy run to read; a
            // non-critical failure keeps the full state.
            custom.report(null);
            ticket.getProgress()
                .report(new BackupRecoveryFinishedJobStateInfoImpl(JobState.STOPPED));
            return new HypervExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                custom.report(null);
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress()
                .report(new BackupRecoveryFinishedJobStateInfoImpl(JobState.FAILED));
            return new HypervExtendedCallResultImpl(ex);
        }
    }
    
    /**
     * Closes a job by rebuilding its stack from saved custom state and running the stack's
     * cleanup, then reporting custom state by the same first-run rule used when a run stops. An
     * empty CallResultImpl is returned for every job type, including an unknown one, which is only
     * logged.
     */
    @Override
    public CallResult close(CloseJobRequest request) throws GenericException {
        HypervJobTicket ticket = null;
        try {
            SetupPlugin();
            PluginInfoService.getService().debug(Component.GENERAL, "Job cleanup \"{0}\"", request.getJob().getUuid());
            // This ticket only gets the volatile-object and event listeners, unlike the one built
            // in execute.
            ticket = new HypervJobTicket((StatefulJob) request.getJob(), request.getStopListener());
            ticket
                .withVolatileObjectListener(request.getJobVolatileObjectListener())
                .withEventListener(request.getJobEventListener());
            loop : {
                if (request.getJob() instanceof VmBackupJob) {
                    final VmBackupJob backup = (VmBackupJob) request.getJob();
                    final BackupState state = BackupState.fromBytes(new BackupState(), backup.getCustomState());
                    // Rebuilding the stack also sets hot-add mode in the decoded state, so cleanup
                    // sees the same actions the run had.
                    backupStack(backup, state).cleanup(ticket, state);
                    if (state.isFirstRun()) {
                        request.getCustomStateListener().report(null);
                    } else {
                        request.getCustomStateListener().report(state.toBytesNoIntemediate());
                    }
                    break loop;
                }
                if (request.getJob() instanceof BackupRecoveryJob) {
                    final BackupRecoveryJob recover = (BackupRecoveryJob) request.getJob();
                    final RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), recover.getCustomState());
                    backupRecoveryStack(recover, state).cleanup(ticket, state);
                    // Backup recovery state is cleared after cleanup whatever step it had reached.
                    request.getCustomStateListener().report(null);
                    break loop;
                }
                if (request.getJob() instanceof TapeBackupRecoveryJob) {
                    final TapeBackupRecoveryJob recover = (TapeBackupRecoveryJob) request.getJob();
                    // isCleanup true keeps the cartridge-change rewind from moving the step; an
                    // ActionException from building or cleaning the stack is logged, and the state
                    // is still cleared.
                    final RecoveryState state = RecoveryState.fromTapeBackupBytes(new RecoveryState(), recover.getCustomState());
                    try {
                        tapeBackupRecoveryStack(recover, state, ticket, true).cleanup(ticket, state);
                    } catch (ActionException ex) {
                        PluginInfoService.getService().error(Component.GENERAL, "Invalid job argument", new Object[0]);
                    }
                    request.getCustomStateListener().report(null);
                    break loop;
                }
                if (request.getJob() instanceof BackupCopyJob) {
                    final BackupCopyJob copy = (BackupCopyJob) request.getJob();
                    final BackupState state = BackupState.fromBytes(new BackupState(), copy.getCustomState());
                    try {
                        // The copy stack is built with isCleanup true; an ActionException is
                        // logged, and state is then reported by the first-run rule.
                        copyStack(ticket, state, true).cleanup(ticket, state);
                    } catch (ActionException ex) {
                        PluginInfoService.getService().error(Component.GENERAL, "Invalid job argument", new Object[0]);
                    }
                    if (state.isFirstRun()) {
                        request.getCustomStateListener().report(null);
                    } else {
                        request.getCustomStateListener().report(state.toBytesNoIntemediate());
                    }
                    break loop;
                }
                if (request.getJob() instanceof VmReplicationJob) {
                    final VmReplicationJob replicate = (VmReplicationJob) request.getJob();
                    final ReplicationState state = ReplicationState.fromBytes(new ReplicationState(), replicate.getCustomState());
                    replicationStack(replicate, state).cleanup(ticket, state);
                    if (state.isFirstRun()) {
                        request.getCustomStateListener().report(null);
                    } else {
                        request.getCustomStateListener().report(state.toBytesNoIntemediate());
                    }
                    break loop;
                }
                if (request.getJob() instanceof BackupReplicationJob) {
                    final BackupReplicationJob backupReplicationJob = (BackupReplicationJob) request.getJob();
                    final ReplicationState state = ReplicationState.fromBytes(new ReplicationState(), backupReplicationJob.getCustomState());
                    replicationFromBackupStack(backupReplicationJob, state).cleanup(ticket, state);
                    if (state.isFirstRun()) {
                        request.getCustomStateListener().report(null);
                    } else {
                        request.getCustomStateListener().report(state.toBytesNoIntemediate());
                    }
                    break loop;
                }
                if (request.getJob() instanceof VmRecoveryJob) {
                    final VmRecoveryJob recover = (VmRecoveryJob) request.getJob();
                    final RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), recover.getCustomState());
                    // Replica recovery state is cleared after cleanup, as for backup recovery.
                    replicaRecoveryStack(recover).cleanup(ticket, state);
                    request.getCustomStateListener().report(null);
                    break loop;
                }
                if (request.getJob() instanceof VmBootJob) {
                    final VmBootJob boot = (VmBootJob) request.getJob();
                    final FlashBootState state = FlashBootState.fromBytes(new FlashBootState(), boot.getCustomState());
                    // custom state is left as is, a later flash boot destroy reads it
                    flashBootStack(boot).cleanup(ticket, state);
                    break loop;
                }
                PluginInfoService.getService().error(Component.GENERAL, "Invalid job argument", new Object[0]);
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
     * Discards leftover state for a job type: only BACKUP and BACKUP_COPY decode a BackupState and
     * pass it to cleanupState; other job types do nothing beyond setup and teardown.
     */
    @Override
    public CallResult cleanup(CleanupJobRequest request) throws GenericException {
        try {
            SetupPlugin();
            PluginInfoService.getService().debug(Component.GENERAL, "State cleanup");
            ExecutionState<?> state = null;
            switch (request.getJobType()) {
                case BACKUP :
                case BACKUP_COPY :
                    state = BackupState.fromBytes(new BackupState(), request.getCustomState());
                    break;
                default :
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

    /**
     * Deletes one volatile object on the host named by the request's endpoint, opening a
     * connection for this call from the endpoint's host, port and credentials and closing it in
     * finally.
     */
    @Override
    public void remove(RemoveVolatileObjectRequest request) throws GenericException {
        SetupPlugin();
        HypervService service = null;
        try {
            // The endpoint is cast to HypervHypervisorHostInfo, so any other endpoint type fails
            // with ClassCastException before a connection is opened.
            final HypervHypervisorHostInfo hv = (HypervHypervisorHostInfo) request.getEndpointInfo();
            service = HypervService.create(
                hv.getHost(), 
                hv.getPort(), 
                hv.getUsername(), 
                hv.getPassword()
            );
            switch ((TYPE) request.getObjectType()) {
                // A snapshot is identified by the object identifier parsed as an instance id.
                case SNAPSHOT :
                    Snapshot.delete(
                        InstanceId.fromInstanceId(request.getObjectIdentifier()),
                        service
                    );
                    break;
                case VM :
                    Vm.delete(
                        request.getObjectIdentifier(),
                        null,
                        service
                    );
                    break;
                // When the disk's parent is a VM, the disk is detached from that VM first and its
                // image deleted afterwards through the image management service; with any other
                // parent type only the image is deleted.
                case VDISK :
                    if (TYPE.VM == (TYPE) request.getParentType()) {
                        final ArrayList<String> disks = new ArrayList<>();
                        disks.add(request.getObjectIdentifier());
                        Vm.detach(
                            request.getParentIdentifier(), 
                            disks,
                            service
                        );
                    }
                    Msvm_ImageManagementService.deleteVirtualHardDisk(
                        service.getConnection(), 
                        request.getObjectIdentifier()
                    );
                    break;
                // A reference point is deleted through Snapshot.delete with the parent identifier
                // first and the object identifier second, both parsed as instance ids.
                case REFERENCE_POINT :
                    Snapshot.delete(
                        InstanceId.fromInstanceId(request.getParentIdentifier()),
                        InstanceId.fromInstanceId(request.getObjectIdentifier()),
                        service
                    );
                    break;
                // An unknown object type throws IllegalArgumentException, which is not among the
                // wrapped types, so it propagates unchanged after the finally block.
                default :
                    throw new IllegalArgumentException();
            }
        } catch (HypervException | ActionException ex) {
            // HypervException and ActionException are wrapped in a GenericException with the first
            // exception as cause.
            throw new GenericException("Failed", ex);
        } finally {
            if (null != service) {
                // Errors while closing are swallowed so they neither replace an exception already
                // thrown nor skip CleanupPlugin.
                try { service.close(); } catch (Throwable ignore) {}
            }
            CleanupPlugin();
        }
    }
    
    /**
     * The plugin is its own job service, so execute, close and cleanup are served by this
     * instance.
     */
    @Override
    public JobService getJobService() {
        return this;
    }
    
    /**
     * Creates a new transporter service on each call, wired with the plugin's log, metadata,
     * localization, JVM arguments and settings services.
     */
    @Override
    public TransporterService getTransporterService() {
        final TransporterServiceImpl plugin = new TransporterServiceImpl();
        plugin
            .setLogService(logService)
            .setProductMetadataService(metadataService)
            .setLocalizationService(localizationService)
            .setJvmArgumentsProvider(jvmArgumentsProvider)
            .setSettingsService(settingsService)
            ;
        return plugin;
    }
    
    /**
     * Creates a new repository service on each call, wired with the same shared services as the
     * transporter service.
     */
    @Override
    public RepositoryService getBackupRepositoryService() {
        final RepositoryServiceImpl plugin = new RepositoryServiceImpl();
        plugin
            .setLogService(logService)
            .setProductMetadataService(metadataService)
            .setLocalizationService(localizationService)
            .setJvmArgumentsProvider(jvmArgumentsProvider)
            .setSettingsService(settingsService)
            ;
        return plugin;
    }

    /**
     * Creates a new export service on each call, wired with the same shared services.
     */
    @Override
    public com.company.product.api.plugin.features.exportbackup.ExportBackupService getExportBackupService() {
        final ExportServiceImpl plugin = new ExportServiceImpl();
        plugin
                .setLogService(logService)
                .setProductMetadataService(metadataService)
                .setLocalizationService(localizationService)
                .setJvmArgumentsProvider(jvmArgumentsProvider)
                .setSettingsService(settingsService)
        ;
        return plugin;
    }

    /**
     * Creates a new tape service on each call; the result of the setter chain is cast back to
     * TapeService.
     */
    @Override
    public TapeService getTapeService() {
        return (TapeService) (new TapeServiceImpl())
            .setLogService(logService)
            .setProductMetadataService(metadataService)
            .setLocalizationService(localizationService)
            .setJvmArgumentsProvider(jvmArgumentsProvider)
            .setSettingsService(settingsService);
    }
}
