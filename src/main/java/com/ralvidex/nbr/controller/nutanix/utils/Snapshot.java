/*
 * Builds a VM snapshot request, submits it through NutanixService, and reads back whether a
 * created snapshot was quiesced. When quiescing a powered-on VM, create first fetches guest-tool
 * status from the service and throws before any snapshot call if that status falls short. It then
 * sets the snapshot type, the VM uuid as the entity and the caller's uuid as metadata, and calls
 * createSnapshotV3.
 */
package com.ralvidex.nbr.controller.nutanix.utils;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.ManageGuestToolConfigDTO;
import io.swagger.client.model.SnapshotResources;
import io.swagger.client.model.VmSnapshot;
import io.swagger.client.model.VmSnapshotIntentInput;
import io.swagger.client.model.VmSnapshotIntentResponse;
import io.swagger.client.model.VmSnapshotMetadata;

public class Snapshot {

    public static VmSnapshotIntentResponse create(GetDtoUhuraVmConfigDTO vm, String snapshotUuid, NutanixService service,
                                                  boolean doQuiescing) throws ActionException {
        VmSnapshotIntentInput vmSnapshotIntentInput = new VmSnapshotIntentInput();

        // Guest tools are checked in order: enabled, then communication link active, then the
        // vss_snapshot application flag, and each failure has its own reason. A null flag counts
        // as false. A powered-off VM skips these checks, but it is still requested as application
        // consistent when doQuiescing is set.
        if (doQuiescing && vm.getPowerState().equals(GetDtoUhuraVmConfigDTO.PowerStateEnum.ON)) {
            ManageGuestToolConfigDTO guestToolConfigDTO = service.getGuestToolInfo(vm.getUuid());
            if (guestToolConfigDTO == null || !Boolean.TRUE.equals(guestToolConfigDTO.getEnabled())) {
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.NGT_NOT_ENABLED);
            }
            if (!Boolean.TRUE.equals(guestToolConfigDTO.getCommunicationLinkActive())) {
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.NGT_NOT_ACTIVE);
            }
            if(guestToolConfigDTO.getApplications() == null || !Boolean.TRUE.equals(guestToolConfigDTO.getApplications().get("vss_snapshot"))) {
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.NGT_NO_VSS_SNAPSHOT);
            }
        }

        VmSnapshot snapshotSpec = new VmSnapshot();
        snapshotSpec
            .snapshotType(doQuiescing
                ? VmSnapshot.SnapshotTypeEnum.APPLICATION_CONSISTENT
                : VmSnapshot.SnapshotTypeEnum.CRASH_CONSISTENT)
            .resources(new SnapshotResources().entityUuid(vm.getUuid()));

        VmSnapshotMetadata vmSnapshotMetadata = new VmSnapshotMetadata();
        vmSnapshotMetadata.setUuid(snapshotUuid);

        vmSnapshotIntentInput
            .spec(snapshotSpec)
            .metadata(vmSnapshotMetadata);

        return service.createSnapshotV3(vmSnapshotIntentInput);
    }

    public static void delete(String snapshotId, NutanixService service) throws ActionException {
        service.deleteSnapshotV3(snapshotId);
    }

    /**
     * True only for APPLICATION_CONSISTENT, the type create picks when doQuiescing is set; the
     * response must carry a spec.
     */
    public static boolean isQuiesced(VmSnapshotIntentResponse vmSnapshotIntentResponse) {
        return vmSnapshotIntentResponse.getSpec().getSnapshotType()
            == VmSnapshot.SnapshotTypeEnum.APPLICATION_CONSISTENT;
    }

}
