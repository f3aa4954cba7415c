/*
 * Asks the IO filter daemon to compare a replication session's base disks with the current disk
 * files of the source VM. createRequest takes the base paths from the replication state and reads
 * the snapshot paths from the VM's live device list. The request is sent through the ticket's
 * daemon. On success, the snapshot paths that were sent are stored back in the state. A failed
 * response is logged and thrown, and execute passes every throwable to
 * RealtimeReplicationUtils.handleException.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.execution;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.realtime.replication.call.CompareMonitoredSnapshotRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CompareMonitoredSnapshotResponse;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJob;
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
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CompareMonitoredSnapshotAction extends ActionBase {

    /**
     * The ticket must be a VmwareJobTicket and the state a ReplicationState; a failed cast in the
     * catch is not covered by the try.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((VmwareJobTicket) ticket, (ReplicationState) state);
        } catch (Throwable t) {
            throw RealtimeReplicationUtils.handleException((VmwareJobTicket) ticket, t);
        }
    }

    private void doExecute(VmwareJobTicket ticket, ReplicationState state) throws Throwable {
        CompareMonitoredSnapshotRequest request = createRequest(ticket, state);
        CompareMonitoredSnapshotResponse response =
                (CompareMonitoredSnapshotResponse) ticket.getIoFilterDaemon().sendRequest(request);
        if (response.isSuccessful()) {
            // The stored paths come from the request, not from the response, so they match exactly
            // what the daemon compared.
            state.setSnapshotDiskPath(request.getSnapshotDiskPaths());
        } else {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION,
                                                 "CompareMonitoredSnapshot is failed error_code = {0}, error_message = {1}",
                                                 response.getErrorCode(), response.getErrorMessage());
            throw new RealtimeReplicationActionException(response, false);
        }
    }

    private CompareMonitoredSnapshotRequest createRequest(VmwareJobTicket ticket, ReplicationState state)
            throws ActionException {
        VmwareService vmwareSource = ticket.getVmwareSource();
        VmReplicationJob replicationJob = ticket.getReplicateJob();
        JobObjectInfo sourceVm = replicationJob.getSourceVm();

        List<String> baseDiskPaths = state.getBaseDiskPath();
        List<String> snapshotDiskPaths = getSnapshotDiskPaths(sourceVm.getIdentifier(), vmwareSource, state);
        CompareMonitoredSnapshotRequest request =
                new CompareMonitoredSnapshotRequest(state.getSessionId(), baseDiskPaths, snapshotDiskPaths);
        // Each call takes the next index from the state, so ids such as "<uuid>-3" stay unique
        // within one ticket, and every createRequest call uses up an index.
        String requestId = ticket.getUuid() + "-" + state.nextRemoteCallIndex();
        request.setId(requestId);
        return request;
    }

    private List<String> getSnapshotDiskPaths(String sourceVmMorId,
            VmwareService vmwareSource, ReplicationState state)
            throws ActionException {
        List<String> snapshotDiskPaths = new ArrayList<>();
        VirtualMachine rawSourceVm = Vm.newObject(sourceVmMorId, vmwareSource);

        // UUIDs of the disks tracked in the state; a filtered disk whose backing reports a UUID
        // outside this set is skipped.
        Set<String> sourceDiskUuids = new HashSet<>();
        for (DiskState disk : state.getDisksState().values()) {
            sourceDiskUuids.add(disk.getSourceDiskUuid());
        }

        VirtualMachineConfigInfo config = rawSourceVm.getConfig();
        VirtualHardware hardware = config.getHardware();
        for (VirtualDevice device : hardware.getDevice()) {
            // Only disks that carry the product's IO filter are considered.
            if (device instanceof VirtualDisk vd && RealtimeReplicationUtils.hasProductIoFilterAttached(vd)) {
                String backingInfoUuid = null;
                VirtualDeviceFileBackingInfo backingInfo = null;
                if (vd.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                    VirtualDiskFlatVer2BackingInfo virtualDiskFlatVer2BackingInfo =
                        (VirtualDiskFlatVer2BackingInfo) vd.getBacking();
                    backingInfoUuid = virtualDiskFlatVer2BackingInfo.getUuid();
                    backingInfo = virtualDiskFlatVer2BackingInfo;
                } else if (vd.getBacking() instanceof VirtualDiskSeSparseBackingInfo) {
                    VirtualDiskSeSparseBackingInfo virtualDiskSeSparseBackingInfo =
                        (VirtualDiskSeSparseBackingInfo) vd.getBacking();
                    backingInfoUuid = virtualDiskSeSparseBackingInfo.getUuid();
                    backingInfo = virtualDiskSeSparseBackingInfo;
                }
                else if (vd.getBacking() instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                    VirtualDiskRawDiskMappingVer1BackingInfo rawDiskMappingVer1BackingInfo =
                        (VirtualDiskRawDiskMappingVer1BackingInfo) vd.getBacking();
                    backingInfoUuid = rawDiskMappingVer1BackingInfo.getUuid();
                    backingInfo = rawDiskMappingVer1BackingInfo;
                }
                else if (vd.getBacking() instanceof VirtualDiskSparseVer2BackingInfo) {
                    VirtualDiskSparseVer2BackingInfo sparseVer2BackingInfo =
                        (VirtualDiskSparseVer2BackingInfo) vd.getBacking();
                    backingInfoUuid = sparseVer2BackingInfo.getUuid();
                    backingInfo = sparseVer2BackingInfo;
                }
                else if (vd.getBacking() instanceof VirtualDiskSparseVer1BackingInfo) {
                    backingInfo = (VirtualDiskSparseVer1BackingInfo) vd.getBacking();
                }
                // A disk is kept when its backing type is one of the five handled and its UUID is
                // null or tracked; a disk with an unhandled backing type leaves backingInfo null
                // and is dropped.
                if (backingInfo != null && (backingInfoUuid == null || sourceDiskUuids.contains(backingInfoUuid))) {
                    // The datastore MOR id is resolved to the datastore's URL and name so the
                    // relative backing file name can become an absolute path.
                    String dsMorId = backingInfo.getDatastore().getValue();
                    DatastoreHolder datastoreHolder = new DatastoreHolder(dsMorId,
                            vmwareSource.getServerConnection());
                    String fileName = backingInfo.getFileName();
                    String diskPath = RealtimeReplicationUtils.buildAbsoluteDiskPath(datastoreHolder.getUrl(),
                            datastoreHolder.getDatastoreName(), fileName);
                    snapshotDiskPaths.add(diskPath);
                }
            }
        }

        // Paths follow the order of the VM's device array, and the list is not checked against the
        // length or order of the base paths.
        return snapshotDiskPaths;
    }
}
