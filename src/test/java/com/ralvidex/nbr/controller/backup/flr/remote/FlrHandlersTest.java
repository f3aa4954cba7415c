package com.ralvidex.nbr.controller.backup.flr.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import java.util.List;

import org.junit.jupiter.api.Test;

/** How the iSCSI, list and search answers of the Transporter become targets, partitions and files. */
class FlrHandlersTest {

    private static final int FOLDER = 0x01;

    private static Status status(Status.FlrResults.Builder flr) {
        return Status.newBuilder().setId("request-1").setState(Status.State.COMPLETED).setFlr(flr).build();
    }

    private static FlrProtocol.FsObject object(String name, int flags) {
        return FlrProtocol.FsObject.newBuilder().setName(name).setFlags(flags).setSize(10).setModified(20).build();
    }

    private static Status objects(FlrProtocol.FsObject... objects) {
        return status(Status.FlrResults.newBuilder().addAllObjects(List.of(objects)));
    }

    @Test
    void prepareAnswerGivesPortalTargetsAndMappingsAndMountAnswerGivesPartitions() throws ActionException {
        FlrSessionHandler handler = new FlrSessionHandler("request-1");
        handler.completed(status(Status.FlrResults.newBuilder().setIscsi(FlrProtocol.IscsiResult.newBuilder()
                .setPortal("10.0.0.1:3260")
                .addExternalPortals("192.168.1.5:3260").addExternalPortals("repo-host:3260")
                .addTargets(FlrProtocol.IscsiResult.TargetHint.newBuilder().setId("disk-1").setLabel("Disk 1")
                        .setTarget("iqn.target:1").setSize(1L << 30)
                        .addMapping(FlrProtocol.IscsiResult.TargetHint.Mapping.newBuilder().setKey("orig").setValue("patched"))))));

        // the external portal on the preferred host wins, else the first one; the plain portal is not used
        assertEquals("repo-host:3260", handler.getPortal("repo-host"));
        assertEquals("192.168.1.5:3260", handler.getPortal("elsewhere"));
        IscsiTarget target = handler.getTargets().get(0);
        assertEquals("disk-1", target.getUuid());
        assertEquals(1L << 30, target.getCapacity());
        assertEquals("patched", handler.getMappings().get("orig"));

        handler.completed(status(Status.FlrResults.newBuilder().setMounts(FlrProtocol.IscsiMount.newBuilder()
                .addTargets(FlrProtocol.IscsiMount.TargetHint.newBuilder().setTarget("iqn.target:1")
                        .addPartitions(FlrProtocol.IscsiMount.Partition.newBuilder().setDevice("/dev/sdb1").setFstype("NTFS")
                                .setSize(100).setMount("/mnt/1").setOffset(2048))
                        .addPartitions(FlrProtocol.IscsiMount.Partition.newBuilder().setDevice("/dev/sdb2").setFstype("swap")
                                .setSize(50).setError("unknown filesystem")))
                .addTargets(FlrProtocol.IscsiMount.TargetHint.newBuilder().setTarget("iqn.target:other")))));

        // a mount answer fills the known target by name and adds an unknown one
        assertEquals(2, handler.getTargets().size());
        List<Partition> partitions = target.getPartitions();
        assertEquals(2, partitions.size());
        assertTrue(partitions.get(0).isMounted());
        assertEquals("ntfs", partitions.get(0).getFstype());
        assertEquals(2048L, partitions.get(0).getOffset());
        assertNull(partitions.get(0).getError());
        assertFalse(partitions.get(1).isMounted());
        assertNull(partitions.get(1).getOffset());
        assertEquals("unknown filesystem", partitions.get(1).getError());
        assertEquals(partitions.get(1), target.getPartition(partitions.get(1).getUuid()));
        assertNull(target.getPartition("missing"));
    }

    @Test
    void prepareAnswerWithoutExternalPortalsUsesThePortal() throws ActionException {
        FlrSessionHandler handler = new FlrSessionHandler("request-1");
        assertNull(handler.getPortal("repo-host"));
        handler.completed(status(Status.FlrResults.newBuilder().setIscsi(FlrProtocol.IscsiResult.newBuilder().setPortal("10.0.0.1:3260"))));
        assertEquals("10.0.0.1:3260", handler.getPortal("repo-host"));
    }

    @Test
    void searchHitsAreSplitIntoPathAndNameBelowThePrefixUpToTheLimit() throws ActionException {
        FlrSearchHandler handler = new FlrSearchHandler("request-1", "/disk/part", 2);
        handler.completed(objects(object("/disk/part/docs/a.txt", 0), object("/disk/part/docs", FOLDER), object("/disk/part/b.txt", 0)));

        assertTrue(handler.hasMore());
        List<FlrFile> files = handler.getFiles();
        assertEquals(2, files.size());
        assertEquals("a.txt", files.get(0).getName());
        assertEquals("docs", files.get(0).getPath());
        assertInstanceOf(FlrFolder.class, files.get(1));
        assertEquals("docs", files.get(1).getName());
        assertNull(files.get(1).getPath());

        FlrSearchHandler fromRoot = new FlrSearchHandler("request-2", "/", 0);
        fromRoot.completed(objects(object("/disk/part/c.txt", 0)));
        assertFalse(fromRoot.hasMore());
        assertEquals("disk/part", fromRoot.getFiles().get(0).getPath());
        assertEquals("c.txt", fromRoot.getFiles().get(0).getName());
    }

    @Test
    void listPutsFoldersFirstThenFilesSortedIgnoringCase() throws ActionException {
        FlrListHandler handler = new FlrListHandler("request-1", true);
        handler.progress(objects(object("c.txt", 0)));
        handler.completed(objects(object("B.txt", 0), object("sub", FOLDER), object("a.txt", 0)));

        List<FlrFile> files = handler.getFiles();
        assertEquals(List.of("sub", "a.txt", "B.txt", "c.txt"), files.stream().map(FlrFile::getName).toList());
        assertInstanceOf(FlrFolder.class, files.get(0));
        assertFalse(files.get(1) instanceof FlrFolder);
    }

    @Test
    void aFolderThatArrivesBeforeCompletionIsListedAsAFolder() throws ActionException {
        FlrListHandler handler = new FlrListHandler("request-1", true);
        handler.progress(objects(object("b.txt", 0), object("sub", FOLDER)));
        handler.completed(objects(object("a.txt", 0)));

        List<FlrFile> files = handler.getFiles();
        assertEquals(List.of("sub", "a.txt", "b.txt"), files.stream().map(FlrFile::getName).toList());
        assertInstanceOf(FlrFolder.class, files.get(0));
    }
}
