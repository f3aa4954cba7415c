package com.ralvidex.nbr.controller.vmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointRequest;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureRequest;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.features.realtime.replication.call.DetachJournalDisksRequest;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.ralvidex.nbr.controller.vmware.realtime.replication.RealtimeReplicationServiceImpl;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.realtime.JournalHost;

/** The real-time replication service that the VMware plug-in hands out: journal disks on the replica VM. */
class RealtimeReplicationServiceImplTest {

    @TempDir
    File root;

    private VmwareFixture fx;
    private RealtimeReplicationServiceImpl service;

    @BeforeEach
    void start() throws Exception {
        fx = new VmwareFixture(root);
        service = (RealtimeReplicationServiceImpl) fx.plugin.getRealtimeReplicationService(null);
    }

    @AfterEach
    void stop() {
        fx.close();
    }

    private static VirtualMachineConfigInfo withDisks(String name, String... files) {
        VirtualMachineConfigInfo config = VmwareFixture.config(name);
        List<VirtualDevice> devices = new ArrayList<>(List.of(config.getHardware().getDevice()));
        for (int i = 0; i < files.length; i++) {
            VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
            backing.setFileName(files[i]);
            VirtualDisk disk = new VirtualDisk();
            disk.setKey(2001 + i);
            disk.setControllerKey(1000);
            disk.setUnitNumber(1 + i);
            disk.setCapacityInKB(1024);
            disk.setBacking(backing);
            devices.add(disk);
        }
        config.getHardware().setDevice(devices.toArray(new VirtualDevice[0]));
        return config;
    }

    private List<String> diskFiles(ManagedObjectReference vm) {
        List<String> files = new ArrayList<>();
        for (VirtualDevice device : ((VirtualMachineConfigInfo) fx.inventory.get(vm, "config")).getHardware().getDevice()) {
            if (device instanceof VirtualDisk disk) {
                files.add(((VirtualDiskFlatVer2BackingInfo) disk.getBacking()).getFileName());
            }
        }
        return files;
    }

    @Test
    void journalDisksAreDetachedAndAttachedAgain() throws Exception {
        ManagedObjectReference replica = fx.vm("replica", withDisks("replica", "[ds1] replica/journal.vmdk", "[ds1] replica/index.vmdk"));

        List<String> detached = service.detachJournalDisks(new DetachJournalDisksRequest()
                .setVmMorId(replica.getValue()).setVmwareHypervisorHostInfo(fx.hostInfo()));

        assertEquals(List.of("[ds1] replica/journal.vmdk", "[ds1] replica/index.vmdk"), detached);
        assertEquals(List.of(VmwareFixture.disk("replica")), diskFiles(replica), "the replicated disk stays");

        service.attachJournalDisks(new AttachJournalDisksRequest()
                .setVmMorId(replica.getValue()).setVmwareHypervisorHostInfo(fx.hostInfo()).setDisksPath(detached));
        assertEquals(3, diskFiles(replica).size());
        assertTrue(diskFiles(replica).containsAll(detached));
    }

    @Test
    void journalCallsAnswerFromTheJournalOfTheSession() throws Exception {
        String journalDisk = "[ds1] replica/journal.vmdk";
        fx.writeDisk(journalDisk, "journal blocks");
        try (JournalHost host = new JournalHost(0, fx.inventory).addJournal("vm-7", "session-7", List.of(journalDisk))) {
            RealtimeReplicationServiceImpl journal = (RealtimeReplicationServiceImpl) fx.plugin.getRealtimeReplicationService(
                    new GetRealtimeReplicationServiceRequest().setHost("127.0.0.1").setPort(host.getPort()));

            String refId = journal.saveReferencePointToJournalExtent(new SaveReferencePointRequest().setSessionId("session-7")).getRefId();
            assertEquals(List.of(refId), journal.getJournalRecoveryPoint(new GetJournalRecoveryPointsRequest().setSessionId("session-7")).getRecoveryPointList());
            JournalExtent extent = journal.getJournalExtents(new GetJournalExtentsRequest().setMorId("vm-7")).getJournalExtentList().get(0);
            assertEquals(refId, extent.getRefId());
            assertEquals("journal blocks".length(), journal.getJournalSize(new GetJournalSizeRequest().setSessionId("session-7")).getJournalSize());

            assertTrue(journal.stopDataCapture(new StopDataCaptureRequest("session-7", false)).isSuccessful());
            assertFalse(host.isCapturing("session-7"));
            assertTrue(journal.getJournalRecoveryPoint(new GetJournalRecoveryPointsRequest().setSessionId("session-7")).getRecoveryPointList().isEmpty(),
                    "the journal is not kept");
            assertEquals(Constants.ERROR.UNKNOWN_SESSION_ID, journal.stopDataCapture(new StopDataCaptureRequest("session-8", true)).getError());
        }
    }

    @Test
    void transporterVmTakesAtMostSixtyDisks() throws Exception {
        String[] disks = new String[57];
        for (int i = 0; i < disks.length; i++) {
            disks[i] = "[ds1] proxy/proxy_" + i + ".vmdk";
        }
        ManagedObjectReference proxy = fx.vm("proxy", withDisks("proxy", disks));
        VmwareTransporterHostInfo transporter = new VmwareTransporterHostInfo().setVmMorId(proxy.getValue()).setHostInfo(fx.hostInfo());

        assertTrue(service.checkSlotRemains(transporter, 2), "58 + 2 fit");
        assertFalse(service.checkSlotRemains(transporter, 3), "58 + 3 do not");
        assertTrue(service.checkSlotRemains(null, 100), "without a transporter VM nothing is checked");
    }
}
