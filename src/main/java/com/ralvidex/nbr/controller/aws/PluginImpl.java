/*
 * Runs AWS EC2 jobs (backup, backup recovery, tape backup recovery, backup copy, replication and
 * instance recovery) for the host application, and hands out service objects. execute picks the
 * job type, decodes the job's saved custom state, builds an ExecutionStack of actions for that
 * type and runs it with a job ticket that carries the request's listeners. Each run ends by
 * reporting new custom state bytes (null drops the state) and a finished-state record to the
 * progress listener. close rebuilds the same stack from the saved state and calls cleanup on it,
 * while cleanup only decodes backup-type state for cleanupState. Every entry point calls
 * SetupPlugin first and CleanupPlugin in a finally block.
 */
package com.ralvidex.nbr.controller.aws;

import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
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
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.aws.AwsPlugin;
import com.company.product.api.plugin.plugins.aws.job.backup.AwsEc2BackupJob;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryJob;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryJob;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.company.product.api.plugin.plugins.aws.management.AwsManagementService;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginSavepoint;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.ralvidex.nbr.controller.PluginBase;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.TransporterServiceImpl;
import com.ralvidex.nbr.controller.aws.backup.Ec2BackupRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.aws.backup.Ec2InstanceBackupFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.aws.backup.Ec2TapeBackupRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.aws.backup.execution.PrepareVolumesAction;
import com.ralvidex.nbr.controller.aws.backup.execution.RecoverInstanceAction;
import com.ralvidex.nbr.controller.aws.backup.execution.RecoverVolumesAction;
import com.ralvidex.nbr.controller.aws.backup.execution.RestoreBackupStateAction;
import com.ralvidex.nbr.controller.aws.backup.execution.SynchronizeVolumesAction;
import com.ralvidex.nbr.controller.aws.backup.execution.TapePrepareVolumesAction;
import com.ralvidex.nbr.controller.aws.backup.execution.TapeRecoverInstanceAction;
import com.ralvidex.nbr.controller.aws.backup.execution.TapeRecoverVolumesAction;
import com.ralvidex.nbr.controller.aws.backup.state.BackupState;
import com.ralvidex.nbr.controller.aws.execution.AttachVolumesAction;
import com.ralvidex.nbr.controller.aws.execution.DetachVolumesAction;
import com.ralvidex.nbr.controller.aws.execution.DetectNvmeDriveNamesAction;
import com.ralvidex.nbr.controller.aws.execution.LaunchInstanceAction;
import com.ralvidex.nbr.controller.aws.execution.LaunchSourceTransporterAction;
import com.ralvidex.nbr.controller.aws.execution.PrepareSourceAction;
import com.ralvidex.nbr.controller.aws.execution.RelocateVolumesAction;
import com.ralvidex.nbr.controller.aws.execution.SnapshotSourceAction;
import com.ralvidex.nbr.controller.aws.execution.StopSourceTransporterAction;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.replication.Ec2InstanceRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.aws.replication.Ec2ReplicationFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.aws.replication.execution.CreateInstanceAction;
import com.ralvidex.nbr.controller.aws.replication.execution.CreateSavepointAction;
import com.ralvidex.nbr.controller.aws.replication.execution.RelocateSnapshotAction;
import com.ralvidex.nbr.controller.aws.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.aws.state.RecoveryState;
import com.ralvidex.nbr.controller.backup.BackupCopyFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.backup.ExportServiceImpl;
import com.ralvidex.nbr.controller.backup.RepositoryServiceImpl;
import com.ralvidex.nbr.controller.backup.execution.CommitBackupAction;
import com.ralvidex.nbr.controller.backup.execution.PrepareCartridgesAction;
import com.ralvidex.nbr.controller.backup.execution.ValidateSourceSealCartridgeAction;
import com.ralvidex.nbr.controller.backup.execution.VerifyRepositoryAction;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ExecutionStack;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.CallResultImpl;
import com.ralvidex.nbr.controller.job.ExtendedCallResultImpl;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.TapeServiceImpl;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Acts as the AWS plugin, the universal plugin and the job service at once, so getJobService hands
 * back this same object. Logging and the shared services come from PluginBase.
 */
public class PluginImpl extends PluginBase implements AwsPlugin, UniversalPlugin, JobService {

    @Override
    protected String getLogName() {
        return "ControllerAws";
    }

    /**
     * The action list depends only on the job and the decoded state, so close can rebuild the same
     * stack from saved state and clean it up. The restore action goes first, and only when the
     * state is on its first run and the job names a target backup object. A resumed run or a
     * backup without a target object starts directly at repository verification.
     */
    private ExecutionStack backupStack(AwsEc2BackupJob job, BackupState state) {
        ExecutionStack stack = new ExecutionStack();

        if (state.isFirstRun() && null != job.getTargetBackupObject()) {
            stack.addAction(new RestoreBackupStateAction());
        }

        // The order matters: snapshot and prepare come before the volumes are attached in the
        // source role, and the transporter is launched before drive names are detected and data is
        // synchronized. The transporter is stopped and the volumes detached before the commit, so
        // the commit is the last step of a run.
        stack.addAction(new VerifyRepositoryAction(job.getTargetBackupRepository(), true))
             .addAction(new SnapshotSourceAction())
             .addAction(new PrepareSourceAction())
             .addAction(new AttachVolumesAction(RoleHint.source()))
             .addAction(new LaunchSourceTransporterAction())
             .addAction(new DetectNvmeDriveNamesAction(RoleHint.source()))
             .addAction(new SynchronizeVolumesAction())
             .addAction(new StopSourceTransporterAction())
             .addAction(new DetachVolumesAction(RoleHint.source()))
             .addAction(new CommitBackupAction());
        return stack;
    }

    /**
     * A fixed sequence for recovering from a backup repository. The repository check runs with
     * false here, where the backup stack passes true. Volumes are prepared, attached in the target
     * role and filled, then detached and relocated before the instance is recovered and launched.
     */
    private ExecutionStack backupRecoveryStack(AwsEc2BackupRecoveryJob job) {
        ExecutionStack stack = new ExecutionStack();

        stack.addAction (new VerifyRepositoryAction(job.getSourceBackupRepository(), false))
             .addAction (new PrepareVolumesAction())
             .addAction (new AttachVolumesAction(RoleHint.target()))
             .addAction (new DetectNvmeDriveNamesAction(RoleHint.target()))
             .addAction (new RecoverVolumesAction())
             .addAction (new DetachVolumesAction(RoleHint.target()))
             .addAction (new RelocateVolumesAction())
             .addAction (new RecoverInstanceAction())
             .addAction (new LaunchInstanceAction());

        return stack;
    }

    /**
     * The action list depends on the state's first-run flag, the ticket's single-recovery-point
     * flag and whether the job is the last recovery point. As a side effect, the saved step may be
     * moved back. When cleanup is true, as in close, that step change is skipped and only the
     * stack is built.
     */
    private ExecutionStack tapeBackupRecoveryStack(AwsEc2TapeBackupRecoveryJob job, JobTicket ticket,
                                                   ExecutionState<?> state, boolean cleanup) throws ActionException {
        ExecutionStack stack = new ExecutionStack();
        // Both callers pass the AwsJobTicket that execute or close created, so this cast holds for
        // them. Any other JobTicket would throw ClassCastException.
        AwsJobTicket awsJobTicket = (AwsJobTicket)ticket;

        stack.addAction (new VerifyRepositoryAction(job.getSourceBackupDataStorage(), false))
             .addAction (new TapePrepareVolumesAction());

        // Attaching and drive-name detection happen only on a first run. Runs with saved state
        // skip straight to the data steps below.
        if (state.isFirstRun()) {
            stack.addAction (new AttachVolumesAction(RoleHint.target()));
            stack.addAction (new DetectNvmeDriveNamesAction(RoleHint.target()));
        }

        // This is true when the ticket has a single recovery point or the state is not on its
        // first run. For example, a multi-point job on its first run only verifies, prepares,
        // attaches and detects, with no cartridge or transfer actions. A single-point job gets all
        // of them on its first run.
        if (awsJobTicket.isSingleRecoveryPoint() || (!awsJobTicket.isSingleRecoveryPoint() && !state.isFirstRun())) {
                stack.addAction (new PrepareCartridgesAction())
                     .addAction (new TapeRecoverVolumesAction())
                     .addAction (new ValidateSourceSealCartridgeAction());
        }
        // Detaching, relocating, instance recovery and launch are added only for the last recovery
        // point. Earlier recovery points leave the volumes attached for the next run.
        if (job.isLastRecoveryPoint()) {
            stack.addAction (new DetachVolumesAction(RoleHint.target()))
                 .addAction (new RelocateVolumesAction())
                 .addAction (new TapeRecoverInstanceAction())
                 .addAction (new LaunchInstanceAction());
        }

        // This uses the BackupState class from the shared backup package, not the AWS one imported
        // above, to read the saved source cartridge UUID. The cast requires the given state to be
        // of that type.
        com.ralvidex.nbr.controller.backup.state.BackupState backupState = (com.ralvidex.nbr.controller.backup.state.BackupState)state;
        
        // The source cartridge changed since the saved state: step back so the data transfer runs again
        if (!cleanup && state.getStep() >= stack.dataTransferStep()) {
            if (ticket.isSourceTapeRepository()) {
                if (null != backupState.getSourceCartridgeUuid() &&
                        !ticket.getSourceCartridgeUuid().equals(backupState.getSourceCartridgeUuid())) {
                    state.setStep(stack.dataTransferStep() - 1);
                }
            }
        }

        return stack;
    }

    /**
     * Three fixed steps: snapshot the source, relocate that snapshot, then create a savepoint. The
     * job and state arguments do not change the list.
     */
    private ExecutionStack replicationStack(AwsEc2ReplicationJob job, ReplicationState state) {
        ExecutionStack stack = new ExecutionStack();

        stack.addAction (new SnapshotSourceAction())
             .addAction (new RelocateSnapshotAction())
             .addAction (new CreateSavepointAction());

        return stack;
    }

    /**
     * One action creates the instance. No saved state affects the list, so a resumed run builds
     * the same one-action stack.
     */
    private ExecutionStack replicaRecoveryStack(AwsEc2InstanceRecoveryJob job) {
        ExecutionStack stack = new ExecutionStack();

        stack.addAction (new CreateInstanceAction());

        return stack;
    }


    @Override
    public ExtendedCallResult execute(ExecuteJobRequest request) {
        AwsJobTicket ticket = null;
        ExtendedCallResultImpl result = null;
        try {
            // Must run before the ticket is built. The matching CleanupPlugin is in the finally
            // block, so it runs even when setup or the dispatch throws.
            SetupPlugin();
            // The request's job must be a StatefulJob. The stop listener goes into the
            // constructor, and the remaining listeners are attached through the with-chain below.
            ticket = new AwsJobTicket ((StatefulJob) request.getJob(),
                                        request.getJobStopListener());
            // The quiescing service, progress, volatile object, event and savepoint metadata
            // listeners are all copied from the request. close attaches only the volatile object
            // and event listeners.
            ticket.withQuiescingSerivce (request.getQuiescingService())
                  .withProgressListener(request.getJobProgressListener())
                  .withVolatileObjectListener(request.getJobVolatileObjectListener())
                  .withEventListener(request.getJobEventListener())
                  .withJobSavepointMetadataListener(request.getJobSavepointMetadataListener());

            if (request.getJob() instanceof AwsEc2BackupJob) {
                result = backup ((AwsEc2BackupJob)request.getJob(), ticket, request.getCustomStateListener());
                return result;
            }
            else if (request.getJob() instanceof AwsEc2BackupRecoveryJob) {
                result = recover ((AwsEc2BackupRecoveryJob)request.getJob(), ticket, request.getCustomStateListener());
                return result;
            }
            else if (request.getJob() instanceof AwsEc2TapeBackupRecoveryJob) {
                result = recoverTapeBackup ((AwsEc2TapeBackupRecoveryJob)request.getJob(), ticket, request.getCustomStateListener());
                return result;
            }
            else if (request.getJob() instanceof BackupCopyJob) {
                result = copy ((BackupCopyJob)request.getJob(), ticket, request.getCustomStateListener());
                return result;
            }
            else if (request.getJob() instanceof AwsEc2ReplicationJob) {
                result = replicate ((AwsEc2ReplicationJob)request.getJob(), ticket, request.getCustomStateListener());
                return result;
            }
            else if (request.getJob() instanceof AwsEc2InstanceRecoveryJob) {
                result = recover ((AwsEc2InstanceRecoveryJob)request.getJob(), ticket, request.getCustomStateListener());
                return result;
            }

            PluginInfoService.getService().error(Component.GENERAL, "Invalid job argument");
            return new ExtendedCallResultImpl(false);
        } catch (GenericException ex) {
            PluginInfoService.getService().error (Component.GENERAL, "Invalid job state", ex);
            return new ExtendedCallResultImpl(false);
        } finally {
            // result stays null when a GenericException is caught or the job type is unknown, so
            // an event is posted only after a job method returned one. The post comes before
            // ticket cleanup, while the ticket still exists.
            if (null != result && null != result.getEvent()) {
                request.getJobEventListener().post (result.getEvent());
            }
            if (null != ticket) {
                ticket.cleanup();
            }
            CleanupPlugin();
        }
    }

    /**
     * Builds a backup object that always holds exactly one savepoint, taken from the finished
     * state. Disks marked shouldSkip are left out. Capacity is divided by 1024 with integer
     * division, so 1536 becomes 1. A disk counts as root when its label starts with /dev/sda,
     * /dev/xvda or xvda, so "/dev/xvda1" is root and "/dev/nvme0n1" is not. Each NIC is keyed by
     * its MAC address.
     */
    private AwsPluginBackupObject buildBackupObject (JobTicket ticket, BackupState state) {
        List<AwsPluginSavepoint> savepoint = new ArrayList<>(1);
        AwsPluginSavepoint sp = new AwsPluginSavepoint();

        // The UUID set here is the raw recovery point. The check after this chain overwrites it,
        // splitting it when it carries a unique id.
        sp .setInstanceType (state.getBackupHint().getInstanceType())
           .setVirtualizationType (state.getBackupHint().getVirtualizationType())
           .setUuid (state.getRecoveryPoint())
           .setCreated (ticket.getJob().getJobStartDate())
           .setType (detectSavepointType(ticket, state))
           .setName (state.getBackupHint().getName())
           .setVirtualDisks (state.getCurrentDisksState().values().stream()
                                  .filter (v -> (false == v.shouldSkip()))
                                  .map (v -> new PboDisk()
                                                 .setIdentifier (v.getLabel())
                                                 .setName (v.getLabel())
                                                 .setCapacityKb (v.getCapacity()/1024)
                                                 .setIsRoot (
                                                         v.getLabel().startsWith("/dev/sda")
                                                      || v.getLabel().startsWith("/dev/xvda")
                                                      || v.getLabel().startsWith("xvda")))
                                  .collect(Collectors.toList()))
           .setVirtualNics (state.getNicsState().stream()
                                 .map(n -> new PboNic()
                                               .setIdentifier(n.getMac())
                                               .setName(n.getName())
                                               .setPrivateIp(n.getPrivateIp()))
                                 .collect(Collectors.toList()))
           .setSourceItemMetadata (state.getBackupHint().getMetadata().toByteArray())
           .setConsumedSize (state.getStateInfo().getTotalCopied())
           .setUncompressedSize (state.getStateInfo().getTotalCopiedUncompressed())
           .setBlockSize(state.getCurrentBlockSize());

        // When extractUniqueId finds a unique id in the recovery point, the savepoint UUID becomes
        // the savepoint-id part and the unique part is stored as the internal identifier.
        // Otherwise the raw recovery point stays the UUID, with no internal identifier.
        if (null != StringUtils.extractUniqueId(state.getRecoveryPoint())) {
            sp .setUuid (StringUtils.extractSavepointId(state.getRecoveryPoint()))
               .setInternalSavepointIdentifier (StringUtils.extractUniqueId (state.getRecoveryPoint()));
        }
        else {
            sp .setUuid (state.getRecoveryPoint());
        }

        // The link to the previous savepoint comes from the ticket, not from the decoded state.
        sp .setPreviousSavepointUuid (ticket.getTargetPreviousSavepoint());

        savepoint.add (sp);

        AwsPluginBackupObject backup = new AwsPluginBackupObject();
        // The object's UUID is the state's backup id, which backup and copy always set before
        // their stacks run. Last-updated uses the job start date, the same value as the
        // savepoint's created time.
        backup .setSavepoints (savepoint)
               .setUuid (state.getBackupId())
               .setLastUpdated (ticket.getJob().getJobStartDate());

        return backup;
    }

    /**
     * Decodes the saved state and makes sure it has a backup id. Once a decoded state already
     * carries one, it is kept. Otherwise the target backup object's identifier is used, or a fresh
     * random UUID when there is no target. The state is then reported back in a different form for
     * success, stop, critical failure and non-critical failure.
     */
    private ExtendedCallResultImpl backup(AwsEc2BackupJob job, JobTicket ticket,
                                          JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug (Component.GENERAL, "Backup job execution \"{0}\"", job.getUuid());
        BackupState state = BackupState.fromBytes (new BackupState(), job.getCustomState());
        if (null == state.getBackupId()) {
            if (null != job.getTargetBackupObject()) {
                state.setBackupId (job.getTargetBackupObject().getIdentifier());
            }
            else {
                state .setBackupId (UUID.randomUUID().toString());
            }
        }

        try {
            // The block size is settled before the stack runs, because buildBackupObject later
            // reads getCurrentBlockSize from the same state.
            checkAndSetCurrentBlockSizeIfNeeded(ticket, state);
            backupStack (job, state).execute(ticket, state);

            // On success the state is reported without intermediate data, and the finished record
            // carries the built backup object. The savepoint added here is the raw recovery point,
            // whereas copy adds only its extracted savepoint id.
            custom.report (state.toBytesNoIntemediate());
            ticket.getProgress().report (new Ec2InstanceBackupFinishedJobStateInfoImpl()
                                              .setBackupObject (buildBackupObject (ticket, state))
                                              .addSavepoint (state.getRecoveryPoint())
                                              .setTotalCopied (state.getStateInfo().getTotalCopied())
                                              .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new ExtendedCallResultImpl(true);

        } catch (StoppedActionException ex) {
            // A stop on the first run drops the custom state entirely by reporting null. A stop on
            // a later run keeps the state without intermediate data.
            PluginInfoService.getService().info (Component.GENERAL, "Stopped: {0}", ex.getMessage());
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntemediate());
            }
            ticket.getProgress().report (new Ec2InstanceBackupFinishedJobStateInfoImpl(JobState.STOPPED)
                                             .setTotalCopied (state.getStateInfo().getTotalCopied())
                                             .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new ExtendedCallResultImpl (ex);
        } catch (ActionException ex) {
            // A critical failure is reported like a stop. A non-critical failure keeps the full
            // toBytes form, intermediate data included. Both paths report FAILED with the totals
            // copied so far and return a result built from the exception.
            PluginInfoService.getService().error (Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toBytesNoIntemediate());
                }
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress().report (new Ec2InstanceBackupFinishedJobStateInfoImpl(JobState.FAILED)
                                             .setTotalCopied(state.getStateInfo().getTotalCopied())
                                             .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new ExtendedCallResultImpl (ex);
        }
    }

    private ExtendedCallResultImpl recover(AwsEc2BackupRecoveryJob job, JobTicket ticket,
                                           JobCustomStateListener custom) throws GenericException {
        // The recovery state is dropped on success and on stop. It is kept in full only after a
        // non-critical ActionException, and a critical one drops it too.
        PluginInfoService.getService().debug (Component.GENERAL, "Backup recovery job execution \"{0}\"", job.getUuid());
        RecoveryState state = RecoveryState.fromBytes (new RecoveryState(), job.getCustomState());
        try {
            backupRecoveryStack (job).execute(ticket, state);

            custom.report (null);
            ticket.getProgress().report (new Ec2BackupRecoveryFinishedJobStateInfoImpl(JobState.SUCCEEDED)
                                             .setRecoveredInstanceId (state.getRecoveredInstance())
                                             .setTotalCopied(state.getStateInfo().getTotalCopied())
                                             .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new ExtendedCallResultImpl(true);

        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info (Component.GENERAL, "Stopped: {0}", ex.getMessage());
            custom.report (null);
            ticket.getProgress().report (new Ec2BackupRecoveryFinishedJobStateInfoImpl(JobState.STOPPED));
            return new ExtendedCallResultImpl (ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error (Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                custom.report (null);
            } else {
                custom.report (state.toBytes());
            }
            ticket.getProgress().report (new Ec2BackupRecoveryFinishedJobStateInfoImpl(JobState.FAILED));
            return new ExtendedCallResultImpl (ex);
        }
    }

    private ExtendedCallResultImpl recoverTapeBackup(AwsEc2TapeBackupRecoveryJob job, JobTicket ticket,
                                           JobCustomStateListener custom) throws GenericException {

        // The state is decoded with the tape-specific reader, and close uses the same reader. A
        // state written with toTapeBackupBytes must be read back this way.
        PluginInfoService.getService().info (Component.AWS, "Backup recovery job execution \"{0}\"", job.getUuid());
        RecoveryState state = RecoveryState.fromTapeBackupBytes (new RecoveryState(), job.getCustomState());
        logInfo(Component.GENERAL, "[{0}] Tape Backup recovery job execution starts. {1}",
                ticket.getJob().getUuid(), state.toString());

        try {
            // cleanup is false here, so the stack build may move the saved step back when the
            // source cartridge changed.
            tapeBackupRecoveryStack (job, ticket, state, false).execute(ticket, state);

            // The last recovery point ends the job, so its state is dropped. Earlier recovery
            // points save the tape form with false, so the next run decodes it through
            // fromTapeBackupBytes.
            if (job.isLastRecoveryPoint()) {
                custom.report (null);
            } else {
                custom.report (state.toTapeBackupBytes(false));
            }

            logInfo(Component.GENERAL, "[{0}] Tape Backup recovery job execution finished. {1}",
                    ticket.getJob().getUuid(), state.toString());

            ticket.getProgress().report (new Ec2TapeBackupRecoveryFinishedJobStateInfoImpl(JobState.SUCCEEDED)
                                             .setRecoveredInstanceId (state.getRecoveredInstance())
                                             .setTotalCopied(state.getStateInfo().getTotalCopied())
                                             .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new ExtendedCallResultImpl(true);

        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info (Component.AWS, "Stopped: {0}", ex.getMessage());
            custom.report (null);
            ticket.getProgress().report (new Ec2TapeBackupRecoveryFinishedJobStateInfoImpl(JobState.STOPPED));
            return new ExtendedCallResultImpl (ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error (Component.AWS, "ActionException", ex);
            logInfo(Component.GENERAL, "[{0}] Tape Backup recovery job execution failed. {1}",
                    ticket.getJob().getUuid(), state.toString());
            // For a critical failure, the first run drops the state and a later run keeps the tape
            // form with false. A non-critical failure keeps the tape form with true.
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report (null);
                } else {
                    custom.report (state.toTapeBackupBytes(false));
                }
                logInfo(Component.GENERAL, "[{0}] Tape Backup recovery job execution critical failed. {1}",
                        ticket.getJob().getUuid(), state.toString());
            } else {
                custom.report (state.toTapeBackupBytes(true));
                logInfo(Component.GENERAL, "[{0}] Tape Backup recovery job execution critical failed. {1}",
                        ticket.getJob().getUuid(), state.toString());

                // A tape issue that TapeUtils judges recoverable is reported as SUCCEEDED, with an
                // incomplete-savepoint flag set when the issue is cross-tape, even though the
                // returned result is built from the exception. Any other non-critical failure
                // falls through to the FAILED report below.
                if (TapeUtils.isRecoverableTapeIssue(ex, state)) {
                    ticket.getProgress().report (new Ec2TapeBackupRecoveryFinishedJobStateInfoImpl(JobState.SUCCEEDED)
                            .setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
                            .setRecoveredInstanceId (state.getRecoveredInstance())
                            .setTotalCopied(state.getStateInfo().getTotalCopied())
                            .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
                    return new ExtendedCallResultImpl (ex);
                }
            }

            ticket.getProgress().report (new Ec2BackupRecoveryFinishedJobStateInfoImpl(JobState.FAILED));
            return new ExtendedCallResultImpl (ex);
        }
    }

    /**
     * Follows the same state-id and reporting rules as backup, but the stack comes from copyStack
     * with false as its last argument, where close passes true. A non-critical failure that
     * TapeUtils judges recoverable is reported as SUCCEEDED, with the backup object and an
     * incomplete-savepoint flag.
     */
    private ExtendedCallResultImpl copy(BackupCopyJob job, JobTicket ticket,
                                        JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug (Component.GENERAL, "Backup copy job execution \"{0}\"", job.getUuid());
        BackupState state = BackupState.fromBytes (new BackupState(), job.getCustomState());
        if (null == state.getBackupId()) {
            if (null != job.getTargetBackupObject()) {
                state.setBackupId (job.getTargetBackupObject().getIdentifier());
            }
            else {
                state .setBackupId (UUID.randomUUID().toString());
            }
        }

        try {
            copyStack (ticket, state, false).execute(ticket, state);

            custom.report (state.toBytesNoIntemediate());
            // Unlike backup, the savepoint added here is only the savepoint-id part that
            // StringUtils extracts from the recovery point.
            ticket.getProgress().report (new BackupCopyFinishedJobStateInfoImpl()
                                             .setBackupObject (buildBackupObject (ticket, state))
                                             .addSavepoint (StringUtils.extractSavepointId(state.getRecoveryPoint()))
                                             .setTotalCopied (state.getStateInfo().getTotalCopied())
                                             .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new ExtendedCallResultImpl(true);

        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info (Component.GENERAL, "Stopped: {0}", ex.getMessage());
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntemediate());
            }
            ticket.getProgress().report (new BackupCopyFinishedJobStateInfoImpl(JobState.STOPPED)
                                             .setTotalCopied(state.getStateInfo().getTotalCopied())
                                             .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new ExtendedCallResultImpl (ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error (Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toBytesNoIntemediate());
                }
            } else {
                custom.report(state.toBytes());
                if (TapeUtils.isRecoverableTapeIssue(ex, state)) {
                    // The backup object is still built on this path, so the savepoint is published
                    // even though the run ended with an exception.
                    ticket.getProgress().report (new BackupCopyFinishedJobStateInfoImpl(JobState.SUCCEEDED)
                            .setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
                            .setBackupObject(buildBackupObject(ticket, state))
                            .addSavepoint (StringUtils.extractSavepointId(state.getRecoveryPoint()))
                            .setTotalCopied(state.getStateInfo().getTotalCopied())
                            .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
                    return new ExtendedCallResultImpl (ex);
                }
            }
            // This is reached by every critical failure and by non-critical failures that are not
            // a recoverable tape issue.
            ticket.getProgress().report (new BackupCopyFinishedJobStateInfoImpl(JobState.FAILED)
                                             .setTotalCopied(state.getStateInfo().getTotalCopied())
                                             .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new ExtendedCallResultImpl (ex);
        }
    }

    /**
     * Takes the AwsJobTicket type directly, unlike the other job methods. The state is handled as
     * in backup: on success it is saved without intermediate data, a first-run stop or critical
     * failure drops it, and a non-critical failure keeps toBytes in full. The success record
     * carries the AMI id and replica UUID from the state.
     */
    private ExtendedCallResultImpl replicate(AwsEc2ReplicationJob job, AwsJobTicket ticket,
                                          JobCustomStateListener custom) throws GenericException {
        PluginInfoService.getService().debug (Component.GENERAL, "Replication job execution \"{0}\"", job.getUuid());
        ReplicationState state = ReplicationState.fromBytes (new ReplicationState(), job.getCustomState());

        try {
            replicationStack(job, state).execute(ticket, state);

            custom.report (state.toBytesNoIntemediate());
            ticket.getProgress().report (new Ec2ReplicationFinishedJobStateInfoImpl(JobState.SUCCEEDED)
                                                 .setAmiId (state.getReplicaImage())
                                                 .setReplicaUuid (state.getRalvidexUuid())
                                                 .addSavepoint (state.getRecoveryPoint())
                                                 .setTotalCopied (state.getStateInfo().getTotalCopied())
                                                 .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new ExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info (Component.GENERAL, "Stopped: {0}", ex.getMessage());
            if (state.isFirstRun()) {
                custom.report(null);
            } else {
                custom.report(state.toBytesNoIntemediate());
            }
            ticket.getProgress().report (new Ec2ReplicationFinishedJobStateInfoImpl(JobState.STOPPED)
                                                 .setTotalCopied (state.getStateInfo().getTotalCopied())
                                                 .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new ExtendedCallResultImpl (ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error (Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                if (state.isFirstRun()) {
                    custom.report(null);
                } else {
                    custom.report(state.toBytesNoIntemediate());
                }
            } else {
                custom.report(state.toBytes());
            }
            ticket.getProgress().report (new Ec2ReplicationFinishedJobStateInfoImpl(JobState.FAILED)
                                                 .setTotalCopied (state.getStateInfo().getTotalCopied())
                                                 .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
            return new ExtendedCallResultImpl (ex);
        }
    }


    private ExtendedCallResultImpl recover (AwsEc2InstanceRecoveryJob job, JobTicket ticket,
                                         JobCustomStateListener custom) throws GenericException {
        // Drops the state on success and on stop, and keeps it only after a non-critical failure.
        // The recovered instance id is reported only on success.
        PluginInfoService.getService().debug (Component.GENERAL, "Instance recovery job execution \"{0}\"", job.getUuid());
        RecoveryState state = RecoveryState.fromBytes (new RecoveryState(), job.getCustomState());

        try {
            replicaRecoveryStack(job).execute(ticket, state);

            custom.report (null);
            ticket.getProgress().report (new Ec2InstanceRecoveryFinishedJobStateInfoImpl(JobState.SUCCEEDED)
                                              .setRecoveredInstanceId (state.getRecoveredInstance()));
            return new ExtendedCallResultImpl(true);
        } catch (StoppedActionException ex) {
            PluginInfoService.getService().info (Component.GENERAL, "Stopped: {0}", ex.getMessage());
            custom.report (null);
            ticket.getProgress().report (new Ec2InstanceRecoveryFinishedJobStateInfoImpl(JobState.STOPPED));
            return new ExtendedCallResultImpl (ex);
        } catch (ActionException ex) {
            PluginInfoService.getService().error (Component.GENERAL, "ActionException", ex);
            if (ex.isCritical()) {
                custom.report (null);
            } else {
                custom.report (state.toBytes());
            }
            ticket.getProgress().report (new Ec2InstanceRecoveryFinishedJobStateInfoImpl(JobState.FAILED));
            return new ExtendedCallResultImpl (ex);
        }
    }

    @Override
    public CallResult close (CloseJobRequest request) throws GenericException {
        AwsJobTicket ticket = null;
        try {
            SetupPlugin();
            PluginInfoService.getService().debug (Component.GENERAL, "Job cleanup \"{0}\"", request.getJob().getUuid());
            ticket = new AwsJobTicket ((StatefulJob) request.getJob(), request.getStopListener());
            ticket.withVolatileObjectListener(request.getJobVolatileObjectListener())
                  .withEventListener(request.getJobEventListener());

            if (request.getJob() instanceof AwsEc2BackupJob) {
                AwsEc2BackupJob backup = (AwsEc2BackupJob)request.getJob();
                BackupState state = BackupState.fromBytes (new BackupState(), backup.getCustomState());
                backupStack (backup, state).cleanup (ticket, state);
                // Mirrors backup's stop rule: a first-run state is dropped, and a later-run state
                // is kept without intermediate data.
                if (state.isFirstRun()) {
                    request.getCustomStateListener().report(null);
                } else {
                    request.getCustomStateListener().report(state.toBytesNoIntemediate());
                }
            } else if (request.getJob() instanceof AwsEc2BackupRecoveryJob) {
                AwsEc2BackupRecoveryJob recover = (AwsEc2BackupRecoveryJob)request.getJob();
                RecoveryState state = RecoveryState.fromBytes (new RecoveryState(), recover.getCustomState());
                backupRecoveryStack(recover).cleanup(ticket, state);
                // After cleanup the recovery state is always dropped.
                request.getCustomStateListener().report(null);
            } else if (request.getJob() instanceof AwsEc2TapeBackupRecoveryJob) {
                AwsEc2TapeBackupRecoveryJob recover = (AwsEc2TapeBackupRecoveryJob)request.getJob();
                // This reads the state with fromTapeBackupBytes, as execute does.
                // The tape stack is built with cleanup set to true so the cartridge rewind is
                // skipped.
                RecoveryState state = RecoveryState.fromTapeBackupBytes (new RecoveryState(), recover.getCustomState());
                // Building the tape stack can throw ActionException. It is only logged, and the
                // state is still dropped afterwards.
                try {
                    tapeBackupRecoveryStack(recover, ticket, state, true).cleanup(ticket, state);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error (Component.GENERAL, "Invalid job argument");
                }
                request.getCustomStateListener().report(null);
            } else if (request.getJob() instanceof BackupCopyJob) {
                BackupCopyJob copy = (BackupCopyJob)request.getJob();
                BackupState state = BackupState.fromBytes (new BackupState(), copy.getCustomState());
                // The copy stack is built with true as its last argument, where execute passes
                // false. An ActionException from building or cleaning up is logged, and the state
                // report below still runs.
                try {
                    copyStack (ticket, state, true).cleanup(ticket, state);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error (Component.GENERAL, "Invalid job argument");
                }
                if (state.isFirstRun()) {
                    request.getCustomStateListener().report(null);
                } else {
                    request.getCustomStateListener().report(state.toBytesNoIntemediate());
                }
            } else if (request.getJob() instanceof AwsEc2ReplicationJob) {
                AwsEc2ReplicationJob replicate = (AwsEc2ReplicationJob)request.getJob();
                ReplicationState state = ReplicationState.fromBytes (new ReplicationState(), replicate.getCustomState());
                replicationStack(replicate, state).cleanup(ticket, state);
                if (state.isFirstRun()) {
                    request.getCustomStateListener().report(null);
                } else {
                    request.getCustomStateListener().report(state.toBytesNoIntemediate());
                }
            } else {
                PluginInfoService.getService().error (Component.GENERAL, "Invalid job argument");
            }
        }
        finally {
           // Cleanup of the ticket and then the plugin, in the same order as execute's finally
           // block.
           if (null != ticket) {
                ticket.cleanup();
            }
            CleanupPlugin();
        }
        return new CallResultImpl();
    }

    @Override
    public CallResult cleanup (CleanupJobRequest request) throws GenericException {
        try {
            SetupPlugin();
            PluginInfoService.getService().debug (Component.GENERAL, "State cleanup");
            ExecutionState<?> state = null;
            switch (request.getJobType()) {
            case BACKUP:
            case BACKUP_COPY:
                state = BackupState.fromBytes (new BackupState(), request.getCustomState());
                break;
            }
            if (null != state) {
                cleanupState (state);
            }
        }
        finally {
            CleanupPlugin();
        }
        return new CallResultImpl();
    }

    @Override
    public JobService getJobService() {
        // This class itself implements JobService.
        return this;
    }

    @Override
    public AwsManagementService getAwsManagementService() {
        // Each call builds a new, uncached instance wired with this plugin's log, metadata,
        // localization, JVM-argument and settings services. The transporter, repository, export
        // and tape getters below follow the same pattern.
        ManagementPlugin plugin = new ManagementPlugin();
        plugin .setLogService (logService)
               .setProductMetadataService(metadataService)
               .setLocalizationService(localizationService)
               .setJvmArgumentsProvider(jvmArgumentsProvider)
               .setSettingsService(settingsService);
        
        return plugin;
    }

    @Override
    public TransporterService getTransporterService() {
        TransporterServiceImpl plugin = new TransporterServiceImpl();
        plugin .setLogService (logService)
               .setProductMetadataService(metadataService)
               .setLocalizationService(localizationService)
               .setJvmArgumentsProvider(jvmArgumentsProvider)
               .setSettingsService(settingsService);
        
        return plugin;
    }

    @Override
    public RepositoryService getBackupRepositoryService() {
        RepositoryServiceImpl plugin = new RepositoryServiceImpl();
        plugin .setLogService (logService)
               .setProductMetadataService(metadataService)
               .setLocalizationService(localizationService)
               .setJvmArgumentsProvider(jvmArgumentsProvider)
               .setSettingsService(settingsService);
        
        return plugin;
    }

    @Override
    public ExportBackupService getExportBackupService() {
        ExportServiceImpl plugin = new ExportServiceImpl();
        plugin .setLogService (logService)
                .setProductMetadataService(metadataService)
                .setLocalizationService(localizationService)
                .setJvmArgumentsProvider(jvmArgumentsProvider)
                .setSettingsService(settingsService);

        return plugin;
    }

    @Override
    public TapeService getTapeService() {
        // The setter chain's return type is not TapeService, so the result is cast back. The cast
        // relies on the chain returning the TapeServiceImpl created here.
        return (TapeService) new TapeServiceImpl().setLogService (logService)
                .setProductMetadataService(metadataService)
                .setLocalizationService(localizationService)
                .setJvmArgumentsProvider(jvmArgumentsProvider)
                .setSettingsService(settingsService);
    }
}
