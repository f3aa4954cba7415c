/*
 * Runs Proxmox virtual machine jobs for the host application. execute() restores each job's
 * persisted custom state, picks a handler by the job's concrete type, and has that handler build
 * an ExecutionStack of actions and run it with a job ticket. Each handler then reports a
 * finished-state object to the ticket's progress listener and returns a call result built from
 * success or the caught exception. close() rebuilds the same stacks from the saved state and calls
 * cleanup on them, so any change to a stack builder affects both running and undoing a job.
 * cleanup() and remove() delete leftovers on the host, such as dirty bitmaps, overlay files,
 * snapshots, VMs and temporary VM states. Every public entry point calls SetupPlugin first and
 * CleanupPlugin in a finally block.
 */
package com.ralvidex.nbr.controller.proxmox;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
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
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.proxmox.common.Constants;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.TapeBackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.proxmox.job.replication.backup.BackupReplicationJob;
import com.company.product.api.plugin.plugins.proxmox.plugin.ProxmoxPlugin;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginBackupObject;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginSavepoint;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.proxy.ProxyTransporterHostInfo;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.google.gson.JsonObject;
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
import com.ralvidex.nbr.controller.job.CallResultImpl;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.backup.BackupRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.proxmox.backup.TapeBackupRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.proxmox.backup.VmBackupFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.proxmox.backup.execution.PrepareBackupStateAction;
import com.ralvidex.nbr.controller.proxmox.backup.execution.RecoverDisksAction;
import com.ralvidex.nbr.controller.proxmox.backup.execution.RestoreBackupStateAction;
import com.ralvidex.nbr.controller.proxmox.backup.execution.RestoreVmAction;
import com.ralvidex.nbr.controller.proxmox.backup.execution.SynchronizeDisksAction;
import com.ralvidex.nbr.controller.proxmox.backup.execution.TapeRecoverDisksAction;
import com.ralvidex.nbr.controller.proxmox.backup.execution.TapeRestoreVmAction;
import com.ralvidex.nbr.controller.proxmox.backup.flash.PrepareHostAction;
import com.ralvidex.nbr.controller.proxmox.backup.flash.ProxyTargetsAction;
import com.ralvidex.nbr.controller.proxmox.backup.state.BackupState;
import com.ralvidex.nbr.controller.proxmox.backup.state.FlashBootState;
import com.ralvidex.nbr.controller.proxmox.execution.CheckGuestStatusAction;
import com.ralvidex.nbr.controller.proxmox.execution.ConvertToVmTemplateAction;
import com.ralvidex.nbr.controller.proxmox.execution.FreezeSourceVmAction;
import com.ralvidex.nbr.controller.proxmox.execution.InstallGuestToolAction;
import com.ralvidex.nbr.controller.proxmox.execution.MountDisksAction;
import com.ralvidex.nbr.controller.proxmox.execution.PowerOnVmAction;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.execution.SnapshotSourceAction;
import com.ralvidex.nbr.controller.proxmox.execution.UnmountDisksAction;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxExtendedCallResultImpl;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.replication.VmRecoveryFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.proxmox.replication.VmReplicationFinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.proxmox.replication.backup.execution.RecoverVmAction;
import com.ralvidex.nbr.controller.proxmox.replication.execution.CreateSavepointAction;
import com.ralvidex.nbr.controller.proxmox.replication.execution.RecoverReplicaAction;
import com.ralvidex.nbr.controller.proxmox.replication.execution.RevertReplicaAction;
import com.ralvidex.nbr.controller.proxmox.replication.execution.SynchronizeReplicaAction;
import com.ralvidex.nbr.controller.proxmox.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;
import com.ralvidex.nbr.controller.proxmox.state.RecoveryState;
import com.ralvidex.nbr.controller.proxmox.utils.HostSsh;
import com.ralvidex.nbr.controller.proxmox.utils.TaskOutcome;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.TapeServiceImpl;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Acts as the job service, the volatile-object remover and a factory for the transporter,
 * repository, export and tape services. getJobService hands back this same instance, while each of
 * the other getters builds a new, separately configured service object on every call.
 */
public class PluginImpl extends PluginBase implements ProxmoxPlugin, UniversalPlugin,
                                                      JobService,
                                                      SupportsVolatileObjectProcessing {
	@Override protected String getLogName() {
		return "ControllerProxmox";
	}
	/**
	 * Builds the backup action chain. The repository check gets true here, while every recovery
	 * and replication stack passes false. The state argument only decides which state action is
	 * added, and close() rebuilds this stack from the saved state, so cleanup sees the same choice
	 * that execution made.
	 */
	private ExecutionStack backupStack(final VmBackupJob job,
	    final BackupState state) {
		ExecutionStack stack = new ExecutionStack()
		    .addAction(new VerifyRepositoryAction(
		        job.getTargetBackupRepository(), true));
		stack.addAction(new FreezeSourceVmAction());
		// RestoreBackupStateAction is used only when this is the job's first run and the job names
		// an existing target backup object. For example, a first run against an existing object
		// restores its state, but a resumed run of the same job, where isFirstRun is false, gets
		// PrepareBackupStateAction.
		if (state.isFirstRun() && null != job.getTargetBackupObject()) {
			stack.addAction(new RestoreBackupStateAction());
		} else {
			stack.addAction(new PrepareBackupStateAction());
		}
		// The source snapshot is taken before the source disks are mounted and synchronized, and
		// CommitBackupAction is always appended as the final action.
		stack.addAction(new SnapshotSourceAction())
		    .addAction(new MountDisksAction(RoleHint.source()))
		    .addAction(new SynchronizeDisksAction());
		return stack.addAction(new CommitBackupAction());
	}
	/**
	 * Builds the recovery chain for restoring a VM from a backup repository. The VM is restored
	 * first, and its target disks are mounted, filled by RecoverDisksAction and unmounted before
	 * any guest tool or power action is added. The state parameter takes no part in choosing the
	 * actions.
	 */
	private ExecutionStack backupRecoveryStack(
	    final BackupRecoveryJob job, final RecoveryState state) {
		ExecutionStack stack = new ExecutionStack()
		    .addAction(new VerifyRepositoryAction(
		        job.getSourceBackupRepository(), false))
		    .addAction(new RestoreVmAction())
		    .addAction(new MountDisksAction(RoleHint.target()))
		    .addAction(new RecoverDisksAction())
		    .addAction(new UnmountDisksAction(RoleHint.target()));
		// The driver-and-tool flag is read through a cast to BackupRecoveryJobImpl, so a job of
		// any other implementation makes this throw ClassCastException. Boolean.TRUE.equals counts
		// a null flag as disabled.
		if (Boolean.TRUE.equals(
		    ((BackupRecoveryJobImpl) job).getDriverAndToolEnabled())) {
			stack.addAction(new InstallGuestToolAction());
		}
		// The guest status check is added only when the VM is powered on, tools are enabled and
		// the source is not a template. For example, with power on, tools enabled and a template
		// source, only PowerOnVmAction is added.
		if (job.isPowerVmOn()) {
			stack.addAction(new PowerOnVmAction());
			if (Boolean.TRUE.equals(
			    ((BackupRecoveryJobImpl) job).getDriverAndToolEnabled())
			    && !job.isSourceVmTemplate()) {
				stack.addAction(new CheckGuestStatusAction());
			}
		}
		// ConvertToVmTemplateAction is appended in every case, after all power and tool actions.
		stack.addAction(new ConvertToVmTemplateAction());
		return stack;
	}
	/**
	 * Builds the chain for one run of a tape recovery, which can span several recovery points. The
	 * cleanup flag is false from recoverTapeBackup and true from close(). It can also rewind the
	 * saved step in state, which is why it declares ActionException.
	 */
	private ExecutionStack tapeBackupRecoveryStack(
	    final TapeBackupRecoveryJob job, final RecoveryState state, final JobTicket ticket, final boolean cleanup)
	    throws ActionException {
		ExecutionStack stack = new ExecutionStack();
		// The repository check runs only on a run that is not flagged as continuing with a next
		// savepoint.
		if( !job.isNextSavepoint() ){
			stack.addAction(new VerifyRepositoryAction(job.getSourceBackupDataStorage(), false));
		}

		stack.addAction(new TapeRestoreVmAction());
		// Target disks are mounted on the first run, and also whenever the stack is built for
		// cleanup. A resumed execute run that is not the first gets no mount action.
		if( state.isFirstRun() ){
			stack.addAction(new MountDisksAction(RoleHint.target()));
		} else if( cleanup ){
			stack.addAction(new MountDisksAction(RoleHint.target()));
		}
		// This condition reduces to "single recovery point or not the first run". For example, a
		// multi-point job on its first run gets no cartridge or disk recovery actions, while the
		// same job on a later run gets all three.
		if( job.isSingleRecoveryPoint() ||
			(!job.isSingleRecoveryPoint() && !state.isFirstRun()) ){
			stack.addAction(new PrepareCartridgesAction())
				.addAction(new TapeRecoverDisksAction())
				.addAction(new ValidateSourceSealCartridgeAction());
		}
		// Unmount, guest tools, power on and template conversion are added only for the last
		// recovery point. Here PowerOnVmAction is added on every last point, while the guest
		// status check also needs isPowerVmOn, tools enabled and a non-template source.
		if( job.isLastRecoveryPoint() ){
			stack.addAction(new UnmountDisksAction(RoleHint.target()));
			if (Boolean.TRUE.equals(((TapeBackupRecoveryJobImpl) job).getDriverAndToolEnabled())) {
				stack.addAction(new InstallGuestToolAction());
			}
			stack.addAction(new PowerOnVmAction());

			if (job.isPowerVmOn()
				&& Boolean.TRUE.equals(((TapeBackupRecoveryJobImpl) job).getDriverAndToolEnabled())
				&& !job.isSourceVmTemplate()) {
				stack.addAction(new CheckGuestStatusAction());
			}
			stack.addAction(new ConvertToVmTemplateAction());

		}
		// The recovery state is read through the general backup state type to get the cartridge
		// UUID saved by an earlier run.
		com.ralvidex.nbr.controller.backup.state.BackupState backupState = state;
		// If a run that is not a cleanup has already reached or passed the data-transfer step, the
		// source is a tape repository, and the saved cartridge differs from the ticket's
		// cartridge, the saved step is moved to one before dataTransferStep. For example, with
		// dataTransferStep 4, saved step 6, saved cartridge A and ticket cartridge B, the step
		// becomes 3. A null saved cartridge leaves the step unchanged. The ticket's cartridge UUID
		// is dereferenced, so it must be set whenever the earlier conditions hold.
		if( !cleanup && state.getStep() >= stack.dataTransferStep() && ticket.isSourceTapeRepository() &&
			null != backupState.getSourceCartridgeUuid() &&
			!ticket.getSourceCartridgeUuid().equals(backupState.getSourceCartridgeUuid()) ) {
			state.setStep(stack.dataTransferStep() - 1);
		}
		return stack;
	}
	/**
	 * Builds the flash boot chain. When the job has a proxy transporter, targets are prepared and
	 * then proxied. Otherwise PrepareTargetsAction is created with true and no proxy action is
	 * added.
	 */
	private ExecutionStack flashBootStack(final VmBootJob job) {
		ExecutionStack stack = new ExecutionStack();
		stack.addAction(new VerifyRepositoryAction(
		    job.getSourceBackupRepository(), false));
		if (null != job.getProxyTransporter()) {
			stack.addAction(new PrepareTargetsAction())
			    .addAction(new ProxyTargetsAction());
		} else {
			stack.addAction(new PrepareTargetsAction(true));
		}
		// The flash-boot RestoreVmAction is written with its package name because a different
		// RestoreVmAction is imported for backup recovery.
		stack.addAction(new PrepareHostAction())
		    .addAction(new com.ralvidex.nbr.controller.proxmox.backup.flash.RestoreVmAction());
		if (job.isPowerVmOn()) {
			stack.addAction(new PowerOnVmAction());
		}
		return stack;
	}
	/**
	 * Builds the VM-to-VM replication chain. The source is frozen and snapshotted first. On a
	 * first run whose job already has a target VM, a ROLLBACK savepoint is created; any other run
	 * reverts the replica instead.
	 */
	private ExecutionStack replicationStack(
	    final VmReplicationJob job, final ReplicationState state) {
		ExecutionStack stack = new ExecutionStack().
		    addAction(new FreezeSourceVmAction()).
		    addAction(new SnapshotSourceAction());
		if (state.isFirstRun() && null != job.getTargetVm()) {
			stack.addAction(
			    new CreateSavepointAction(CreateSavepointAction.POINT_ROLE.ROLLBACK));
		} else {
			stack.addAction(new RevertReplicaAction());
		}
		// After the replica configuration is synchronized, both source and target disks are
		// mounted for the replication disk sync and then unmounted in the same source-then-target
		// order. The SAVEPOINT savepoint is always created last.
		stack.addAction(new SynchronizeReplicaAction()).
		    addAction(new MountDisksAction(RoleHint.source())).
		    addAction(new MountDisksAction(RoleHint.target())).
		    addAction(new com.ralvidex.nbr.controller.proxmox.replication.execution.SynchronizeDisksAction()).
		    addAction(new UnmountDisksAction(RoleHint.source())).
		    addAction(new UnmountDisksAction(RoleHint.target()));
		return stack.addAction(
		    new CreateSavepointAction(CreateSavepointAction.POINT_ROLE.SAVEPOINT));
	}
	/**
	 * Builds replication from a backup repository. The first-run ROLLBACK versus revert choice
	 * matches replicationStack, but the replica VM and its disks are recovered from the backup
	 * rather than from a source snapshot, so only target disks are mounted.
	 */
	private ExecutionStack replicationFromBackupStack(
		final BackupReplicationJob job, final ReplicationState state) {
		ExecutionStack stack = new ExecutionStack().
			addAction(new VerifyRepositoryAction(
				job.getSourceBackupRepository(), false));
		if (state.isFirstRun() && null != job.getTargetVm()) {
			stack.addAction(new CreateSavepointAction(CreateSavepointAction.POINT_ROLE.ROLLBACK));
		} else {
			stack.addAction(new RevertReplicaAction());
		}
		stack.addAction(new RecoverVmAction()).
			addAction(new MountDisksAction(RoleHint.target())).
			addAction(new com.ralvidex.nbr.controller.proxmox.replication.backup.execution.RecoverDisksAction()).
			addAction(new UnmountDisksAction(RoleHint.target()));
		return stack.addAction(
			new CreateSavepointAction(CreateSavepointAction.POINT_ROLE.SAVEPOINT));
	}
	/**
	 * Builds the chain for recovering a replica. The replica is reverted before it is recovered,
	 * and powering on is added only when the job asks for it.
	 */
	private ExecutionStack replicaRecoveryStack(final VmRecoveryJob job) {
		ExecutionStack stack = new ExecutionStack().
		    addAction(new RevertReplicaAction()).
		    addAction(new RecoverReplicaAction());
		if (job.isPowerVmOn()) {
			stack.addAction(new PowerOnVmAction());
		}
		return stack;
	}

	/**
	 * Entry point for running any job. It builds a ProxmoxJobTicket carrying the stop listener and
	 * every listener from the request, then hands the ticket to the handler for the job's type.
	 * The ticket's listeners are how actions report progress, locks, volatile objects and events
	 * during the run.
	 */
	@Override
    public ExtendedCallResult execute(final ExecuteJobRequest request) {
        ProxmoxJobTicket ticket = null;
        ProxmoxExtendedCallResultImpl result = null;

        try {
            SetupPlugin(createLogPrefix(request.getJob().getUuid()));
            ticket = new ProxmoxJobTicket((StatefulJob) request.getJob(), request.getJobStopListener());
            ticket.withQuiescingSerivce(request.getQuiescingService())
                .withLockService(request.getLockService())
                .withProgressListener(request.getJobProgressListener())
                .withVolatileObjectListener(request.getJobVolatileObjectListener())
                .withEventListener(request.getJobEventListener())
                .withCustomStateListener(request.getCustomStateListener())
                .withJobSavepointMetadataListener(request.getJobSavepointMetadataListener());

            // The instanceof tests run in this order and the first match wins, so a job object
            // implementing two of these types goes to the earlier handler.
            if (request.getJob() instanceof VmBackupJob) {
                result = backup((VmBackupJob) request.getJob(), ticket, request.getCustomStateListener());
            } else if (request.getJob() instanceof BackupRecoveryJob) {
                result = recover((BackupRecoveryJob) request.getJob(), ticket, request.getCustomStateListener());
            } else if (request.getJob() instanceof VmBootJob) {
                result = flashBoot((VmBootJob) request.getJob(), ticket, request.getCustomStateListener());
            } else if (request.getJob() instanceof VmReplicationJob) {
                result = replicate((VmReplicationJob) request.getJob(), ticket, request.getCustomStateListener());
            } else if (request.getJob() instanceof BackupReplicationJob) {
                result = replicateFromBackup((BackupReplicationJob) request.getJob(), ticket, request.getCustomStateListener());
            } else if (request.getJob() instanceof VmRecoveryJob) {
                result = recover((VmRecoveryJob) request.getJob(), ticket, request.getCustomStateListener());
            } else if (request.getJob() instanceof TapeBackupRecoveryJob) {
                result = recoverTapeBackup((TapeBackupRecoveryJob) request.getJob(), ticket, request.getCustomStateListener());
            } else if (request.getJob() instanceof BackupCopyJob) {
                result = copy((BackupCopyJob) request.getJob(), ticket, request.getCustomStateListener());
            } else {
                // An unsupported job type is logged and answered with a plain failure result, and
                // no handler or stack runs.
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
                result = new ProxmoxExtendedCallResultImpl(false);
            }
        } catch (final GenericException ex) {
            // Only GenericException is turned into a failure result here. Any other exception
            // leaves this method, although the finally block still runs.
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job state", ex);
            result = new ProxmoxExtendedCallResultImpl(false);
        } finally {
            // A result event is posted whether the job succeeded or failed. The null check covers
            // the case where an exception left the try block before any result was assigned.
            if (null != result && null != result.getEvent()) {
                request.getJobEventListener().post(result.getEvent());
            }
            // The ticket is created inside the try, so it can still be null if SetupPlugin or the
            // ticket constructor threw.
            if (null != ticket) {
                ticket.cleanup();
            }
            CleanupPlugin();
        }
        return result;
    }

	/**
	 * Turns a finished backup state into the backup object reported on success. It holds one
	 * savepoint describing hardware, disks, NICs, sizes and the link to the previous savepoint.
	 */
	private ProxmoxPluginBackupObject buildBackupObject(JobTicket ticket, BackupState state) {
		// Disks marked to be skipped are left out. Capacity is divided by 1024 using integer
		// division, so a value of 1 048 576 becomes 1024.
		ArrayList<PboDisk> disks = new ArrayList<>(state.getCurrentDisksState().size());
		for (DiskState disk : state.getCurrentDisksState().values())
			if (false == disk.shouldSkip())
				disks.add(new PboDisk().setIdentifier(disk.getLabel()).setName(disk.getLabel())
					.setCapacityKb(disk.getCapacity() / 1024));
		ArrayList<PboNic> nics = new ArrayList<PboNic>();
		for (NicState nic : state.getNicsState())
			nics.add(new PboNic().setIdentifier(nic.getMac()).setName(nic.getName()));


		// The list always holds exactly one savepoint, which the following calls fill in through
		// index 0.
		ArrayList<ProxmoxPluginSavepoint> savepoint = new ArrayList<ProxmoxPluginSavepoint>(1);
		savepoint.add(new ProxmoxPluginSavepoint());
		// Memory is multiplied starting from the long literal 1024l, so the product stays in long
		// arithmetic. For example, 4096 becomes 4 294 967 296, which would overflow an int. The
		// creation time falls back to the job start date when no snapshot time was saved. The UUID
		// set in this chain is overwritten by the branch below.
		savepoint.get(0).setHwVersion(state.getBackupHint().getVersion()).setHwUuid(state.getBackupHint().getBiosUuid())
		.setCoreCount(state.getBackupHint().getCpus()).setMemorySize(1024l * 1024 * state.getBackupHint().getMemory())
		.setUuid(state.getRecoveryPoint()).setCreated(state.getCreatedSnapshotTime() != null ? state.getCreatedSnapshotTime() : ticket.getJob().getJobStartDate())
		.setType(detectSavepointType(ticket,state))
		.setName(state.getBackupHint().getName()).setVirtualDisks(disks).setVirtualNics(nics)
		.setSourceItemMetadata(state.getBackupHint().getMetadata().toByteArray())
		.setConsumedSize(state.getStateInfo().getTotalCopied())
		.setUncompressedSize(state.getStateInfo().getTotalCopiedUncompressed())
		.setBlockSize(state.getCurrentBlockSize());
		// When the recovery point string carries a unique id, the savepoint UUID becomes only its
		// savepoint-id part and the unique id is stored as the internal identifier. Otherwise the
		// whole string is used as the UUID.
		if(null != StringUtils.extractUniqueId(state.getRecoveryPoint())) {
			savepoint.get(0).setUuid(StringUtils.extractSavepointId(state.getRecoveryPoint()));
			savepoint.get(0).setInternalSavepointIdentifier(StringUtils.extractUniqueId(state.getRecoveryPoint()));
		} else {
			savepoint.get(0).setUuid(state.getRecoveryPoint());
		}
		savepoint.get(0).setPreviousSavepointUuid(ticket.getTargetPreviousSavepoint());
		ProxmoxPluginBackupObject backup = new ProxmoxPluginBackupObject();
		// The backup object's UUID is the state's backup id, and its last-updated time is the job
		// start date rather than the snapshot time.
		backup.setSavepoints(savepoint).setUuid(state.getBackupId()).setLastUpdated(ticket.getJob().getJobStartDate());
		return backup;
	}
	/**
	 * Runs a backup job. The custom state is decoded, a backup id is fixed, the block size is
	 * checked, and the stack is run. Then the state without intermediate data and the finished
	 * backup object are reported. Stop and failure are caught separately so each can decide how
	 * much state to keep.
	 */
	private ProxmoxExtendedCallResultImpl backup(final VmBackupJob job, final JobTicket ticket,
	    final JobCustomStateListener custom) throws GenericException {
		PluginInfoService.getService().debug(
		    PluginInfoService.Component.GENERAL, "Backup job execution \"{0}\"", job.getUuid());
		final BackupState state = BackupState.fromBytes(new BackupState(), job.getCustomState());
		this.handleDirectConnectCase(state, ticket);
		// The backup id is chosen only once per job and kept in the persisted state afterwards.
		// The order is: the existing target object's identifier, then the custom target UUID, then
		// a random UUID.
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
			backupStack(job, state).execute(ticket, state);
			// The state is reported before progress, using the form without intermediate data,
			// because the run finished.
			custom.report(state.toBytesNoIntermediate());
			ticket.getProgress().report(new VmBackupFinishedJobStateInfoImpl().
				setBackupObject(buildBackupObject(ticket, state)).
				addSavepoint(state.getRecoveryPoint()).
				setTotalCopied(state.getStateInfo().getTotalCopied()).
				setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
			ActionException cleanupFailure = state.getSourceCleanupFailure();
			if (cleanupFailure != null) {
				// The recovery point was created (reported above) but cleanup
				// could not finish. Surface it as a job failure rather than
				// swallowing it.
				PluginInfoService.getService().error(
				    PluginInfoService.Component.GENERAL,
				    "Backup job \"{0}\" created its recovery point but could not clean up the source",
				    job.getUuid());
				return new ProxmoxExtendedCallResultImpl(cleanupFailure);
			}
			return new ProxmoxExtendedCallResultImpl(true);
		} catch (final StoppedActionException ex) {
			PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
			if (state.isFirstRun()) {
				custom.report(null);
			} else {
				custom.report(state.toBytesNoIntermediate());
			}
			ticket.getProgress().report(new VmBackupFinishedJobStateInfoImpl(Job.JobState.STOPPED).
				setTotalCopied(state.getStateInfo().getTotalCopied()).
				setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
			return new ProxmoxExtendedCallResultImpl(ex);
		} catch (final ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
			if (ex.isCritical()) {
				if (state.isFirstRun()) {
					custom.report(null);
				} else {
					custom.report(state.toBytesNoIntermediate());
				}
			}
			else {
				custom.report(state.toBytes());
			}
			ticket.getProgress().report(new VmBackupFinishedJobStateInfoImpl(Job.JobState.FAILED).setTotalCopied(state.getStateInfo().getTotalCopied())
			    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
			return new ProxmoxExtendedCallResultImpl(ex);
		}
	}
	/**
	 * Runs recovery of a VM from a backup. The custom state is cleared by reporting null on
	 * success and on stop, and is kept only after a non-critical failure.
	 */
	private ProxmoxExtendedCallResultImpl recover(final BackupRecoveryJob job,
	    final JobTicket ticket, final JobCustomStateListener custom) throws GenericException {
		PluginInfoService.getService().debug(
		    PluginInfoService.Component.GENERAL, "Backup recovery job execution \"{0}\"", job.getUuid());
		final RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), job.getCustomState());
		this.handleDirectConnectCase(state, ticket);
		try {
			backupRecoveryStack(job, state).execute(ticket, state);
			custom.report(null);
			// The guest tools flag uses !Boolean.FALSE.equals, so a null value counts as prepared
			// and only an explicit false reports them as not prepared.
			ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED).
				setRecoveredVm(state.getRecoveredVm()).
				setGuestToolsPrepared(!Boolean.FALSE.equals(state.getGuestToolsPrepared())).
				setTotalCopied(state.getStateInfo().getTotalCopied()).
				setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
			return new ProxmoxExtendedCallResultImpl(true);
		} catch (final StoppedActionException ex) {
			PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
			custom.report(null);
			ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED));
			return new ProxmoxExtendedCallResultImpl(ex);
		} catch (final ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,"ActionException", ex);
			if (ex.isCritical()) {
				custom.report(null);
			}
			else {
				custom.report(state.toBytes());
			}
			ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED));
			return new ProxmoxExtendedCallResultImpl(ex);
		}
	}
	/**
	 * Runs one step of a tape backup recovery, with state encoded and decoded in the tape-specific
	 * form. The state persists between recovery points until the last one is done.
	 */
	private ProxmoxExtendedCallResultImpl recoverTapeBackup(final TapeBackupRecoveryJob job,
			final JobTicket ticket, final JobCustomStateListener custom) throws GenericException {
		RecoveryState state = RecoveryState.fromTapeBackupBytes(new RecoveryState(), job.getCustomState());
		this.handleDirectConnectCase(state, ticket);

		logInfo(PluginInfoService.Component.GENERAL, "[{0}] Tape Backup recovery job execution starts. {1}",
				ticket.getJob().getUuid(), state.toString());

		// A resumed run must have a recovered VM id from the earlier run. If it is null or empty,
		// an INVALID_ARGUMENT result is returned at once, without reporting progress or custom
		// state.
		if( !state.isFirstRun() && (null == state.getRecoveredVm() || state.getRecoveredVm().isEmpty()) ){
			logInfo(PluginInfoService.Component.GENERAL, "[{0}] Invalid job. VM ID can not empty. {1}",
					ticket.getJob().getUuid(), state.toString());
			return new ProxmoxExtendedCallResultImpl(new ActionException(ActionException.FailureReason.INVALID_ARGUMENT));
		}

		try {
			tapeBackupRecoveryStack(job, state, ticket, false).execute(ticket, state);
			// After the last recovery point the state is cleared. Otherwise it is saved with
			// toTapeBackupBytes(false) so the next point can continue from it.
			if( job.isLastRecoveryPoint() ) {
				custom.report(null);
			} else {
				custom.report(state.toTapeBackupBytes(false));
				logInfo(PluginInfoService.Component.GENERAL, "[{0}] Tape Backup recovery job execution finished. {1}",
						ticket.getJob().getUuid(), state.toString());
			}
			ticket.getProgress().report(new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED).
				setRecoveredVm(state.getRecoveredVm()).
				setGuestToolsPrepared(!Boolean.FALSE.equals(state.getGuestToolsPrepared())).
				setTotalCopied(state.getStateInfo().getTotalCopied()).
				setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
			return new ProxmoxExtendedCallResultImpl(true);
		} catch (final StoppedActionException ex) {
			PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
			custom.report(null);
			ticket.getProgress().report(new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED));
			return new ProxmoxExtendedCallResultImpl(ex);
		} catch (final ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,"ActionException", ex);
			// A critical failure clears the state. A non-critical one saves it with
			// toTapeBackupBytes(true), and the state is logged both before and after that call.
			if (ex.isCritical()) {
				custom.report(null);
			} else {
				logInfo(PluginInfoService.Component.GENERAL, "[{0}] Tape Backup recovery job execution failed. {1}",
						ticket.getJob().getUuid(), state.toString());
				custom.report(state.toTapeBackupBytes(true));
				logInfo(PluginInfoService.Component.GENERAL, "[{0}] Tape Backup recovery job execution failed. {1}",
						ticket.getJob().getUuid(), state.toString());
				// For a tape issue that TapeUtils classes as recoverable, progress reports
				// SUCCEEDED, marking the savepoint incomplete when the cause crosses tapes. The
				// returned result still carries the exception.
				if( TapeUtils.isRecoverableTapeIssue(ex,state) ){
					ticket.getProgress().report(new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
																	.setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
																	.setRecoveredVm(state.getRecoveredVm())
																	.setTotalCopied(state.getStateInfo().getTotalCopied())
																	.setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
					return new ProxmoxExtendedCallResultImpl(ex);
				}
			}
			ticket.getProgress().report(new TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED));
			return new ProxmoxExtendedCallResultImpl(ex);
		}
	}
	/**
	 * Runs a backup copy job. The backup id is chosen exactly as in backup(), and copyStack gets
	 * false here while close() passes true. The savepoint added to the finished state is only the
	 * savepoint-id part of the recovery point.
	 */
	private ProxmoxExtendedCallResultImpl copy(final BackupCopyJob job, final JobTicket ticket,
	    final JobCustomStateListener custom) throws GenericException {
		PluginInfoService.getService().debug(
		    PluginInfoService.Component.GENERAL, "Backup copy job execution \"{0}\"", job.getUuid());
		final BackupState state = BackupState.fromBytes(new BackupState(), job.getCustomState());
		this.handleDirectConnectCase(state, ticket);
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
			copyStack(ticket, state, false).execute(ticket, state);
			custom.report(state.toBytesNoIntermediate());
			ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl().
				setBackupObject(buildBackupObject(ticket, state)).
				addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint())).
				setTotalCopied(state.getStateInfo().getTotalCopied()).
				setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
			return new ProxmoxExtendedCallResultImpl(true);
		} catch (final StoppedActionException ex) {
			PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
			if (state.isFirstRun()) {
				custom.report(null);
			} else {
				custom.report(state.toBytesNoIntermediate());
			}
			ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.STOPPED).setTotalCopied(state.getStateInfo().getTotalCopied())
			    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
			return new ProxmoxExtendedCallResultImpl(ex);
		} catch (final ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "ActionException", ex);
			if (ex.isCritical()) {
				if (state.isFirstRun()) {
					custom.report(null);
				} else {
					custom.report(state.toBytesNoIntermediate());
				}
			} else {
				custom.report(state.toBytes());
				// For a recoverable tape issue, the copy is reported as SUCCEEDED together with a
				// built backup object, possibly marked incomplete, after the full state was saved.
				// The returned result still carries the exception.
				if( TapeUtils.isRecoverableTapeIssue(ex, state) ){
					ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED)
							.setIncompleteSavepoint(TapeUtils.isCrossTapeCausedIssue(ex))
							.setBackupObject(buildBackupObject(ticket, state))
							.addSavepoint(StringUtils.extractSavepointId(state.getRecoveryPoint()))
							.setTotalCopied(state.getStateInfo().getTotalCopied())
							.setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
					return new ProxmoxExtendedCallResultImpl(ex);
				}
			}
			ticket.getProgress().report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.FAILED).setTotalCopied(state.getStateInfo().getTotalCopied())
			    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
			return new ProxmoxExtendedCallResultImpl(ex);
		}
	}

	/**
	 * A flash boot counts as completed only when the saved step is -1 and a recovered VM id is
	 * present and non-empty. For example, step -1 with an empty id is not completed, so the stack
	 * runs again.
	 */
	private boolean isFlashBootCompleted(FlashBootState state) {
		return -1 == state.getStep() && null != state.getRecoveredVm()
				&& false == state.getRecoveredVm().isEmpty();
	}

	/**
	 * Checks whether the flash-booted VM still exists on the target node. A set stop flag is
	 * checked first, and a null stop token counts as not stopped.
	 */
	private Vm.VmPresence probeRecoveredVm(final ProxmoxJobTicket ticket, final String recoveredVm)
			throws StoppedActionException {
		if (null != ticket.getStopToken() && ticket.getStopToken().getStopFlag()) {
			throw new StoppedActionException();
		}
		try {
			return Vm.probeVmPresence(recoveredVm,
					ticket.getBackupFlashBootJob().getTargetHostInfo().getNodeId(),
					ticket.getProxmoxTarget());
		} catch (StoppedActionException ex) {
			throw ex;
		} catch (Error e) {
			throw e;
		} catch (Throwable t) {
			PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
					"Could not determine whether VM \"" + recoveredVm + "\" still exists", t);
			return Vm.VmPresence.UNKNOWN;
		}
	}

	/**
	 * Runs a flash boot, or destroys one when the job asks for it. A boot that already completed
	 * is not run again; the VM's presence is probed instead.
	 */
	private ProxmoxExtendedCallResultImpl flashBoot(final VmBootJob job, final JobTicket ticket,
	    final JobCustomStateListener custom) throws GenericException {
		PluginInfoService.getService().debug(
		    PluginInfoService.Component.GENERAL, "Flash boot job execution \"{0}\"", job.getUuid());
		final FlashBootState state = FlashBootState.fromBytes(new FlashBootState(), job.getCustomState());
		this.handleDirectConnectCase(state, ticket);
		final ExecutionStack stack = flashBootStack(job);
		try {
			// For a destroy, the step is set to the stack's last step, so cleanup covers the whole
			// stack. The state is then cleared and success is reported with no recovered VM.
			if (job.isDestroy()) {
				state.setStep(stack.lastStep());
				stack.cleanup(ticket, state);
				custom.report(null);
				ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED).setRecoveredVm(null));
			} else {
				if (isFlashBootCompleted(state)) {
					Vm.VmPresence presence;
					try {
						presence = probeRecoveredVm((ProxmoxJobTicket) ticket, state.getRecoveredVm());
					} catch (StoppedActionException ex) {
						PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
						custom.report(state.toBytesNoIntermediate());
						ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED));
						return new ProxmoxExtendedCallResultImpl(ex);
					}
					// Only PRESENT ends the job successfully without running the stack. Every
					// other presence value throws an ActionException, which the handler below
					// catches, so whether the state is kept depends on isCritical.
					switch (presence) {
						case PRESENT:
							custom.report(state.toBytesNoIntermediate());
							ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED).setRecoveredVm(state.getRecoveredVm()));
							return new ProxmoxExtendedCallResultImpl(true);
						default:
							// The VM is no longer on the host, or its presence could
							// not be confirmed.
							throw new ActionException(ActionException.FailureReason.TRANSPORTER_TARGET_HOST_CONNECTION,
									"Cannot confirm that flash booted VM \"" + state.getRecoveredVm()
											+ "\" still exists. Discard this flash boot if it is no longer needed");
					}
				}
				stack.execute(ticket, state);
				custom.report(state.toBytesNoIntermediate());
				ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED).setRecoveredVm(state.getRecoveredVm()));
			}
			return new ProxmoxExtendedCallResultImpl(true);
		} catch (final StoppedActionException ex) {
			PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
			custom.report(null);
			ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED));
			return new ProxmoxExtendedCallResultImpl(ex);
		} catch (final ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,"ActionException", ex);
			if (ex.isCritical()) {
				custom.report(null);
			}
			else {
				custom.report(state.toBytes());
			}
			ticket.getProgress().report(new BackupRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED));
			return new ProxmoxExtendedCallResultImpl(ex);
		}
	}
	/**
	 * Runs VM-to-VM replication. After a successful run, both the rollback and the recovery
	 * savepoints are added to the finished state, and a saved source-cleanup failure turns the
	 * result into a failure.
	 */
	private ProxmoxExtendedCallResultImpl replicate(final VmReplicationJob job,
	    final JobTicket ticket, final JobCustomStateListener custom) throws GenericException {
		PluginInfoService.getService().debug(
		    PluginInfoService.Component.GENERAL, "Replication job execution \"{0}\"", job.getUuid());
		final ReplicationState state = ReplicationState.fromBytes(new ReplicationState(), job.getCustomState());
		this.handleDirectConnectCase(state, ticket);
		try {
			checkAndSetCurrentBlockSizeIfNeeded(ticket, state);
			replicationStack(job, state).execute(ticket, state);
			custom.report(state.toBytesNoIntermediate());
			ticket.getProgress().report(new VmReplicationFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED).
				setCreatedSnapshotTime(state.getCreatedSnapshotTime()).
				setReplicaVm(state.getTargetVm(), job.getTargetVmName()).
				addSavepoint(state.getRollbackPoint()).
				addSavepoint(state.getRecoveryPoint()).
				setTotalCopied(state.getStateInfo().getTotalCopied()).
				setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
			ActionException cleanupFailure = state.getSourceCleanupFailure();
			if (cleanupFailure != null) {
				// The replica savepoint was created (reported above) but source
				// cleanup could not finish. Surface it as a job failure rather
				// than swallowing it.
				PluginInfoService.getService().error(
				    PluginInfoService.Component.GENERAL,
				    "Replication job \"{0}\" created its replica savepoint but could not clean up the source",
				    job.getUuid());
				return new ProxmoxExtendedCallResultImpl(cleanupFailure);
			}
			return new ProxmoxExtendedCallResultImpl(true);
		} catch (final StoppedActionException ex) {
			PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
			if (state.isFirstRun()) {
				custom.report(null);
			} else {
				custom.report(state.toBytesNoIntermediate());
			}
			ticket.getProgress().report(new VmReplicationFinishedJobStateInfoImpl(Job.JobState.STOPPED).setTotalCopied(state.getStateInfo().getTotalCopied())
			    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
			return new ProxmoxExtendedCallResultImpl(ex);
		} catch (final ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,"ActionException", ex);
			if (ex.isCritical()) {
				if (state.isFirstRun()) {
					custom.report(null);
				} else {
					custom.report(state.toBytesNoIntermediate());
				}
			} else {
				custom.report(state.toBytes());
			}
			ticket.getProgress().report(new VmReplicationFinishedJobStateInfoImpl(Job.JobState.FAILED).setTotalCopied(state.getStateInfo().getTotalCopied())
			    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
			return new ProxmoxExtendedCallResultImpl(ex);
		}
	}
	/**
	 * Runs replication from a backup. Its state and reporting rules match replicate(), but no
	 * block size check or source-cleanup check is done.
	 */
	private ProxmoxExtendedCallResultImpl replicateFromBackup(final BackupReplicationJob job,
		final JobTicket ticket, final JobCustomStateListener custom) throws GenericException {
		PluginInfoService.getService().debug(
			PluginInfoService.Component.GENERAL, "Replication job execution \"{0}\"", job.getUuid());
		final ReplicationState state = ReplicationState.fromBytes(new ReplicationState(), job.getCustomState());
		this.handleDirectConnectCase(state, ticket);
		try {
			replicationFromBackupStack(job, state).execute(ticket, state);
			custom.report(state.toBytesNoIntermediate());
			ticket.getProgress().report(new VmReplicationFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED).
				setCreatedSnapshotTime(state.getCreatedSnapshotTime()).
				setReplicaVm(state.getTargetVm(), job.getTargetVmName()).
				addSavepoint(state.getRollbackPoint()).
				addSavepoint(state.getRecoveryPoint()).
				setTotalCopied(state.getStateInfo().getTotalCopied()).
				setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
			return new ProxmoxExtendedCallResultImpl(true);
		} catch (final StoppedActionException ex) {
			PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
			if (state.isFirstRun()) {
				custom.report(null);
			} else {
				custom.report(state.toBytesNoIntermediate());
			}
			ticket.getProgress().report(new VmReplicationFinishedJobStateInfoImpl(Job.JobState.STOPPED).setTotalCopied(state.getStateInfo().getTotalCopied())
				.setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
			return new ProxmoxExtendedCallResultImpl(ex);
		} catch (final ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,"ActionException", ex);
			if (ex.isCritical()) {
				if (state.isFirstRun()) {
					custom.report(null);
				} else {
					custom.report(state.toBytesNoIntermediate());
				}
			} else {
				custom.report(state.toBytes());
			}
			ticket.getProgress().report(new VmReplicationFinishedJobStateInfoImpl(Job.JobState.FAILED).setTotalCopied(state.getStateInfo().getTotalCopied())
				.setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
			return new ProxmoxExtendedCallResultImpl(ex);
		}
	}
	/**
	 * Runs recovery of a replica VM. The custom state is cleared on success and on stop, and is
	 * kept only after a non-critical failure.
	 */
	private ProxmoxExtendedCallResultImpl recover(final VmRecoveryJob job,
	    final JobTicket ticket, final JobCustomStateListener custom) throws GenericException {
		PluginInfoService.getService().debug(
		    PluginInfoService.Component.GENERAL, "Replica recovery job execution \"{0}\"", job.getUuid());
		final RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), job.getCustomState());
		this.handleDirectConnectCase(state, ticket);
		try {
			replicaRecoveryStack(job).execute(ticket, state);
			custom.report(null);
			ticket.getProgress().report(new VmRecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED).setTotalCopied(state.getStateInfo().getTotalCopied())
			    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
			return new ProxmoxExtendedCallResultImpl(true);
		} catch (final StoppedActionException ex) {
			PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Stopped: {0}", ex.getMessage());
			custom.report(null);
			ticket.getProgress().report(new VmRecoveryFinishedJobStateInfoImpl(Job.JobState.STOPPED).setTotalCopied(state.getStateInfo().getTotalCopied())
			    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
			return new ProxmoxExtendedCallResultImpl(ex);
		} catch (final ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,"ActionException", ex);
			if (ex.isCritical()) {
				custom.report(null);
			}
			else {
				custom.report(state.toBytes());
			}
			ticket.getProgress().report(new VmRecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED).setTotalCopied(state.getStateInfo().getTotalCopied())
			    .setTotalCopiedUncompressed(state.getStateInfo().getTotalCopiedUncompressed()));
			return new ProxmoxExtendedCallResultImpl(ex);
		}
	}
	/**
	 * Undoes a job's work. Each branch decodes the job's saved state, rebuilds the stack that
	 * execute would build from it, and calls cleanup. The ticket here carries only the stop,
	 * volatile-object and event listeners.
	 */
	@Override public CallResult close(final CloseJobRequest request)
	    throws GenericException {
		ProxmoxJobTicket ticket = null;
		try {
			SetupPlugin();
			PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Job cleanup \"{0}\"", request.getJob().getUuid());
			ticket = new ProxmoxJobTicket((StatefulJob) request.getJob(), request.getStopListener());
			ticket.withVolatileObjectListener(request.getJobVolatileObjectListener())
            	.withEventListener(request.getJobEventListener());
			if (request.getJob() instanceof VmBackupJob) {
				VmBackupJob backup = (VmBackupJob) request.getJob();
				BackupState state = BackupState.fromBytes(
				    new BackupState(), backup.getCustomState());
				// Backup and replication jobs keep their state without intermediate data after a
				// run that was not the first, so savepoints from earlier runs survive the close. A
				// first run's state is cleared.
				backupStack(backup, state).cleanup(ticket, state);
				if (state.isFirstRun()) {
					request.getCustomStateListener().report(null);
				} else {
					request.getCustomStateListener().report(
					    state.toBytesNoIntermediate());
				}
			} else if (request.getJob() instanceof BackupRecoveryJob) {
				BackupRecoveryJob recover = (BackupRecoveryJob) request.getJob();
				RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), recover.getCustomState());
				backupRecoveryStack(recover, state).cleanup(ticket, state);
				request.getCustomStateListener().report(null);
			} else if (request.getJob() instanceof VmBootJob) {
				VmBootJob vmBootJob = (VmBootJob) request.getJob();
				FlashBootState state = FlashBootState.fromBytes(new FlashBootState(), vmBootJob.getCustomState());
				// Flash boot cleanup reports no custom state at all, unlike the other branches.
				flashBootStack(vmBootJob).cleanup(ticket, state);
			} else if (request.getJob() instanceof VmReplicationJob) {
				VmReplicationJob replicate = (VmReplicationJob) request.getJob();
				ReplicationState state = ReplicationState.fromBytes(new ReplicationState(), replicate.getCustomState());
				replicationStack(replicate, state).cleanup(ticket, state);
				if (state.isFirstRun()) {
					request.getCustomStateListener().report(null);
				} else {
					request.getCustomStateListener().report(state.toBytesNoIntermediate());
				}
			} else if (request.getJob() instanceof BackupReplicationJob) {
				BackupReplicationJob backupReplicationJob = (BackupReplicationJob) request.getJob();
				ReplicationState state = ReplicationState.fromBytes(new ReplicationState(), backupReplicationJob.getCustomState());
				replicationFromBackupStack(backupReplicationJob, state).cleanup(ticket, state);
				if (state.isFirstRun()) {
					request.getCustomStateListener().report(null);
				} else {
					request.getCustomStateListener().report(state.toBytesNoIntermediate());
				}
			} else if (request.getJob() instanceof TapeBackupRecoveryJob) {
				TapeBackupRecoveryJob recover = (TapeBackupRecoveryJob) request.getJob();
				RecoveryState state = RecoveryState.fromTapeBackupBytes(new RecoveryState(), recover.getCustomState());
				// Building the tape recovery and copy stacks can throw ActionException. This is
				// only logged, and the custom state is still reported.
				try {
					tapeBackupRecoveryStack(recover, state, ticket, true).cleanup(ticket, state);
				} catch (ActionException ex) {
					PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
				}
				request.getCustomStateListener().report(null);
			} else if (request.getJob() instanceof BackupCopyJob) {
				BackupCopyJob copy = (BackupCopyJob) request.getJob();
				BackupState state = BackupState.fromBytes(
				    new BackupState(), copy.getCustomState());
				try {
					copyStack(ticket, state, true).cleanup(ticket, state);
				} catch (ActionException ex) {
					PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Invalid job argument");
				}
				if (state.isFirstRun()) {
					request.getCustomStateListener().report(null);
				} else {
					request.getCustomStateListener().report(
					    state.toBytesNoIntermediate());
				}
			} else if (request.getJob() instanceof VmRecoveryJob) {
				VmRecoveryJob recover = (VmRecoveryJob) request.getJob();
				RecoveryState state = RecoveryState.fromBytes(new RecoveryState(), recover.getCustomState());
				replicaRecoveryStack(recover).cleanup(ticket, state);
				request.getCustomStateListener().report(null);
			} else {
				// An unknown job type is only logged, and the method still returns an empty
				// CallResultImpl.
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
	 * Cleans up state left behind by a job. Only BACKUP, BACKUP_COPY and REPLICATION types decode
	 * state; any other type leaves it null, so nothing runs.
	 */
	@Override public CallResult cleanup(final CleanupJobRequest request)
	    throws GenericException {
		try {
			SetupPlugin();
			PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "State cleanup");
			ExecutionState<?> state = null;
			switch (request.getJobType()) {
				case BACKUP:
				case BACKUP_COPY:
					state = BackupState.fromBytes(new BackupState(),
					    request.getCustomState());
					break;
				case REPLICATION:
					state = ReplicationState.fromBytes(new ReplicationState(),
					    request.getCustomState());
					break;
			}
			if (null != state) {
				// The decoded state is cast to the Proxmox-specific ExecutionState that
				// cleanupState needs.
				cleanupState(request.getEndpointInfo(), (com.ralvidex.nbr.controller.proxmox.state.ExecutionState) state);
			}
		} finally {
			CleanupPlugin();
		}
		return new CallResultImpl();
	}
	/**
	 * Removes one volatile object left on the host, chosen by object type. SetupPlugin is called
	 * before the try, so if it throws, CleanupPlugin is not reached.
	 */
	@Override public void remove(final RemoveVolatileObjectRequest request)
	    throws GenericException {
		SetupPlugin();
		try {
			ProxmoxHypervisorHostInfo hv = (ProxmoxHypervisorHostInfo) request.getEndpointInfo();
			ProxyTransporterHostInfo proxyTransporterHostInfo = null;
			// Proxy transporter details are copied into the form the Proxmox service takes, and no
			// proxy is used when none is configured.
			if (hv.getProxyHostInfo() != null) {
				TransporterHostInfo proxyInfo = hv.getProxyHostInfo();
				proxyTransporterHostInfo = new ProxyTransporterHostInfo(
						proxyInfo.getHost(),
						proxyInfo.getPort(),
						proxyInfo.getKey(),
						proxyInfo.getFingerprint(),
						proxyInfo.getUuid(),
						proxyInfo.isActiveDirectConnect(),
						proxyInfo.getInternalPort()
				);
			}
			ProxmoxService service;

            // A non-empty API token takes priority over the username and password.
            if (hv.getApiToken() != null && !hv.getApiToken().isEmpty()) {
                service = new ProxmoxService(hv.getHost(), hv.getPort(), hv.getApiToken(), proxyTransporterHostInfo);
            }
            else {
                service = new ProxmoxService(hv.getHost(), hv.getPort(), hv.getUsername(), hv.getPassword(), proxyTransporterHostInfo);
            }
			TransporterHostInfo transporterHostInfo = hv.getTransporterHostInfo();

			switch ((Constants.TYPE) request.getObjectType()) {
			// The VM is destroyed only after its UUID matches the recorded one.
			case VM:
				validateVmUuid(service, hv, request.getObjectIdentifier());
				service.destroyVm(new VirtualMachineRequest(hv.getNodeId(), ProxmoxIdentifierUtil.getVmId(request.getObjectIdentifier())), false, false);
				break;
			case VM_STATE_FROZEN:
			case VM_STATE_LOCKED:
			case VM_STATE_POWERED_ON:
				revertVmState(service, request, hv);
				break;
			case VDISK:
				// A virtual disk is unmounted through the transporter using a fresh random request
				// id, without checking any VM UUID first.
				UnmountDisksAction.unmountDisk(
					java.util.UUID.randomUUID().toString(),
					request.getParentIdentifier(),
					request.getObjectIdentifier(),
					new Transporter(transporterHostInfo));
				break;
			case DIRTY_BITMAP:
				validateVmUuid(service, hv, request.getParentIdentifier());
				String nodeId = hv.getNodeId();
				String vmId = ProxmoxIdentifierUtil.getVmId(request.getParentIdentifier());
				// A stopped VM is frozen and started before the bitmap is deleted, and the finally
				// block always undoes what prepareVmToCleanup changed, even when the deletion
				// fails.
				PrepareVmToCleanupResponse prepareVmToCleanupResponse = prepareVmToCleanup(service, nodeId, vmId);
				com.ralvidex.nbr.controller.proxmox.utils.StringUtils.DirtyBitmapIdentifier dirtyBitmapIdentifier =
						com.ralvidex.nbr.controller.proxmox.utils.StringUtils.extractDirtyBitmapIdentifier(request.getObjectIdentifier());
				try {
					deleteDirtyBitmap(
							ProxmoxIdentifierUtil.getVmId(request.getParentIdentifier()),
							dirtyBitmapIdentifier.driveLabel,
							dirtyBitmapIdentifier.dirtyBitmapName,
							new Transporter(transporterHostInfo));
				} catch (final ActionException ex) {
					throw new GenericException("Cannot delete dirty bitmap", ex);
				} finally {
					cleanupPreparedVm(prepareVmToCleanupResponse, service, nodeId, vmId);
				}
				break;
			case OVERLAY_FILE:
				validateVmUuid(service, hv, request.getParentIdentifier());
				final String vmIdForOverlayFile = ProxmoxIdentifierUtil.getVmId(request.getParentIdentifier());
				final com.ralvidex.nbr.controller.proxmox.utils.StringUtils.OverlayFileIdentifier overlayFileIdentifier =
						com.ralvidex.nbr.controller.proxmox.utils.StringUtils.extractOverlayFileIdentifier(request.getObjectIdentifier());
				try {
					deleteOverlayFile(overlayFileIdentifier, transporterHostInfo, vmIdForOverlayFile);
				} catch (ActionException e) {
					// Any failure other than a detached file rethrows. The error notification is
					// posted only when the failure count is zero, so later retries do not repeat
					// it.
					if (ActionException.FailureReason.OVERLAY_FILE_DETACHED != e.getReason()) {
						if (null != request.getPluginEventListener() && 0 == request.getFailureCount()) {
							PluginEventHolder holder = request.getPluginEventListener().create(NotificationService.ID.error383,
									new Hint[]{StringHint.of(request.getObjectIdentifier())});
							if(null != holder) {
								holder.post();
							}
						}
						throw new GenericException("Cannot delete overlay file", e);
					}
					// The overlay file is detached from its VM: keep the file in its
					// storage location and only stop tracking it for cleanup.
					if (null != request.getPluginEventListener()) {
						PluginEventHolder holder = request.getPluginEventListener().create(NotificationService.ID.error202,
								new Hint[]{StringHint.of(request.getObjectIdentifier())});
						if (null != holder) {
							holder.post();
						}
					}
					PluginInfoService.getService().warn(
							PluginInfoService.Component.PROXMOX,
							"Overlay file \"{0}\" is detached from its VM and was kept in its storage location; "
									+ "releasing its cleanup tracking.",
							request.getObjectIdentifier());
				}
				break;
			case SNAPSHOT:
				validateVmUuid(service, hv, request.getParentIdentifier());
				service.deleteVmSnapshot(
						hv.getNodeId(),
						ProxmoxIdentifierUtil.getVmId(request.getParentIdentifier()),
						request.getObjectIdentifier(),
						false);
				break;
			default:
				// An unlisted object type throws here, and the catch below wraps it as a failure.
				throw new IllegalArgumentException();
			}
		} catch (final Exception ex) {
			// A missing VM, or a VM whose UUID no longer matches, ends the method normally, so the
			// object counts as removed. Every other exception, including the wrapped deletion
			// failures, becomes a GenericException.
			if (ex instanceof ProxmoxNotFoundException) {
				PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "VM is not found. Skipping");
				return;
			}
			if (ex instanceof ProxmoxActionException && ProxmoxActionException.ProxmoxFailureReason.VM_UUID_MISMATCH.equals(((ProxmoxActionException) ex).getProxmoxReason())) {
				PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX, "VM UUID mismatch. Skipping");
				return;
			}
			throw new GenericException("Failed", ex);
		} finally {
			CleanupPlugin();
		}
	}
	/**
	 * The job service is this plugin instance itself, so jobs run through execute, close and
	 * cleanup above.
	 */
	@Override public JobService getJobService() {
		return this;
	}
	/**
	 * Each call creates a new service that shares this plugin's log, metadata, localization, JVM
	 * argument and settings services. The three getters below follow the same pattern.
	 */
	@Override public TransporterService getTransporterService() {
		final TransporterServiceImpl plugin = new TransporterServiceImpl();
		plugin.setLogService(this.logService)
		.setProductMetadataService(this.metadataService)
		.setLocalizationService(this.localizationService)
		.setJvmArgumentsProvider(this.jvmArgumentsProvider)
		.setSettingsService(this.settingsService);
		return plugin;
	}
	@Override public RepositoryService getBackupRepositoryService() {
		final RepositoryServiceImpl plugin = new RepositoryServiceImpl();
		plugin.setLogService(this.logService)
		.setProductMetadataService(this.metadataService)
		.setLocalizationService(this.localizationService)
		.setJvmArgumentsProvider(this.jvmArgumentsProvider)
		.setSettingsService(this.settingsService);
		return plugin;
	}
	@Override public ExportBackupService getExportBackupService() {
		final ExportServiceImpl plugin = new ExportServiceImpl();
		plugin.setLogService(this.logService)
			.setProductMetadataService(this.metadataService)
			.setLocalizationService(this.localizationService)
			.setJvmArgumentsProvider(this.jvmArgumentsProvider)
			.setSettingsService(this.settingsService);
		return plugin;
	}

	@Override
	public TapeService getTapeService() {
		final TapeServiceImpl plugin = new TapeServiceImpl();
		plugin.setLogService(this.logService)
				.setProductMetadataService(this.metadataService)
				.setLocalizationService(this.localizationService)
				.setJvmArgumentsProvider(this.jvmArgumentsProvider)
				.setSettingsService(this.settingsService);
		return plugin;
	}

	/**
	 * Revert the VM state to the state before the plugin modified the state.
	 */
	private void revertVmState(ProxmoxService service, RemoveVolatileObjectRequest request, ProxmoxHypervisorHostInfo hv) throws Exception {
		// The numeric VM id is derived from the recorded VM UUID, and the VM's current config is
		// read to decide what to undo.
		String vmUuid = request.getParentIdentifier();
		String vmId = ProxmoxIdentifierUtil.getVmId(vmUuid);
		String nodeId = hv.getNodeId();
		GetVirtualMachineConfigRequest getVmRequest = new GetVirtualMachineConfigRequest(nodeId, Long.valueOf(vmId));
        GetVirtualMachineConfigResponse getVirtualMachineConfigResponse = service.getVirtualMachineConfig(getVmRequest);
        VirtualMachineConfig vmConfig = getVirtualMachineConfigResponse.getVmConfig();
        // A VM with no config fails with INVALID_ARGUMENT.
        if (vmConfig == null) {
        	throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }

		// The config's UUID must equal the recorded one, so a VM whose config UUID differs is left
		// untouched. This is thrown before the try below, so it keeps its own reason and remove()
		// skips it instead of failing.
		if (!vmUuid.equals(vmConfig.getUuid())) {
			throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UUID_MISMATCH, "VM UUID mismatch");
		}

		boolean vmIsRunning = Vm.isRunning(vmConfig);
		boolean vmIsFrozen = Vm.isFrozen(vmConfig);
		boolean vmIsLocked = Vm.isLockedForBackup(vmConfig);
		// Each flag is true only when the VM is in that state and the object identifier names the
		// same state. For example, identifier VM_STATE_FROZEN on a running, frozen VM sets only
		// shouldUnFreeze, so the VM is not powered off.
		boolean shouldUnLocked = vmIsLocked && request.getObjectIdentifier().equals(Constants.TYPE.VM_STATE_LOCKED.name());
		boolean shouldUnFreeze = vmIsFrozen && request.getObjectIdentifier().equals(Constants.TYPE.VM_STATE_FROZEN.name());
		boolean shouldPoweredOff = vmIsRunning && request.getObjectIdentifier().equals(Constants.TYPE.VM_STATE_POWERED_ON.name());

		PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Proxmox remove VM volatile state for \"{0}\" ({1}) : shouldUnLocked={2}, shouldUnFreeze={3}, shouldPoweredOff={4}",
			vmConfig.getName(), vmId, shouldUnLocked, shouldUnFreeze, shouldPoweredOff);
		try {
			// At most one change is made, checked in the order unlock, power off, unfreeze. With
			// an API token, the unlock goes over SSH to the host; otherwise it uses the API call
			// and fails on a false result.
			if (shouldUnLocked) {
                if (hv.getApiToken() != null && !hv.getApiToken().isEmpty()) {
                    HostSsh.unlockVm(hv, vmId);
                }
                else {
					if (!Vm.unlockVm(service, nodeId, vmId)) {
						PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Cannot unlock the VM");
						throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.PROXMOX_SERVICE);
					}
				}
			} else if (shouldPoweredOff) {
				if (!Vm.powerOffVm(service, nodeId, vmId)) {
					PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Cannot power off the VM");
					throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.PROXMOX_SERVICE);
				}
			} else if (shouldUnFreeze) {
				if (!Vm.unFreezeVm(service, nodeId, vmId)) {
					PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Cannot un-freeze the VM");
					throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.PROXMOX_SERVICE);
				}
			} else {
				PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "VM state was set externally for \"{0}\" ({1}). Skipping", vmConfig.getName(), vmId);
			}
			PluginInfoService.getService().info(PluginInfoService.Component.PROXMOX, "Success to remove VM volatile state for \"{0}\" ({1}) : shouldUnLocked={2}, shouldUnFreeze={3}, shouldPoweredOff={4}",
				vmConfig.getName(), vmId, shouldUnLocked, shouldUnFreeze, shouldPoweredOff);
		} catch (Exception ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Failed to remove VM volatile state for \"{0}\" ({1}) : shouldUnLocked={2}, shouldUnFreeze={3}, shouldPoweredOff={4}",
				vmConfig.getName(), vmId, shouldUnLocked, shouldUnFreeze, shouldPoweredOff);
			throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.PROXMOX_SERVICE, ex);
		}
	}

	/**
	 * Validate VM UUID against given ID on the Proxmox host.
	 */
	private void validateVmUuid(ProxmoxService service, ProxmoxHypervisorHostInfo hv, String vmUuid) throws Exception {
		// Uses the long form of the VM id and applies the same config and UUID checks as
		// revertVmState, failing on a missing config or a mismatch.
		Long vmId = ProxmoxIdentifierUtil.getVmIdAsLong(vmUuid);
		GetVirtualMachineConfigRequest getVmRequest = new GetVirtualMachineConfigRequest(hv.getNodeId(), vmId);
        GetVirtualMachineConfigResponse getVirtualMachineConfigResponse = service.getVirtualMachineConfig(getVmRequest);
        VirtualMachineConfig vmConfig = getVirtualMachineConfigResponse.getVmConfig();
        if (vmConfig == null) {
        	throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }

		if (!vmUuid.equals(vmConfig.getUuid())) {
			throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UUID_MISMATCH, "VM UUID mismatch");
		}
	}

	private void cleanupState(EndpointInfo endpointInfo, com.ralvidex.nbr.controller.proxmox.state.ExecutionState state) throws GenericException {
		// The base cleanup runs first for any endpoint type. Dirty bitmap removal only happens for
		// Proxmox hypervisor endpoints.
		super.cleanupState(state);
		if (endpointInfo instanceof ProxmoxHypervisorHostInfo) {
			ProxmoxHypervisorHostInfo hv = (ProxmoxHypervisorHostInfo) endpointInfo;
			String nodeId = hv.getNodeId();
			List<DiskState> disksWithBitmap = new ArrayList<>();
			for (DiskState disk : state.getDisksState().values()) {
				if (disk.getPreviousDirtyBitmapName() != null) {
					disksWithBitmap.add(disk);
				}
			}

			if (disksWithBitmap.isEmpty()) { // no previous dirty bitmaps to remove
				return;
			}

			// The service is built with the same proxy and credential rules as in remove().
			try {
				ProxyTransporterHostInfo proxyTransporterHostInfo = null;
				if (hv.getProxyHostInfo() != null) {
					TransporterHostInfo proxyInfo = hv.getProxyHostInfo();
					proxyTransporterHostInfo = new ProxyTransporterHostInfo(
							proxyInfo.getHost(),
							proxyInfo.getPort(),
							proxyInfo.getKey(),
							proxyInfo.getFingerprint(),
							proxyInfo.getUuid(),
							proxyInfo.isActiveDirectConnect(),
							proxyInfo.getInternalPort()
					);
				}
				ProxmoxService service;

            	if (hv.getApiToken() != null && !hv.getApiToken().isEmpty()) {
                	service = new ProxmoxService(hv.getHost(), hv.getPort(), hv.getApiToken(), proxyTransporterHostInfo);
            	}
            	else {
					service = new ProxmoxService(hv.getHost(), hv.getPort(), hv.getUsername(), hv.getPassword(), proxyTransporterHostInfo);
            	}
				String vmId = state.getVmId();
				// The VM is prepared once for all bitmaps, and the finally block restores it even
				// if one deletion throws, which stops the loop.
				PrepareVmToCleanupResponse prepareVmToCleanupResponse = prepareVmToCleanup(service, nodeId, vmId);
				try {
					for (DiskState disk : disksWithBitmap) {
						deleteDirtyBitmap(state.getVmId(), disk.getDriveLabel(), disk.getPreviousDirtyBitmapName(), new Transporter(hv.getTransporterHostInfo()));
					}
				} finally {
					cleanupPreparedVm(prepareVmToCleanupResponse, service, nodeId, vmId);
				}
			} catch (final Exception ex) {
				PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "CleanupState Cannot remove previous dirty bitmap", ex);
				throw new GenericException("Cannot remove previous dirty bitmap", ex);
			}
		}
	}

	private void deleteDirtyBitmap(final String vmId, String driveLabel, String previousDirtyBitmapName, Transporter transporter) throws ActionException {
		// Sends a single dirty bitmap delete command to the transporter, with the VM id as the
		// source endpoint. The one disk pair carries the drive label as its source path and the
		// bitmap name as its destination path, with tag 0.
		final PrimaryProtocol.Request.Builder deleteDirtyBitmapsRequest = PrimaryProtocol.Request.newBuilder()
				.setId(UUID.randomUUID().toString())
				.setCommand(PrimaryProtocolExtender.Command.PROXMOX_DELETE_DIRTY_BITMAP.getCode())
				.setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
						.setProxmox(PrimaryProtocol.Request.ProxmoxEndpoint.newBuilder()
								.setVm(vmId)));
		deleteDirtyBitmapsRequest.addDisks(PrimaryProtocol.Request.DisksPair.newBuilder().setId(UUID.randomUUID().toString()).setTag(0).setSrcPath(driveLabel).setDstPath(previousDirtyBitmapName));

		// The handler is keyed by the request id, and the connection tries to connect only once.
		ExtendedIoHandler deleteDirtyBitmapsHandler = new ExtendedIoHandler(deleteDirtyBitmapsRequest.getId());
		new RemoteConnection(null, deleteDirtyBitmapsHandler).setConnectRetries(1).send(
				transporter, deleteDirtyBitmapsRequest, null);
	}

	private static void deleteOverlayFile(final com.ralvidex.nbr.controller.proxmox.utils.StringUtils.OverlayFileIdentifier overlayFileIdentifier,
			final TransporterHostInfo transporterHostInfo, final String vmId)
					throws ActionException {
		// The overlay file is deleted with the snapshot delete command, passing the drive label as
		// the source path and the overlay file path as the destination path.
		final PrimaryProtocol.Request.Builder deleteSnapshotsRequest = PrimaryProtocol.Request.newBuilder()
				.setId(UUID.randomUUID().toString())
				.setCommand(PrimaryProtocolExtender.Command.PROXMOX_DELETE_SNAPSHOT.getCode())
				.setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
						.setProxmox(PrimaryProtocol.Request.ProxmoxEndpoint.newBuilder()
								.setVm(vmId)));
		deleteSnapshotsRequest.addDisks(PrimaryProtocol.Request.DisksPair.newBuilder().setId(UUID.randomUUID().toString()).setTag(0).setSrcPath(overlayFileIdentifier.driveLabel)
				.setDstPath(overlayFileIdentifier.overlayFilePath));
		final ExtendedIoHandler deleteSnapshotsHandler = new ExtendedIoHandler(deleteSnapshotsRequest.getId());
		new RemoteConnection(null, deleteSnapshotsHandler).setConnectRetries(1).send(new Transporter(transporterHostInfo),
				deleteSnapshotsRequest, null);
	}

	/**
	 * Rolls the VM back to the given snapshot.
	 */
	public void rollbackVmToSnapshot(Object service, String nodeId, String vmId, String snapshot)
			throws Exception {
		// The snapshot request body holds node, vmid and snapname as string properties, for
		// example {"node":"pve1","vmid":"101","snapname":"s1"}. The service argument is cast to
		// ProxmoxService, so any other type throws ClassCastException.
		JsonObject vmSnapshotConfig = new JsonObject();
		vmSnapshotConfig.addProperty("node", nodeId);
		vmSnapshotConfig.addProperty("vmid", vmId);
		vmSnapshotConfig.addProperty("snapname", snapshot);
		Vm.rollbackVmToSnapshot((ProxmoxService) service, nodeId, vmId, snapshot, vmSnapshotConfig.toString());
	}

	/**
	 * Records what prepareVmToCleanup changed, so cleanupPreparedVm undoes only those changes.
	 */
	private static class PrepareVmToCleanupResponse {
		/**
		 * Kept so the restore step can name the VM in its log messages.
		 */
		VirtualMachineConfig vmConfig;
		/**
		 * True only when prepareVmToCleanup started a stopped VM successfully.
		 */
		boolean shouldPowerOff;
		/**
		 * True only when prepareVmToCleanup froze the VM itself; a VM that was already frozen
		 * stays frozen.
		 */
		boolean shouldUnFreeze;

		PrepareVmToCleanupResponse(final VirtualMachineConfig vmConfig, boolean shouldPowerOff,
			boolean shouldUnfreeze) {
			this.vmConfig = vmConfig;
			this.shouldPowerOff = shouldPowerOff;
			this.shouldUnFreeze = shouldUnfreeze;
		}
	}

	/**
	 * Prepare the VM to cleanup the dirty bitmaps.
	 * If the VM is not running, this method freezes it (unless already frozen) and powers it on.
	 *
	 * @return PrepareVmToCleanupResponse
	 * @throws Exception ActionException INVALID_ARGUMENT when the VM config is not found,
	 *         GENERIC_REASON when the VM cannot be frozen
	 */
	PrepareVmToCleanupResponse prepareVmToCleanup(ProxmoxService service, String nodeId, String vmId) throws Exception {
		// A config with no VM fails with INVALID_ARGUMENT before the VM is touched.
		GetVirtualMachineConfigRequest getVmRequest = new GetVirtualMachineConfigRequest(nodeId, Long.valueOf(vmId));
		GetVirtualMachineConfigResponse getVirtualMachineConfigResponse = service.getVirtualMachineConfig(getVmRequest);
		VirtualMachineConfig vmConfig = getVirtualMachineConfigResponse.getVmConfig();
		if (vmConfig == null) {
			throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
		}

		boolean vmIsRunning = Vm.isRunning(vmConfig);
		boolean vmIsFrozen = Vm.isFrozen(vmConfig);
		boolean shouldPowerOff = false;
		boolean shouldUnFreeze = false;

		// A running VM is left alone and both flags stay false. For example, a stopped, unfrozen
		// VM is frozen and then started, which sets both flags; a stopped VM that is already
		// frozen is only started.
		if (! vmIsRunning) {
			if (! vmIsFrozen) {
				TaskOutcome freezeOutcome = Vm.freezeVmWithOutcome(service, nodeId, vmId);
				// If freezing fails, the VM is not started, so a stopped VM is never powered on
				// unfrozen here.
				if (!freezeOutcome.isSuccess()) {
					PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX,
						"Failed to freeze the \"{0} (ID: {1})\" VM from the {2}: {3}. Not starting it for "
							+ "cleanup.", vmConfig.getName(), vmId, nodeId,
						freezeOutcome.getReason());
					throw new ActionException(ActionException.FailureReason.GENERIC_REASON,
						"Cannot freeze the \"" + vmConfig.getName() + " (ID: " + vmId
							+ ")\" VM for cleanup: " + freezeOutcome.getReason());
				}
				shouldUnFreeze = true;
			}
			boolean startResult = Vm.powerOnVm(service, nodeId, vmId);
			// A failed start is only logged. shouldPowerOff stays false, so the caller continues
			// with a stopped VM and the restore step only unfreezes it.
			if (! startResult) {
				PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Failed to"
						+ " start the \"{0} (ID: {1})\" VM from the {2}.", vmConfig.getName(), vmId, nodeId);
			} else {
				shouldPowerOff = true;
			}
		}
		return new PrepareVmToCleanupResponse(vmConfig, shouldPowerOff, shouldUnFreeze);
	}

	private void cleanupPreparedVm(PrepareVmToCleanupResponse prepareVmToCleanupResponse, ProxmoxService service,
			String nodeId, String vmId) throws Exception {
				// The VM is unfrozen before it is powered off. Both steps run only when their flag
				// is set, and a false result is only logged, so a failed restore does not raise
				// from this method on that path.
				boolean shouldUnFreeze = prepareVmToCleanupResponse.shouldUnFreeze;
				boolean shouldPowerOff = prepareVmToCleanupResponse.shouldPowerOff;
				VirtualMachineConfig vmConfig = prepareVmToCleanupResponse.vmConfig;
				if (shouldUnFreeze) {
					boolean freezeResult = Vm.unFreezeVm(service, nodeId, vmId);
					if (!freezeResult) {
						PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX,
								"Failed to unfreeze the \"{0} (ID: {1})\" VM from the {2}.", vmConfig.getName(), vmId,
								nodeId);
					}
				}
				if (shouldPowerOff) {
					boolean stopResult = Vm.powerOffVm(service, nodeId, vmId);
					if (!stopResult) {
						PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX,
								"Failed to stop the \"{0} (ID: {1})\" VM from the {2}.", vmConfig.getName(), vmId,
								nodeId);
					}
				}
			}
}
