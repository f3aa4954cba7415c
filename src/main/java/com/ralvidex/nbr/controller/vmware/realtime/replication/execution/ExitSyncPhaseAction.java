/*
 * Asks the I/O filter daemon to end the sync phase of a realtime replication session and records
 * the session id the daemon returns. The public entry point casts the ticket and state, then hands
 * every failure to RealtimeReplicationUtils.handleException. The work runs under the replicate
 * job's transporter exclusive lock, if one exists. The request carries the current session id and
 * a flat list of disk paths built in createRequest. That list comes from walking the source VM's
 * filtered disks and matching each one by device key to a disk on the replica VM.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.execution;

import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonResponse;
import com.company.product.api.plugin.features.realtime.replication.call.ExitSyncPhaseRequest;
import com.company.product.api.plugin.features.realtime.replication.call.ExitSyncPhaseResponse;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJobImpl;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.ralvidex.nbr.controller.vmware.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.utils.DatastoreHolder;
import com.ralvidex.nbr.controller.vmware.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExitSyncPhaseAction extends ActionBase {
    @Override
    public void execute(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        try {
            // The casts sit inside the try, so a state that is not a ReplicationState is also
            // passed to handleException rather than escaping raw.
            doExecute((VmwareJobTicket) ticket, (ReplicationState) state);
        } catch (final Exception t) {
            // Each exception, including an ActionException raised by doExecute, is converted by
            // handleException, and the returned exception is what the caller sees.
            throw RealtimeReplicationUtils.handleException((VmwareJobTicket) ticket, t);
        }
    }

    private void doExecute(final VmwareJobTicket ticket, final ReplicationState state)
            throws Exception {
        // A null lock means the action runs without exclusion; both the lock and unlock steps
        // check for null.
        final Lock lock = ticket.getReplicateJob().getTransporterExclusiveLock();

        // Once the lock is taken, the finally below releases it; a failed lock() releases nothing,
        // since the lock may be held by another job.
        try {
            if (lock != null) {
                lock.lock();
            }
        } catch (LockException e) {
            // A LockException becomes an ActionException with the TRANSPORTER_EXCLUSIVE_LOCK
            // reason, keeping only the message.
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_EXCLUSIVE_LOCK, e.getMessage());
        }
        try {
            // Runs while the lock is held, before any vSphere lookup or daemon request is made.
            RealtimeReplicationUtils.checkSlotRemains(ticket, true);

            // createRequest reads the session id that is still in the state, so it must run before
            // setSessionId below overwrites it.
            final ExitSyncPhaseRequest request = createRequest(ticket, state);
            final AbstractJsonResponse response = ticket.getIoFilterDaemon().sendRequest(request);
            if (!response.isSuccessful()) {
                // The failed daemon response is wrapped whole, with the same false flag that
                // createRequest uses for its own synthetic error.
                throw new RealtimeReplicationActionException(response, false);
            }

            // The stored session id is replaced by the one from the daemon's reply, so later
            // actions use the daemon's value.
            state.setSessionId(response.getSessionId());
            PluginInfoService.getService().info(
                    PluginInfoService.Component.REALTIME_REPLICATION,
                    "ExitSyncPhaseAction is successful");
        } finally {
            // Runs on both the success and exception paths, and only after lock() above has
            // succeeded.
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Builds the request from the session id in the state and from alternating source-path and
     * replica-path entries. It fails before touching vSphere when the session id is missing.
     */
    private ExitSyncPhaseRequest createRequest(final VmwareJobTicket ticket, final ReplicationState state)
            throws ActionException {
        final String sessionId = state.getSessionId();
        // A null or empty id produces a locally built ExitSyncPhaseResponse carrying the
        // INVALID_REQUEST code, so callers handle it the same way as a daemon error.
        if (StringUtils.isNullOrEmpty(sessionId)) {
            final Constants.ERROR error = Constants.ERROR.INVALID_REQUEST;
            throw new RealtimeReplicationActionException(
                    new ExitSyncPhaseResponse()
                            .setErrorCode(error.getCode())
                            .setErrorMessage("Session id is null"),
                    false);
        }

        // Entries come in pairs, source base disk path followed by replica file path; for example,
        // two matched disks give four entries, src1, rep1, src2, rep2.
        final List<String> disksPair = new ArrayList<String>();
        final VmReplicationJobImpl replicationJob = (VmReplicationJobImpl) ticket.getReplicateJob();
        final VmwareService vmwareSource = ticket.getVmwareSource();

        // UUIDs of the disks tracked in the replication state; a source disk whose backing UUID is
        // absent here is left out of the request.
        final Set<String> sourceDiskUuids = new HashSet<String>();
        for (final DiskState disk : state.getDisksState().values()) {
            sourceDiskUuids.add(disk.getSourceDiskUuid());
        }

        // find original disks
        final VirtualMachine rawSourceVm = Vm.newObject(replicationJob.getSourceVm().getIdentifier(), ticket.getVmwareSource());
        final VirtualMachineConfigInfo config = rawSourceVm.getConfig();
        final VirtualDevice[] devices = config.getHardware().getDevice();

        final VirtualMachine replicaVm = Vm.newObject(replicationJob.getTargetVm().getIdentifier(), ticket.getVmwareTarget());
        final VirtualDevice[] targetHardware = replicaVm.getConfig().getHardware().getDevice();

        // Shared across every loop iteration and passed to getBaseDiskPath each time.
        final Map<String, DatastoreHolder> datastoreHolderMap = new HashMap<String, DatastoreHolder>();

        for (final VirtualDevice device : devices) {
            if (device instanceof VirtualDisk) {
                final VirtualDisk disk = (VirtualDisk) device;
                // Only disks with the product I/O filter attached take part.
                if (!RealtimeReplicationUtils.hasProductIoFilterAttached(disk)) {
                    continue;
                }

                String backingInfoUuid = null;
                VirtualDeviceFileBackingInfo backingInfo = null;

                // For each backing type that exposes a UUID, the result of findSourceBi is cast
                // back to the type matched on the disk's own backing, and its UUID is read.
                if (disk.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                    final VirtualDiskFlatVer2BackingInfo virtualDiskFlatVer2BackingInfo = (VirtualDiskFlatVer2BackingInfo) RealtimeReplicationUtils.findSourceBi((VirtualDeviceFileBackingInfo) disk
                            .getBacking());
                    backingInfoUuid = virtualDiskFlatVer2BackingInfo.getUuid();
                    backingInfo = virtualDiskFlatVer2BackingInfo;
                } else if (disk.getBacking() instanceof VirtualDiskSeSparseBackingInfo) {
                    final VirtualDiskSeSparseBackingInfo virtualDiskSeSparseBackingInfo = (VirtualDiskSeSparseBackingInfo) RealtimeReplicationUtils.findSourceBi((VirtualDeviceFileBackingInfo) disk
                            .getBacking());
                    backingInfoUuid = virtualDiskSeSparseBackingInfo.getUuid();
                    backingInfo = virtualDiskSeSparseBackingInfo;
                } else if (disk.getBacking() instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                    final VirtualDiskRawDiskMappingVer1BackingInfo rawDiskMappingVer1BackingInfo = (VirtualDiskRawDiskMappingVer1BackingInfo) RealtimeReplicationUtils.findSourceBi((VirtualDeviceFileBackingInfo) disk
                            .getBacking());
                    backingInfoUuid = rawDiskMappingVer1BackingInfo.getUuid();
                    backingInfo = rawDiskMappingVer1BackingInfo;
                } else if (disk.getBacking() instanceof VirtualDiskSparseVer2BackingInfo) {
                    final VirtualDiskSparseVer2BackingInfo sparseVer2BackingInfo = (VirtualDiskSparseVer2BackingInfo) RealtimeReplicationUtils.findSourceBi((VirtualDeviceFileBackingInfo) disk
                            .getBacking());
                    backingInfoUuid = sparseVer2BackingInfo.getUuid();
                    backingInfo = sparseVer2BackingInfo;
                } else if (disk.getBacking() instanceof VirtualDiskSparseVer1BackingInfo) {
                    // Sparse ver1 backings yield no UUID, so backingInfoUuid stays null and the
                    // UUID filter below lets such disks through.
                    backingInfo = (VirtualDeviceFileBackingInfo) RealtimeReplicationUtils.findSourceBi((VirtualDeviceFileBackingInfo) disk
                            .getBacking());
                } else {
                    // Any other backing type is skipped.
                    continue;
                }

                // If findSourceBi returns null, the disk is skipped without an error.
                if (backingInfo != null) {
                    // A null UUID passes the filter; a non-null UUID not found in the state skips
                    // the disk.
                    if (backingInfoUuid != null && !sourceDiskUuids.contains(backingInfoUuid)) {
                        continue;
                    }

                    // compose path to original disk
                    final String diskPath = RealtimeReplicationUtils.getBaseDiskPath(
                            vmwareSource, datastoreHolderMap, backingInfo);

                    // find the replica disk with the same device key
                    VirtualDisk replicaDisk = null;
                    // Source and replica disks are paired by equal device key, and the first match
                    // wins; a source disk with no key match is dropped after its base path has
                    // already been computed.
                    for (final VirtualDevice d : targetHardware) {
                        if (d instanceof VirtualDisk) {
                            if (device.getKey() == d.getKey()) {
                                replicaDisk = (VirtualDisk) d;
                                break;
                            }
                        }
                    }
                    if (replicaDisk == null) {
                        continue;
                    }

                    // Unlike the source side, the replica's current backing file name is used
                    // directly, without findSourceBi.
                    String replicaSnapshotPath = null;
                    if (replicaDisk.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                        replicaSnapshotPath = ((VirtualDiskFlatVer2BackingInfo) replicaDisk
                                .getBacking()).getFileName();
                    } else if (replicaDisk.getBacking() instanceof VirtualDiskSeSparseBackingInfo) {
                        replicaSnapshotPath = ((VirtualDiskSeSparseBackingInfo) replicaDisk.getBacking())
                                .getFileName();
                    } else if (replicaDisk.getBacking() instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                        replicaSnapshotPath = ((VirtualDiskRawDiskMappingVer1BackingInfo) replicaDisk
                                .getBacking()).getFileName();
                    } else if (replicaDisk.getBacking() instanceof VirtualDiskSparseVer2BackingInfo) {
                        replicaSnapshotPath = ((VirtualDiskSparseVer2BackingInfo) replicaDisk.getBacking())
                                .getFileName();
                    } else if (replicaDisk.getBacking() instanceof VirtualDiskSparseVer1BackingInfo) {
                        replicaSnapshotPath = ((VirtualDiskSparseVer1BackingInfo) replicaDisk.getBacking())
                                .getFileName();
                    } else {
                        // A replica backing of any other type drops the pair entirely, so the list
                        // stays in pairs.
                        continue;
                    }

                    // Both paths are appended together only when the replica path is known, which
                    // keeps the even length and pair ordering.
                    if (replicaSnapshotPath != null) {
                        disksPair.add(diskPath);
                        disksPair.add(replicaSnapshotPath);
                    }
                }
            }
        }

        // The list may be empty when no disk matched; the request is still built and sent.
        final ExitSyncPhaseRequest request = new ExitSyncPhaseRequest(sessionId, disksPair);
        // The request id comes from the ticket, based on the current state.
        request.setId(ticket.getNextRequestUuid(state));
        return request;
    }
}
