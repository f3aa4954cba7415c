/*
 * Runs VMware jobs for the plugin host. execute dispatches each incoming job by its concrete type
 * to a handler. The handler rebuilds the job's saved custom state from bytes, builds an
 * ExecutionStack of actions for that job and state, and runs it against a VmwareJobTicket.
 * Afterwards it reports a finished-state object through the ticket's progress listener and
 * decides, from the outcome and the first-run flag, whether the custom state is cleared, saved in
 * its reduced form or saved in full for a later run. close rebuilds the same stacks from saved
 * state and calls cleanup on them, so a change to any stack builder changes both what runs and
 * what is undone; execute, close and cleanup each bracket their work with SetupPlugin and
 * CleanupPlugin.
 */
package com.ralvidex.nbr.controller.vmware;

import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStorageSnapshotListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.backup.PrepareSnapshotForVmBackupJob;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.vmware.job.replication.backup.BackupReplicationJob;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.ralvidex.nbr.controller.PluginBase;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.TransporterServiceImpl;
import com.ralvidex.nbr.controller.backup.BackupCopyFinishedJobStateInfoImpl;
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
import com.ralvidex.nbr.controller.job.CallResultImpl;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.TapeServiceImpl;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.backup.BackupRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.vmware.backup.TapeBackupRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.vmware.backup.VmBackupFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.vmware.backup.VmwareExportServiceImpl;
import com.ralvidex.nbr.controller.vmware.backup.execution.PrepareBackupStateAction;
import com.ralvidex.nbr.controller.vmware.backup.execution.RecoverDisksAction;
import com.ralvidex.nbr.controller.vmware.backup.execution.RestoreBackupStateAction;
import com.ralvidex.nbr.controller.vmware.backup.execution.SynchronizeDisksAction;
import com.ralvidex.nbr.controller.vmware.backup.execution.TapeRecoverDisksAction;
import com.ralvidex.nbr.controller.vmware.backup.execution.ssh.RecoverVmAction;
import com.ralvidex.nbr.controller.vmware.backup.execution.ssh.TapeRecoverVmAction;
import com.ralvidex.nbr.controller.vmware.backup.flash.ProxyTargetsAction;
import com.ralvidex.nbr.controller.vmware.backup.flash.ssh.PrepareHostAction;
import com.ralvidex.nbr.controller.vmware.backup.state.BackupState;
import com.ralvidex.nbr.controller.vmware.backup.state.FlashBootState;
import com.ralvidex.nbr.controller.vmware.execution.StorageSnapshotSourceAction;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.execution.ssh.ManageCBTAction;
import com.ralvidex.nbr.controller.vmware.execution.ssh.PowerOnVmAction;
import com.ralvidex.nbr.controller.vmware.execution.ssh.PrepareSnapshotSourceAction;
import com.ralvidex.nbr.controller.vmware.execution.ssh.SnapshotSourceAction;
import com.ralvidex.nbr.controller.vmware.job.VmwareExtendedCallResultImpl;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.realtime.replication.RealtimeReplicationServiceImpl;
import com.ralvidex.nbr.controller.vmware.realtime.replication.execution.AttachJournalDisksAction;
import com.ralvidex.nbr.controller.vmware.realtime.replication.execution.CloseJournalAction;
import com.ralvidex.nbr.controller.vmware.realtime.replication.execution.CompareMonitoredSnapshotAction;
import com.ralvidex.nbr.controller.vmware.realtime.replication.execution.DeleteJournalAction;
import com.ralvidex.nbr.controller.vmware.realtime.replication.execution.DetachJournalDisksAction;
import com.ralvidex.nbr.controller.vmware.realtime.replication.execution.ExitSyncPhaseAction;
import com.ralvidex.nbr.controller.vmware.realtime.replication.execution.MonitorSnapshotAction;
import com.ralvidex.nbr.controller.vmware.realtime.replication.execution.RealtimeReplicationDeleteRecoveryPointAction;
import com.ralvidex.nbr.controller.vmware.realtime.replication.recover.RealtimeRecoverReplicaAction;
import com.ralvidex.nbr.controller.vmware.realtime.replication.recover.RealtimeReplicaRecoverAction;
import com.ralvidex.nbr.controller.vmware.realtime.replication.recover.RealtimeReplicaRevertAction;
import com.ralvidex.nbr.controller.vmware.realtime.replication.recover.WaitForRecoveryCompletionAction;
import com.ralvidex.nbr.controller.vmware.replication.VmRealtimeReplicationJobStateInfoImpl;
import com.ralvidex.nbr.controller.vmware.replication.VmRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.vmware.replication.VmReplicationFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.vmware.replication.execution.CreateSavepointAction;
import com.ralvidex.nbr.controller.vmware.replication.execution.RecoverReplicaAction;
import com.ralvidex.nbr.controller.vmware.replication.execution.RevertReplicaAction;
import com.ralvidex.nbr.controller.vmware.replication.execution.SynchronizeFilesAction;
import com.ralvidex.nbr.controller.vmware.replication.execution.SynchronizeReplicaAction;
import com.ralvidex.nbr.controller.vmware.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.ralvidex.nbr.controller.vmware.utils.free.Snapshot;
import com.vmware.vim25.VirtualMachineSnapshotTree;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One object serves as the VMware plugin, the universal plugin and the job service; getJobService
 * returns this instance, so job calls and the service getters below share the same inherited
 * logging, metadata, localization, JVM-argument and settings fields.
 */
public class PluginImpl extends PluginBase implements VmwarePlugin, UniversalPlugin, JobService {

    @Override
    protected String getLogName() {
        return "ControllerVmware";
    }

    /**
     * True only when the exception is a VmwareActionException whose VMware reason is
     * CBT_REQUIRES_RESET. The handlers use it on a critical failure during a first run: any other
     * critical error discards the custom state, while this one keeps it in the reduced form so the
     * next run still has it.
     */
    private boolean isRequiresResetError(ActionException ex) {
        return ex instanceof VmwareActionException
                && ((VmwareActionException) ex).getVmwareReason().equals(VmwareActionException.VmwareFailureReason.CBT_REQUIRES_RESET);
    }

    /**
     * Builds the action order for a VM backup from the job settings and the restored state; close
     * rebuilds it the same way for cleanup, so the conditions here must give the same stack for
     * the same job and state. Each branch ends in SynchronizeDisksAction followed by
     * CommitBackupAction.
     */
    private ExecutionStack backupStack(VmBackupJob job, BackupState state) {
        ExecutionStack stack = new ExecutionStack();

        // A storage-snapshot backup adds no change-tracking or VM snapshot action, only the
        // storage snapshot and then the repository check; the snapshot itself was taken earlier by
        // a prepare-snapshot job.
        if (job.isUseStorageSnapshot()) {
            stack.addAction(new StorageSnapshotSourceAction());
            stack.addAction(new VerifyRepositoryAction(job.getTargetBackupRepository(), true));
        } else {
            // Change tracking on the hypervisor is managed only for the HYPERVISOR and
            // DOUBLE_CHECK modes. Free ESX hosts get the action imported from the ssh package,
            // other hosts the fully qualified one, and the same pairing repeats for every
            // host-specific action in this class.
            if (job.getDiffTrackingMode() == JobConstants.DIFF_TRACKING_MODE.HYPERVISOR
                    || job.getDiffTrackingMode() == JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK) {
                if (job.getSourceHostInfo().isFreeEsx()) {
                    stack.addAction(new ManageCBTAction());
                } else {
                    stack.addAction(new com.ralvidex.nbr.controller.vmware.execution.ManageCBTAction());
                }
            }
            // The target repository is verified after change tracking is set up but before the
            // source snapshot is taken, so a repository that fails the check stops the job before
            // a snapshot is created.
            stack.addAction(new VerifyRepositoryAction(job.getTargetBackupRepository(), true));
            if (job.getSourceHostInfo().isFreeEsx()) {
                stack.addAction(new SnapshotSourceAction());
            } else {
                stack.addAction(new com.ralvidex.nbr.controller.vmware.execution.SnapshotSourceAction());
            }
        }

        // A first run against a job that already names a target backup object restores backup
        // state from that object; every other case, including a first run with no target object,
        // prepares fresh backup state.
        if (state.isFirstRun() && null != job.getTargetBackupObject()) {
            stack.addAction(new RestoreBackupStateAction());
        } else {
            stack.addAction(new PrepareBackupStateAction());
        }

        return stack
                .addAction(new SynchronizeDisksAction())
                .addAction(new CommitBackupAction())
                ;
    }

    /**
     * Same leading steps as the non-storage branch of backupStack, but it ends with the
     * prepare-snapshot action and has no state, sync or commit steps. Its caller passes a
     * PrepareSnapshotForVmBackupJob, and the resulting snapshot reference and name are reported
     * afterwards through the storage snapshot listener.
     */
    private ExecutionStack prepareSnapshotStack(VmBackupJob job) {
        ExecutionStack stack = new ExecutionStack();

        if (job.getDiffTrackingMode() == JobConstants.DIFF_TRACKING_MODE.HYPERVISOR
                || job.getDiffTrackingMode() == JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK) {
            if (job.getSourceHostInfo().isFreeEsx()) {
                stack.addAction(new ManageCBTAction());
            } else {
                stack.addAction(new com.ralvidex.nbr.controller.vmware.execution.ManageCBTAction());
            }
        }
        stack.addAction(new VerifyRepositoryAction(job.getTargetBackupRepository(), true));
        if (job.getSourceHostInfo().isFreeEsx()) {
            stack.addAction(new PrepareSnapshotSourceAction());
        } else {
            stack.addAction(new com.ralvidex.nbr.controller.vmware.execution.PrepareSnapshotSourceAction());
        }

        return stack;
    }

    /**
     * Recovery from a backup repository: the source repository is verified with the flag false
     * instead of the true used for backup targets, then the VM is recovered and its disks are
     * restored. The recover-VM action depends on whether the target host is free ESX, and the disk
     * action is the same for both.
     */
    private ExecutionStack backupRecoveryStack(BackupRecoveryJob job) {
        ExecutionStack stack = new ExecutionStack();

        stack.addAction(new VerifyRepositoryAction(job.getSourceBackupRepository(), false));
        if (job.getTargetHostInfo().isFreeEsx()) {
            stack.addAction(new RecoverVmAction());
        } else {
            stack.addAction(new com.ralvidex.nbr.controller.vmware.backup.execution.RecoverVmAction());
        }
        stack.addAction(new RecoverDisksAction());
        // Power-on is appended only when the job asks for it, so a recovery without it leaves the
        // restored VM in whatever power state the earlier actions produced.
        if (job.isPowerVmOn()) {
            if (job.getTargetHostInfo().isFreeEsx()) {
                stack.addAction(new PowerOnVmAction());
            } else {
                stack.addAction(new com.ralvidex.nbr.controller.vmware.execution.PowerOnVmAction());
            }
        }

        return stack;
    }

    /**
     * Tape recovery can run once per recovery point, with saved state carried between runs. The
     * cleanup flag is true only when called from close; it suppresses the step rewind at the end
     * so cleanup sees the step the state actually reached.
     */
    private ExecutionStack tapeBackupRecoveryStack(TapeBackupRecoveryJob job, JobTicket ticket, ExecutionState state, boolean cleanup) throws ActionException {
        ExecutionStack stack = new ExecutionStack();

        stack.addAction(new VerifyRepositoryAction(job.getSourceBackupDataStorage(), false));
        if (job.getTargetHostInfo().isFreeEsx()) {
            stack.addAction(new TapeRecoverVmAction());
        } else {
            stack.addAction(new com.ralvidex.nbr.controller.vmware.backup.execution.TapeRecoverVmAction());
        }
        // The condition reduces to single point or not first run. With several recovery points,
        // the first run adds only the repository check and VM recovery, and cartridge preparation,
        // disk recovery and seal validation join from the second run onward; a single recovery
        // point always gets all of them.
        if (job.isSingleRecoveryPoint() || !job.isSingleRecoveryPoint() && !state.isFirstRun()) {
            stack.addAction(new PrepareCartridgesAction());
            stack.addAction(new TapeRecoverDisksAction());
            stack.addAction(new ValidateSourceSealCartridgeAction());
        }

        // Power-on is added only on the last recovery point, so the VM stays off while later
        // points are still being applied.
        if (job.isLastRecoveryPoint()) {
            if (job.getTargetHostInfo().isFreeEsx()) {
                stack.addAction(new PowerOnVmAction());
            } else {
                stack.addAction(new com.ralvidex.nbr.controller.vmware.execution.PowerOnVmAction());
            }
        }

        // This cast assumes the recovery state passed in is a
        // `com.ralvidex.nbr.controller.backup.state.BackupState`. Any other `ExecutionState` throws
        // `ClassCastException` here, before the stack is returned.
        com.ralvidex.nbr.controller.backup.state.BackupState backupState = (com.ralvidex.nbr.controller.backup.state.BackupState) state;
        // When the run is not a cleanup, the saved step has reached or passed the data-transfer
        // step, the source is a tape repository and the saved cartridge differs from the ticket's,
        // the step is moved back. For example, with dataTransferStep 3 and a saved step 5 the
        // state is set to 2, so execution resumes before data transfer and the new cartridge is
        // read again.
        if (!cleanup
                && state.getStep() >= stack.dataTransferStep()
                && ticket.isSourceTapeRepository()
                && null != backupState.getSourceCartridgeUuid()
                && !ticket.getSourceCartridgeUuid().equals(backupState.getSourceCartridgeUuid())
        ) {
            state.setStep(stack.dataTransferStep() - 1);
        }

        return stack;
    }

    /**
     * Instant-boot stack. The proxy transporter decides how targets are prepared, and the free-ESX
     * flag picks the host preparation, VM registration and power-on variants. The job's destroy
     * flag does not change this stack; flashBoot runs cleanup on it instead of execute.
     */
    private ExecutionStack flashBootStack(VmBootJob job) {
        ExecutionStack stack = new ExecutionStack();

        stack.addAction(new VerifyRepositoryAction(job.getSourceBackupRepository(), false));
        // With a proxy transporter, PrepareTargetsAction gets false and ProxyTargetsAction follows
        // it; without one it gets true and no proxy step is added.
        if (null != job.getProxyTransporter()) {
            stack.addAction(new PrepareTargetsAction(false))
                    .addAction(new ProxyTargetsAction());
        } else {
            stack.addAction(new PrepareTargetsAction(true));
        }
        if (job.getTargetHostInfo().isFreeEsx()) {
            stack.addAction(new PrepareHostAction())
                    .addAction(new com.ralvidex.nbr.controller.vmware.backup.flash.ssh.RecoverVmAction())
                    .addAction(new PowerOnVmAction());
        } else {
            stack.addAction(new com.ralvidex.nbr.controller.vmware.backup.flash.PrepareHostAction())
                    .addAction(new com.ralvidex.nbr.controller.vmware.backup.flash.RecoverVmAction())
                    .addAction(new com.ralvidex.nbr.controller.vmware.execution.PowerOnVmAction())
                    ;
        }
        
        return stack;
    }

    /**
     * Regular replication order: optional change-tracking management, source snapshot, either a
     * rollback savepoint or a revert of the replica, replica and disk and file synchronization,
     * then a new SAVEPOINT. The SynchronizeDisksAction here is the replication variant, not the
     * backup one used in backupStack.
     */
    private ExecutionStack replicationStack(VmReplicationJob job, ReplicationState state) {
        ExecutionStack stack = new ExecutionStack();

        if (job.getDiffTrackingMode() == JobConstants.DIFF_TRACKING_MODE.HYPERVISOR
                || job.getDiffTrackingMode() == JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK) {
            if (job.getSourceHostInfo().isFreeEsx()) {
                stack.addAction(new ManageCBTAction());
            } else {
                stack.addAction(new com.ralvidex.nbr.controller.vmware.execution.ManageCBTAction());
            }
        }
        if (job.getSourceHostInfo().isFreeEsx()) {
            stack.addAction(new SnapshotSourceAction());
        } else {
            stack.addAction(new com.ralvidex.nbr.controller.vmware.execution.SnapshotSourceAction());
        }

        // A first run that already has a target VM records a ROLLBACK savepoint on it before any
        // data is written; every other run reverts the replica first, so the sync starts from the
        // replica's last savepoint.
        if (state.isFirstRun() && null != job.getTargetVm()) {
            stack.addAction(new CreateSavepointAction(CreateSavepointAction.POINT_ROLE.ROLLBACK));
        } else {
            stack.addAction(new RevertReplicaAction());
        }

        return stack
                .addAction(new SynchronizeReplicaAction())
                .addAction(new com.ralvidex.nbr.controller.vmware.replication.execution.SynchronizeDisksAction())
                .addAction(new SynchronizeFilesAction())
                .addAction(new CreateSavepointAction(CreateSavepointAction.POINT_ROLE.SAVEPOINT))
                ;
    }

    /**
     * Realtime replication has two modes chosen by isSyncPhaseOfRealtimeReplication. Outside the
     * sync phase it works like replicationStack, with journal disks detached around each revert or
     * savepoint. In the sync phase it watches the source snapshot, skips revert and new savepoints
     * (except the first-run rollback) and finishes by deleting a recovery point and leaving the
     * sync phase.
     */
    private ExecutionStack realtimeReplicationStack(VmReplicationJob job, ReplicationState state) {
        ExecutionStack stack = new ExecutionStack();

        if (job.getDiffTrackingMode() == JobConstants.DIFF_TRACKING_MODE.HYPERVISOR
                || job.getDiffTrackingMode() == JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK) {
            if (job.getSourceHostInfo().isFreeEsx()) {
                stack.addAction(new ManageCBTAction());
            } else {
                stack.addAction(new com.ralvidex.nbr.controller.vmware.execution.ManageCBTAction());
            }
        }
        // MonitorSnapshotAction is placed before the source snapshot and
        // CompareMonitoredSnapshotAction after it, so in the sync phase the comparison always sees
        // the snapshot taken between them.
        if (job.isSyncPhaseOfRealtimeReplication()) {
            stack.addAction(new MonitorSnapshotAction());
        }
        
        if (job.getSourceHostInfo().isFreeEsx()) {
            stack.addAction(new SnapshotSourceAction());
        } else {
            stack.addAction(new com.ralvidex.nbr.controller.vmware.execution.SnapshotSourceAction());
        }

        if (job.isSyncPhaseOfRealtimeReplication()) {
            stack.addAction(new CompareMonitoredSnapshotAction());
        }
        
        // Journal disks are detached before a rollback savepoint or revert and attached again
        // right after, keeping them out of those VM operations; in the sync phase without a first
        // run neither step is added.
        if (state.isFirstRun() && null != job.getTargetVm()) {
            stack.addAction(new DetachJournalDisksAction())
                .addAction(new CreateSavepointAction(CreateSavepointAction.POINT_ROLE.ROLLBACK))
                .addAction(new AttachJournalDisksAction());
        } else if (!job.isSyncPhaseOfRealtimeReplication()) {
            stack.addAction(new DetachJournalDisksAction())
                .addAction(new RevertReplicaAction())
                .addAction(new AttachJournalDisksAction());
        }

        // Synchronization runs in every realtime mode, in the same order as in regular
        // replication.
        stack.addAction(new SynchronizeReplicaAction())
            .addAction(new com.ralvidex.nbr.controller.vmware.replication.execution.SynchronizeDisksAction())
            .addAction(new SynchronizeFilesAction())
        ;

        // A SAVEPOINT is created only outside the sync phase, again with journal disks detached
        // around it.
        if (!job.isSyncPhaseOfRealtimeReplication()) {
            stack.addAction(new DetachJournalDisksAction())
                .addAction(new CreateSavepointAction(CreateSavepointAction.POINT_ROLE.SAVEPOINT))
                .addAction(new AttachJournalDisksAction());
        }
        
        // Building the stack changes state here: in the sync phase the job's last savepoint uuid,
        // when present, becomes the recovery point that the delete action works on. Because close
        // rebuilds this stack for cleanup, the same assignment happens there too.
        if (job.isSyncPhaseOfRealtimeReplication()) {
            if (job.getLastSavepointUuid() != null) {
                state.setRecoveryPoint(job.getLastSavepointUuid());
            }
            stack.addAction(new RealtimeReplicationDeleteRecoveryPointAction())
                 .addAction(new ExitSyncPhaseAction());
        }

        return stack;
    }

    /**
     * This stack is also rebuilt in `close` for a `VmRecoveryJob` that is not a realtime failover,
     * so cleanup there follows the same steps.
     */
    private ExecutionStack replicaRecoveryStack(boolean shouldPowerOn) {
        ExecutionStack stack = new ExecutionStack()
                .addAction(new RevertReplicaAction())
                .addAction(new RecoverReplicaAction());

        if (shouldPowerOn) {
            stack.addAction(new com.ralvidex.nbr.controller.vmware.execution.PowerOnVmAction());
        }

        return stack;
    }

    /**
     * Failover of a realtime replica: revert, two recover steps and a wait for completion, then
     * the journal is either deleted or closed and its disks detached, depending on
     * shouldRemoveJournalDisks. The same flag is passed to the revert action, and power-on comes
     * last only when requested.
     */
    private ExecutionStack realtimeReplicaFailoverStack(boolean shouldPowerOn, boolean shouldRemoveJournalDisks) {
        ExecutionStack stack = new ExecutionStack()
                .addAction(new RealtimeReplicaRevertAction(shouldRemoveJournalDisks))
                .addAction(new RealtimeRecoverReplicaAction())
                .addAction(new RealtimeReplicaRecoverAction())
                .addAction(new WaitForRecoveryCompletionAction());
        if (shouldRemoveJournalDisks) {
            stack.addAction(new DeleteJournalAction());
        } else {
            stack.addAction(new CloseJournalAction())
                    .addAction(new DetachJournalDisksAction());
        }

        if (shouldPowerOn) {
            stack.addAction(new com.ralvidex.nbr.controller.vmware.execution.PowerOnVmAction());
        }

        return stack;
    }
    /**
     * Entry point for running a job. The ticket is built from the job and its stop listener and
     * wired to the request's progress, volatile-object, event, session and savepoint-metadata
     * listeners before dispatch. The finally block runs on every return: it posts any event
     * carried by the result, releases the ticket and calls CleanupPlugin.
     */
    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        // Both start as null so the finally block can tell whether ticket creation or a handler
        // was reached; a GenericException leaves result null and so posts no event.
        VmwareJobTicket ticket = null;
        VmwareExtendedCallResultImpl result = null;
        try {
            SetupPlugin();

            // The job is cast to StatefulJob without a check, so every job passed here must
            // implement that type.
            ticket = new VmwareJobTicket(((StatefulJob) request.getJob()), request.getJobStopListener());
            ticket.withProgressListener(request.getJobProgressListener())
                    .withVolatileObjectListener(request.getJobVolatileObjectListener())
                    .withEventListener(request.getJobEventListener())
                    .withJobSessionListener(request.getJobSessionListener())
                    .withJobSavepointMetadataListener(request.getJobSavepointMetadataListener())
                    ;
            // Order matters: PrepareSnapshotForVmBackupJob is handed to prepareSnapshotStack,
            // which takes a VmBackupJob, so it is tested before the general VmBackupJob case;
            // otherwise prepare-snapshot jobs would run the full backup handler.
            if (request.getJob() instanceof PrepareSnapshotForVmBackupJob) {
                result = prepareSnapshotForBackup((PrepareSnapshotForVmBackupJob) request.getJob(), ticket, request.getCustomStateListener(), request.getJobStorageSnapshotListener());
                return result;
            }
            if (request.getJob() instanceof VmBackupJob) {
                result = backup((VmBackupJob) request.getJob(), ticket, request.getCustomStateListener());
                return result;
            }
            if (request.getJob() instanceof BackupRecoveryJob) {
                result = recover((BackupRecoveryJob) request.getJob(), ticket, request.getCustomStateListener());
                return result;
            }
            if (request.getJob() instanceof TapeBackupRecoveryJob) {
                result = recoverTapeBackup((TapeBackupRecoveryJob) request.getJob(), ticket, request.getCustomStateListener());
                return result;
            }
            if (request.getJob() instanceof BackupCopyJob) {
                result = copy((BackupCopyJob) request.getJob(), ticket, request.getCustomStateListener());
                return result;
            }
            if (request.getJob() instanceof VmBootJob) {
                result = flashBoot((VmBootJob) request.getJob(), ticket, request.getCustomStateListener());
                return result;
            }
            if (request.getJob() instanceof VmReplicationJob) {
                result = replicate((VmReplicationJob) request.getJob(), ticket, request.getCustomStateListener());
                return result;
            }
            if (request.getJob() instanceof VmRecoveryJob) {
                result = recover((VmRecoveryJob) request.getJob(), ticket, request.getCustomStateListener());
                return result;
            }
            if (request.getJob() instanceof BackupReplicationJob) {
                result = replicateFromBackup((BackupReplicationJob) request.getJob(), ticket, request.getCustomStateListener());
                return result;
            }

            // Reached for any job type not listed above; nothing is executed, no progress is
            // reported and a failed result is returned.
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
            return new VmwareExtendedCallResultImpl(false);
        } catch (GenericException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job state", ex);
            return new VmwareExtendedCallResultImpl(false);
        } finally {
            if (null != result && null != result.getEvent()) {
                request.getJobEventListener().post(result.getEvent());
            }
            if (null != ticket) {
                ticket.cleanup();
            }
            CleanupPlugin();
        }
    }
    
    /**
     * Replication from a backup runs replicationFromBackupStack, then reports the replica VM, the
     * rollback and recovery savepoints and the copied totals. Stops and failures follow the same
     * custom-state rules as VM replication.
     */
    private VmwareExtendedCallResultImpl replicateFromBackup(BackupReplicationJob job, VmwareJobTicket ticket, JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Replication from backup job execution \"{0}\"", job.getUuid());

        // fromBytes fills the new ReplicationState from the job's saved bytes; the freshly built
        // object is the fallback target when no saved state exists.
        ReplicationState state = ReplicationState.fromBytes(new ReplicationState(), job.getCustomState());
        try {
            replicationFromBackupStack(job, state).execute(ticket, state);
            // On success the state is saved in the reduced toBytesNoIntemediate form, so the next
            // run starts from the completed result and not from a mid-run position.
            custom.report(state.toBytesNoIntemediate());
            ticket.getProgress().report(new VmReplicationFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                    .setReplicaVm(state.getTargetVmMor(), job.getTargetVmName())
                    .addSavepoint(state.getRollbackPoint())
                    .addSavepoint(state.getRecoveryPoint())
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
            );

            return new VmwareExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            // A stop during a first run clears the state, so the next run is again treated as a
            // first run; a stop on a later run keeps the reduced state.
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntemediate());
            }
            ticket.getProgress().report(new VmReplicationFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
            );
            return new VmwareExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            // Critical failures keep at most the reduced state: cleared on a first run unless the
            // error is the change-tracking reset case, kept otherwise. Non-critical failures save
            // the full toBytes form, so the next run can continue from where this one stopped.
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    if (false == isRequiresResetError(ex)) {
                        custom.report(null);
                    } else {
                        custom.report(state.toBytesNoIntemediate());
                    }
                } else {
                    custom.report(state.toBytesNoIntemediate());
                }
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress().report(new VmReplicationFinishedJobStateInfoImpl(Job.JobState.FAILED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
            );
            return new VmwareExtendedCallResultImpl(ex);
        }
    }

    /**
     * Replica built from a backup repository: the source repository is verified, then a ROLLBACK
     * savepoint or a revert is chosen as in replicationStack, and the VM and disks are recovered
     * with the replication-from-backup action variants before the SAVEPOINT is created. No
     * host-type branch is used here.
     */
    private ExecutionStack replicationFromBackupStack(BackupReplicationJob job, ExecutionState state) {
        ExecutionStack stack = new ExecutionStack();
        
        stack.addAction(new VerifyRepositoryAction(job.getSourceBackupRepository(), false));

        if (state.isFirstRun() && null != job.getTargetVm()) {
            stack.addAction(new CreateSavepointAction(CreateSavepointAction.POINT_ROLE.ROLLBACK));
        } else {
            stack.addAction(new RevertReplicaAction());
        }

        return stack
                .addAction(new com.ralvidex.nbr.controller.vmware.replication.backup.execution.RecoverVmAction())
                .addAction(new com.ralvidex.nbr.controller.vmware.replication.backup.execution.RecoverDisksAction())
                .addAction(new CreateSavepointAction(CreateSavepointAction.POINT_ROLE.SAVEPOINT))
                ;
    } 
    
    /**
     * Builds the backup object that goes into the finished report of backup and copy jobs. It
     * holds one savepoint describing the VM's hardware, disks, NICs and sizes, plus the backup id
     * and the job start time as last-updated. Repository lookups that throw ActionException are
     * ignored, and the savepoint falls back to values from the state.
     */
    private VmwarePluginBackupObject buildBackupObject(JobTicket ticket, BackupState state) {
        ArrayList<PboDisk> disks = new ArrayList<PboDisk>(state.getCurrentDisksState().size());
        for (DiskState disk : state.getCurrentDisksState().values()) {
            // Disks marked to be skipped are left out, so the listed disk count can be lower than
            // the number of disks in the current state.
            if (false == disk.shouldSkip()) {
                disks.add(new PboDisk()
                                .setIdentifier(disk.getLabel())
                                .setName(disk.getLabel())
                                .setCapacityKb(disk.getCapacity() / 1024)
                );
            }
        }

        // NICs are identified by MAC address and named by their NIC name; every NIC in the state
        // is listed, with no filtering.
        ArrayList<PboNic> nics = new ArrayList<PboNic>();
        for (NicState nic : state.getNicsState()) {
            nics.add(new PboNic()
                            .setIdentifier(nic.getMac())
                            .setName(nic.getName())
            );
        }

        RepositoryConstants.SAVEPOINT_TYPE type = RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL;
        try {
            if ((false == ticket.isStreamTargetRepository() && false == ticket.isTargetTapeRepository())
                    || ticket.isFullWithActiveBackup()
                    || ticket.isFullWithBackupMerge()
                    || (state.isFirstRun() && null == ticket.getTargetBackup())
                    ) {
                type = RepositoryConstants.SAVEPOINT_TYPE.FULL;
            }
        } catch (ActionException e) {
        }

        // For a stream target repository, the backup object is read back from the repository by
        // backup id so its savepoint list can supply the consumed size; for other targets sps
        // stays null.
        List<AbstractPluginSavepoint> sps = null;
        try {
            if (ticket.isStreamTargetRepository()) {
                AbstractPluginBackupObject bo = getBackupRepositoryService().getBackupObject(ticket.getTargetRepository(), state.getBackupId(), false).getBackupObject();
                sps = bo != null ? bo.getSavepoints() : null;
            }
        } catch (ActionException e) {
        }
        ArrayList<VmwarePluginSavepoint> savepoint = new ArrayList<VmwarePluginSavepoint>(1);
        savepoint.add(new VmwarePluginSavepoint());
        savepoint.get(0)
                        .setHwVersion(state.getBackupHint().getVersion())
                        .setHwUuid(state.getBackupHint().getBiosUuid())
                        .setCoreCount(state.getBackupHint().getCpus())
                        .setMemorySize((long) 1024 * 1024 * state.getBackupHint().getMemory())
                        .setUuid(state.getRecoveryPoint())
                        .setCreated(ticket.getJob().getJobStartDate())
                        .setType(detectSavepointType(ticket, state))
                        .setName(state.getBackupHint().getName())
                        .setVirtualDisks(disks)
                        .setVirtualNics(nics)
                        .setSourceItemMetadata(state.getBackupHint().getMetadata().toByteArray())
                        .setConsumedSize(sps != null ? sps.get(sps.size() - 1).getConsumedSize() : state.getStateInfo().getTotalCopied())
                        .setUncompressedSize(state.getStateInfo().getTotalCopiedUncompressed())
                        .setBlockSize(state.getCurrentBlockSize());

        // The uuid set in the chain above is replaced here. When the recovery point carries a
        // unique id, it is split into the savepoint uuid and the internal savepoint identifier;
        // otherwise the whole recovery point is used as the uuid and no internal identifier is
        // set.
        if (null != StringUtils.extractUniqueId(state.getRecoveryPoint())) {
            savepoint.get(0).setUuid(StringUtils.extractSavepointId(state.getRecoveryPoint()));
            savepoint.get(0).setInternalSavepointIdentifier(StringUtils.extractUniqueId(state.getRecoveryPoint()));
        } else {
            savepoint.get(0).setUuid(state.getRecoveryPoint());
        }

        // Links this savepoint to the ticket's previous savepoint for the target, so the reported
        // savepoints form a chain.
        savepoint.get(0).setPreviousSavepointUuid(ticket.getTargetPreviousSavepoint());

        VmwarePluginBackupObject backup = new VmwarePluginBackupObject();
        backup.setSavepoints(savepoint)
                .setUuid(state.getBackupId())
                .setLastUpdated(ticket.getJob().getJobStartDate())
        ;

        return backup;
    }

    /**
     * Backup handler: restores state, fixes the reverse-connect flag and first-run status, makes
     * sure a backup id exists, removes snapshots left pending by earlier runs, sets the block
     * size, runs backupStack and reports the built backup object. Stops and failures follow the
     * shared custom-state rules.
     */
    private VmwareExtendedCallResultImpl backup(VmBackupJob job, JobTicket ticket, JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Backup job execution \"{0}\"", job.getUuid());

        BackupState state = BackupState.fromBytes(new BackupState(), job.getCustomState());
        try {
            // Reverse connect is set only with more than one transporter, a proxy source
            // transporter and a non-proxy target transporter. If the transporter check throws
            // ActionException, the flag keeps whatever the restored state held.
            if (!ticket.isSingleTransporter() && job.getSourceTransporter().isProxyTransporter() && !job.getTargetTransporter().isProxyTransporter()) {
                state.setReverseConnect(true);
            }
        } catch (ActionException e){}
        // Runs before the backup id and the stack are chosen, since the first-run flag it may set
        // decides between restoring and preparing backup state in backupStack.
        detectFirstRun(job, state);

        // The backup id is taken from saved state when present, else from the job's target backup
        // object, else a random UUID. Once saved with the state, the same id is reused by later
        // runs.
        if (null == state.getBackupId()) {
            if (null != job.getTargetBackupObject()) {
                state.setBackupId(job.getTargetBackupObject().getIdentifier());
            } else {
                state.setBackupId(UUID.randomUUID().toString());
            }
        }
        try {
            // Snapshots recorded for removal by an earlier run are removed before the new stack
            // runs. A stop during that removal leaves this try through the StoppedActionException
            // path.
            if(false == state.getSourceSnapshotsCleanup().isEmpty()) {
                performPendingCleanup((VmSaveJob) job, state.getSourceSnapshotsCleanup(), ticket.getStopToken(), ticket.getWatchdog());
            }
            checkAndSetCurrentBlockSizeIfNeeded(ticket, state);
            backupStack(job, state).execute(ticket, state);
            custom.report(state.toBytesNoIntemediate());
            ticket.getProgress().report(new VmBackupFinishedJobStateInfoImpl()
                    .setBackupObject(buildBackupObject(ticket, state))
                    .addSavepoint(state.getRecoveryPoint())
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
            );

            return new VmwareExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            // Same custom-state rule as the other handlers: a stop on a first run clears the
            // state, a stop on a later run keeps the reduced form.
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntemediate());
            }
            ticket.getProgress().report(new VmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
            );
            return new VmwareExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            // The change-tracking reset error is the only critical first-run failure that keeps
            // state; non-critical failures keep the full toBytes form for resuming.
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    if (false == isRequiresResetError(ex)) {
                        custom.report(null);
                    } else {
                        custom.report(state.toBytesNoIntemediate());
                    }
                } else {
                    custom.report(state.toBytesNoIntemediate());
                }
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress().report(new VmBackupFinishedJobStateInfoImpl(Job.JobState.FAILED)
                .setTotalCopied(state.getStateInfo().getTotalCopied())
                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
            );
            return new VmwareExtendedCallResultImpl(ex);
        }
    }

    /**
     * Runs prepareSnapshotStack to take the source snapshot for a later storage-snapshot backup
     * and reports the snapshot's reference and name to the storage snapshot listener. Unlike
     * backup, no backup object is built and no copied totals are reported.
     */
    private VmwareExtendedCallResultImpl prepareSnapshotForBackup(PrepareSnapshotForVmBackupJob job, JobTicket ticket,
                                                                  JobCustomStateListener custom,
                                                                  JobStorageSnapshotListener jobStorageSnapshotListener) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Prepare snapshot execution \"{0}\"", job.getUuid());

        BackupState state = BackupState.fromBytes(new BackupState(), job.getCustomState());
        try {
            if(false == state.getSourceSnapshotsCleanup().isEmpty()) {
                performPendingCleanup((VmSaveJob) job, state.getSourceSnapshotsCleanup(), ticket.getStopToken(), ticket.getWatchdog());
            }
            prepareSnapshotStack(job).execute(ticket, state);
            custom.report(state.toBytesNoIntemediate());
            // Reported only after the state has been saved, and only on success, so the listener
            // never receives a snapshot from a stopped or failed run.
            jobStorageSnapshotListener.reportSnapshotInfo(state.getSourceSnapshotMor(), state.getSourceSnapshotName());
            return new VmwareExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntemediate());
            }
            ticket.getProgress().report(new VmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED));
            return new VmwareExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    if (false == isRequiresResetError(ex)) {
                        custom.report(null);
                    } else {
                        custom.report(state.toBytesNoIntemediate());
                    }
                } else {
                    custom.report(state.toBytesNoIntemediate());
                }
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress().report(new VmBackupFinishedJobStateInfoImpl(Job.JobState.FAILED));
            return new VmwareExtendedCallResultImpl(ex);
        }
    }
    
    /**
     * Backup recovery never keeps state after success or a stop: both report null, so a repeat
     * starts over. Only a non-critical failure saves the full state, allowing a later run to
     * resume.
     */
    private VmwareExtendedCallResultImpl recover(BackupRecoveryJob job, JobTicket ticket, JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Backup recovery job execution \"{0}\"", job.getUuid());

        RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), job.getCustomState());
        try {
            // Same reverse-connect rule as backup: set only with separate transporters, a proxy
            // source and a non-proxy target.
            if (!ticket.isSingleTransporter() && job.getSourceTransporter().isProxyTransporter() && !job.getTargetTransporter().isProxyTransporter()) {
                state.setReverseConnect(true);
            }
        } catch (ActionException e){}
        try {
            backupRecoveryStack(job).execute(ticket, state);
            custom.report(null);
            ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                    .setRecoveredVm(state.getRecoveredVmMor())
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
            );
            return new VmwareExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            custom.report(null);
            ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED));
            return new VmwareExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                custom.report(null);
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED));
            return new VmwareExtendedCallResultImpl(ex);
        }
    }

    /**
     * Tape recovery is resumable across recovery points. It checks for a recovered VM on non-first
     * runs, runs tapeBackupRecoveryStack without cleanup, and saves the tape-specific state form
     * until the last recovery point clears it.
     */
    private VmwareExtendedCallResultImpl recoverTapeBackup(TapeBackupRecoveryJob job, JobTicket ticket, JobCustomStateListener custom) throws GenericException {
        RecoveryState state = RecoveryState.fromTapeBackupBytes(new RecoveryState(), job.getCustomState());
        logInfo(PluginInfoService.Component.GENERAL, "[{0}] Tape Backup recovery job execution start. {1}",
                ticket.getJob().getUuid(),
                state.toString());

        // A non-first run must already know the recovered VM, since later points write into that
        // VM; a null or empty reference returns an INVALID_ARGUMENT failure without running any
        // action or reporting progress.
        if (!state.isFirstRun() && (state.getRecoveredVmMor() == null || state.getRecoveredVmMor().isEmpty())) {
            logInfo(PluginInfoService.Component.GENERAL, "[{0}] Invalid job. VM ID can not empty. {1}",
                    ticket.getJob().getUuid(), state.toString());
            return new VmwareExtendedCallResultImpl(new ActionException(ActionException.FailureReason.INVALID_ARGUMENT));
        }
        
        try {
            tapeBackupRecoveryStack(job, ticket, state, false).execute(ticket, state);
            // On the last recovery point the state is cleared; on earlier points it is saved with
            // toTapeBackupBytes(false) so the next point continues with the same VM.
            if (job.isLastRecoveryPoint()) {
                custom.report(null);
            } else {
                custom.report(state.toTapeBackupBytes(false));
                logInfo(PluginInfoService.Component.GENERAL, "[{0}] Tape Backup recovery job execution finished. {1}", ticket.getJob().getUuid(), state.toString());
            }
            ticket.getProgress().report(new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                    .setRecoveredVm(state.getRecoveredVmMor())
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
            );
            return new VmwareExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            custom.report(null);
            ticket.getProgress().report(new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED));
            return new VmwareExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            logInfo(PluginInfoService.Component.GENERAL, "[{0}] Tape Backup recovery job execution failed. {1}", ticket.getJob().getUuid(), state.toString());
            // A critical failure clears state on a first run and otherwise saves it with false. A
            // non-critical failure saves it with true.
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toTapeBackupBytes(false));
                    logInfo(PluginInfoService.Component.GENERAL, "[{0}] Tape Backup recovery job execution critical failed. {1}",
                            ticket.getJob().getUuid(), state.toString());
                }
            } else {
                custom.report(state.toTapeBackupBytes(true));
                logInfo(PluginInfoService.Component.GENERAL, "[{0}] Tape Backup recovery job execution failed. {1}",
                        ticket.getJob().getUuid(), state.toString());
                // For a tape issue that TapeUtils treats as recoverable, progress is reported as
                // SUCCEEDED, with the incomplete-savepoint flag set when the issue was caused by
                // crossing tapes, yet the returned result is still built from the exception.
                if (TapeUtils.isRecoverableTapeIssue(ex, state)) {
                    ticket.getProgress().report(
                            new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                                    .setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
                                    .setRecoveredVm(state.getRecoveredVmMor())
                                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                    );
                    return new VmwareExtendedCallResultImpl(ex);
                }
            }
            ticket.getProgress().report(new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED));
            return new VmwareExtendedCallResultImpl(ex);
        }
    }

    /**
     * Instant-boot handler: the stack is built once and either executed, or, when the job asks to
     * destroy, cleaned up. Both paths report SUCCEEDED; destroy reports no recovered VM and clears
     * the state.
     */
    private VmwareExtendedCallResultImpl flashBoot(VmBootJob job, JobTicket ticket, JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Flash boot job execution \"{0}\"", job.getUuid());

        FlashBootState state = FlashBootState.fromBytes(new FlashBootState(), job.getCustomState());
        ExecutionStack stack = flashBootStack(job);
        try {
            // Setting the step to the stack's last step before cleanup makes cleanup treat the
            // saved state as having reached the end of the stack.
            if (job.isDestroy()) {
                state.setStep(stack.lastStep());
                stack.cleanup(ticket, state);
                custom.report(null);
                ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                                .setRecoveredVm(null)
                                                );
                
            } else {
                stack.execute(ticket, state);
                custom.report(state.toBytesNoIntemediate());
                ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                                .setRecoveredVm(state.getRecoveredVmMor())
                                                );
            }
            return new VmwareExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            // A stop clears state the same way a critical failure does; only a non-critical
            // failure saves the full state.
            custom.report(null);
            ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED));
            return new VmwareExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                custom.report(null);
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED));
            return new VmwareExtendedCallResultImpl(ex);
        }
    }


    /**
     * Backup-copy handler: makes sure a backup id exists, runs copyStack with cleanup false and
     * reports the built backup object with the savepoint id taken from the recovery point. Stops
     * and critical failures follow the first-run rule, without the change-tracking reset exception
     * used by backup.
     */
    private VmwareExtendedCallResultImpl copy(BackupCopyJob job, JobTicket ticket, JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Backup copy job execution \"{0}\"", job.getUuid());

        BackupState state = BackupState.fromBytes(new BackupState(), job.getCustomState());
        // The same backup id rule as backup: saved id, then the target backup object's identifier,
        // then a random UUID.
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
            return new VmwareExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntemediate());
            }
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
            );
            return new VmwareExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toBytesNoIntemediate());
                }
            } else {
                custom.report(state.toBytes());
                // A recoverable tape issue turns a non-critical failure into a SUCCEEDED report
                // with the backup object and savepoint, marked incomplete when crossing tapes
                // caused it. The full state has already been saved, and the result still carries
                // the exception.
                if (TapeUtils.isRecoverableTapeIssue(ex, state)) {
                    ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                            .setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
                            .setBackupObject(buildBackupObject(ticket, state))
                            .addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint()))
                            .setTotalCopied(state.getStateInfo().getTotalCopied())
                            .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                    );
                    return new VmwareExtendedCallResultImpl(ex);
                }
            }
            ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.FAILED)
                    .setTotalCopied(state.getStateInfo().getTotalCopied())
                    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
            );
            return new VmwareExtendedCallResultImpl(ex);
        }
    }

    /**
     * Replication handler for both regular and realtime jobs. It applies the reverse-connect rule,
     * removes pending snapshots, sets the block size, runs the matching stack and reports with
     * VmReplicationFinishedJobStateInfoImpl or, for realtime,
     * VmRealtimeReplicationJobStateInfoImpl, which also carries the session id.
     */
    private VmwareExtendedCallResultImpl replicate(VmReplicationJob job, VmwareJobTicket ticket, JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Replication job execution \"{0}\"", job.getUuid());

        ReplicationState state = ReplicationState.fromBytes(new ReplicationState(), job.getCustomState());
        try {
            if (!ticket.isSingleTransporter() && job.getSourceTransporter().isProxyTransporter() && !job.getTargetTransporter().isProxyTransporter()) {
                state.setReverseConnect(true);
            }
        } catch (ActionException e){}
        try {
            if(false == state.getSourceSnapshotsCleanup().isEmpty()) {
                performPendingCleanup((VmSaveJob) job, state.getSourceSnapshotsCleanup(), ticket.getStopToken(), ticket.getWatchdog());
            }
            checkAndSetCurrentBlockSizeIfNeeded(ticket, state);
            // isRealtimeReplication alone picks the stack here and the report type below; close
            // uses the same test, so both paths rebuild the same stack for a given job.
            if (job.isRealtimeReplication()) {
                realtimeReplicationStack(job, state).execute(ticket, state);
            } else {
                replicationStack(job, state).execute(ticket, state);
            }
            if (!job.isRealtimeReplication()) {
                custom.report(state.toBytesNoIntemediate());
                ticket.getProgress().report(new VmReplicationFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
                                .setCreatedSnapshotTime(state.getCreatedSnapshotTime())
                                .setReplicaVm(state.getTargetVmMor(), job.getTargetVmName())
                                .addSavepoint(state.getRollbackPoint())
                                .addSavepoint(state.getRecoveryPoint())
                                .setTotalCopied(state.getStateInfo().getTotalCopied())
                                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                                                );
            } else {
                // A successful first run in the realtime sync phase clears state instead of saving
                // it; every other realtime success saves the reduced form.
                if (job.isSyncPhaseOfRealtimeReplication() && state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toBytesNoIntemediate());
                }
                ticket.getProgress().report(new VmRealtimeReplicationJobStateInfoImpl(Job.JobState.SUCCEEDED)
                        .setCreatedSnapshotTime(state.getCreatedSnapshotTime())
                        .setReplicaVm(state.getTargetVmMor(), job.getTargetVmName())
                        .setSessionId(state.getSessionId())
                        .addSavepoint(state.getRollbackPoint())
                        .addSavepoint(state.getRecoveryPoint())
                        .setTotalCopied(state.getStateInfo().getTotalCopied())
                        .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                                                );
            }

            return new VmwareExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntemediate());
            }
            if (!job.isRealtimeReplication()) {
                ticket.getProgress().report(new VmReplicationFinishedJobStateInfoImpl(Job.JobState.STOPPED)
                                .setTotalCopied(state.getStateInfo().getTotalCopied())
                                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                                                );
            } else {
                ticket.getProgress().report(new VmRealtimeReplicationJobStateInfoImpl(Job.JobState.STOPPED)
                        .setSessionId(state.getSessionId())
                        .setTotalCopied(state.getStateInfo().getTotalCopied())
                        .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                                                );
            }
            return new VmwareExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            // The cause is logged as a separate entry when present, so the nested failure shows up
            // in the log next to the wrapper.
            if (ex.getCause() != null) {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "NestedActionException", ex.getCause());
            }
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    if (false == isRequiresResetError(ex)) {
                        custom.report(null);
                    } else {
                        custom.report(state.toBytesNoIntemediate());
                    }
                } else {
                    custom.report(state.toBytesNoIntemediate());
                }
            } else {
                custom.report(state.toBytes());
            }
            if (!job.isRealtimeReplication()) {
                ticket.getProgress().report(new VmReplicationFinishedJobStateInfoImpl(Job.JobState.FAILED)
                                .setTotalCopied(state.getStateInfo().getTotalCopied())
                                .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                                                );
            } else {
                ticket.getProgress().report(new VmRealtimeReplicationJobStateInfoImpl(Job.JobState.FAILED)
                        .setSessionId(state.getSessionId())
                        .setTotalCopied(state.getStateInfo().getTotalCopied())
                        .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed())
                                                );
            }
            return new VmwareExtendedCallResultImpl(ex);
        }
    }
    
    /**
     * Replica recovery: a regular failover runs replicaRecoveryStack, a realtime failover runs
     * realtimeReplicaFailoverStack with the job's power-on and journal-removal flags. State is
     * kept only after a non-critical failure.
     */
    private VmwareExtendedCallResultImpl recover(VmRecoveryJob job, JobTicket ticket, JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Recovery job execution \"{0}\"", job.getUuid());

        RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), job.getCustomState());
        try {
            if (!job.isRealtimeReplicaFailover()) {
                replicaRecoveryStack(job.isPowerVmOn()).execute(ticket, state);
            } else {
                realtimeReplicaFailoverStack(job.isPowerVmOn(), job.isRemoveJournalDisks()).execute(ticket, state);
            }
            // A successful recovery clears state, so a repeated run of this job starts over.
            custom.report(null);
            ticket.getProgress().report(new VmRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED));

            return new VmwareExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
            custom.report(null);
            ticket.getProgress().report(new VmRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED));
            return new VmwareExtendedCallResultImpl(ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                custom.report(null);
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress().report(new VmRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED));
            return new VmwareExtendedCallResultImpl(ex);
        }
    }

    /**
     * Undoes a job's work by rebuilding its stack from saved custom state and calling cleanup,
     * then reports what remains of the state. The builders are called with the same job and state
     * as in execute, so their conditions must give the same stacks here. The ticket is released
     * and CleanupPlugin runs in every case; a successful return is always an empty CallResultImpl.
     */
    public CallResult close(CloseJobRequest request) throws GenericException {
        VmwareJobTicket ticket = null;
        try {
            SetupPlugin();

            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Job cleanup \"{0}\"", request.getJob().getUuid());
            // Only volatile-object and event listeners are wired here, not the progress listener
            // used by execute, so cleanup actions get no progress channel from this ticket.
            ticket = new VmwareJobTicket(((StatefulJob) request.getJob()), request.getStopListener());
            ticket.withVolatileObjectListener(request.getJobVolatileObjectListener())
                    .withEventListener(request.getJobEventListener());

            if (request.getJob() instanceof VmBackupJob) {
                VmBackupJob backup = (VmBackupJob) request.getJob();
                BackupState state = BackupState.fromBytes(new BackupState(), backup.getCustomState());
                // Backup cleanup uses the same builder as execution; a first-run state is cleared
                // afterwards, otherwise the reduced form is saved.
                backupStack(backup, state).cleanup(ticket, state);
                if (state.isFirstRun()) {
                    request.getCustomStateListener().report(null);
                } else {
                    request.getCustomStateListener().report(state.toBytesNoIntemediate());
                }
            } else if (request.getJob() instanceof BackupRecoveryJob) {
                BackupRecoveryJob recover = (BackupRecoveryJob) request.getJob();
                RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), recover.getCustomState());
                backupRecoveryStack(recover).cleanup(ticket, state);
                request.getCustomStateListener().report(null);
            } else if (request.getJob() instanceof TapeBackupRecoveryJob) {
                TapeBackupRecoveryJob recover = (TapeBackupRecoveryJob) request.getJob();
                RecoveryState state = RecoveryState.fromTapeBackupBytes(new RecoveryState(), recover.getCustomState());
                try {
                    // Called with cleanup true so the cartridge rewind is skipped. An
                    // ActionException from building or cleaning the stack is only logged, and the
                    // state is cleared either way.
                    tapeBackupRecoveryStack(recover, ticket, state, true).cleanup(ticket, state);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
                }

                request.getCustomStateListener().report(null);
            } else if (request.getJob() instanceof VmBootJob) {
                VmBootJob boot = (VmBootJob) request.getJob();
                FlashBootState state = FlashBootState.fromBytes(new FlashBootState(), boot.getCustomState());
                // Unlike the other branches, instant-boot cleanup reports no custom state.
                flashBootStack(boot).cleanup(ticket, state);
            } else if (request.getJob() instanceof BackupCopyJob) {
                BackupCopyJob copy = (BackupCopyJob) request.getJob();
                BackupState state = BackupState.fromBytes(new BackupState(), copy.getCustomState());
                try {
                    // Copy cleanup also passes true, and its ActionException is only logged, so
                    // the state is still saved or cleared below.
                    copyStack(ticket, state, true).cleanup(ticket, state);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
                }

                if (state.isFirstRun()) {
                    request.getCustomStateListener().report(null);
                } else {
                    request.getCustomStateListener().report(state.toBytesNoIntemediate());
                }
            } else if (request.getJob() instanceof VmReplicationJob) {
                VmReplicationJob replicate = (VmReplicationJob) request.getJob();
                ReplicationState state = ReplicationState.fromBytes(new ReplicationState(), replicate.getCustomState());

                if (replicate.isRealtimeReplication()) {
                    realtimeReplicationStack(replicate, state).cleanup(ticket, state);
                } else {
                    replicationStack(replicate, state).cleanup(ticket, state);
                }

                if (state.isFirstRun()) {
                    request.getCustomStateListener().report(null);
                } else {
                    request.getCustomStateListener().report(state.toBytesNoIntemediate());
                }

                // When the job names a target VM, its removal is reported to the watchdog after
                // the stack cleanup and the state report.
                if (null != replicate.getTargetVm()) {
                    cleanupPendingReplicaVm((VmSaveJob) replicate, ticket, ticket.getWatchdog());
                }
            } else if (request.getJob() instanceof BackupReplicationJob) {
                BackupReplicationJob replicateFromBackup = (BackupReplicationJob) request.getJob();
                ReplicationState state = ReplicationState.fromBytes(new ReplicationState(), replicateFromBackup.getCustomState());

                replicationFromBackupStack(replicateFromBackup, state).cleanup(ticket, state);

                if (state.isFirstRun()) {
                    request.getCustomStateListener().report(null);
                } else {
                    request.getCustomStateListener().report(state.toBytesNoIntemediate());
                }
            } else if (request.getJob() instanceof VmRecoveryJob) {
                VmRecoveryJob recover = (VmRecoveryJob) request.getJob();
                RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), recover.getCustomState());
                if (!recover.isRealtimeReplicaFailover()) {
                    replicaRecoveryStack(recover.isPowerVmOn()).cleanup(ticket, state);
                } else {
                    realtimeReplicaFailoverStack(recover.isPowerVmOn(), recover.isRemoveJournalDisks()).cleanup(ticket, state);
                }
                request.getCustomStateListener().report(null);
            } else {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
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
     * Discards leftover custom state by job type without a job object. Only BACKUP and
     * BACKUP_COPY, read as BackupState, and REPLICATION, read as ReplicationState, are handled.
     */
    @Override
    public CallResult cleanup(CleanupJobRequest request) throws GenericException {
        try {
            SetupPlugin();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "State cleanup");
            ExecutionState state = null;
            // The switch has no default, so for any other job type state stays null and
            // cleanupState is not called.
            switch (request.getJobType()) {
                case BACKUP:
                case BACKUP_COPY:
                    state = BackupState.fromBytes(new BackupState(), request.getCustomState());
                    break;
                case REPLICATION:
                    state = ReplicationState.fromBytes(new ReplicationState(), request.getCustomState());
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
     * The plugin itself is the job service, so execute, close and cleanup on that service run on
     * this instance.
     */
    @Override
    public JobService getJobService() {
        return this;
    }

    /**
     * Each call returns a new ManagementPlugin configured with this plugin's shared services;
     * callers do not share instances.
     */
    @Override
    public EsxManagementService getEsxManagementService() {
        ManagementPlugin plugin = new ManagementPlugin();
        plugin.setLogService(logService)
            .setProductMetadataService(metadataService)
            .setLocalizationService(localizationService)
            .setJvmArgumentsProvider(jvmArgumentsProvider)
            .setSettingsService(settingsService)
            ;
        return plugin;
    }

    /**
     * Calls SetupPlugin before building the service. With a request, the service is bound to the
     * request's host and port and its host detector, with null for the second argument; without
     * one, the no-argument constructor is used.
     */
    @Override
    public RealtimeReplicationService getRealtimeReplicationService(GetRealtimeReplicationServiceRequest request) {
        SetupPlugin();
        RealtimeReplicationServiceImpl plugin;
        if (request != null) {
            plugin = new RealtimeReplicationServiceImpl(
                    new RealtimeReplicationHostInfo(request.getHost(), request.getPort()),
                    null,
                    request.getHostDetector());
        } else {
            plugin = new RealtimeReplicationServiceImpl();
        }
        plugin.setLogService(logService)
                .setProductMetadataService(metadataService)
                .setLocalizationService(localizationService)
                .setJvmArgumentsProvider(jvmArgumentsProvider)
                .setSettingsService(settingsService);

        return plugin;
    }

    /**
     * Like the other getters, builds a new instance per call and passes in the same five shared
     * services.
     */
    @Override
    public TransporterService getTransporterService() {
        TransporterServiceImpl plugin = new TransporterServiceImpl();
        plugin.setLogService(logService)
            .setProductMetadataService(metadataService)
            .setLocalizationService(localizationService)
            .setJvmArgumentsProvider(jvmArgumentsProvider)
            .setSettingsService(settingsService)
            ;
        return plugin;
    }

    @Override
    public RepositoryService getBackupRepositoryService() {
        RepositoryServiceImpl plugin = new RepositoryServiceImpl();
        plugin.setLogService(logService)
            .setProductMetadataService(metadataService)
            .setLocalizationService(localizationService)
            .setJvmArgumentsProvider(jvmArgumentsProvider)
            .setSettingsService(settingsService)
            ;
        return plugin;
    }

    @Override
    public ExportBackupService getExportBackupService() {
        VmwareExportServiceImpl plugin = new VmwareExportServiceImpl();
        plugin.setLogService(logService)
            .setProductMetadataService(metadataService)
            .setLocalizationService(localizationService)
            .setJvmArgumentsProvider(jvmArgumentsProvider)
            .setSettingsService(settingsService)
            ;
        return plugin;
    }

    /**
     * The configured TapeServiceImpl is returned through an Object cast to TapeService, so the
     * conversion is checked only at run time.
     */
    @Override
    public TapeService getTapeService() {
        return (TapeService) (Object) new TapeServiceImpl()
                .setLogService(logService)
                .setProductMetadataService(metadataService)
                .setLocalizationService(localizationService)
                .setJvmArgumentsProvider(jvmArgumentsProvider)
                .setSettingsService(settingsService)
                ;
    }

    /**
     * Removes named source VM snapshots left pending by earlier runs, working from the head of the
     * list. Each handled name is reported to the watchdog as removed and then dropped from the
     * list, so after a stop the list holds only names not yet handled. A VmwareService is opened
     * for the source host and closed in every case.
     */
    public static void performPendingCleanup(VmSaveJob<VmwareHypervisorHostInfo> job, ArrayList<String> snapshots, IStopToken stopToken, JobVolatileObjectListener watchdog)
            throws StoppedActionException
    {
        VmwareService service = null;
        try {
            service = new VmwareService(job.getSourceHostInfo());
            while(false == snapshots.isEmpty()) {
                VirtualMachineSnapshotTree found = Vm.findSnapshot(job.getSourceVm().getIdentifier(), snapshots.get(0), service);
                // A snapshot that is no longer found is still reported as removed and dropped from
                // the list, so one missing snapshot does not block the rest.
                if (null != found) {
                    // Free ESX hosts remove by snapshot id through the ssh-package helper; other
                    // hosts remove by snapshot reference through the service. A found snapshot
                    // that lacks the field its host type needs is skipped, but is still reported
                    // and dropped.
                    if (job.getSourceHostInfo().isFreeEsx() && null != found.id) {
                        Snapshot.remove(job.getSourceHostInfo(), job.getSourceVm().getIdentifier(), found.id, stopToken);
                    } else if (false == job.getSourceHostInfo().isFreeEsx() && null != found.snapshot) {
                        com.ralvidex.nbr.controller.vmware.utils.Snapshot.remove(found.snapshot, service, stopToken);
                    }
                }
                watchdog.reportRemoval(new ReportRemovalRequest()
                                                    .setParentType(Constants.TYPE.VM)
                                                    .setParentIdentifier(job.getSourceVm().getIdentifier())
                                                    .setObjectType(Constants.TYPE.SNAPSHOT)
                                                    .setIdentifier(snapshots.get(0))
                                        );
                snapshots.remove(0);
            }
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            return;
        } finally {
            if (null != service) {
                service.close();
            }
        }
    }

    /**
     * Marks the state as a first run only for storage-snapshot backups whose restored state is not
     * first-run, whose source VM is set, and whose storage snapshot info reports a first run.
     * Other jobs keep the first-run flag from their restored state.
     */
    private void detectFirstRun(VmBackupJob job, BackupState state) {
        if(!state.isFirstRun() && job.getSourceVm() != null){
           if (job.isUseStorageSnapshot()) {
                if (job.getStorageSnapshotInfo().getFirstRun()) {
                    state.setFirstRun();
                }
                return;
            }
        }
    }

    /**
     * Reports the replica target VM as removed under the source VM as parent, so the watchdog
     * stops tracking it after close. The target VM comes from the ticket's replicate job, not from
     * the job argument.
     */
    private static void cleanupPendingReplicaVm(VmSaveJob<VmwareHypervisorHostInfo> job, VmwareJobTicket ticket, JobVolatileObjectListener watchdog) {
        try {
            watchdog.reportRemoval(new ReportRemovalRequest(
                    Constants.TYPE.VM,
                    job.getSourceVm().getIdentifier(),
                    Constants.TYPE.VM,
                    ticket.getReplicateJob().getTargetVm().getIdentifier()));
        } catch (Exception e) {
            // do nothing
        }
    }
}
