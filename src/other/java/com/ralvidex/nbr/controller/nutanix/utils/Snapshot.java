/*
 * Wraps NutanixService v3 snapshot calls for a VM. create builds a snapshot intent under a
 * metadata UUID chosen by the caller, delete forwards a snapshot id, and isQuiesced reads the
 * consistency type back from a create response. When quiescing is requested for a powered-on VM,
 * create checks the guest tools before it calls the service.
 */
package com.ralvidex.nbr.controller.nutanix.utils;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.NutanixGuestToolsStatus;
import io.swagger.client.model.SnapshotResources;
import io.swagger.client.model.VmIntentResponse;
import io.swagger.client.model.VmSnapshot;
import io.swagger.client.model.VmSnapshotIntentInput;
import io.swagger.client.model.VmSnapshotIntentResponse;
import io.swagger.client.model.VmSnapshotMetadata;

import java.util.List;

public class Snapshot
{
    public static VmSnapshotIntentResponse create(GetDtoUhuraVmConfigDTO vm, String snapshotUuid,
                                                  NutanixService service,
                                                  boolean doQuiescing)
            throws ActionException
    {
        VmSnapshotIntentInput vmSnapshotIntentInput = new VmSnapshotIntentInput();
        //Check if ngt is available and enabled
        if(doQuiescing &&
                vm.getPowerState().equals(GetDtoUhuraVmConfigDTO.PowerStateEnum.ON)) {
            // Guest tools are checked only when quiescing is requested and the VM is powered on; a
            // powered-off VM skips the check and still gets an application-consistent request
            // below.
            VmIntentResponse vmIntentResponse = service.getVmV3(vm.getUuid());
            if(vmIntentResponse.getStatus().getResources().getGuestTools() == null) {
                // A VM with no guest tools object fails with NGT_NOT_ENABLED before any snapshot
                // request is sent.
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.NGT_NOT_ENABLED);
            }
            List<NutanixGuestToolsStatus.EnabledCapabilityListEnum> listEnumList =
                    vmIntentResponse.getStatus().getResources().getGuestTools().getNutanixGuestTools().getEnabledCapabilityList();
            // Tools with no capability list, or with a list that lacks VSS_SNAPSHOT, fail with
            // NGT_NO_VSS_SNAPSHOT.
            if(listEnumList == null ||
                    !listEnumList.contains(NutanixGuestToolsStatus.EnabledCapabilityListEnum.VSS_SNAPSHOT)) {
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.NGT_NO_VSS_SNAPSHOT);
            }
        }

        // doQuiescing alone picks the type: application-consistent when true, crash-consistent
        // otherwise; the snapshot targets the VM through its UUID.
        VmSnapshot snapshotSpec = new VmSnapshot();
        snapshotSpec
                .snapshotType(doQuiescing
                        ? VmSnapshot.SnapshotTypeEnum.APPLICATION_CONSISTENT
                        : VmSnapshot.SnapshotTypeEnum.CRASH_CONSISTENT)
                .resources(new SnapshotResources()
                .entityUuid(vm.getUuid()));

        VmSnapshotMetadata vmSnapshotMetadata = new VmSnapshotMetadata();
        // The caller's snapshotUuid is sent as the new snapshot's metadata UUID.
        vmSnapshotMetadata.setUuid(snapshotUuid);

        vmSnapshotIntentInput.spec(snapshotSpec)
                .metadata(vmSnapshotMetadata);
        return service.createSnapshotV3(vmSnapshotIntentInput);
    }

    public static void delete(String snapshotId, NutanixService service)
            throws ActionException
    {
        service.deleteSnapshotV3(snapshotId);
    }

    /**
     * Reads the type from the response's spec rather than from the caller's doQuiescing flag.
     */
    public static boolean isQuiesced(VmSnapshotIntentResponse vmSnapshotIntentResponse)
    {
        return vmSnapshotIntentResponse.getSpec()
                .getSnapshotType() == VmSnapshot.SnapshotTypeEnum.APPLICATION_CONSISTENT;
    }

}
