/*
 * Prepares a Proxmox source VM for a backup or replication job, and later undoes those changes.
 * execute reads the VM config and fails if the VM is already backup-locked. It then asks the host
 * to rescan disks over SSH. A stopped non-template VM is then frozen (unless it is already frozen)
 * and started, and the VM is locked for backup unless the API behavior is SKIP. Each step is
 * recorded twice: in the ExecutionState when it succeeds, and as a watchdog record reported before
 * it runs. commit and cleanup revert, in reverse order, only the steps that the state marks as
 * done and the fresh VM config still shows, and they log failures instead of throwing them.
 */
package com.ralvidex.nbr.controller.proxmox.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants.PROXMOX_API_BEHAVIOR;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.proxmox.common.Constants;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.proxmox.job.replication.VmReplicationJobImpl;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineStatus;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.ExecutionState;
import com.ralvidex.nbr.controller.proxmox.utils.HostSsh;
import com.ralvidex.nbr.controller.proxmox.utils.TaskOutcome;
import com.ralvidex.nbr.controller.proxmox.utils.TaskOutcome.STATE;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;
import com.ralvidex.nbr.controller.utils.ssh.Task;

import java.util.ArrayList;

import static com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason.FREEZE_FAILED;
import static com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason.START_FAILED;
import static com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason.VM_LOCK_FAILED;

public class FreezeSourceVmAction extends ActionBase
{
    /**
     * Formatted with the string VM id: for id 101 this gives qm set 101 --lock backup, which runs
     * over SSH when the behavior is RUN_COMMAND_VIA_SSH.
     */
    private static final String QM_LOCK_COMMAND = "qm set %s --lock backup";         // <vmId>
    private static final String QM_UNLOCK_COMMAND = "qm unlock %s"; // <vmId>
    /**
     * Completion timeout given to every SSH task this class runs: 5 * 60 = 300.
     */
    private static final int EXECUTE_TIMEOUT = 5 * 60;
    private static final int RESCAN_REMOTE_TIMEOUT = 270;
    /**
     * The host's timeout utility stops qm after 270 and kills it 10 later, so the remote command
     * ends within 280, below the 300 given as EXECUTE_TIMEOUT.
     */
    private static final String QM_RESCAN_DISK_COMMAND = "timeout -k 10 " + RESCAN_REMOTE_TIMEOUT + " qm disk rescan --vmid %s";    // <vmId>

    /**
     * Performs the preparation steps in a fixed order and throws at the first failing step. Steps
     * that already succeeded stay recorded in state, so cleanup can revert them.
     */
    private void doExecute(
        ProxmoxJobTicket ticket,
        ExecutionState state
    )
        throws Exception
    {
        // Numeric id used only for the config request; the SSH commands and Vm helpers take the
        // string form from getSourceVmId.
        final Long vmId = ProxmoxIdentifierUtil.getVmIdAsLong(ticket.getSourceVm().getIdentifier());

        // Replication jobs take the node from their source host info; otherwise the backup job's
        // current source node is used.
        String nodeId = null;
        if (ticket.getReplicationJob() != null) {
            nodeId  = ticket.getReplicationJob().getSourceHostInfo().getNodeId();
        } else {
            nodeId  = ticket.getCurrentBackupJobSourceNodeId();
        }

        // getVirtualMachineConfig
        ProxmoxService service = ticket.getProxmoxSource();
        GetVirtualMachineConfigResponse getVirtualMachineConfigResponse = service.getVirtualMachineConfig(
                new GetVirtualMachineConfigRequest(
                        nodeId,
                        vmId)
            );
        VirtualMachineConfig vmConfig = getVirtualMachineConfigResponse.getVmConfig();
        // Without a config the VM state cannot be judged, so the action fails with
        // INVALID_ARGUMENT before changing anything.
        if (vmConfig == null) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }

        // VM status
        final boolean vmIsRunning = Vm.isRunning(vmConfig);
        // These flags come from the config read above and are not re-read after the steps below
        // change the VM.
        final boolean vmIsLocked = Vm.isLockedForBackup(vmConfig);
        final boolean vmIsFrozen = Vm.isFrozen(vmConfig);

        // API behavior
        PROXMOX_API_BEHAVIOR apiBehavior = effectiveApiBehavior(ticket,
                (ticket.getReplicationJob() != null)
                ? ((VmReplicationJobImpl)ticket.getReplicationJob()).getApiBehavior()
                : ((VmBackupJobImpl)ticket.getBackupJob()).getApiBehavior());
        // On hosts with an API token, effectiveApiBehavior turns NORMAL into RUN_COMMAND_VIA_SSH;
        // only SKIP bypasses the lock step.
        final boolean isSkipLock = PROXMOX_API_BEHAVIOR.SKIP.equals(apiBehavior);

        // A VM that already holds a backup lock is rejected before any change, so the job never
        // touches a lock it did not take.
        if (vmIsLocked) {
            PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX,
                "Failed to lock the \"{0} (ID: {1})\" VM from the {2}. The VM already locked.",
                new Object[] { vmConfig.getName(), vmId, nodeId });
            throw new ProxmoxActionException(ProxmoxFailureReason.VM_LOCKED);
        }

        // Before any further measures, ask the PVE host to rescan disks
        rescanDiskViaSsh(ticket);

        // Only a stopped VM that is not a template is frozen and powered on; a running VM or a
        // template goes straight to the lock step.
        if (!vmIsRunning && !Vm.isVmTemplate(vmConfig)) {
            // Freeze source VM, if it is not frozen yet
            if (!vmIsFrozen) {
                // The record is reported before the freeze runs and withdrawn only if the freeze
                // fails, so a record exists whenever this job may have frozen the VM.
                createVolatileObject(ticket, Constants.TYPE.VM_STATE_FROZEN);

                TaskOutcome freezeOutcome = freezeVm(ticket, nodeId);
                // Setting the flag from the outcome lets cleanup unfreeze only what this job
                // froze; a VM that was already frozen never reaches this line.
                state.setVmStateFrozen(freezeOutcome.isSuccess());

                if (!freezeOutcome.isSuccess()) {
                    PluginInfoService.getService().error(
                        PluginInfoService.Component.PROXMOX,
                        "Failed to freeze the \"{0} (ID: {1})\" VM from the {2}. Reason: {3}",
                        new Object[]{vmConfig.getName(), vmId, nodeId, freezeOutcome.getReason()});
                    // Withdrawn because the state flag is now false, so cleanup will not unfreeze
                    // this VM.
                    removeVolatileObject(ticket, Constants.TYPE.VM_STATE_FROZEN);
                    throw new ProxmoxActionException(
                        FREEZE_FAILED,
                        failureMessage(FREEZE_FAILED, freezeOutcome));
                }
            }

            // Power On if required
            createVolatileObject(ticket, Constants.TYPE.VM_STATE_POWERED_ON);

            // Runs whether or not the freeze happened in this call, so a stopped VM that was
            // already frozen is still powered on.
            TaskOutcome startOutcome = startVm(ticket, nodeId);
            state.setVmStatePoweredOn(startOutcome.isSuccess());

            if (!startOutcome.isSuccess()) {
                // The record is withdrawn and the state flag is false, so cleanup will not power
                // the VM off even if the start took effect; reportPoweredOnAmbiguity warns about
                // that case.
                removeVolatileObject(ticket, Constants.TYPE.VM_STATE_POWERED_ON);
                PluginInfoService.getService().error(
                    PluginInfoService.Component.PROXMOX,
                        "Failed to start the \"{0} (ID: {1})\" VM from the {2}. Reason: {3}",
                        new Object[]{vmConfig.getName(), vmId, nodeId, startOutcome.getReason()});
                reportPoweredOnAmbiguity(ticket, nodeId, vmId, vmConfig.getName(), startOutcome);
                throw new ProxmoxActionException(
                    START_FAILED,
                    failureMessage(START_FAILED, startOutcome));
            }
        }

        // Lock VM for backup
        if (!isSkipLock) {
            // Reported before locking for the same reason as the freeze record: it covers the time
            // when the lock may exist.
            createVolatileObject(ticket, Constants.TYPE.VM_STATE_LOCKED);

            // SKIP never reaches here; NORMAL and RUN_COMMAND_VIA_SSH are the only behaviors the
            // dispatcher accepts.
            TaskOutcome lockOutcome = lockVmForBackup(ticket, nodeId, apiBehavior);
            state.setVmStateLocked(lockOutcome.isSuccess());

            if (!lockOutcome.isSuccess()) {
                removeVolatileObject(ticket, Constants.TYPE.VM_STATE_LOCKED);
                PluginInfoService.getService().error(
                    PluginInfoService.Component.PROXMOX,
                        "Failed to lock the \"{0} (ID: {1})\" VM from the {2}. Reason: {3}",
                        new Object[]{vmConfig.getName(), vmId, nodeId, lockOutcome.getReason()});
                throw new ProxmoxActionException(
                    VM_LOCK_FAILED,
                    failureMessage(VM_LOCK_FAILED, lockOutcome));
            }
        }
    }

    /**
     * Runs doExecute and attaches a notification event to each action exception before rethrowing
     * it; exceptions of any other kind are wrapped in a RuntimeException with no event.
     */
    @Override
    public void execute(
        JobTicket      ticket_,
        com.ralvidex.nbr.controller.state.ExecutionState<?> state_
    )
        throws ActionException
    {
        try {
            this.doExecute((ProxmoxJobTicket) ticket_, (ExecutionState) state_);
        }
        catch (ProxmoxActionException ex) {
            switch (ex.getProxmoxReason()) {
                // GENERIC failures use error15 with the source role and the exception message as
                // text, and keep their critical flag.
                case GENERIC:
                    ex.setEvent(
                        ticket_.getEvent().create(
                            NotificationService.ID.error15,
                            ex,
                            RoleHint.source(),
                            StringHint.of(ex.getMessage())
                        )
                    );
                    break;
                // Every other Proxmox reason, such as FREEZE_FAILED, START_FAILED or
                // VM_LOCK_FAILED, uses error18 and is marked non-critical.
                default:
                    ex.setEvent(
                        ticket_.getEvent().create(
                            NotificationService.ID.error18,
                            ex
                        )
                    );
                    ex.setCritical(false);
                    break;
            }
            throw ex;
        }
        catch (StoppedActionException ex) {
            // Stop requests pass through unchanged, with no event attached.
            throw ex;
        }
        catch (ActionException ex) {
            switch (ex.getReason()) {
                // Connection and command-timeout failures use error173 with the connection text;
                // the credential cases below use the same id with the credentials text.
                case SSH_CONNECTION:
                case SSH_COMMAND_TIMEOUT:
                    ex.setEvent(
                            ticket_.getEvent().create(
                                    NotificationService.ID.error173,
                                    ex,
                                    LocalizedStringHint.of("notification.error173.text.connection")
                            )
                    );
                    break;
                case OS_QUIESCING_CREDENTIALS:
                case SSH_AUTHENTICATION:
                    ex.setEvent(
                            ticket_.getEvent().create(
                                    NotificationService.ID.error173,
                                    ex,
                                    LocalizedStringHint.of("notification.error173.text.credentials")
                            )
                    );
                    break;
                // NOT_SUPPORTED gets error18 like the default case but keeps its critical flag.
                case NOT_SUPPORTED:
                    ex.setEvent(
                            ticket_.getEvent().create(
                                    NotificationService.ID.error18,
                                    ex
                            )
                    );
                    break;
                // Remaining reasons, including INVALID_ARGUMENT from a missing config, get error18
                // and are made non-critical.
                default:
                    ex.setEvent(
                            ticket_.getEvent().create(
                                    NotificationService.ID.error18,
                                    ex
                            )
                    );
                    ex.setCritical(false);
                    break;

            }
            throw ex;
        }
        catch (Exception e) {
            // Exceptions outside the action hierarchy, for example from the Proxmox service calls,
            // leave without an event.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reverts this action's changes through doCleanup, with isSuccess_ set to true.
     */
    @Override
    public void commit(
        JobTicket ticket_,
        com.ralvidex.nbr.controller.state.ExecutionState<?> state_
    )
        throws ActionException
    {
        this.doCleanup((ProxmoxJobTicket)ticket_, (ExecutionState) state_, true);
    }

    /**
     * Reverts through doCleanup, with isSuccess_ set to false.
     */
    @Override
    public void cleanup(
        JobTicket ticket_,
        com.ralvidex.nbr.controller.state.ExecutionState<?> state_
    )
        throws ActionException
    {
        this.doCleanup((ProxmoxJobTicket) ticket_, (ExecutionState) state_, false);
    }

    /**
     * Reverts in the reverse order of execute: unlock, then unfreeze, then power off. Each step
     * runs only when the fresh config shows the condition and the state says this job caused it.
     * For example, a VM frozen before the job has vmIsFrozen true but isVmStateFrozen false, so it
     * stays frozen.
     */
    private void doCleanup(
        ProxmoxJobTicket ticket_,
        ExecutionState state_,
        boolean isSuccess_
    )
        throws ProxmoxActionException
    {
        try {
            // String id here; it is parsed to a long only for the config request.
            final String vmId = getSourceVmId(ticket_);

            String nodeId = null;
            if (ticket_.getReplicationJob() != null) {
                nodeId  = ticket_.getReplicationJob().getSourceHostInfo().getNodeId();
            } else {
                nodeId  = ticket_.getCurrentBackupJobSourceNodeId();
            }

            // getVirtualMachineConfig
            ProxmoxService service = ticket_.getProxmoxSource();
            GetVirtualMachineConfigResponse getVirtualMachineConfigResponse = service.getVirtualMachineConfig(
                    new GetVirtualMachineConfigRequest(
                        nodeId,
                        Long.parseLong(vmId))
                );
            VirtualMachineConfig vmConfig = getVirtualMachineConfigResponse.getVmConfig();
            if (vmConfig == null) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }

            // VM status
            final boolean vmIsRunning = Vm.isRunning(vmConfig);
            final boolean vmIsFrozen = Vm.isFrozen(vmConfig);
            final boolean vmIsLocked = Vm.isLockedForBackup(vmConfig);

            // Both must hold: the VM must still show the condition, and the state must record that
            // this job brought it about.
            final boolean shouldUnLocked   = vmIsLocked && state_.isVmStateLocked();
            final boolean shouldUnFreeze   = vmIsFrozen && state_.isVmStateFrozen();
            final boolean shouldPoweredOff = vmIsRunning && state_.isVmStatePoweredOn();

            // The decision is logged before acting, so the log shows what was attempted even if a
            // later step throws.
            PluginInfoService.getService().info(
                    PluginInfoService.Component.GENERAL,
                    "Proxmox revert VM state for \"{0}\" ({1}) : shouldUnLocked={2}, shouldUnFreeze={3}, shouldPoweredOff={4}",
                    new Object[]{vmConfig.getName(), vmId, shouldUnLocked, shouldUnFreeze, shouldPoweredOff});

            // The behavior is recomputed the same way as in execute, so the unlock takes the same
            // path, API or SSH, as the lock did.
            if (shouldUnLocked) {
                // Unlock VM
                PROXMOX_API_BEHAVIOR apiBehavior = effectiveApiBehavior(ticket_,
                        (ticket_.getReplicationJob() != null)
                                ? ((VmReplicationJobImpl)ticket_.getReplicationJob()).getApiBehavior()
                                : ((VmBackupJobImpl)ticket_.getBackupJob()).getApiBehavior());
                TaskOutcome unlockOutcome = unlockVmForBackup(ticket_, nodeId, apiBehavior);

                if (unlockOutcome.isSuccess()) {
                    // The record is withdrawn only after a successful revert; on failure it stays
                    // and the error is logged.
                    removeVolatileObject(ticket_, Constants.TYPE.VM_STATE_LOCKED);
                }
                else {
                    PluginInfoService.getService().error(
                        PluginInfoService.Component.PROXMOX,
                            "Failed to unlock the \"{0} (ID: {1})\" VM from the {2}. Reason: {3}",
                            new Object[]{vmConfig.getName(), vmId, nodeId, unlockOutcome.getReason()});
                }
            }

            if (shouldUnFreeze) {
                // UnFreeze source VM, if it was frozen by the job
                TaskOutcome unfreezeOutcome = unFreezeVm(ticket_, nodeId);

                if (unfreezeOutcome.isSuccess()) {
                    removeVolatileObject(ticket_, Constants.TYPE.VM_STATE_FROZEN);
                }
                else {
                    PluginInfoService.getService().error(
                        PluginInfoService.Component.PROXMOX,
                            "Failed to unfreeze the \"{0} (ID: {1})\" VM from the {2}. Reason: {3}",
                            new Object[]{vmConfig.getName(), vmId, nodeId, unfreezeOutcome.getReason()});
                }
            }

            // Power-off comes last, after the VM has been unlocked and unfrozen.
            if (shouldPoweredOff) {
                // Shutdown VM
                TaskOutcome stopOutcome = stopVm(ticket_, nodeId);

                if (stopOutcome.isSuccess()) {
                    removeVolatileObject(ticket_, Constants.TYPE.VM_STATE_POWERED_ON);
                }
                else {
                    PluginInfoService.getService().error(
                        PluginInfoService.Component.PROXMOX,
                            "Failed to stop the \"{0} (ID: {1})\" VM from the {2}. Reason: {3}",
                            new Object[]{vmConfig.getName(), vmId, nodeId, stopOutcome.getReason()});
                }
            }
        }
        catch (Throwable ignore) {
            // Any failure, including a missing config or an unsupported unlock behavior, is logged
            // here and not rethrown. Revert steps after the failing one are skipped, but commit
            // and cleanup return normally.
            PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, ignore);
        }
    }

    /**
     * Passes the string VM id to Vm.powerOnVmWithOutcome; doExecute reads success or failure from
     * the returned outcome.
     */
    private TaskOutcome startVm(ProxmoxJobTicket ticket, String nodeId_) throws Exception
    {
        ProxmoxService service = ticket.getProxmoxSource();
        String vmId = getSourceVmId(ticket);

        return Vm.powerOnVmWithOutcome(service, nodeId_, vmId);
    }

    /**
     * Builds the error message for a failed outcome: the failure reason's message, followed by
     * the outcome reason when there is one.
     */
    static String failureMessage(ProxmoxFailureReason reason, TaskOutcome outcome) {
        String base = reason.getMessage();
        // For example, a reason message M with outcome reason timeout gives M: timeout, and a null
        // outcome reason gives M alone.
        return outcome.getReason() == null
            ? base
            : base + ": " + outcome.getReason();
    }

    /**
     * Emits a warning after a failed start when the VM cannot be confirmed stopped, since the job
     * will not power such a VM off. Skipped only when the VM is confirmed stopped and the start task
     * did not time out.
     */
    private void reportPoweredOnAmbiguity(
        ProxmoxJobTicket ticket, String nodeId, Long vmId, String vmName, TaskOutcome outcome)
    {
        // Null means the state is unknown, which describePoweredOnAmbiguity reports as a case of
        // its own.
        Boolean vmIsStoppedNow;
        try {
            VirtualMachineStatus status = ticket.getProxmoxSource().getVirtualMachineStatusInfo(nodeId, vmId);
            vmIsStoppedNow = Vm.isStopped(status.getStatus());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that catching InterruptedException cleared, so later
            // code still sees the interruption.
            Thread.currentThread().interrupt();
            vmIsStoppedNow = null;
        } catch (Exception ignore) {
            // Any other failure of the status query also counts as unknown instead of propagating,
            // so the START_FAILED exception that follows is still thrown.
            vmIsStoppedNow = null;
        }

        String message = describePoweredOnAmbiguity(vmName, vmId, outcome, vmIsStoppedNow);
        if (message != null) {
            PluginInfoService.getService().warn(
                PluginInfoService.Component.PROXMOX,
                message);
        }
    }

    /**
     * Returns the ambiguity warning text, or {@code null} when no warning is needed.
     * A known stopped state is still trusted unless the task may have started the VM after this job
     * stopped waiting, ie the task exceeded its awaited timeout.
     */
    static String describePoweredOnAmbiguity(String vmName, Long vmId, TaskOutcome outcome, Boolean vmIsStoppedNow) {
        // A timed-out task may power the VM on after this check, so a stopped reading is not
        // trusted then.
        boolean taskMayStillRun = STATE.TIMED_OUT == outcome.getState();
        // Cases: TRUE without a timeout gives null; null gives the could-not-check text even after
        // a timeout; a timeout with TRUE or FALSE gives the still-running text; FALSE without a
        // timeout gives the does-not-report-stopped text.
        if (Boolean.TRUE.equals(vmIsStoppedNow) && !taskMayStillRun) {
            return null;
        }
        String vm = "\"" + vmName + " (ID: " + vmId + ")\"";
        // The task part is left out when the outcome carries no UpId.
        String task = outcome.getUpId() == null ? "" : " (task \"" + outcome.getUpId() + "\")";
        if (vmIsStoppedNow == null) {
            return "Could not check the state of the " + vm + " VM after its start failed" + task
                + ". If it is running, this job will not power it off.";
        }
        if (taskMayStillRun) {
            return "The start task for the " + vm + " VM was still running when this job stopped waiting" + task
                + ". If it powers the VM on later, this job will not power it off.";
        }
        return "The " + vm + " VM does not report as stopped although its start failed" + task
            + ". This job cannot confirm that it started the VM, so it will not power it off."
            + " Check the VM state on the host.";
    }

    private TaskOutcome stopVm(ProxmoxJobTicket ticket, String nodeId_) throws Exception
    {
        ProxmoxService service = ticket.getProxmoxSource();
        String vmId = getSourceVmId(ticket);

        return Vm.powerOffVmWithOutcome(service, nodeId_, vmId);
    }

    /**
     * Like the start, stop and unfreeze wrappers, this takes the service and the string VM id from
     * the ticket and delegates to the matching Vm helper that returns an outcome.
     */
    private TaskOutcome freezeVm(ProxmoxJobTicket ticket, String nodeId_) throws Exception
    {
        ProxmoxService service = ticket.getProxmoxSource();
        String vmId = getSourceVmId(ticket);

        return Vm.freezeVmWithOutcome(service, nodeId_, vmId);
    }

    private TaskOutcome unFreezeVm(ProxmoxJobTicket ticket, String nodeId_) throws Exception
    {
        ProxmoxService service = ticket.getProxmoxSource();
        String vmId = getSourceVmId(ticket);

        return Vm.unFreezeVmWithOutcome(service, nodeId_, vmId);
    }

    /**
     * The effective Proxmox backup behavior for this host. When the host is registered using an API token,
     * a {@link PROXMOX_API_BEHAVIOR#NORMAL NORMAL} (API-based) setting is promoted to
     * {@link PROXMOX_API_BEHAVIOR#RUN_COMMAND_VIA_SSH} (SSH). Any other setting is returned unchanged.
     */
    static PROXMOX_API_BEHAVIOR effectiveApiBehavior(ProxmoxJobTicket ticket, PROXMOX_API_BEHAVIOR configured)
        throws ActionException
    {
        // Example: NORMAL with token abc gives RUN_COMMAND_VIA_SSH, and NORMAL with a null or
        // empty token stays NORMAL. SKIP and RUN_COMMAND_VIA_SSH are returned as given, whatever
        // the token.
        String apiToken = ticket.getProxmoxSourceHostInfo().getApiToken();
        if (PROXMOX_API_BEHAVIOR.NORMAL.equals(configured) && apiToken != null && !apiToken.isEmpty()) {
            return PROXMOX_API_BEHAVIOR.RUN_COMMAND_VIA_SSH;
        }
        return configured;
    }

    /**
     * Locks the VM for backup using the given API behavior; other behaviors are not supported.
     */
    private TaskOutcome lockVmForBackup(
        ProxmoxJobTicket   ticket,
        String             nodeId,
        PROXMOX_API_BEHAVIOR apiBehavior
    )
        throws Exception
    {
        TaskOutcome result;
        // NORMAL goes through the Proxmox service and RUN_COMMAND_VIA_SSH runs qm on the host;
        // SKIP and any other value throw GENERIC.
        switch (apiBehavior) {
            case NORMAL:
                result = lockVmForBackup(ticket, nodeId);
                break;

            case RUN_COMMAND_VIA_SSH:
                result = lockVmForBackupViaSsh(ticket);
                break;

            default:
                throw new ProxmoxActionException(
                    ProxmoxFailureReason.GENERIC,
                    "Not supported lock method: " + apiBehavior
                );
        }
        return result;
    }

    private TaskOutcome unlockVmForBackup(
        ProxmoxJobTicket   ticket,
        String             nodeId,
        PROXMOX_API_BEHAVIOR apiBehavior
    )
        throws Exception
    {
        TaskOutcome result;
        // Mirrors the lock dispatch, so each behavior unlocks through the same channel that
        // locked.
        switch (apiBehavior) {
            case NORMAL:
                result = unLockVm(ticket, nodeId);
                break;

            case RUN_COMMAND_VIA_SSH:
                result = unLockVmViaSsh(ticket);
                break;

            default:
                throw new ProxmoxActionException(
                    ProxmoxFailureReason.GENERIC,
                    "Not supported unlock method: " + apiBehavior
                );
        }
        return result;
    }

    /**
     * Two-argument overload used by the NORMAL path, distinct from the three-argument dispatcher
     * above.
     */
    private TaskOutcome lockVmForBackup(ProxmoxJobTicket ticket, String nodeId_) throws Exception
    {
        ProxmoxService service = ticket.getProxmoxSource();
        String vmId = getSourceVmId(ticket);

        return Vm.lockVmForBackupWithOutcome(service, nodeId_, vmId);
    }

    private TaskOutcome unLockVm(ProxmoxJobTicket ticket, String nodeId_) throws Exception
    {
        ProxmoxService service = ticket.getProxmoxSource();
        String vmId = getSourceVmId(ticket);

        return Vm.unlockVmWithOutcome(service, nodeId_, vmId);
    }

    private void createVolatileObject(
        ProxmoxJobTicket ticket_,
        Constants.TYPE type_
    )
        throws ActionException
    {
        final String vmUuid = ticket_.getSourceVm().getIdentifier();
        // The record holds the VM type, the source VM identifier, the given state type, its name
        // and the source role. removeVolatileObject sends the same type, identifier, state type
        // and name for the same record.
        ticket_.getWatchdog().reportCreation(
            new ReportCreationRequest(
                Constants.TYPE.VM,
                vmUuid,
                type_,
                type_.name(),
                RoleHint.source()
            )
        );
    }

    private void removeVolatileObject(
        ProxmoxJobTicket ticket_,
        Constants.TYPE type_
    )
        throws ActionException
    {
        final String vmUuid = ticket_.getSourceVm().getIdentifier();
        ticket_.getWatchdog().reportRemoval(
            new ReportRemovalRequest(
                Constants.TYPE.VM,
                vmUuid,
                type_,
                type_.name()
            )
        );
    }

    private String getSourceVmId(final ProxmoxJobTicket ticket) throws ActionException {
        // Returns the VM id as a string taken from the source VM identifier, as used in the qm
        // commands and Vm helpers.
        return ProxmoxIdentifierUtil.getVmId(ticket.getSourceVm().getIdentifier());
    }

    private TaskOutcome lockVmForBackupViaSsh(final ProxmoxJobTicket ticket) throws ActionException {
        // Passes the ticket's stop token to the SSH task.
        return runCommandViaSsh(ticket,
            String.format(QM_LOCK_COMMAND, getSourceVmId(ticket)),
            ticket.getStopToken());
    }

    private TaskOutcome unLockVmViaSsh(final ProxmoxJobTicket ticket) throws ActionException {
        // Passes no stop token, unlike the lock and rescan commands.
        return runCommandViaSsh(ticket,
            String.format(QM_UNLOCK_COMMAND, getSourceVmId(ticket)),
            null);
    }

    private TaskOutcome rescanDiskViaSsh(final ProxmoxJobTicket ticket) throws ActionException {
        // doExecute ignores this outcome, and runCommandViaSsh turns every error except a stop
        // into a failed outcome, so a failed rescan does not halt the action.
        return runCommandViaSsh(ticket,
            String.format(QM_RESCAN_DISK_COMMAND, getSourceVmId(ticket)),
            ticket.getStopToken());
    }

    private TaskOutcome runCommandViaSsh(
            final ProxmoxJobTicket ticket,
            final String command,
            final IStopToken stopToken)
            throws StoppedActionException {
        try {
            ProxmoxHypervisorHostInfo hostInfo = ticket.getProxmoxSourceHostInfo();
            // Builds one SSH task against the source host for this single command.
            Task task = HostSsh.newTask("RunCommandOnSourceHost", hostInfo);
            ArrayList<String> commands = new ArrayList<>(1);
            // Wraps the command to run with privileges as the SSH user resolved for this host.
            commands.add(Task.privilegedCommand(command, hostInfo.resolveSshUsername()));
            // Output is expected and captured so it can be logged; the task is given
            // EXECUTE_TIMEOUT to complete.
            String result = task
                            .setCompletionTimeout(EXECUTE_TIMEOUT)
                            .setExpectOutput(true)
                            .execute(commands, stopToken);
            PluginInfoService.getService().info(
                PluginInfoService.Component.PROXMOX,
                "Run command via SSH: \"{0}\", output:\n{1}",
                new Object[] { command, result });
            // Success carries no reason; the command output goes only to the log.
            return TaskOutcome.succeeded(null);
        }
        catch (StoppedActionException ex) {
            // Stop requests are propagated to the caller
            throw ex;
        }
        catch (Throwable t) {
            // t.getMessage() may be null, which String.format writes as null in the log and is
            // passed as is into the outcome.
            String errorMessage = String.format("Run command via SSH failed: \"%s\", error: %s", command, t.getMessage());
            PluginInfoService.getService().error(
                PluginInfoService.Component.PROXMOX,
                errorMessage,
                t);
            // Other failures are reported in the outcome instead of being thrown
            return TaskOutcome.commandFailed(command, t.getMessage());
        }
    }

}
