/*
 * Synchronizes a Proxmox replica VM with its source VM as one step of a replication job, and
 * undoes that step when the job is cleaned up. execute casts the generic ticket and state and runs
 * doExecute. doExecute reads the source config and builds per-disk tickets from the stored and
 * current disk state. It then looks up the existing target VM if the job names one, hands
 * everything to Vm.replicate, records the target VM in the state and copies the replica disk file
 * names back into the current disk state. cleanup runs doCleanup only while the state records a
 * target VM: a replica created by this run is destroyed if confirmed, while an existing replica is
 * rolled back to a savepoint. The target VM held in ReplicationState is the link between the two
 * paths.
 */
package com.ralvidex.nbr.controller.proxmox.replication.execution;

import com.company.product.api.plugin.plugins.proxmox.job.replication.VmReplicationJob;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineResponse;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;
import com.ralvidex.nbr.controller.proxmox.utils.StringUtils;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.HashMap;

public class SynchronizeReplicaAction extends ActionBase
{
    private void doExecute(ProxmoxJobTicket ticket, ReplicationState state) throws ActionException
    {
        VmReplicationJob replicate = ticket.getReplicationJob();
        ProxmoxService sourceService = ticket.getProxmoxSource();

        GetVirtualMachineConfigResponse getVirtualMachineConfigResponse = null;
        VirtualMachineConfig sourceVmConfig = null;
        // The id is parsed as a long below, so a non-numeric id throws NumberFormatException,
        // which the catch reports as INVALID_ARGUMENT.
        String vmId = ProxmoxIdentifierUtil.getVmId(replicate.getSourceVm().getIdentifier());
        try {
            getVirtualMachineConfigResponse = sourceService.getVirtualMachineConfig(
                new GetVirtualMachineConfigRequest(replicate.getSourceHostInfo().getNodeId(), Long.parseLong(vmId)));
            sourceVmConfig = getVirtualMachineConfigResponse.getVmConfig();
            // This exception is thrown inside the try, so the catch below wraps it again; callers
            // see INVALID_ARGUMENT in either case.
            if (sourceVmConfig == null) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }
        }
        catch (Throwable e) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, e);
        }

        // Tickets are keyed by source base file name; the stored disk state is loaded first, and a
        // repeated base within it replaces the earlier ticket.
        HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<>();
        for (DiskState disk : state.getDisksState().values()) {
            disksTickets.put(
                    disk.getSourceBase(),
                    new Vm.DiskTicket()
                            .setUuid(disk.getUuid())
                            .setBaseFileName(disk.getSourceBase())
                            .setTargetBaseFileName(disk.getTargetBase())
                            .setBaseFileUuid(disk.getSourceDiskUuid())
                            .setLabel(disk.getLabel())
                            .setCapacity(disk.getCapacity())
            );
        }

        // Current disks only add tickets for bases the stored state lacks, so on a shared base the
        // stored-state ticket wins; disks with an empty source base are skipped here, though the
        // first loop keeps them.
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (!StringUtils.isEmpty(disk.getSourceBase()) &&
                    !disksTickets.containsKey(disk.getSourceBase())) {
                disksTickets.put(
                        disk.getSourceBase(),
                        new Vm.DiskTicket()
                                .setUuid(disk.getUuid())
                                .setBaseFileName(disk.getSourceBase())
                                .setTargetBaseFileName(disk.getTargetBase())
                                .setBaseFileUuid(disk.getSourceDiskUuid())
                                .setLabel(disk.getLabel())
                                .setCapacity(disk.getCapacity())
                );
            }
        }

        // Only check the source VM itself if the job has not frozen it already.
        boolean sourceVmIsFrozen = false;
        // When the job itself froze the VM, false is passed, so the replica is not treated as
        // manually frozen.
        if (!state.isVmStateFrozen()) {
            sourceVmIsFrozen = Vm.isFrozen(sourceVmConfig);
        }

        Vm.OperationTicket replicationTicket = new Vm.OperationTicket().
                setSourceIsFrozenByManually(sourceVmIsFrozen).
                setFailback(replicate.isFailback()).
                setName(replicate.getTargetVmName()).
                setHost(replicate.getTargetHostInfo().getHost()).
                setNodeId(replicate.getTargetHostInfo().getNodeId()).
                setNicsMap(replicate.getVnicMapping()).
                setVlanSpecs(replicate.getVnicVlanMapping()).
                setDisksMap(replicate.getVdiskMapping()).
                setDisksTickets(disksTickets).
                setPoolId(replicate.getVmMappingInfo().getPoolId()).
                setStopToken(ticket.getStopToken()).
                setEventListener(ticket.getEvent());

        GetVirtualMachineResponse getVirtualMachineResponse = null;
        ProxmoxService targetService = ticket.getProxmoxTarget();

        try {
            // When the job names no target VM, setVm is never called on the ticket; doCleanup
            // treats that case as a replica created by this run.
            if (null != replicate.getTargetVm()) {
                String targetVmId = ProxmoxIdentifierUtil.getVmId(replicate.getTargetVm().getIdentifier());
                getVirtualMachineResponse = targetService.getVirtualMachine(
                        new GetVirtualMachineRequest(replicate.getTargetHostInfo().getNodeId(), targetVmId, false)
                );
                if (getVirtualMachineResponse == null || getVirtualMachineResponse.getVirtualMachine() == null) {
                    throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
                }
                replicationTicket.setVm(getVirtualMachineResponse.getVirtualMachine());
            }
        } catch (Throwable e) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, e);
        }

        GetVirtualMachineConfigResponse targetVmConfig = Vm.replicate(
                replicationTicket,
                sourceVmConfig,
                targetService,
                ticket.getTargetProxmoxTransporter()
        );

        // This check comes before setTargetVm, so a missing config fails the action without
        // recording a new target VM.
        if (targetVmConfig.getVmConfig() == null) {
            throw new ActionException(ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED);
        }

        // Recorded before resolving disks, so if resolveReplicaDisks throws, cleanup still finds
        // the target VM and can destroy it or roll it back.
        state.setTargetVm(targetVmConfig.getVmConfig().getUuid());
        Vm.resolveReplicaDisks(
                replicationTicket,
                targetVmConfig,
                targetService,
                replicate.getTargetHostInfo().getNodeId()
        );

        // Matches each ticket to a current disk by label; with several matches the last one
        // iterated wins, and tickets with no match are left out.
        for (Vm.DiskTicket disk : disksTickets.values()) {
            DiskState active = null;
            for (DiskState diskState : state.getCurrentDisksState().values()) {
                if (!StringUtils.isEmpty(diskState.getLabel()) && diskState.getLabel().equals(disk.getLabel())) {
                    active = diskState;
                }
            }
            if (null == active) {
                continue;
            }
            // Copies what replication chose for the target (NBD mount flag, base and latest file
            // names) back into the disk state, then passes the disk to addCurrentDisk.
            active.setShouldMountNbdOnTarget(disk.shouldMountNbd())
                    .setTargetBase(disk.getTargetBaseFileName())
                    .setTargetCurrent(disk.getTargetLatestFileName());
            state.addCurrentDisk(active);
        }
    }

    /**
     * Errors from destroy or rollback are logged rather than thrown, and the recorded target VM is
     * cleared at the end on every path.
     */
    private void doCleanup(ProxmoxJobTicket ticket, ReplicationState state) throws ActionException
    {
        VmReplicationJob replicate = ticket.getReplicationJob();
        ProxmoxService targetService = ticket.getProxmoxTarget();

        // No target VM in the job means the replica came from this run, so it is destroyed rather
        // than rolled back.
        if (null == replicate.getTargetVm() && state.getTargetVm() != null) {
            try {
                String nodeId = replicate.getTargetHostInfo().getNodeId();

                // Safety check: only destroy the VM if it is confirmed to be the replica this run created.
                if (Vm.isConfirmedVm(state.getTargetVm(), nodeId, targetService)) {
                    targetService.destroyVm(
                            new VirtualMachineRequest(nodeId, ProxmoxIdentifierUtil.getVmId(state.getTargetVm())), false, false
                    );
                } else {
                    PluginInfoService.getService().warn(
                            PluginInfoService.Component.PROXMOX,
                            "Not destroying VM \"{0}\" on node \"{1}\": it is not confirmed to be the replica this run created.",
                            new Object[]{state.getTargetVm(), nodeId}
                    );
                }
            } catch (Exception ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, ex);
            }
        } else {
            // Reached from cleanup only when the job names an existing target VM, which is
            // reverted to a snapshot; a rollback point in the state takes priority over the job's
            // last savepoint.
            String point = null;
            if (null != state.getRollbackPoint()) {
                point = state.getRollbackPoint();
            } else if (null != replicate.getLastSavepointUuid()) {
                point = replicate.getLastSavepointUuid();
            }

            if (null != point) {
                try {
                    String vmId = ProxmoxIdentifierUtil.getVmId(replicate.getTargetVm().getIdentifier());
                    String node = ticket.getReplicationJob().getTargetHostInfo().getNodeId();
                    // The snapshot request body repeats the node, VM id and snapshot name as JSON
                    // text alongside the separate arguments.
                    JsonObject vmSnapshotConfig = new JsonObject();
                    vmSnapshotConfig.addProperty("node", node);
                    vmSnapshotConfig.addProperty("vmid", vmId);
                    vmSnapshotConfig.addProperty("snapname", point);
                    Vm.rollbackVmToSnapshot(
                            targetService, node, vmId, point, vmSnapshotConfig.toString()
                    );
                } catch (Exception ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, ex);
                }
            } else {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Missing replica savepoint UUID, VM revert is skipped...", new Object[0]);
            }
        }
        // Clearing the target makes a second cleanup call a no-op, because cleanup checks it
        // first.
        state.setTargetVm(null);
    }

    /**
     * The ticket and state must be the Proxmox replication types, or the casts throw
     * ClassCastException; every ProxmoxActionException reason is rethrown unchanged.
     */
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        try {
            doExecute((ProxmoxJobTicket) ticket, (ReplicationState) state);
            return;
        } catch (ProxmoxActionException ex) {
            switch (ex.getProxmoxReason()) {
                default:
                    throw ex;
            }
        }
    }

    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        // A target VM is present once doExecute has received a target config, or when one was
        // restored from stored state.
        if (null != ((ReplicationState) state).getTargetVm()) {
            doCleanup((ProxmoxJobTicket) ticket, (ReplicationState) state);
        }
    }
}
