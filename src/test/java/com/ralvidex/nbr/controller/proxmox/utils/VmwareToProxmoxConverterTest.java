package com.ralvidex.nbr.controller.proxmox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvidex.nbr.controller.proxmox.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VmwareToProxmoxConverterTest {

    private static VmwareBackup.Vm vm(String guestId, String guestInfo, String firmware, int cpus, int coresPerSocket) {
        VmwareBackup.Vm.Builder vm = VmwareBackup.Vm.newBuilder().setConfig(VmwareBackup.Vm.Config.newBuilder()
                .setName("_web server 1!").setGuestId(guestId).setFirmware(firmware).setNumCpus(cpus)
                .setNumCoresPerSocket(coresPerSocket).setMemoryMb(2048)
                .setBootOptions(VmwareBackup.Vm.Config.BootOptions.newBuilder().setEfiSecureBootEnabled(true)));
        if (null != guestInfo) {
            vm.addExtraOption(VmwareBackup.Vm.ExtraOption.newBuilder().setName("guestInfo.detailed.data").setValue(guestInfo));
        }
        return vm.build();
    }

    private static JsonObject cfg(VmwareBackup.Vm vm, RecoveryState state) {
        Map<String, String> nics = new LinkedHashMap<>();
        nics.put("00:50:56:00:00:01", "");
        nics.put("00:50:56:00:00:02", "vmbr0");
        Map<String, Vm.DiskTicket> disks = new LinkedHashMap<>();
        disks.put("Hard disk 1", new Vm.DiskTicket().setLabel("sata0").setCapacity(8L * 1024 * 1024));
        Vm.OperationTicket ticket = new Vm.OperationTicket().setNicsMap(nics).setDisksTickets(disks)
                .setVlanSpecs(Map.of("00:50:56:00:00:02", "20"));
        return JsonParser.parseString(VmwareToProxmoxConverter.proxmoxCfgFromVmware(vm, ticket, state)).getAsJsonObject();
    }

    private static String cpuModel(String guestId, String guestInfo) {
        return cfg(vm(guestId, guestInfo, "bios", 2, 1), new RecoveryState()).get("cpu").getAsString();
    }

    @Test
    void windowsEfiVmBecomesAProxmoxConfiguration() {
        RecoveryState state = new RecoveryState();
        JsonObject cfg = cfg(vm("windows9_64Guest", null, "efi", 6, 4), state);

        assertEquals("web-server-1", cfg.get("name").getAsString());
        // the boot disk of a Windows 10 guest is on SATA; only the connected NIC is net0
        assertEquals("order=sata0;net0", cfg.get("boot").getAsString());
        assertEquals("win10", cfg.get("ostype").getAsString());
        assertEquals("ovmf", cfg.get("bios").getAsString());
        assertEquals("local-lvm:0,efitype=4m,pre-enrolled-keys=1,size=528K", cfg.get("efidisk0").getAsString());
        assertEquals("local-lvm:100.qcow2,size=8192K", cfg.get("sata0").getAsString());
        assertEquals(4, cfg.get("cores").getAsInt());
        assertEquals(1, cfg.get("sockets").getAsInt());
        assertEquals("virtio=00:50:56:00:00:02,bridge=vmbr0,tag=20", cfg.get("net0").getAsString());
        assertFalse(cfg.has("net1"));
        assertEquals("2048", cfg.get("memory").getAsString());
        assertEquals("w10/amd64", state.getWinDriverVariant());
    }

    @Test
    void biosVmWithoutCoresPerSocketAndInvalidCpus() {
        JsonObject cfg = cfg(vm("ubuntu64Guest", null, "", 3, 0), new RecoveryState());
        assertEquals("seabios", cfg.get("bios").getAsString());
        assertFalse(cfg.has("efidisk0"));
        assertEquals(1, cfg.get("cores").getAsInt());
        assertEquals(3, cfg.get("sockets").getAsInt());
        assertEquals("std", cfg.get("vga").getAsString());

        assertThrows(IllegalArgumentException.class, () -> cfg(vm("ubuntu64Guest", null, "bios", 0, 1), new RecoveryState()));
    }

    @Test
    void guestOsTypeComesFromGuestInfoThenGuestIdThenFallback() {
        RecoveryState state = new RecoveryState();
        assertEquals("win11", VmwareToProxmoxConverter.applyGuestOsToState(vm("windows9_64Guest", "prettyName='Windows Server 2022'", "efi", 2, 1), state));
        assertEquals("l26", VmwareToProxmoxConverter.applyGuestOsToState(vm("otherGuest", "familyName='Linux'", "bios", 2, 1), state));
        assertEquals("l26", VmwareToProxmoxConverter.applyGuestOsToState(vm("rhel8_64Guest", null, "bios", 2, 1), state));
        assertNull(state.getWinDriverVariant());
        assertEquals("win11", VmwareToProxmoxConverter.applyGuestOsToState(vm("windows2019srvNext_64Guest", null, "bios", 2, 1), state));
        assertEquals("win10", VmwareToProxmoxConverter.applyGuestOsToState(vm("windows2019srv_64Guest", null, "bios", 2, 1), state));
        assertEquals("win10", VmwareToProxmoxConverter.applyGuestOsToState(vm("winUnknownGuest", null, "bios", 2, 1), state));
        assertEquals("other", VmwareToProxmoxConverter.applyGuestOsToState(vm("darwin64Guest", null, "bios", 2, 1), state));
        assertEquals("l26", VmwareToProxmoxConverter.applyGuestOsToState(vm("", null, "bios", 2, 1), state));
    }

    @Test
    void windowsDriverVariantTakesTheLongestMatchingRelease() {
        String[][] cases = {
            { "windows2022srvNext_64Guest", "2k25/amd64" },
            { "windows2019srvNext_64Guest", "2k22/amd64" },
            { "windows2019srv_64Guest", "2k19/amd64" },
            { "windows9Server64Guest", "2k16/amd64" },
            { "windows9_64Guest", "w10/amd64" },
            { "windows7Server64Guest", "2k8R2/amd64" },
            { "winLonghornGuest", "2k8/x86" },
            { "winXPProGuest", "xp/x86" },
        };
        for (String[] c : cases) {
            RecoveryState state = new RecoveryState();
            VmwareToProxmoxConverter.applyGuestOsToState(vm(c[0], null, "bios", 2, 1), state);
            assertEquals(c[1], state.getWinDriverVariant(), c[0]);
        }
        // Server 2008 guests get an e1000 NIC, 2008 R2 and others virtio
        assertEquals("e1000", VmwareToProxmoxConverter.nicModel("winLonghorn64Guest"));
        assertEquals("virtio", VmwareToProxmoxConverter.nicModel("windows7Server64Guest"));
        assertEquals("virtio", VmwareToProxmoxConverter.nicModel("centos64Guest"));
    }

    @Test
    void diskLabelsFollowTheGuestBus() {
        assertEquals("sata0", VmwareToProxmoxConverter.formatDiskLabelByOs("Hard disk 1", "windows9_64Guest"));
        assertEquals("scsi1", VmwareToProxmoxConverter.formatDiskLabelByOs("Hard disk 2", "windows9_64Guest"));
        assertEquals("virtio0", VmwareToProxmoxConverter.formatDiskLabelByOs("Hard disk 1", "winNetStandardGuest"));
        assertEquals("scsi0", VmwareToProxmoxConverter.formatDiskLabelByOs("Hard disk 1", "debian11_64Guest"));
        assertEquals("Hard disk 1", VmwareToProxmoxConverter.formatDiskLabelByOs("Hard disk 1", null));
        assertThrows(IllegalArgumentException.class, () -> VmwareToProxmoxConverter.formatDiskLabelByOs("Floppy 1", "debian11_64Guest"));
    }

    @Test
    void cpuModelFollowsDistroVersionAndKernel() {
        assertEquals("kvm64", cpuModel("winXPProGuest", null));
        assertEquals("kvm64", cpuModel("centos6_64Guest", null));
        assertEquals("x86-64-v3", cpuModel("rhel10_64Guest", null));
        assertEquals("x86-64-v2-AES", cpuModel("ubuntu64Guest", null));
        assertEquals("kvm64", cpuModel("otherGuest", "distroName='Debian GNU/Linux' distroVersion='8.11'"));
        assertEquals("kvm64", cpuModel("otherGuest", "distroName='Ubuntu' kernelVersion='4.9.0-amd64'"));
        assertEquals("x86-64-v2-AES", cpuModel("otherGuest", "distroName='Ubuntu' kernelVersion='5.15.0'"));
        // the guest info alone decides, even when it names no known system
        assertEquals("x86-64-v2-AES", cpuModel("winXPProGuest", "prettyName='Something'"));
    }

    @Test
    void namesKeepOnlyLettersDigitsAndHyphens() {
        assertEquals("my-vm-1", VmwareToProxmoxConverter.formatProxmoxName("--my vm_1.."));
        assertEquals("", VmwareToProxmoxConverter.formatProxmoxName("***"));
        assertEquals("", VmwareToProxmoxConverter.formatProxmoxName(""));
    }
}
