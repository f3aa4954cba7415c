/*
 * Attaches a job's disks to the transporter VM on either the source or the target Nutanix side,
 * and detaches them again on commit or cleanup. The side is chosen by the role of the RoleHint
 * given at construction. execute guards the run, calls doExecute, and attaches notification events
 * to selected failures before rethrowing them. doExecute holds the transporter lock while it
 * appends disks after the VM's highest device index, cloning each from its current path or
 * creating an empty one. It then rereads the VM to record each new disk's UUID and SCSI address in
 * its DiskState and to report it to the watchdog.
 */
package com.ralvidex.nbr.controller.nutanix.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.nutanix.common.Constants;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.nutanix.transporter.model.NutanixTransporterHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nutanix.job.NutanixJobTicket;
import com.ralvidex.nbr.controller.nutanix.state.DiskState;
import com.ralvidex.nbr.controller.nutanix.utils.NutanixService;
import com.ralvidex.nbr.controller.state.ExecutionState;

import io.swagger.client.model.CreateDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskAttachDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDTO;
import io.swagger.client.model.CreateDtoUhuraVmDiskCloneDTO;
import io.swagger.client.model.CreateDtoUhuraVmDiskCreateDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachDisksAction extends ActionBase {

    /**
     * Its role is compared with the source role to pick the side, and any other role is treated as
     * the target.
     */
    private RoleHint origin;

    public AttachDisksAction(RoleHint origin) {
        super();
        this.origin = origin;
    }


    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            // For a tape backup recovery job, only the first run attaches disks; later runs return
            // without touching the transporter.
            if(ticket.getJob() instanceof TapeBackupRecoveryJob && !state.isFirstRun()){
                return;
            }

            // The casts require Nutanix ticket and state types, and other types fail with
            // ClassCastException before any work is done.
            doExecute((NutanixJobTicket) ticket, (com.ralvidex.nbr.controller.nutanix.state.ExecutionState) state);
        }
        //before any other ActionException
        catch (NutanixActionException e) {
            // Only timeout and connection failures get the error15 event, and other Nutanix
            // reasons are rethrown without an event.
            switch (e.getNutanixReason()) {
                case TIMEOUT:
                case CONNECTION:
                    e.setEvent(ticket.getEvent().create(NotificationService.ID.error15, e, new Hint[]{origin}));
                    break;

                default:
                    break;
            }

            throw e;
        } catch (StoppedActionException e) {
            throw e;
        }
        catch(ActionException e) {
            switch(e.getReason()) {
                case TRANSPORTER_CONNECTION:
                    // With a direct-connect transporter, a connection failure gets the novpn2
                    // event; otherwise it gets error13.
                    if(ticket.hasDirectConnectTransporter()){
                        e.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, e, new Hint[]{origin}));
                    }
                    else {
                        e.setEvent(ticket.getEvent().create(NotificationService.ID.error13, e, new Hint[]{origin}));
                    }
                    break;

                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    e.setEvent(ticket.getEvent().create(NotificationService.ID.error16, e, new Hint[]{origin}));
                    break;

                default:
                    break;
            }

            throw e;
        }
    }

    private void doExecute(NutanixJobTicket ticket, com.ralvidex.nbr.controller.nutanix.state.ExecutionState state) throws ActionException {
        boolean useSource = this.origin.getRole().equals(RoleHint.source().getRole());

        NutanixService service;
        NutanixTransporterHostInfo transporter;
        if (useSource) {
            service = ticket.getNutanixSource();
            transporter = ticket.getSourceNutanixTransporter();
        }
        else {
            service = ticket.getNutanixTarget();
            transporter = ticket.getTargetNutanixTransporter();
        }

        try {
            // The lock is taken before the try block, so when locking fails the finally clause
            // does not unlock a lock that was never held.
            transporter.getLock().lock();
        }
        catch (LockException e) {
            throw new NutanixActionException(NutanixActionException.NutanixFailureReason.TRANSPORTER_LOCK, e);
        }

        List<CreateDtoUhuraVMDiskDTO> vmDisks = new ArrayList<>();
        int totalDisk = state.getCurrentDisksState().values().size();
        // Maps each new device index to its disk label, so the disks read back after the attach
        // call can be matched to their DiskState.
        Map<Integer, String> attachDiskIndexToLabel = new HashMap<>(totalDisk);

        try {
            // Numbering starts from the highest index already on the transporter VM. With existing
            // indices 0 and 2 and three disks of which one is skipped, the two new disks get
            // indices 3 and 4.
            int diskIndex = getCurrentVmDiskIndex(transporter.getVmUuid(), service);
            for (DiskState disk : state.getCurrentDisksState().values()) {
                if (disk.shouldSkip()) {
                    continue;
                }

                diskIndex++;
                attachDiskIndexToLabel.put(diskIndex, disk.getLabel());

                CreateDtoUhuraVMDiskDTO vmDiskDTO = new CreateDtoUhuraVMDiskDTO();
                CreateDtoAcropolisVMDiskAddressDTO targetDiskAddress = new CreateDtoAcropolisVMDiskAddressDTO();
                targetDiskAddress.deviceIndex(diskIndex).deviceBus(CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.SCSI);

                // The current path on the side being served decides between cloning and creating.
                String nfsDiskPath = useSource ? disk.getSourceCurrent() : disk.getTargetCurrent();
                if (nfsDiskPath != null) {
                    //clone the disk from its current NDFS path and attach the clone
                    CreateDtoAcropolisVMDiskAddressDTO cloneDiskAddress = new CreateDtoAcropolisVMDiskAddressDTO();
                    cloneDiskAddress.setNdfsFilepath(nfsDiskPath);

                    CreateDtoUhuraVmDiskCloneDTO createDiskCloneDTO = new CreateDtoUhuraVmDiskCloneDTO();
                    createDiskCloneDTO.setDiskAddress(cloneDiskAddress);

                    vmDiskDTO.vmDiskClone(createDiskCloneDTO)
                            .diskAddress(targetDiskAddress);
                } else {
                    //no current path: create an empty disk of the same capacity
                    CreateDtoUhuraVmDiskCreateDTO createDiskDTO = new CreateDtoUhuraVmDiskCreateDTO();
                    createDiskDTO.setSize(disk.getCapacity());
                    createDiskDTO.setStorageContainerUuid(disk.getStorageContainerUuid());

                    vmDiskDTO.vmDiskCreate(createDiskDTO)
                            .diskAddress(targetDiskAddress);
                }

                vmDisks.add(vmDiskDTO);
            }

            // When every disk is skipped, nothing is sent and the finally clause still releases
            // the lock.
            if(vmDisks.isEmpty()) {
                return;
            }

            CreateDtoUhuraVMDiskAttachDTO attachRequest = new CreateDtoUhuraVMDiskAttachDTO();
            attachRequest.setUuid(transporter.getVmUuid());
            attachRequest.setVmDisks(vmDisks);
            service.attachVmDisk(transporter.getVmUuid(), attachRequest);

            // The VM's disk list is read again to learn the UUIDs of the new disks. Entries whose
            // index is not in the map belong to disks that were already attached and are skipped.
            List<GetDtoUhuraVmDiskInfoDTO> transporterVmDiskInfoList = service.getVm(transporter.getVmUuid(), true, false).getVmDiskInfo();
            for (GetDtoUhuraVmDiskInfoDTO targetDiskInfo : transporterVmDiskInfoList) {
                int attachedDiskIndex = targetDiskInfo.getDiskAddress().getDeviceIndex();
                String attachDiskUuid = targetDiskInfo.getDiskAddress().getVmdiskUuid();
                if (!attachDiskIndexToLabel.containsKey(attachedDiskIndex)) {
                    continue;
                }

                String sourceDiskLabel = attachDiskIndexToLabel.get(attachedDiskIndex);
                // The first disk state with the matching label is updated, and if none matches the
                // run fails with INTERNAL_ERROR.
                DiskState info = state.getCurrentDisksState().values().stream()
                        .filter(val -> sourceDiskLabel.equals(val.getLabel()))
                        .findFirst()
                        .orElseThrow(() -> new ActionException(ActionException.FailureReason.INTERNAL_ERROR));

                String iScsiAddress = resolveScsiAddress(attachedDiskIndex);
                // On the source side the creation report is also linked to the source VM and its
                // snapshot, while the target report carries no link.
                if (useSource) {
                    info.setSourceAttachDiskUuid(attachDiskUuid).setSourceCurrent(iScsiAddress);
                    ticket.getWatchdog().reportCreation(new ReportCreationRequest(Constants.TYPE.VM, transporter.getVmUuid(), Constants.TYPE.VDISK, attachDiskUuid, origin).linkTo(Constants.TYPE.VM, ticket.getSourceVm().getIdentifier(), Constants.TYPE.SNAPSHOT, state.getSourceSnapshotId()));
                } else {
                    info.setTargetAttachDiskUuid(attachDiskUuid).setTargetCurrent(iScsiAddress);
                    ticket.getWatchdog().reportCreation(new ReportCreationRequest(Constants.TYPE.VM, transporter.getVmUuid(), Constants.TYPE.VDISK, attachDiskUuid, origin));
                }
            }
        }
        finally {
            transporter.getLock().unlock();
        }
    }

    /**
     * Returns the highest device index found on the VM, or 0 when its disk list is null or empty,
     * in which case the first new disk gets index 1.
     */
    private int getCurrentVmDiskIndex(String vmUuid, NutanixService service) throws ActionException {
        int diskIndex = 0;

        GetDtoUhuraVmConfigDTO vmDto = service.getVm(vmUuid, true, false);
        List<GetDtoUhuraVmDiskInfoDTO> diskInfoDtoList = vmDto.getVmDiskInfo();
        if (diskInfoDtoList != null && diskInfoDtoList.size() > 0) {
            for (GetDtoUhuraVmDiskInfoDTO diskInfoDTO : diskInfoDtoList) {
                if (diskInfoDTO.getDiskAddress().getDeviceIndex() > diskIndex) {
                    diskIndex = diskInfoDTO.getDiskAddress().getDeviceIndex();
                }
            }
        }

        return diskIndex;
    }

    /**
     * Index 3, for example, gives scsi:[2:0:3:0], which doExecute stores as the disk's current
     * path on the side being served.
     */
    private String resolveScsiAddress(Integer disksIndex) {
        //SCSI address format: scsi:[2:0:{device index}:0]
        return "scsi:[2:0:" + disksIndex + ":0]";
    }

    private void doCleanup(NutanixJobTicket ticket, com.ralvidex.nbr.controller.nutanix.state.ExecutionState state) throws ActionException {
        boolean useSource = this.origin.getRole().equals(RoleHint.source().getRole());

        try {
            // Detaches unless the source is a tape repository and this is not its last recovery
            // point, so tape recoveries keep their disks attached until the final point.
            if (!ticket.isSourceTapeRepository() || (ticket.isSourceTapeRepository() && ticket.isLastRecoveryPoint())) {
                DetachDisksAction.doDetach(useSource, ticket, state);
            }
        } catch(ActionException e) {
            PluginInfoService.getService().error(PluginInfoService.Component.NUTANIX, e);
            ticket.getEvent().create(NotificationService.ID.error167, e, new Hint[]{origin}).post();
        }
    }

    /**
     * Commit and cleanup run the same detach step.
     */
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((NutanixJobTicket) ticket, (com.ralvidex.nbr.controller.nutanix.state.ExecutionState) state);
    }

    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((NutanixJobTicket) ticket, (com.ralvidex.nbr.controller.nutanix.state.ExecutionState) state);
    }
}
