/*
 * Asks the I/O filter daemon to compare the monitored base disks of a replicated VM with the disk
 * files its current configuration points at, and on success stores those snapshot disk paths in
 * the ReplicationState. createRequest combines the session id and base disk paths already held in
 * the state with paths read live from the source VM's virtual hardware. getSnapshotDiskPaths keeps
 * each virtual disk for which RealtimeReplicationUtils.hasProductIoFilterAttached returns true and
 * whose backing either has no uuid or matches a disk known to the state. It turns each kept disk
 * into an absolute path built from the datastore URL, the datastore name and the file name. A
 * failed comparison leaves the state unchanged and is converted by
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
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            // The casts assume a VMware ticket and a ReplicationState; a mismatch raises
            // ClassCastException, which is handled like any other failure.
            doExecute((VmwareJobTicket)ticket, (ReplicationState)state);
        } catch (Throwable t) {
            throw RealtimeReplicationUtils.handleException((VmwareJobTicket)ticket, t);
        }
    }

    private void doExecute(VmwareJobTicket ticket, ReplicationState state) throws Throwable {
        CompareMonitoredSnapshotRequest request = createRequest(ticket, state);

        CompareMonitoredSnapshotResponse response = (CompareMonitoredSnapshotResponse)
            ticket
            .getIoFilterDaemon()
            .sendRequest(request);

        if (response.isSuccessful()) {
            // The stored list is the same one sent in the request, so the state holds exactly the
            // paths the daemon compared.
            state.setSnapshotDiskPath(request.getSnapshotDiskPaths());
        } else {
            PluginInfoService.getService().error(
                PluginInfoService.Component.REALTIME_REPLICATION,
                "CompareMonitoredSnapshot is failed "
                + "error_code = {0}, error_message = {1}",
                response.getErrorCode(),
                response.getErrorMessage()
            );
            // The daemon's error code and message are logged first. The response is then wrapped
            // in RealtimeReplicationActionException, whose second argument is false here while the
            // journal cleanup actions pass true.
            throw new RealtimeReplicationActionException(response, false);
        }
    }

    private CompareMonitoredSnapshotRequest createRequest(VmwareJobTicket ticket, ReplicationState state)
        throws ActionException
    {
        VmwareService vmwareSource = ticket.getVmwareSource();
        VmReplicationJob replicationJob = ticket.getReplicateJob();
        JobObjectInfo sourceVm = replicationJob.getSourceVm();

        // Base paths come from the state as stored by earlier steps, while snapshot paths are read
        // from the source VM at call time below.
        List<String> baseDiskPaths = state.getBaseDiskPath();
        List<String> snapshotDiskPaths = getSnapshotDiskPaths(sourceVm.getIdentifier(), vmwareSource, state);

        CompareMonitoredSnapshotRequest request = new CompareMonitoredSnapshotRequest(
            state.getSessionId(),
            baseDiskPaths,
            snapshotDiskPaths
        );

        // The id joins the ticket uuid and the state's remote-call index with a dash. For example,
        // ticket uuid abc with index 3 gives abc-3.
        String requestId = ticket.getUuid() + "-" + state.nextRemoteCallIndex();
        request.setId(requestId);
        return request;
    }

    private List<String> getSnapshotDiskPaths(String sourceVmMorId, VmwareService vmwareSource, ReplicationState state)
        throws ActionException
    {
        List<String> snapshotDiskPaths = new ArrayList<>();
        // Builds a VirtualMachine managed object for the source VM identifier so that its current
        // configuration can be read.
        VirtualMachine rawSourceVm = Vm.newObject(sourceVmMorId, vmwareSource);

        // collect the source disk uuids known to the state
        Set<String> sourceDiskUuids = new HashSet<>();
        // Uuids from every DiskState are gathered into a set so that each device's backing uuid
        // can be looked up directly; duplicate uuids collapse into one entry.
        for (DiskState disk : state.getDisksState().values()) {
            sourceDiskUuids.add(disk.getSourceDiskUuid());
        }

        VirtualMachineConfigInfo config = rawSourceVm.getConfig();
        VirtualHardware hardware = config.getHardware();

        // Devices are visited in the order the hardware list returns them, so the resulting paths
        // follow the VM's device order, not the order of the state's disk map.
        for (VirtualDevice device : hardware.getDevice()) {
            if (device instanceof VirtualDisk) {
                VirtualDisk vd = (VirtualDisk)device;
                if (RealtimeReplicationUtils.hasProductIoFilterAttached(vd)) {
                    String backingInfoUuid = null;
                    VirtualDeviceFileBackingInfo backingInfo = null;
                    // Only the five backing kinds below are recognised. Any other backing leaves
                    // backingInfo null, and that disk is skipped.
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
                    } else if (vd.getBacking() instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                        VirtualDiskRawDiskMappingVer1BackingInfo rawDiskMappingVer1BackingInfo =
                            (VirtualDiskRawDiskMappingVer1BackingInfo) vd.getBacking();
                        backingInfoUuid = rawDiskMappingVer1BackingInfo.getUuid();
                        backingInfo = rawDiskMappingVer1BackingInfo;
                    } else if (vd.getBacking() instanceof VirtualDiskSparseVer2BackingInfo) {
                        VirtualDiskSparseVer2BackingInfo sparseVer2BackingInfo =
                            (VirtualDiskSparseVer2BackingInfo) vd.getBacking();
                        backingInfoUuid = sparseVer2BackingInfo.getUuid();
                        backingInfo = sparseVer2BackingInfo;
                    } else if (vd.getBacking() instanceof VirtualDiskSparseVer1BackingInfo) {
                        // No uuid is read for this backing kind, so backingInfoUuid stays null and
                        // the disk is kept without checking it against the state.
                        backingInfo = (VirtualDiskSparseVer1BackingInfo) vd.getBacking();
                    }
                    // A disk passes when its backing is recognised and either has no uuid or has a
                    // uuid that matches a source disk in the state. For example, a flat disk with
                    // uuid X is kept only if some DiskState has source uuid X.
                    if (backingInfo != null
                        && (backingInfoUuid == null || sourceDiskUuids.contains(backingInfoUuid))) {
                        // The backing's datastore reference is resolved through the source server
                        // connection to get the datastore URL and name needed for the path.
                        String dsMorId = backingInfo.getDatastore().getValue();
                        DatastoreHolder datastoreHolder =
                            new DatastoreHolder(dsMorId, vmwareSource.getServerConnection());
                        String fileName = backingInfo.getFileName();

                        // RealtimeReplicationUtils.buildAbsoluteDiskPath combines the datastore
                        // URL, the datastore name and the backing file name into the path sent to
                        // the daemon.
                        String diskPath = RealtimeReplicationUtils.buildAbsoluteDiskPath(datastoreHolder.getUrl(),
                            datastoreHolder.getDatastoreName(), fileName);
                        snapshotDiskPaths.add(diskPath);
                    }
                }
            }
        }

        // The list may be empty when no disk qualifies; createRequest still builds and sends the
        // request with an empty snapshot list.
        return snapshotDiskPaths;
    }
}
