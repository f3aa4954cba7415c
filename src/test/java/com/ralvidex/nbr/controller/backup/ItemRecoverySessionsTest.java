package com.ralvidex.nbr.controller.backup;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.features.filelevel.call.FileLevelDownloadRequest;
import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrDownloadRequest;
import com.company.product.api.plugin.features.flr.call.FlrCopyFileFromTransporterToVmAgentRequest.OVERWRITE_BEHAVIOUR;
import com.company.product.api.plugin.features.flr.call.FlrExportRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.flr.call.FlrOpenApplicationSessionRequest;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.search.BasicCriterion;
import com.company.product.api.plugin.features.olr.call.search.SearchCriteria;
import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.exchange.model.EmailExtendedInfo;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.msad.MsAdConstants;
import com.company.product.api.plugin.features.olr.msad.model.ItemExtendedInfo;
import com.company.product.api.plugin.features.olr.msad.model.MsAdItem;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.nas.call.NasDownloadRequest;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.features.repository.RepositoryConstants.COMPRESSION;
import com.company.product.api.plugin.features.repository.RepositoryConstants.DATA_STORAGE_TYPE;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject.SOURCE_TYPE;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.repository.model.PluginLocalFolder;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchRequest;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFsObject;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.backup.olr.AbstractExchangeSession;
import com.ralvidex.nbr.controller.execution.ActionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.director.FlrNames;
import standin.director.Start;
import standin.transporter.Savepoints;
import standin.transporter.TransporterStandIn;

/**
 * The item recovery sessions that the repository service hands to the director: the NAS and file-level
 * sessions on a folder savepoint laid out in the repository, the others on a backup that is not there.
 */
class ItemRecoverySessionsTest {

    @TempDir
    File root;

    private TransporterStandIn transporter;
    private final RepositoryServiceImpl service = new RepositoryServiceImpl();
    private PluginBackupRepository br;

    @BeforeEach
    void start() throws IOException {
        transporter = new TransporterStandIn(0, root);
        JsonObject settings = new JsonObject();
        settings.addProperty("initEndpointTimeout", 60);
        settings.addProperty("transporterMinConnectTimeout", 5);
        service.setLogService(Start.logService());
        service.setSettingsService(Start.settings(settings));
        service.setProductMetadataService(Start.metadata(new ProductMetadata().setProductName("director")));
        service.setJvmArgumentsProvider(new JvmArgumentsProvider() {
            @Override
            public List<String> getJvmArguments(boolean debugMode) {
                return List.of("-Xmx256m");
            }

            @Override
            public int getJvmRamRequirement() {
                return 256;
            }

            @Override
            public String getAdditionalJtrRequestParameters() {
                return "";
            }
        });
        br = new Gson().fromJson("{uuid: 'repo-1', type: 'LOCAL', local: true, path: 'repo', dataStorageType: '"
                + DATA_STORAGE_TYPE.FOREVER_INCREMENTAL + "', compression: '" + COMPRESSION.FAST + "', useEncryption: false,"
                + " useDeduplication: false, backupImmutabilitySupport: false, enforceExplicitFileSystemSync: false,"
                + " runUnderElevatedPrivileges: false,"
                + " hostInfo: {host: '127.0.0.1', port: " + transporter.getPort() + ", uuid: 'transporter-1',"
                + " dataPortRangeStart: 5000, dataPortRangeEnd: 5010}}", PluginBackupRepository.class);
        assertNull(service.create(br).getError());
    }

    @AfterEach
    void stop() {
        transporter.close();
    }

    private CreateRestoreFromBackupSessionRequest request(SOURCE_TYPE type) {
        return new CreateRestoreFromBackupSessionRequest().setBr(br).setBackupUuid("backup-1").setSavepointUuid("point-1")
                .setSourceType(type).setSessionUuid("session-1");
    }

    private static ListRequest list(String path) {
        ListRequest request = new ListRequest();
        request.setPath(path);
        return request;
    }

    private static String failure(org.junit.jupiter.api.function.Executable call) {
        return assertThrows(GenericException.class, call).getMessage();
    }

    @Test
    void flrSessionOfAMissingBackupFailsAndStaysClosed() {
        FlrSession session = service.createSession(request(SOURCE_TYPE.VM_BACKUP));
        FlrOpenRequest open = new FlrOpenRequest().setApplicationType(FlrOpenRequest.APPLICATION_TYPE.EXCHANGE);

        assertEquals("TRANSPORTER_BACKUP_OBJECT_MISSING", failure(() -> session.open(open)));
        // the failed open released what it held: a second open tries again instead of "already open"
        assertEquals("TRANSPORTER_BACKUP_OBJECT_MISSING", failure(() -> session.open(open)));
        assertEquals("Session is not open", failure(() -> session.list(list("/disk/partition"))));
        assertEquals("Session is not open", failure(() -> session.search(new FlrSearchRequest("/", 10, null, "*.txt"))));

        session.close();
        // a closed session takes no new work and reports no disks
        assertEquals(0, assertDoesNotThrow(() -> session.open(open)).getDisks().length);
    }

    @Test
    void virtualMountSessionOfAMissingBackupFailsToOpen() {
        VirtualMountSession session = service.createVirtualMountSession(request(SOURCE_TYPE.VM_BACKUP));

        assertEquals("TRANSPORTER_BACKUP_OBJECT_MISSING", failure(() -> session.open(new VirtualMountOpenRequest())));
        VirtualMountOpenRequest prepare = new VirtualMountOpenRequest();
        prepare.setRequestId("prepare-1");
        // prepare alone reports the reason's message rather than its name
        assertEquals("Missing backup object", failure(() -> session.prepare(prepare)));
        assertEquals("Session is not open", failure(() -> session.search(new VirtualMountSearchRequest("/", 10, null, "*"))));

        session.close();
        assertNull(assertDoesNotThrow(() -> session.open(new VirtualMountOpenRequest())).getDisks());
    }

    @Test
    void office365SessionReportsTheRefusedPrepareAsOpenError() throws GenericException {
        OlrSession session = service.createOffice365Session(request(SOURCE_TYPE.OUTLOOK_USER));

        assertEquals(OlrOpenResult.ERROR.OTHER, session.open(new OlrOpenRequest()).getError());
        assertEquals("Session is not open", failure(() -> session.list(list("/mailbox"))));

        session.close();
        assertEquals(OlrOpenResult.ERROR.STOPPED, session.open(new OlrOpenRequest()).getError());
    }

    /** A NAS backup's savepoint "point-1" of "backup-1" holding the folder tree "share": docs/a.txt, docs/b.log and c.txt. */
    private void layOutFolderBackup() throws Exception {
        File data = new File(root, "source/docs");
        data.mkdirs();
        Files.writeString(new File(data, "a.txt").toPath(), "alpha");
        Files.writeString(new File(data, "b.log").toPath(), "bravo!");
        Files.writeString(new File(data.getParentFile(), "c.txt").toPath(), "charlie");
        Savepoints.folderSavepoint(new File(root, "repo").getPath(), "backup-1", "point-1", "2026-12-12T14:00:00.000Z", "share",
                new File(root, "source").getPath());
    }

    @Test
    void nasSessionListsSearchesDownloadsAndRecoversTheBackedUpFiles() throws Exception {
        layOutFolderBackup();
        NasFlrSession session = service.createNasFlrSession(request(SOURCE_TYPE.FILE_LEVEL));

        assertEquals("share", session.open(new FlrOpenRequest()).getFolders()[0].getName());
        assertEquals(List.of("docs", "c.txt"), Arrays.stream(session.list(list("/share")).getFiles()).map(FlrFsObject::getName).toList());
        FlrSearchResult found = session.search(new FlrSearchRequest("/share", 10, null, "*.txt"));
        assertEquals(List.of("a.txt"), Arrays.stream(found.getObjects())
                .filter(file -> "docs".equals(file.getPath())).map(FlrFsObject::getName).toList());

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        NasDownloadRequest download = new NasDownloadRequest();
        download.setPaths(new String[] { "/share/docs/a.txt" });
        download.setComment("one file");
        download.setRequestId("download-1");
        download.setStream(zip);
        session.download(download);
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            assertEquals("a.txt", entries.getNextEntry().getName(), "the file's folders, which the code trims, are left out");
            assertEquals("alpha", new String(entries.readAllBytes()));
        }

        session.recover(new SessionRecoveryRequest().setItems(List.of("/share/docs")).setPath("restored").setResultingFilename("docs"));
        assertEquals("bravo!", Files.readString(new File(root, "restored/docs/b.log").toPath()));
        session.close();
    }

    @Test
    void fileLevelSessionSearchesDownloadsAndRecoversTheBackedUpFilesAndAMissingSavepointFailsTheOpen() throws Exception {
        layOutFolderBackup();
        FileLevelFlrSession session = service.createFileLevelFlrSession(request(SOURCE_TYPE.FILE_LEVEL));
        assertEquals("share", session.open(new FlrOpenRequest()).getFolders()[0].getName());
        assertEquals(2, session.list(list("/share")).getTotal());
        FlrFile found = (FlrFile) session.search(new FlrSearchRequest("/share", 10, null, "*.log")).getObjects()[0];
        assertEquals(List.of("docs", "b.log", 6L), List.of(found.getPath(), found.getName(), found.getSize()));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        FileLevelDownloadRequest download = new FileLevelDownloadRequest();
        download.setPaths(new String[] { "/share/docs/a.txt", "/share/c.txt" }).setComment("two files").setStream(zip).setRequestId("download-1");
        session.download(download);
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            assertEquals("docs/a.txt", entries.getNextEntry().getName(), "no folder is common to both, only the label is trimmed");
            assertEquals("alpha", new String(entries.readAllBytes()));
            assertEquals("c.txt", entries.getNextEntry().getName());
        }

        session.recover(new SessionRecoveryRequest().setItems(List.of("/share/c.txt")).setPath("restored").setResultingFilename("c.txt"));
        assertEquals("charlie", Files.readString(new File(root, "restored/c.txt").toPath()));
        session.close();

        FileLevelFlrSession missing = service.createFileLevelFlrSession(request(SOURCE_TYPE.FILE_LEVEL).setSavepointUuid("point-9"));
        assertEquals("Failure", failure(() -> missing.open(new FlrOpenRequest())));
        SessionRecoveryRequest recover = new SessionRecoveryRequest().setItems(List.of("/share/c.txt")).setPath("restored");
        assertEquals("Session is not open", failure(() -> missing.recover(recover)));
    }

    /**
     * A machine backup's savepoint "point-1" of "backup-1" whose one disk holds an Exchange database in the Exchange
     * Server folder: DB1.edb beside the mailboxes alice (Inbox: a.eml "Budget", b.eml "Lunch") and bob.
     */
    private void layOutExchangeBackup() throws Exception {
        File database = new File(root, "volume/Program Files/Microsoft/Exchange Server/Mailbox/DB1");
        new File(database, "alice/Inbox").mkdirs();
        new File(database, "bob/Inbox").mkdirs();
        Files.writeString(new File(database, "DB1.edb").toPath(), "mailbox database");
        Files.writeString(new File(database, "alice/Inbox/a.eml").toPath(),
                "From: carol@example.com\nTo: alice@example.com; dave@example.com\nSubject: Budget\n\nThe budget is approved.");
        Files.writeString(new File(database, "alice/Inbox/b.eml").toPath(), "From: erin@example.com\nTo: alice@example.com\nSubject: Lunch\n\nNoon?");
        Savepoints.volumeSavepoint(new File(root, "repo").getPath(), "backup-1", "point-1", "2026-12-12T14:00:00.000Z", "disk 0",
                new File(root, "volume").getPath());
    }

    /** The Exchange session on the database at the given path of the mounted backup's volume. */
    private OlrSession exchange(FlrSession backup, String database) throws GenericException {
        FlrDisk disk = backup.open(new FlrOpenRequest().setApplicationType(FlrOpenRequest.APPLICATION_TYPE.EXCHANGE)).getDisks()[0];
        FlrOpenApplicationSessionRequest open = new FlrOpenApplicationSessionRequest();
        open.setPath("/" + disk.getUuid() + "/" + disk.getPartitions()[0].getUuid() + database);
        return backup.createOlrSession(open);
    }

    @Test
    void exchangeSessionListsSearchesDetailsAndExportsTheMessagesOfTheBackedUpDatabase() throws Exception {
        layOutExchangeBackup();
        FlrSession backup = service.createSession(request(SOURCE_TYPE.VM_BACKUP));
        FlrFile database = backup.open(new FlrOpenRequest().setApplicationType(FlrOpenRequest.APPLICATION_TYPE.EXCHANGE)
                .setScanForApplicationDatabases(true)).getDatabases()[0];
        assertEquals("DB1.edb", database.getName());
        FlrOpenApplicationSessionRequest open = new FlrOpenApplicationSessionRequest();
        open.setPath(database.getPath() + "/" + database.getName());
        OlrSession session = backup.createOlrSession(open);

        assertEquals(List.of("alice", "bob"), Arrays.stream(session.open(new OlrOpenRequest()).getItems()).map(ApplicationItem::getName).sorted().toList());
        ListRequest inbox = list("/alice/Inbox");
        inbox.setFilter(ListRequest.FILTER.ALL);
        OlrListResult listed = session.list(inbox);
        assertEquals(List.of("Budget", "Lunch"), Arrays.stream(listed.getItems()).map(item -> ((Email) item).getSubject()).toList());
        assertEquals(2, listed.getTotal());

        BasicCriterion subject = new BasicCriterion().setValue("lunch");
        subject.setAttribute(ExchangeConstants.SEARCH_ATTRIBUTE.EMAIL_SUBJECT.name());
        OlrSearchRequest search = new OlrSearchRequest().setCriteriaMap(Map.of(Email.class.getName(), new SearchCriteria().setCriteria(List.of(subject))));
        search.setPath("/alice");
        search.setLimit(10);
        search.setListener((count, progress) -> { });
        assertEquals(List.of("Inbox\\b.eml"), Arrays.stream(session.search(search).getItems()).map(ApplicationItem::getId).toList());

        OlrCollectExtendedInfoRequest details = new OlrCollectExtendedInfoRequest();
        details.setPath("/alice/Inbox/Inbox\\a.eml");
        assertEquals("The budget is approved.", new String(((EmailExtendedInfo) session.collectExtendedInfo(details).getInfo()).getBody()));

        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        OlrDownloadRequest download = new OlrDownloadRequest();
        download.setRequestId("archive-1");
        download.setPaths(new String[] { "/alice/Inbox" });
        download.setStream(archive);
        session.download(download);
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(archive.toByteArray()))) {
            assertEquals("a.eml", entries.getNextEntry().getName());
            assertTrue(new String(entries.readAllBytes()).endsWith("The budget is approved."));
        }
        session.close();
        backup.close();
    }

    private static SessionRecoveryRequest restore(String item, SessionRecoveryRequest.RECOVERY_TYPE type, OVERWRITE_BEHAVIOUR overwrite, String target) {
        return new SessionRecoveryRequest().setItems(List.of(item)).setRecoveryType(type).setOverwriteBehaviour(overwrite).setTargetLocation(target);
    }

    @Test
    void exchangeSessionRestoresMessagesIntoTheLiveMailboxes() throws Exception {
        layOutExchangeBackup();
        File live = new File(root, "exchange/mailboxes");
        new File(live, "alice/Inbox").mkdirs();
        new File(live, "bob/Inbox").mkdirs();
        Files.writeString(new File(live, "alice/Inbox/a.eml").toPath(), "Subject: Budget\n\nthe live copy");
        Files.writeString(new File(live, "bob/Inbox/a.eml").toPath(), "Subject: Hello\n\nbob's own");
        FlrSession backup = service.createSession(request(SOURCE_TYPE.VM_BACKUP));
        AbstractExchangeSession session = (AbstractExchangeSession) exchange(backup, "/Program Files/Microsoft/Exchange Server/Mailbox/DB1/DB1.edb");
        session.open(new OlrOpenRequest());

        // the Inbox back into alice's: the message that is there stays, the one that is not comes back
        session.recover(restore("/alice/Inbox", SessionRecoveryRequest.RECOVERY_TYPE.ORIGINAL_LOCATION, OVERWRITE_BEHAVIOUR.SKIP, null));
        assertEquals("Subject: Budget\n\nthe live copy", Files.readString(new File(live, "alice/Inbox/a.eml").toPath()));
        assertTrue(Files.readString(new File(live, "alice/Inbox/b.eml").toPath()).endsWith("Noon?"));
        // a message into bob's mailbox beside his own
        session.recover(restore("/alice/Inbox/Inbox\\a.eml", SessionRecoveryRequest.RECOVERY_TYPE.OTHER_LOCATION, OVERWRITE_BEHAVIOUR.RENAME, "bob"));
        assertEquals("Subject: Hello\n\nbob's own", Files.readString(new File(live, "bob/Inbox/a.eml").toPath()));
        assertTrue(Files.readString(new File(live, "bob/Inbox/a (1).eml").toPath()).endsWith("The budget is approved."));
        // a mailbox that the server lacks
        SessionRecoveryRequest missing = restore("/alice/Inbox/Inbox\\a.eml", SessionRecoveryRequest.RECOVERY_TYPE.OTHER_LOCATION,
                OVERWRITE_BEHAVIOUR.OVERWRITE, "carol");
        GenericException failed = assertThrows(GenericException.class, () -> session.recover(missing));
        assertEquals(ActionException.FailureReason.TRANSPORTER_TARGET_OBJECT_NOT_FOUND, ((ActionException) failed.getCause()).getReason());
        assertFalse(new File(live, "carol").exists());
        session.close();
        backup.close();
    }

    @Test
    void flrSessionListsSearchesDownloadsAndExportsTheFilesOfTheMountedVolume() throws Exception {
        layOutExchangeBackup();
        FlrSession backup = service.createSession(request(SOURCE_TYPE.VM_BACKUP));
        FlrOpenResult open = backup.open(new FlrOpenRequest());
        FlrDisk disk = open.getDisks()[0];
        String database = "/" + disk.getUuid() + "/" + disk.getPartitions()[0].getUuid() + "/Program Files/Microsoft/Exchange Server/Mailbox/DB1";

        assertEquals(List.of("alice", "bob", "DB1.edb"), Arrays.stream(backup.list(list(database)).getFiles()).map(FlrFsObject::getName).toList());
        FlrSearchResult found = backup.search(new FlrSearchRequest(database, 10, null, "*.eml"));
        assertEquals(List.of("alice/Inbox/a.eml", "alice/Inbox/b.eml"),
                Arrays.stream(found.getObjects()).map(file -> file.getPath() + "/" + file.getName()).toList());

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        FlrDownloadRequest download = new FlrDownloadRequest().setResolver(new FlrNames(open));
        download.setPaths(new String[] { database + "/alice" }).setStream(zip).setRequestId("download-1");
        backup.download(download);
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            assertEquals("alice/Inbox/a.eml", entries.getNextEntry().getName());
            assertEquals("alice/Inbox/b.eml", entries.getNextEntry().getName());
            assertTrue(new String(entries.readAllBytes()).endsWith("Noon?"));
        }

        PluginLocalFolder folder = new PluginLocalFolder();
        folder.setPath("restored");
        FlrExportRequest export = new FlrExportRequest().setFolder(folder).setResultingFilename("b.eml");
        export.setResolver(new FlrNames(open)).setPaths(new String[] { database + "/alice/Inbox/b.eml" }).setRequestId("export-1");
        backup.exportToShare(export);
        assertTrue(Files.readString(new File(root, "restored/partition 1/Program Files/Microsoft/Exchange Server/Mailbox/DB1/alice/Inbox/b.eml")
                .toPath()).endsWith("Noon?"));
        backup.close();
    }

    @Test
    void exchangeSessionOnADatabaseThatIsNotThereReportsTheOpenError() throws Exception {
        layOutExchangeBackup();
        FlrSession backup = service.createSession(request(SOURCE_TYPE.VM_BACKUP));
        OlrSession session = exchange(backup, "/Program Files/Microsoft/Exchange Server/Mailbox/DB2/DB2.edb");

        assertEquals(OlrOpenResult.ERROR.INCORRECT_FORMAT, session.open(new OlrOpenRequest()).getError());
        assertEquals("Session is not open", failure(() -> session.list(list("/alice"))));
        backup.close();
    }

    @Test
    void virtualMountSessionMountsTheBackedUpVolumeAndListsAndSearchesItsFiles() throws Exception {
        layOutExchangeBackup();
        VirtualMountSession session = service.createVirtualMountSession(request(SOURCE_TYPE.VM_BACKUP));
        VirtualMountDisk disk = session.open(new VirtualMountOpenRequest()).getDisks()[0];
        String volume = "/" + disk.getUuid() + "/" + disk.getPartitions()[0].getUuid();
        var top = new com.company.product.api.plugin.features.virtualmount.call.ListRequest();
        top.setPath(volume);

        assertEquals(List.of("Program Files"), Arrays.stream(session.list(top).getObjects()).map(VirtualMountFsObject::getName).toList());
        VirtualMountFile found = (VirtualMountFile) session.search(new VirtualMountSearchRequest(volume, 10, null, "*.eml")).getObjects()[0];
        String inbox = "Program Files/Microsoft/Exchange Server/Mailbox/DB1/alice/Inbox";
        assertEquals(List.of(inbox, "a.eml", new File(root, "volume/" + inbox + "/a.eml").length()),
                List.of(found.getPath(), found.getName(), found.getSize()));
        session.close();
        assertEquals("Session is not open", failure(() -> session.list(top)));
    }

    @Test
    void activeDirectorySessionListsSearchesDetailsAndExportsTheObjectsOfTheBackedUpDirectory() throws Exception {
        File directory = new File(root, "volume/Windows/NTDS");
        new File(directory, "example.com/Users").mkdirs();
        Files.writeString(new File(directory, "ntds.dit").toPath(), "directory database");
        Files.writeString(new File(directory, "example.com/Users/alice").toPath(),
                "objectClass: user\nname: Alice\ndescription: accounting\nmail: alice@example.com\n");
        Savepoints.volumeSavepoint(new File(root, "repo").getPath(), "backup-1", "point-1", "2026-12-12T14:00:00.000Z", "disk 0",
                new File(root, "volume").getPath());
        FlrSession backup = service.createSession(request(SOURCE_TYPE.VM_BACKUP));
        OlrSession session = exchange(backup, "/Windows/NTDS/ntds.dit");

        MsAdItem domain = (MsAdItem) session.open(new OlrOpenRequest()).getItems()[0];
        assertEquals(List.of("example.com", MsAdItem.TYPE.DOMAIN), List.of(domain.getId(), domain.getType()));
        ListRequest users = list("/example.com/Users");
        users.setFilter(ListRequest.FILTER.ALL);
        MsAdItem alice = (MsAdItem) session.list(users).getItems()[0];
        assertEquals(List.of("alice", "Alice", MsAdItem.TYPE.USER, "accounting"), List.of(alice.getId(), alice.getName(), alice.getType(), alice.getDescription()));

        BasicCriterion name = new BasicCriterion().setValue("ali");
        name.setAttribute(MsAdConstants.SEARCH_ATTRIBUTE.FOLDER_NAME.name());
        OlrSearchRequest search = new OlrSearchRequest().setCriteriaMap(Map.of(MsAdItem.class.getName(), new SearchCriteria().setCriteria(List.of(name))));
        search.setPath("/example.com");
        search.setLimit(10);
        assertEquals(List.of("Users/alice"), Arrays.stream(session.search(search).getItems()).map(ApplicationItem::getId).toList());

        OlrCollectExtendedInfoRequest details = new OlrCollectExtendedInfoRequest();
        details.setPath("/example.com/Users/alice");
        assertTrue(((ItemExtendedInfo) session.collectExtendedInfo(details).getInfo()).getProperties().stream()
                .anyMatch(property -> "mail".equals(property.getLabel()) && "alice@example.com".equals(property.getValue())));

        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        OlrDownloadRequest download = new OlrDownloadRequest().setOptions(List.of());
        download.setPaths(new String[] { "/example.com/Users" });
        download.setStream(archive);
        session.download(download);
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(archive.toByteArray()))) {
            assertEquals("example.com/Users/alice", entries.getNextEntry().getName());
        }
        session.close();
        backup.close();
    }
}
