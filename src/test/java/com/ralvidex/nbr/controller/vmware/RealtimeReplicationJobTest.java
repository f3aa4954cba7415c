package com.ralvidex.nbr.controller.vmware;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.progress.VmSaveFinishedJobStateInfo;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointRequest;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.features.realtime.replication.model.RealtimeReplicationRetentionInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJobImpl;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vmware.realtime.replication.RealtimeReplicationServiceImpl;
import com.ralvidex.nbr.controller.vmware.realtime.replication.execution.RealtimeReplicationActionException;
import com.ralvidex.nbr.controller.vmware.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.utils.StringUtils;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.InMemoryInventory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.realtime.JournalHost;

/** The real-time replication of a VM and the failover of its replica, run as the director runs them, against a journal host. */
class RealtimeReplicationJobTest {

    private static final String SESSION = "session-vm1";
    private static final String JOURNAL_DISK = "[ds1] vm1_replica/journal.vmdk";

    @TempDir
    File root;

    private VmwareFixture fx;
    private JournalHost journalHost;

    @BeforeEach
    void start() throws Exception {
        fx = new VmwareFixture(root);
        journalHost = new JournalHost(0, fx.inventory);
        DatastoreSummary summary = new DatastoreSummary();
        summary.setName("ds1");
        summary.setUrl("ds:///vmfs/volumes/ds1/");
        fx.inventory.set(InMemoryInventory.reference("Datastore", "datastore-1"), "summary", summary);
    }

    @AfterEach
    void stop() throws Exception {
        journalHost.close();
        fx.close();
    }

    private RealtimeReplicationHostInfo journalHostInfo() {
        return new RealtimeReplicationHostInfo("127.0.0.1", journalHost.getPort());
    }

    private RealtimeReplicationServiceImpl journalService() {
        return (RealtimeReplicationServiceImpl) fx.plugin.getRealtimeReplicationService(
                new GetRealtimeReplicationServiceRequest().setHost("127.0.0.1").setPort(journalHost.getPort()));
    }

    /** Runs the job as the director does: execute, then close with the state it saved; the job then holds the state close hands back. */
    private ExtendedCallResult run(StatefulJob job) throws Exception {
        ExtendedCallResult result = fx.execute(job);
        job.setCustomState(fx.customStates.get(fx.customStates.size() - 1));
        fx.close(job);
        job.setCustomState(fx.customStates.get(fx.customStates.size() - 1));
        return result;
    }

    private void assertSucceeded(ExtendedCallResult result) {
        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult(), String.valueOf(result.getReasonInfo()));
        assertEquals(Job.JobState.SUCCEEDED, fx.lastState());
    }

    /**
     * vm1, whose disk the IO filter watches, replicated once by an ordinary run of the job: the job, holding the state
     * that run saved, turned to real-time replication into the replica, which gets a journal on the journal host.
     */
    private VmReplicationJobImpl realtimeJobOfReplicatedVm() throws Exception {
        VirtualMachineConfigInfo config = VmwareFixture.config("vm1");
        ((VirtualDisk) config.getHardware().getDevice()[1]).setIofilter(new String[] { "nbrfilter-1.0" });
        ManagedObjectReference vm = fx.vm("vm1", config);
        fx.writeDisk(VmwareFixture.disk("vm1"), "vm1 disk bytes");
        VmReplicationJobImpl job = fx.replicationJob(new VmReplicationJobImpl(), vm);
        assertSucceeded(run(job));

        ManagedObjectReference replica = replica();
        journalHost.addJournal(replica.getValue(), SESSION, List.of(JOURNAL_DISK));
        job.setRealtimeReplication(true)
                .setSyncPhaseOfRealtimeReplication(true)
                .setTargetVm(VmwareFixture.object(replica, "vm1_replica"))
                .setIoFilterDaemonHostInfo(journalHostInfo())
                .setJournalServiceHostInfo(journalHostInfo())
                .setReplicaHostInfo(fx.hostInfo())
                .setRealtimeReplicationRetentionInfo(new RealtimeReplicationRetentionInfo().setRpo(15).setJournalHistoryLimit(24)
                        .setJournalSizeLimit(1024L * 1024).setSourceCacheDataLimit(1024L * 1024));
        return job;
    }

    private ManagedObjectReference replica() {
        return fx.inventory.findByName("VirtualMachine", "vm1_replica");
    }

    private List<String> diskFiles(ManagedObjectReference vm) {
        List<String> files = new ArrayList<>();
        for (VirtualDevice device : ((VirtualMachineConfigInfo) fx.inventory.get(vm, "config")).getHardware().getDevice()) {
            if (device instanceof VirtualDisk && device.getBacking() instanceof VirtualDeviceFileBackingInfo backing) {
                files.add(backing.getFileName());
            }
        }
        return files;
    }

    /** The failover of the replica as of the extent; the director names the time just before it starts. */
    private VmRecoveryJobImpl failover(ManagedObjectReference replica, String journalExtentId) {
        VmRecoveryJobImpl job = fx.job(new VmRecoveryJobImpl());
        job.setSourceHostInfo(fx.hostInfo())
                .setSourceVm(VmwareFixture.object(replica, "vm1_replica"))
                .setTargetVmName("vm1_failover")
                .setMappingInfo(new BackupRecoveryMappingInfo().setDatastoreUuid("datastore-1")
                        .setVdiskMapping(Map.of(StringUtils.normalizeDiskLabel("Hard disk 1"), "datastore-1")).setVnicMapping(Map.of()))
                .setRealtimeReplicaFailover(true)
                .setJournalServiceHostInfo(journalHostInfo())
                .setJournalExtentId(journalExtentId)
                .setSelectedTime(System.currentTimeMillis());
        return job;
    }

    private List<JournalExtent> extents() throws Exception {
        return journalService().getJournalExtents(new GetJournalExtentsRequest().setMorId(replica().getValue())).getJournalExtentList();
    }

    private void saveReferencePoint() throws Exception {
        journalService().saveReferencePointToJournalExtent(new SaveReferencePointRequest().setSessionId(SESSION));
    }

    @Test
    void realtimeReplicationEndsItsSyncPhaseCapturingIntoTheJournalAndLaterRunsKeepASavepoint() throws Exception {
        VmReplicationJobImpl job = realtimeJobOfReplicatedVm();
        ManagedObjectReference replica = replica();

        assertSucceeded(run(job));
        assertNull(job.getCustomState(), "a first run in the sync phase leaves no state");
        assertEquals(List.of(SESSION), fx.sessionIds);
        assertTrue(journalHost.isCapturing(SESSION));
        assertEquals(List.of(VmwareFixture.disk("vm1_replica"), JOURNAL_DISK), diskFiles(replica));
        assertEquals(List.of(), fx.inventory.snapshotNames(replica), "the recovery point of the ordinary run is gone");

        job.setSyncPhaseOfRealtimeReplication(false);
        assertSucceeded(run(job));
        String[] savepoints = ((VmSaveFinishedJobStateInfo) fx.finished.get(fx.finished.size() - 1)).getSavepointUuid();
        assertEquals(1, savepoints.length);
        assertEquals(List.of(savepoints), fx.inventory.snapshotNames(replica), "the replica keeps the savepoint that the run reports");
        assertEquals(Map.of("6000C291-0000-0000-0000-000000000001", VmwareFixture.disk("vm1_replica")),
                ReplicationState.fromBytes(new ReplicationState(), job.getCustomState()).getDisksState().values().stream()
                        .collect(Collectors.toMap(DiskState::getSourceDiskUuid, DiskState::getTargetBase)), "the state tracks the disk for the next run");
        assertEquals(List.of(VmwareFixture.disk("vm1_replica"), JOURNAL_DISK), diskFiles(replica));
    }

    @Test
    void syncPhaseThatCannotTakeTheTransporterLockLeavesItToTheJobHoldingIt() throws Exception {
        VmReplicationJobImpl job = realtimeJobOfReplicatedVm();
        AtomicInteger unlocks = new AtomicInteger();
        job.setTransporterExclusiveLock(new Lock() {
            @Override
            public void lock() throws LockException {
                throw new LockException("The transporter is locked by another job");
            }

            @Override
            public synchronized void unlock() {
                unlocks.incrementAndGet();
            }
        });

        ExtendedCallResult result = fx.execute(job);

        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        assertEquals(ActionException.FailureReason.TRANSPORTER_EXCLUSIVE_LOCK, ((ActionException) result.getReasonInfo().getException()).getReason());
        assertEquals(0, unlocks.get(), "the lock that the other job holds is not released");
    }

    @Test
    void failoverPutsTheWritesJournaledAfterTheReferencePointOntoTheReplica() throws Exception {
        VmReplicationJobImpl replication = realtimeJobOfReplicatedVm();
        assertSucceeded(run(replication));
        assertSucceeded(run(replication.setSyncPhaseOfRealtimeReplication(false)));
        saveReferencePoint();
        byte[] written = fx.writeDisk(VmwareFixture.disk("vm1"), "vm1 after the reference point");
        ManagedObjectReference replica = replica();
        VmRecoveryJobImpl failover = failover(replica, extents().get(0).getId());

        assertSucceeded(run(failover));

        assertArrayEquals(written, fx.inventory.getFile(VmwareFixture.disk("vm1_replica")));
        assertEquals("vm1_failover", ((VirtualMachineConfigInfo) fx.inventory.get(replica, "config")).getName());
        assertEquals(List.of(VmwareFixture.disk("vm1_replica")), diskFiles(replica), "the journal disks are detached");
        assertNull(failover.getCustomState(), "a failover leaves no state");
    }

    @Test
    void syncPhaseDeletesTheOldestOfThirtyJournalExtentsFirst() throws Exception {
        VmReplicationJobImpl job = realtimeJobOfReplicatedVm();
        for (int i = 0; i < 30; i++) {
            saveReferencePoint();
        }
        List<String> before = extents().stream().map(JournalExtent::getId).toList();

        assertSucceeded(run(job));

        assertEquals(before.subList(1, 30), extents().stream().map(JournalExtent::getId).toList());
    }

    @Test
    void failoverOfAReplicaWithoutAJournalFailsAsAnUnknownSession() throws Exception {
        ManagedObjectReference replica = fx.vm("vm1_replica", VmwareFixture.config("vm1_replica"));
        byte[] disk = fx.writeDisk(VmwareFixture.disk("vm1_replica"), "vm1_replica disk bytes");

        ExtendedCallResult result = run(failover(replica, "extent-1"));

        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        assertEquals(Job.JobState.FAILED, fx.lastState());
        assertEquals(Constants.ERROR.UNKNOWN_SESSION_ID, ((RealtimeReplicationActionException) result.getReasonInfo().getException()).getApiError());
        assertEquals(NotificationService.ID.rtr15, result.getEvent().getId());
        assertArrayEquals(disk, fx.inventory.getFile(VmwareFixture.disk("vm1_replica")));
    }
}
