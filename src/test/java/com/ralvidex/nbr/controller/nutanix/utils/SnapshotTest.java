package com.ralvidex.nbr.controller.nutanix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException.NutanixFailureReason;

import io.swagger.client.Inventory;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.ManageGuestToolConfigDTO;

import java.util.ArrayList;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SnapshotTest {

    private static final int PORT = 19340;

    private final Inventory.Cluster cluster = Inventory.cluster("127.0.0.1", PORT);

    private NutanixService service(String password) {
        NutanixHypervisorHostInfo host = new NutanixHypervisorHostInfo();
        host.setHost("127.0.0.1");
        host.setPort(PORT);
        host.setUsername("admin");
        host.setPassword(password);
        return new NutanixService(host);
    }

    private GetDtoUhuraVmConfigDTO vm(String uuid, GetDtoUhuraVmConfigDTO.PowerStateEnum power, Boolean enabled, Boolean active,
            Map<String, Boolean> applications) {
        GetDtoUhuraVmConfigDTO vm = new GetDtoUhuraVmConfigDTO();
        vm.setUuid(uuid);
        vm.setPowerState(power);
        vm.setVmDiskInfo(new ArrayList<>());
        cluster.addVm(vm);
        if (null != enabled) {
            ManageGuestToolConfigDTO tools = new ManageGuestToolConfigDTO();
            tools.setEnabled(enabled);
            tools.setCommunicationLinkActive(active);
            tools.setApplications(applications);
            cluster.setGuestTools(uuid, tools);
        }
        return vm;
    }

    private static NutanixFailureReason quiescingFailure(GetDtoUhuraVmConfigDTO vm, NutanixService service) {
        return assertThrows(NutanixActionException.class, () -> Snapshot.create(vm, "snap-" + vm.getUuid(), service, true)).getNutanixReason();
    }

    @Test
    void quiescedSnapshotsNeedWorkingGuestTools() throws ActionException {
        cluster.setCredentials("admin", "secret");
        NutanixService service = service("secret");
        GetDtoUhuraVmConfigDTO.PowerStateEnum on = GetDtoUhuraVmConfigDTO.PowerStateEnum.ON;

        assertEquals(NutanixFailureReason.NGT_NOT_ENABLED, quiescingFailure(vm("no-tools", on, null, null, null), service));
        assertEquals(NutanixFailureReason.NGT_NOT_ACTIVE, quiescingFailure(vm("inactive", on, true, false, Map.of("vss_snapshot", true)), service));
        assertEquals(NutanixFailureReason.NGT_NO_VSS_SNAPSHOT, quiescingFailure(vm("no-vss", on, true, true, Map.of("file_level_restore", true)), service));
        assertTrue(cluster.snapshots.isEmpty(), "no snapshot is taken when the tools cannot quiesce");

        assertTrue(Snapshot.isQuiesced(Snapshot.create(vm("ready", on, true, true, Map.of("vss_snapshot", true)), "snap-ready", service, true)));
        assertFalse(Snapshot.isQuiesced(Snapshot.create(vm("plain", on, null, null, null), "snap-plain", service, false)));
        // a powered-off VM is not asked about its tools
        GetDtoUhuraVmConfigDTO off = vm("off", GetDtoUhuraVmConfigDTO.PowerStateEnum.OFF, null, null, null);
        assertEquals("snap-off", Snapshot.create(off, "snap-off", service, true).getMetadata().getUuid());

        Snapshot.delete("snap-plain", service);
        assertFalse(cluster.snapshots.containsKey("snap-plain"));
        assertEquals(NutanixFailureReason.GENERIC,
                assertThrows(NutanixActionException.class, () -> Snapshot.delete("snap-plain", service)).getNutanixReason());
        assertEquals(NutanixFailureReason.UNAUTHORIZED,
                assertThrows(NutanixActionException.class, () -> Snapshot.delete("snap-ready", service("wrong"))).getNutanixReason());
    }
}
