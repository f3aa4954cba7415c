package com.ralvidex.nbr.controller.backup.virtualmount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.virtualmount.call.ListRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountListResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchResult;
import com.company.product.api.plugin.misc.GenericException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.backup.flr.BackupFlrSessionImpl;
import com.ralvidex.nbr.controller.backup.flr.remote.IscsiTarget;
import com.ralvidex.nbr.controller.backup.flr.remote.Partition;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.director.Start;
import standin.transporter.TransporterStandIn;

/**
 * Path and partition handling of a mounted virtual mount session. Paths that the session accepts
 * are sent on and refused by the Transporter stand-in (no such target is mounted there); the others fail or answer
 * empty before anything is sent.
 */
class VirtualMountSessionImplTest {

    @TempDir
    File root;

    private TransporterStandIn transporter;
    private VirtualMountSessionImpl session;
    private Partition mounted;
    private Partition unmounted;

    @BeforeEach
    void mountedSession() throws IOException {
        transporter = new TransporterStandIn(0, root);
        PluginBackupRepository repository = new Gson().fromJson("{uuid: 'repo-1', type: 'LOCAL', local: true, path: 'repo',"
                + " dataStorageType: 'FOREVER_INCREMENTAL', compression: 'FAST', useEncryption: false, useDeduplication: false,"
                + " backupImmutabilitySupport: false, enforceExplicitFileSystemSync: false, runUnderElevatedPrivileges: false,"
                + " hostInfo: {host: '127.0.0.1', port: " + transporter.getPort() + ", uuid: 'transporter-1'}}", PluginBackupRepository.class);
        JsonObject settings = new JsonObject();
        settings.addProperty("transporterMinConnectTimeout", 5);
        session = new VirtualMountSessionImpl(null, repository, "backup-1", "point-1")
                .setLogService(Start.logService(), "test")
                .setMetadataService(Start.metadata(new ProductMetadata().setProductName("director")))
                .setSettingsService(Start.settings(settings));

        mounted = new Partition("/dev/sdb1", "ntfs", 100L, "/mnt/1");
        unmounted = new Partition("/dev/sdb2", "swap", 50L, null);
        IscsiTarget disk = new IscsiTarget("disk-1", "Disk 1", "iqn.2011-09.com.ralvidex:disk:1", 150L)
                .addPartition(mounted).addPartition(unmounted);
        IscsiTarget zero = new IscsiTarget("disk-0", "Zero", BackupFlrSessionImpl.ZERO_TARGET_PREFIX + "0", 0L)
                .addPartition(new Partition("/dev/sdc1", "ext4", 10L, "/mnt/0"));
        session.setPortal("127.0.0.1:3260");
        session.setPortals(new ArrayList<>(List.of("127.0.0.1:3260")));
        session.setTargetsPrepared(new ArrayList<>(List.of(disk, zero)));
        session.setTargetsMounted(new ArrayList<>(List.of(disk, zero)));
    }

    @AfterEach
    void stop() {
        transporter.close();
    }

    private static ListRequest list(String path) {
        ListRequest request = new ListRequest();
        request.setPath(path);
        return request;
    }

    private ActionException.FailureReason searchFailure(String path) {
        GenericException e = assertThrows(GenericException.class, () -> session.search(new VirtualMountSearchRequest(path, 10, null, "*")));
        return ((ActionException) e.getCause()).getReason();
    }

    @Test
    void listNeedsAbsoluteDiskAndPartitionAndAnswersAnUnmountedPartitionEmpty() throws GenericException {
        String invalid = "Invalid request";
        assertEquals(invalid, assertThrows(GenericException.class, () -> session.list(list("disk-1/" + mounted.getUuid()))).getMessage());
        assertEquals(invalid, assertThrows(GenericException.class, () -> session.list(list("/disk-1"))).getMessage());
        assertEquals(invalid, assertThrows(GenericException.class, () -> session.list(list("/disk-9/" + mounted.getUuid()))).getMessage());
        assertEquals(invalid, assertThrows(GenericException.class, () -> session.list(list("/disk-1/no-such-partition"))).getMessage());

        VirtualMountListResult empty = session.list(list("/disk-1/" + unmounted.getUuid()));
        assertNull(empty.getObjects());
        assertEquals(0, empty.getTotal());

        // a valid path is sent on; the refusal is reported without its cause
        assertEquals("Exception", assertThrows(GenericException.class,
                () -> session.list(list("/disk-1/" + mounted.getUuid() + "/docs"))).getMessage());
    }

    @Test
    void searchCoversMountedPartitionsOfRealDisksOnly() throws GenericException {
        VirtualMountSearchResult unmountedPartition = session.search(new VirtualMountSearchRequest("/disk-1/" + unmounted.getUuid(), 10, null, "*"));
        assertFalse(unmountedPartition.hasMore());
        assertNull(unmountedPartition.getObjects());
        // the zero disk is never searched, so nothing is left to send
        assertNull(session.search(new VirtualMountSearchRequest("/disk-0", 10, null, "*")).getObjects());

        assertEquals(ActionException.FailureReason.INVALID_ARGUMENT, searchFailure("disk-1"));
        assertEquals(ActionException.FailureReason.INVALID_ARGUMENT, searchFailure("/disk-9"));
        assertEquals(ActionException.FailureReason.INVALID_ARGUMENT, searchFailure("/disk-1/no-such-partition"));
        // a valid path is sent on: the stand-in has no such target mounted
        assertEquals(ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_NOT_FOUND, searchFailure("/"));
        assertEquals(ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_NOT_FOUND, searchFailure("/disk-1/" + mounted.getUuid() + "/docs"));
    }

    @Test
    void closeReleasesTargetsEvenWhenTheTransporterRefuses() {
        session.close();

        assertNull(session.getPortal());
        assertTrue(session.getTargetsMounted().isEmpty());
        assertTrue(session.getTargetsPrepared().isEmpty());
        assertTrue(session.getPortals().isEmpty());
    }

    @Test
    void prepareFlagsAndFailure() {
        int always = PrimaryProtocolExtender.flrRemoteCustomAccessFlag() | PrimaryProtocolExtender.flrPatchDiskIdsFlag();
        int scan = PrimaryProtocolExtender.flrParallelCommandsFlag() | PrimaryProtocolExtender.flrScanReadsFlag();
        assertEquals(always, VirtualMountSessionImpl.prepareFlags(false, false));
        assertEquals(always | scan | PrimaryProtocolExtender.debugLogFlag(), VirtualMountSessionImpl.prepareFlags(true, true));

        ActionException cause = new ActionException(ActionException.FailureReason.NOT_SUPPORTED);
        GenericException failure = VirtualMountSessionImpl.prepareFailure(cause);
        assertEquals("Not supported", failure.getMessage());
        assertSame(cause, failure.getCause());
    }
}
