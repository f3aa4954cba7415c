/*
 * Reapplies saved VM settings to the recovered VM on the target cluster, and installs guest tools
 * when a guest-tool config was saved. Boot, machine type, VM features and affinity entries from
 * the recovery state go into one update, which also keeps the VM's current description. The
 * guest-tool step then makes sure an empty CD-ROM exists, mounts the tools and installs them.
 * execute casts the ticket and state and adds an error15 notification to TIMEOUT and CONNECTION
 * failures before rethrowing.
 */
package com.ralvidex.nbr.controller.nutanix.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nutanix.job.NutanixJobTicket;
import com.ralvidex.nbr.controller.nutanix.state.RecoveryState;
import com.ralvidex.nbr.controller.nutanix.utils.NutanixService;
import com.ralvidex.nbr.controller.nutanix.utils.Vm;
import com.ralvidex.nbr.controller.state.ExecutionState;

import io.swagger.client.model.AffinityConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;
import io.swagger.client.model.ManageGuestToolConfigDTO;
import io.swagger.client.model.UpdateDtoAcropolisBootConfigDTO;
import io.swagger.client.model.UpdateDtoUhuraVmConfigDTO;

import java.util.Map;

public class RecoverVmConfigAction extends ActionBase {

    public RecoverVmConfigAction() {
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((NutanixJobTicket) ticket, (RecoveryState) state);
        } catch (NutanixActionException ex) {
            // On TIMEOUT or CONNECTION the notification is attached and the exception is then
            // rethrown. Any other Nutanix reason is rethrown.
            switch (ex.getNutanixReason()) {
                case TIMEOUT:
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.source()));
                    throw ex;
                default:
                    throw ex;
            }
        }
    }

    private static void doExecute(NutanixJobTicket ticket, RecoveryState state) throws ActionException {
        Map<RecoveryState.RecoverConfigTypeEnum, Object> recoverConfigs = state.getRecoverConfigs();
        // A null or empty config map means there is nothing to recover, and no API call is made.
        if (recoverConfigs == null || recoverConfigs.size() <= 0) {
            return;
        }

        NutanixService service = ticket.getNutanixTarget();
        String recoveredVmUuid = state.getRecoveredVm();
        // When GUEST_TOOL is the only entry, the VM update and its description lookup are skipped;
        // with both BOOT and GUEST_TOOL, both steps run.
        boolean onlyUpdateGuestTool = recoverConfigs.containsKey(RecoveryState.RecoverConfigTypeEnum.GUEST_TOOL) && recoverConfigs.size() == 1;
        if (!onlyUpdateGuestTool) {
            UpdateDtoUhuraVmConfigDTO updateVm = new UpdateDtoUhuraVmConfigDTO().uuid(recoveredVmUuid);
            for (Map.Entry<RecoveryState.RecoverConfigTypeEnum, Object> entry : recoverConfigs.entrySet()) {
                RecoveryState.RecoverConfigTypeEnum type = entry.getKey();
                // Keys without a case here, GUEST_TOOL among them, add nothing to the update. Each
                // value is cast to the type its setter takes, so a value of another type throws
                // ClassCastException.
                switch (type) {
                    case BOOT: {
                        updateVm.setBoot((UpdateDtoAcropolisBootConfigDTO) recoverConfigs.get(RecoveryState.RecoverConfigTypeEnum.BOOT));
                        break;
                    }
                    case MACHINE_TYPE: {
                        updateVm.setMachineType((String) recoverConfigs.get(RecoveryState.RecoverConfigTypeEnum.MACHINE_TYPE));
                        break;
                    }
                    case VM_FEATURES: {
                        updateVm.setVmFeatures((Map<String, Boolean>) recoverConfigs.get(RecoveryState.RecoverConfigTypeEnum.VM_FEATURES));
                        break;
                    }
                    case AFFINITY: {
                        updateVm.setAffinity((AffinityConfigDTO) recoverConfigs.get(RecoveryState.RecoverConfigTypeEnum.AFFINITY));
                        break;
                    }
                }
            }
            // The current description is copied onto the update so it carries the existing text;
            // if getVm returns null, the description stays unset.
            GetDtoUhuraVmConfigDTO currentTargetVm = service.getVm(recoveredVmUuid);
            if (currentTargetVm != null) {
                updateVm.setDescription(currentTargetVm.getDescription());
            }
            Vm.updateVm(updateVm, service);
        }

        if (recoverConfigs.containsKey(RecoveryState.RecoverConfigTypeEnum.GUEST_TOOL)) {
            // Any exception in this block, including the mount failure thrown below, surfaces as
            // GUEST_TOOLS_INSTALL_FAILED with no cause attached, so it never reaches execute as
            // TIMEOUT or CONNECTION.
            try {
                // An empty CD-ROM is attached only when the VM has none, and before the tools are
                // mounted.
                if (!hasEmptyCdRomDisk(service, recoveredVmUuid)) {
                    service.attachEmptyDisk(recoveredVmUuid);
                }
                boolean mountResult = service.mountGuestTool(recoveredVmUuid);
                if(!mountResult) {
                    throw new NutanixActionException(NutanixActionException.NutanixFailureReason.GUEST_TOOLS_MOUNT_FAILED);
                }
                ManageGuestToolConfigDTO guestToolConfigDTO = (ManageGuestToolConfigDTO) recoverConfigs.get(RecoveryState.RecoverConfigTypeEnum.GUEST_TOOL);
                // The VM id is written onto the config object held in the state map before it is
                // sent.
                guestToolConfigDTO.setVmId(recoveredVmUuid);
                service.installGuestTool(recoveredVmUuid, guestToolConfigDTO);
            } catch (Exception ex) {
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.GUEST_TOOLS_INSTALL_FAILED);
            }
        }
    }

    /**
     * Returns true on the first disk that is both a CD-ROM and empty. Any failure while reading
     * the VM, such as a failed lookup, returns false, which makes doExecute attach an empty disk.
     */
    private static boolean hasEmptyCdRomDisk(NutanixService service, String vmUuid){
        try {
            GetDtoUhuraVmConfigDTO vm = service.getVm(vmUuid, true, false);
            for (GetDtoUhuraVmDiskInfoDTO diskInfoDTO : vm.getVmDiskInfo()) {
                if(diskInfoDTO.isIsCdrom() && diskInfoDTO.isIsEmpty()) {
                    return true;
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }
}
