/*
 * Attaches a job's disks to the transporter VM on the source or target side, chosen by the origin
 * role. It then records each attached disk's UUID and SCSI address in the disk state and reports
 * the new disk to the watchdog. The whole run happens under the transporter's lock. It reads the
 * highest device index in use and gives the next indexes to the disks in label order. Each disk is
 * cloned from its NDFS path when one exists, or created empty with the same capacity. All disks go
 * in one attach request, and the VM is re-read to match the new disks back by index. execute adds
 * a notification event to some failures before rethrowing them. commit and cleanup both detach
 * through DetachDisksAction, posting an error event rather than throwing.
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
import com.ralvidex.nbr.controller.nutanix.utils.NutanixService;
import com.ralvidex.nbr.controller.state.DiskState;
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

public class AttachDisksAction extends ActionBase {
    /**
     * Its role selects source or target; it is also passed as the hint on every event created
     * here.
     */
    private RoleHint origin;

    public AttachDisksAction(RoleHint origin) {
        this.origin = origin;
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            // For tape backup recovery jobs, disks are attached only on the first run; any other
            // job attaches them on every execute.
            if (ticket.getJob() instanceof TapeBackupRecoveryJob) {
                if (state.isFirstRun()) {
                    doExecute((NutanixJobTicket) ticket, (com.ralvidex.nbr.controller.nutanix.state.ExecutionState) state);
                }
            } else
                doExecute((NutanixJobTicket) ticket, (com.ralvidex.nbr.controller.nutanix.state.ExecutionState) state);
        } catch (NutanixActionException ex) {
            // Only timeout and connection failures get an event (error15); other Nutanix reasons
            // are rethrown without one.
            switch (ex.getNutanixReason()) {
                case TIMEOUT:
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, new Hint[]{origin}));
                    break;
                default:        // ignore
                    break;
            }

            throw ex;
        }catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            switch (ex.getReason()) {
                case TRANSPORTER_CONNECTION:
                    // A lost transporter connection gets novpn2 when the ticket has a
                    // direct-connect transporter, and error13 otherwise.
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, new Hint[]{origin}));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, new Hint[]{origin}));
                    }
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, new Hint[]{origin}));
                    break;
                default:        // just ignore
                    break;
            }

            throw ex;       // re throw
        }
    }

    private void doExecute(NutanixJobTicket ticket, com.ralvidex.nbr.controller.nutanix.state.ExecutionState state) throws ActionException {
        // Compared by role value, not by hint identity.
        boolean useSource = this.origin.getRole().equals(RoleHint.source().getRole());
        NutanixService service;
        NutanixTransporterHostInfo transporter;

        if (useSource) {
            service = ticket.getNutanixSource();
            transporter = ticket.getSourceNutanixTransporter();
        } else {
            service = ticket.getNutanixTarget();
            transporter = ticket.getTargetNutanixTransporter();
        }

        try {
            // Taken outside the try below, so a failed lock is turned into TRANSPORTER_LOCK
            // without ever reaching the unlock in finally.
            transporter.getLock().lock();
        } catch (LockException ex) {
            throw new NutanixActionException(NutanixActionException.NutanixFailureReason.TRANSPORTER_LOCK, ex);
        }

        List<CreateDtoUhuraVMDiskDTO> vmDisks = new ArrayList<>();
        int totalDisk = state.getCurrentDisksState().values().size();
        // Maps each device index assigned here to its disk label; the re-read VM disks are matched
        // back through it.
        HashMap<Integer, String> attachDiskIndexToLabel = new HashMap<>(totalDisk);

        try {
            // highest device index among the already attached disks
            int diskIndex = getCurrentVmDiskIndex(transporter.getVmUuid(), service);
            List<DiskState> currentDisks = state.getSortedbyLabelCurrentDisksState();
            for (DiskState currentDisk: currentDisks) {
                com.ralvidex.nbr.controller.nutanix.state.DiskState disk = (com.ralvidex.nbr.controller.nutanix.state.DiskState) currentDisk;
                // Skipped disks use no device index, so the indexes stay contiguous.
                if (disk.shouldSkip())
                    continue;

                diskIndex++;
                attachDiskIndexToLabel.put(diskIndex, disk.getLabel());

                CreateDtoUhuraVMDiskDTO vmDiskDTO = new CreateDtoUhuraVMDiskDTO();
                CreateDtoAcropolisVMDiskAddressDTO targetDiskAddress = new CreateDtoAcropolisVMDiskAddressDTO();

                targetDiskAddress
                    .deviceIndex(diskIndex)
                    .deviceBus(CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.SCSI);

                // Takes the current path for the chosen side; null means there is nothing to
                // clone.
                String nfsDiskPath = useSource ? disk.getSourceCurrent() : disk.getTargetCurrent();
                if (nfsDiskPath != null) {
                    // clone the disk from its NDFS path
                    CreateDtoAcropolisVMDiskAddressDTO cloneDiskAddress = new CreateDtoAcropolisVMDiskAddressDTO();
                    cloneDiskAddress.setNdfsFilepath(nfsDiskPath);
                    CreateDtoUhuraVmDiskCloneDTO createDiskCloneDTO = new CreateDtoUhuraVmDiskCloneDTO();
                    createDiskCloneDTO.setDiskAddress(cloneDiskAddress);

                    vmDiskDTO
                        .vmDiskClone(createDiskCloneDTO)
                        .diskAddress(targetDiskAddress);
                } else {
                    // no disk to clone, create a new one with the same capacity
                    CreateDtoUhuraVmDiskCreateDTO createDiskDTO = new CreateDtoUhuraVmDiskCreateDTO();
                    createDiskDTO.setSize(disk.getCapacity());
                    createDiskDTO.setStorageContainerUuid(disk.getStorageContainerUuid());
                    vmDiskDTO
                        .vmDiskCreate(createDiskDTO)
                        .diskAddress(targetDiskAddress);
                }

                vmDisks.add(vmDiskDTO);
            }
            // With nothing to attach, no request is sent; the finally block still releases the
            // lock.
            if (vmDisks.isEmpty()) {
                return;
            }

            CreateDtoUhuraVMDiskAttachDTO attachRequest = new CreateDtoUhuraVMDiskAttachDTO();
            attachRequest.setUuid(transporter.getVmUuid());
            attachRequest.setVmDisks(vmDisks);
            service.attachVmDisk(transporter.getVmUuid(), attachRequest);

            // get newly attached disks
            List<GetDtoUhuraVmDiskInfoDTO> transporterVmDiskInfoList = service
                .getVm(transporter.getVmUuid(), true, false).getVmDiskInfo();

            // Disks already on the VM before the attach have indexes not in the map and are
            // ignored.
            for (GetDtoUhuraVmDiskInfoDTO targetDiskInfo : transporterVmDiskInfoList) {
                int attachedDiskIndex = targetDiskInfo.getDiskAddress().getDeviceIndex();
                String attachDiskUuid = targetDiskInfo.getDiskAddress().getVmdiskUuid();

                if (!attachDiskIndexToLabel.containsKey(attachedDiskIndex)) {
                    continue;
                }

                String sourceDiskLabel = attachDiskIndexToLabel.get(attachedDiskIndex);
                // Takes the first disk state whose label matches; if none matches, the action
                // fails with INTERNAL_ERROR.
                com.ralvidex.nbr.controller.nutanix.state.DiskState info = (com.ralvidex.nbr.controller.nutanix.state.DiskState) state.getCurrentDisksState().values().stream()
                    .filter(val -> sourceDiskLabel.equals(val.getLabel()))
                    .findFirst()
                    .orElseThrow(() -> new ActionException(ActionException.FailureReason.INTERNAL_ERROR));

                // todo: handle only scsi bus to attach disk here, need to handle another bus?
                String iScsiAddress = resolveScsiAddress(attachedDiskIndex);
                if (useSource) {
                    info
                        .setSourceAttachDiskUuid(attachDiskUuid)
                        .setSourceCurrent(iScsiAddress);

                    // Source-side disks are also linked to the source VM and its snapshot;
                    // target-side disks at 570 are reported without that link.
                    ticket.getWatchdog().reportCreation(
                        new ReportCreationRequest(
                            Constants.TYPE.VM,
                            transporter.getVmUuid(),
                            Constants.TYPE.VDISK,
                            attachDiskUuid,
                            origin
                        )
                        .linkTo(Constants.TYPE.VM, ticket.getSourceVm().getIdentifier(), Constants.TYPE.SNAPSHOT, state.getSourceSnapshotId())
                    );
                } else {
                    info
                        .setTargetAttachDiskUuid(attachDiskUuid)
                        .setTargetCurrent(iScsiAddress);

                    ticket.getWatchdog().reportCreation(new ReportCreationRequest(
                        Constants.TYPE.VM,
                        transporter.getVmUuid(),
                        Constants.TYPE.VDISK,
                        attachDiskUuid,
                        origin
                    ));
                }
            }
        } finally {
            transporter.getLock().unlock();
        }
    }

    /**
     * Returns 0 when the VM has no disks, the same as when the highest index is 0, so the first
     * new disk gets index 1 in both cases.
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

    private String resolveScsiAddress(Integer disksIndex) {
        return "scsi:[2:0:"+disksIndex+":0]";
    }

    /**
     * Detaches unless the source is a tape repository that is not yet at its last recovery point.
     * A detach failure is logged and posted as error167 and is not rethrown, so commit and cleanup
     * do not fail because of it.
     */
    private void doCleanup(NutanixJobTicket ticket, com.ralvidex.nbr.controller.nutanix.state.ExecutionState state) throws ActionException {
        boolean useSource = origin.getRole().equals(RoleHint.source().getRole());

        try {
            if (!ticket.isSourceTapeRepository() || (ticket.isSourceTapeRepository() && ticket.isLastRecoveryPoint()))
                DetachDisksAction.doDetach(useSource, ticket, state);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.NUTANIX, ex);
            ticket.getEvent()
                .create(NotificationService.ID.error167, ex, new Hint[]{origin})
                .post();
        }
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((NutanixJobTicket) ticket, (com.ralvidex.nbr.controller.nutanix.state.ExecutionState) state);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((NutanixJobTicket) ticket, (com.ralvidex.nbr.controller.nutanix.state.ExecutionState) state);
    }
}
