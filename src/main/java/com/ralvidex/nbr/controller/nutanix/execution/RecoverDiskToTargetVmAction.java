/*
 * Attaches disks to the recovered VM on the target cluster by cloning each disk's target attach
 * disk, all in one request. doExecute builds one disk entry per usable DiskState and places each
 * clone at the device index and bus derived from the disk label. execute adds an error15
 * notification with a source role hint to TIMEOUT and CONNECTION failures and rethrows every
 * NutanixActionException; other ActionExceptions pass through untouched.
 */
package com.ralvidex.nbr.controller.nutanix.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nutanix.job.NutanixJobTicket;
import com.ralvidex.nbr.controller.nutanix.state.DiskState;
import com.ralvidex.nbr.controller.nutanix.state.RecoveryState;
import com.ralvidex.nbr.controller.nutanix.utils.NutanixService;
import com.ralvidex.nbr.controller.nutanix.utils.Pair;
import com.ralvidex.nbr.controller.nutanix.utils.Vm;
import com.ralvidex.nbr.controller.state.ExecutionState;

import io.swagger.client.model.CreateDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskAttachDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDTO;
import io.swagger.client.model.CreateDtoUhuraVmDiskCloneDTO;

import java.util.ArrayList;
import java.util.List;

public class RecoverDiskToTargetVmAction extends ActionBase {

    public RecoverDiskToTargetVmAction() {
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((NutanixJobTicket) ticket, (RecoveryState) state);
        } catch (NutanixActionException ex) {
            switch (ex.getNutanixReason()) {
                case TIMEOUT:
                case CONNECTION:
                    // The event is attached to the exception before it is rethrown; other reasons
                    // are rethrown with no event.
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.source()));
                    break;
            }
            throw ex;
        }
    }

    private static void doExecute(NutanixJobTicket ticket, RecoveryState state) throws ActionException {
        NutanixService service = ticket.getNutanixTarget();
        String recoveredVmUuid = state.getRecoveredVm();

        List<CreateDtoUhuraVMDiskDTO> attachDisks = new ArrayList<>();
        for (DiskState disk : state.getCurrentDisksState().values()) {
            // Disks marked to skip, or with no target attach disk UUID, get no entry.
            if (disk.shouldSkip() || disk.getTargetAttachDiskUuid() == null) {
                continue;
            }

            // The pair's first element becomes the device index, and its second is resolved to the
            // bus type.
            Pair<Integer, String> diskInfo = Vm.resolveDiskInfo(disk.getLabel());
            int diskIndex = diskInfo.getOne();
            CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum deviceBus = Vm.resolveDeviceBusType(diskInfo.getTwo());

            // The clone source is given only by the disk UUID, with no index or bus.
            CreateDtoAcropolisVMDiskAddressDTO attachDiskAddress = new CreateDtoAcropolisVMDiskAddressDTO();
            attachDiskAddress.vmdiskUuid(disk.getTargetAttachDiskUuid());
            CreateDtoUhuraVmDiskCloneDTO vmDiskClone = new CreateDtoUhuraVmDiskCloneDTO();
            vmDiskClone.diskAddress(attachDiskAddress);

            // The placement on the recovered VM carries only index and bus.
            CreateDtoAcropolisVMDiskAddressDTO targetDiskAddress = new CreateDtoAcropolisVMDiskAddressDTO();
            targetDiskAddress.deviceIndex(diskIndex).deviceBus(deviceBus);

            CreateDtoUhuraVMDiskDTO attachDisk = new CreateDtoUhuraVMDiskDTO();
            attachDisk.vmDiskClone(vmDiskClone).diskAddress(targetDiskAddress);

            attachDisks.add(attachDisk);
        }

        // With no eligible disks, no attach request is sent at all.
        if (attachDisks.isEmpty()) {
            return;
        }

        CreateDtoUhuraVMDiskAttachDTO request = new CreateDtoUhuraVMDiskAttachDTO().vmDisks(attachDisks);
        // All entries go in this one call rather than one call per disk.
        service.attachVmDisk(recoveredVmUuid, request);
    }
}
