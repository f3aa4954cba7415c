package com.ralvidex.nbr.controller.vme.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.company.product.libs.vme.model.DataStoreDto;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.NetworkDto;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.service.VmeInventory;
import com.company.product.libs.vme.service.VmeService;
import com.google.gson.Gson;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler.DiskHint;
import com.ralvidex.nbr.controller.vme.backup.remote.protocol.VmeBackup;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The configuration of a VME VM as a backup stores it (JSON) and as a recovery creates the VM from it. */
class VmTest {

    private static final Gson GSON = new Gson();

    @Test
    void configurationIsStoredAsJsonAndTheRecoveredVmIsCreatedFromTheSelectedPart() throws Exception {
        String name = "web-" + UUID.randomUUID();
        InstanceDto instance = GSON.fromJson("{id: 9001, name: '" + name + "', layoutId: 3, osTypeId: 4,"
                + " volumes: [{id: 9101, name: 'root', deviceName: 'vda', rootVolume: true, maxStorage: 1024, datastore: {id: 9111}},"
                + "           {id: 9102, name: 'data', deviceName: 'vdb', rootVolume: false, maxStorage: 2048, datastore: {id: 9111}}],"
                + " containerDetails: [{server: {id: 9201, name: 'web', placementStrategy: 'auto', serverOsId: 5,"
                + "   interfaces: [{name: 'eth0', macAddress: '52:54:00:aa:bb:cc', ipMode: 'DHCP', ipAddress: '10.0.0.9', network: {id: 9121}}]}}]}",
                InstanceDto.class);

        String json = VmeBackup.Vm.parseFrom(Vm.backup(instance, null)).getConfig().getJsonData();

        Map<?, ?> config = GSON.fromJson(json, Map.class);
        assertEquals(name, config.get("name"));
        assertEquals(5.0, config.get("osTypeId"), "the OS type of the server wins over the instance's");
        assertEquals("auto", config.get("placementStrategy"));
        assertEquals(List.of("9101", "9102"), ((List<?>) config.get("disks")).stream().map(d -> ((Map<?, ?>) d).get("id")).toList());
        Map<?, ?> nic = (Map<?, ?>) ((List<?>) config.get("nics")).get(0);
        assertEquals("52:54:00:aa:bb:cc", nic.get("mac"));
        assertFalse(nic.containsKey("ipAddress"), "a DHCP lease is not carried");

        String host = "vme-" + UUID.randomUUID() + ".test";
        VmeInventory.addManager(host);
        VmeInventory.addDatastore(GSON.fromJson("{id: 9112, name: 'ds2', zoneId: 1, externalPath: '/mnt/ds2'}", DataStoreDto.class));
        VmeInventory.addNetwork(GSON.fromJson("{id: 9122, name: 'lan2', dhcpServer: true}", NetworkDto.class));
        RecoveryDiskSelection.Selection selection = RecoveryDiskSelection.select(List.of(
                Map.entry("9101", new DiskHint("root", "vda", 1024L, 512)),
                Map.entry("9102", new DiskHint("data", "vdb", 2048L, 512))), Map.of("vdb", "9112"));
        Vm.RecoveryTarget target = new Vm.RecoveryTarget().setName(name + "-restored").setZoneId(1L).setDiskSelection(selection)
                .setNetworksByNicMac(Map.of("52:54:00:aa:bb:cc", "9122"));

        try (VmeService service = new VmeService(host, 443, "admin", "secret", null)) {
            InstanceDto created = service.getInstance(Vm.createVm(service, json, target));

            assertEquals(List.of("data"), Vm.serverVolumes(created).stream().map(v -> v.getName()).toList());
            assertEquals(9112L, Vm.serverVolumes(created).get(0).getDatastore().getId());
            ServerDto server = Vm.backingServer(created);
            assertEquals(9122L, server.getInterfaces().get(0).getNetwork().getId());
            assertEquals("52:54:00:aa:bb:cc", server.getInterfaces().get(0).getMacAddress());
            service.deleteInstance(created.getId());
        }
    }
}
