package com.ralvidex.nbr.controller.office365;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.api.plugin.features.flr.call.FlrCopyFileFromTransporterToVmAgentRequest.OVERWRITE_BEHAVIOUR;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.search.BasicCriterion;
import com.company.product.api.plugin.features.olr.call.search.SearchCriteria;
import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.exchange.model.EmailExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.model.BaseItem;
import com.company.product.api.plugin.features.olr.office365.call.Office365OlrRecoveryRequest;
import com.company.product.api.plugin.features.olr.onedrive.DriveItem;
import com.company.product.api.plugin.features.olr.sharepoint.model.SharePointListItemExtendedInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject.SOURCE_TYPE;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365BackupJob;
import com.company.product.api.plugin.plugins.office365.job.backup.SharePointSitesDescriptor;
import com.ralvidex.nbr.controller.backup.olr.Office365OlrSessionImpl;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.physical.Director;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.transporter.Savepoints;
import standin.transporter.TransporterStandIn;

/** One run of each job type that the Office 365 plug-in dispatches, against the Transporter stand-in. */
class PluginImplTest {

    @TempDir
    File root;

    @TempDir
    File storage;

    private TransporterStandIn transporter;
    private PluginImpl plugin;
    private final Director director = new Director();

    @BeforeEach
    void start() throws IOException {
        transporter = new TransporterStandIn(0, root);
        plugin = Director.start(new PluginImpl(), storage);
    }

    @AfterEach
    void stop() {
        transporter.close();
    }

    private String repository(String path) {
        String json = Director.repository(transporter.getPort(), path);
        assertNull(plugin.getBackupRepositoryService().create(Director.GSON.fromJson(json, PluginBackupRepository.class)).getError());
        return json;
    }

    private static ActionException.FailureReason reason(ExtendedCallResult result) {
        return ((ActionException) result.getReasonInfo().getException()).getReason();
    }

    private Office365BackupJob backupJob(String item, int type) {
        return Director.GSON.fromJson("{uuid: 'job-o365', sourceItem: {identifier: '" + item + "', name: 'User'},"
                + " type: " + type + ", targetTransporter: " + Director.transporter(transporter.getPort()) + ", targetBackupRepository: " + repository("o365") + ","
                + " differentialTrackingMode: 'PROPRIETARY', networkAccelerationMode: 'NONE', credential: {username: 'client-1', keyPassword: 'tenant-1', privateKey: ['s']},"
                + " accountCredential: {username: 'admin@tenant.test'},"
                + " blockSize: 1048576}", Office365BackupJob.class);
    }

    private void organisation(String path, String content) throws IOException {
        File file = new File(root, "office365/tenant-1/" + path);
        Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), content);
    }

    /** The names of the files in the repository's savepoints. */
    private List<String> savepointFiles(String repository) throws IOException {
        try (var paths = Files.walk(new File(root, repository).toPath())) {
            return paths.filter(path -> path.toString().contains("@tenant.test")).filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void mailboxBackupStoresTheMailboxInASavepoint() throws Exception {
        organisation("mailboxes/user@tenant.test/Inbox/m1.eml", "hello");
        organisation("mailboxes/user@tenant.test/Sent/m2.eml", "hi there");
        organisation("mailboxes/other@tenant.test/Inbox/m3.eml", "not this mailbox");

        ExtendedCallResult result = plugin.execute(director.execute(backupJob("user@tenant.test", 0x20)));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(Job.JobState.SUCCEEDED, director.lastState());
        assertEquals(List.of("m1.eml", "m2.eml"), savepointFiles("o365"));
        assertNotNull(director.states.get(director.states.size() - 1));
    }

    @Test
    void backupOfAMailboxThatTheOrganisationLacksFails() throws Exception {
        organisation("mailboxes/user@tenant.test/Inbox/m1.eml", "hello");

        ExtendedCallResult result = plugin.execute(director.execute(backupJob("gone@tenant.test", 0x20)));

        assertEquals(ExtendedCallResult.RESULT.FAILED, result.getResult());
        assertEquals(ActionException.FailureReason.MS_GRAPH_RESOURCE_NOT_FOUND, reason(result));
        assertEquals(Job.JobState.FAILED, director.lastState());
    }

    @Test
    void backupCopyCopiesTheMailboxSavepointIntoTheSecondRepository() throws Exception {
        organisation("mailboxes/user@tenant.test/Inbox/m1.eml", "hello");
        Office365BackupJob backup = backupJob("user@tenant.test", 0x20);
        assertEquals(ExtendedCallResult.RESULT.OK, plugin.execute(director.execute(backup)).getResult());
        File object = new File(root, "o365").listFiles(File::isDirectory)[0];
        String transporterInfo = Director.transporter(transporter.getPort());
        BackupCopyJob job = Director.GSON.fromJson("{uuid: 'job-o365-copy', sourceTransporter: " + transporterInfo + ","
                + " targetTransporter: " + transporterInfo + ", sourceBackupObject: {identifier: '" + object.getName() + "', name: 'User'},"
                + " sourceType: 'VM_BACKUP', sourceSavepointIdentifier: '" + Savepoints.savepoints(object).get(0).getName() + "',"
                + " networkAccelerationMode: 'NONE'}", BackupCopyJob.class);
        job.setSourceBackupDataStorage(backup.getTargetBackupRepository());
        job.setTargetBackupDataStorage(Director.GSON.fromJson(repository("o365-target"), PluginBackupRepository.class));

        ExtendedCallResult result = plugin.execute(director.execute(job));

        assertEquals(ExtendedCallResult.RESULT.OK, result.getResult());
        assertEquals(List.of("m1.eml"), savepointFiles("o365-target"));
    }

    /** Backs up the job's item and opens a session of the source type on the savepoint; the names of the items it opened. */
    private List<String> open(Office365BackupJob job, SOURCE_TYPE type, OlrSession[] session) throws GenericException {
        assertEquals(ExtendedCallResult.RESULT.OK, plugin.execute(director.execute(job)).getResult());
        File object = new File(root, "o365").listFiles(File::isDirectory)[0];
        session[0] = plugin.getBackupRepositoryService().createOffice365Session(new CreateRestoreFromBackupSessionRequest()
                .setBr(job.getTargetBackupRepository()).setBackupUuid(object.getName())
                .setSavepointUuid(Savepoints.savepoints(object).get(0).getName()).setSourceType(type).setSessionUuid("session-1"));
        return names(session[0].open(new OlrOpenRequest().setBackupEncryptionInfo(new BackupEncryptionInfo())).getItems());
    }

    private static List<String> names(ApplicationItem[] items) {
        return Arrays.stream(items).map(ApplicationItem::getName).toList();
    }

    private static ListRequest list(String path) {
        ListRequest request = new ListRequest().setFilter(ListRequest.FILTER.ALL).setStart(0).setCount(50);
        request.setPath(path);
        return request;
    }

    private static OlrSearchRequest search(String path, Class<?> type, String attribute, String value) {
        OlrSearchRequest request = new OlrSearchRequest().setLimit(10).setCriteriaMap(Map.of(type.getName(),
                new SearchCriteria().setCriteria(List.of(new BasicCriterion().setValue(value).setAttribute(attribute)))));
        request.setPath(path);
        return request;
    }

    private static OlrCollectExtendedInfoRequest detail(String path) {
        OlrCollectExtendedInfoRequest request = new OlrCollectExtendedInfoRequest();
        request.setPath(path);
        return request;
    }

    private static String download(OlrSession session, String path) throws GenericException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OlrDownloadRequest request = new OlrDownloadRequest();
        request.setRequestId("download-1");
        request.setPaths(new String[] { path }).setOutputType(DownloadRequest.OUTPUT_TYPE.FILE_RAW).setStream(bytes);
        session.download(request);
        return bytes.toString();
    }

    @Test
    void mailboxSessionListsSearchesDetailsAndExportsTheBackedUpMessages() throws Exception {
        organisation("mailboxes/user@tenant.test/Inbox/m1.eml", "From: boss@tenant.test\nSubject: Budget\n\nApproved.");
        organisation("mailboxes/user@tenant.test/Inbox/m2.eml", "Subject: Lunch\n\nNoon?");
        OlrSession[] session = new OlrSession[1];

        assertEquals(List.of("user@tenant.test"), open(backupJob("user@tenant.test", 0x20), SOURCE_TYPE.OUTLOOK_USER, session));
        assertEquals(List.of("Budget", "Lunch"), names(session[0].list(list("/user@tenant.test/Inbox")).getItems()));
        assertEquals(List.of("Budget"), names(session[0].search(search("/user@tenant.test", Email.class,
                ExchangeConstants.SEARCH_ATTRIBUTE.EMAIL_SUBJECT.name(), "budg")).getItems()));
        assertEquals("Approved.", new String(((EmailExtendedInfo) session[0].collectExtendedInfo(detail("/user@tenant.test/Inbox/Inbox\\m1.eml"))
                .getInfo()).getBody()));
        assertEquals("Subject: Lunch\n\nNoon?", download(session[0], "/user@tenant.test/Inbox/Inbox\\m2.eml"));
        session[0].close();
    }

    @Test
    void oneDriveSessionListsSearchesAndDownloadsTheBackedUpFilesAndFailsOnADriveTheBackupLacks() throws Exception {
        organisation("onedrive/user@tenant.test/Documents/plan.txt", "the plan");
        organisation("onedrive/user@tenant.test/notes.txt", "notes");
        OlrSession[] session = new OlrSession[1];

        assertEquals(List.of("user@tenant.test"), open(backupJob("user@tenant.test", 0x30), SOURCE_TYPE.ONE_DRIVE, session));
        assertEquals(List.of("Documents", "notes.txt"), names(session[0].list(list("/user@tenant.test")).getItems()));
        ApplicationItem found = session[0].search(search("/user@tenant.test", DriveItem.class, "FOLDER_NAME", "PLAN")).getItems()[0];
        assertEquals("Documents\\plan.txt", found.getId());
        assertEquals("the plan", download(session[0], "/user@tenant.test/" + found.getId()));
        assertThrows(GenericException.class, () -> session[0].list(list("/other@tenant.test")));
        session[0].close();
    }

    @Test
    void sharePointSessionShowsTheSiteListsAndLibrariesAndDetailsAListItem() throws Exception {
        organisation("sites/site-1/Shared Documents/policy.txt", "the policy");
        organisation("sites/site-1/Lists/Tasks/task-1.txt", "Title: Order chairs\nStatus: Open");
        Office365BackupJob job = backupJob("site-1", 0x40);
        job.setSharePointSitesDescriptor(Director.GSON.fromJson("{topLevelSiteId: 'site-1', siteIds: {}}", SharePointSitesDescriptor.class));
        OlrSession[] session = new OlrSession[1];

        assertEquals(List.of("site-1"), open(job, SOURCE_TYPE.SHARE_POINT, session));
        assertEquals(List.of("Tasks", "Shared Documents"), names(session[0].list(list("/site-1")).getItems()));
        assertEquals(List.of("policy.txt"), names(session[0].search(search("/site-1", Folder.class, "FOLDER_NAME", "policy")).getItems()));
        assertEquals(Map.of("title", "Order chairs", "status", "Open"), ((SharePointListItemExtendedInfo) session[0]
                .collectExtendedInfo(detail("/site-1/Lists\\Tasks/Lists\\Tasks\\task-1.txt")).getInfo()).getItem().getFields());
        assertEquals("the policy", download(session[0], "/site-1/Shared Documents\\policy.txt"));
        session[0].close();
    }

    @Test
    void groupSessionShowsTheGroupsFoldersAndMessages() throws Exception {
        organisation("mailboxes/staff@tenant.test/Inbox/news.eml", "Subject: News\n\nThe office moves.");
        OlrSession[] session = new OlrSession[1];

        assertEquals(List.of("staff@tenant.test"), open(backupJob("staff@tenant.test", 0x22), SOURCE_TYPE.O365_GROUP, session));
        assertEquals(List.of("Inbox"), names(session[0].list(list("/staff@tenant.test")).getItems()));
        assertEquals(List.of("News"), names(session[0].search(search("/staff@tenant.test", BaseItem.class, "FOLDER_NAME", "news")).getItems()));
        assertEquals("The office moves.", new String(((EmailExtendedInfo) session[0].collectExtendedInfo(detail("/staff@tenant.test/Inbox\\news.eml"))
                .getInfo()).getBody()));
        assertEquals("Subject: News\n\nThe office moves.", download(session[0], "/staff@tenant.test/Inbox\\news.eml"));
        session[0].close();
    }

    @Test
    void teamsSessionShowsTheChannelsMessagesTabsAndFiles() throws Exception {
        organisation("teams/team-1/General/welcome.msg", "Subject: Hello team\nFrom: user@tenant.test");
        organisation("teams/team-1/General/Tabs/wiki.tab", "Type: website\nUrl: https://wiki.tenant.test");
        organisation("teams/team-1/General/Files/agenda.txt", "the agenda");
        OlrSession[] session = new OlrSession[1];

        assertEquals(List.of("team-1"), open(backupJob("team-1", 0x50), SOURCE_TYPE.O365_TEAMS, session));
        assertEquals(List.of("General"), names(session[0].list(list("/team-1")).getItems()));
        assertEquals(List.of("Files", "wiki.tab", "Hello team"), names(session[0].list(list("/team-1/General")).getItems()));
        assertEquals(List.of("agenda.txt"), names(session[0].search(search("/team-1", Folder.class, "FOLDER_NAME", "agenda")).getItems()));
        assertEquals("the agenda", download(session[0], "/team-1/General\\Files\\agenda.txt"));
        session[0].close();
    }

    @Test
    void teamsSessionListsOnlyTheFoldersOfAChannelForContainersOnly() throws Exception {
        organisation("teams/team-1/General/welcome.msg", "Subject: Hello team\nFrom: user@tenant.test");
        organisation("teams/team-1/General/Files/agenda.txt", "the agenda");
        OlrSession[] session = new OlrSession[1];

        assertEquals(List.of("team-1"), open(backupJob("team-1", 0x50), SOURCE_TYPE.O365_TEAMS, session));
        assertEquals(List.of("Files"), names(session[0].list(list("/team-1/General").setFilter(ListRequest.FILTER.CONTAINERS_ONLY)).getItems()));
        session[0].close();
    }

    /** A restore of one item of the session's backup into the organisation tenant-1, to the target item for OTHER_LOCATION. */
    private static Office365OlrRecoveryRequest recovery(String item, SessionRecoveryRequest.RECOVERY_TYPE type, String target) {
        Office365OlrRecoveryRequest request = new Office365OlrRecoveryRequest().setTenantId("tenant-1").setClientId("client-1").setClientSecret("secret");
        request.setItems(List.of(item)).setRecoveryType(type).setOverwriteBehaviour(OVERWRITE_BEHAVIOUR.OVERWRITE).setTargetLocation(target);
        return request;
    }

    @Test
    void oneDriveSessionRestoresAFileOverItsChangedOriginalAndIntoAnotherDriveAndFailsOnADriveTheOrganisationLacks() throws Exception {
        organisation("onedrive/user@tenant.test/Documents/plan.txt", "the plan");
        organisation("onedrive/other@tenant.test/notes.txt", "notes");
        OlrSession[] session = new OlrSession[1];
        assertEquals(List.of("user@tenant.test"), open(backupJob("user@tenant.test", 0x30), SOURCE_TYPE.ONE_DRIVE, session));
        organisation("onedrive/user@tenant.test/Documents/plan.txt", "changed after the backup");
        Office365OlrSessionImpl drive = (Office365OlrSessionImpl) session[0];

        drive.recover(recovery("/user@tenant.test/Documents\\plan.txt", SessionRecoveryRequest.RECOVERY_TYPE.ORIGINAL_LOCATION, null));
        drive.recover(recovery("/user@tenant.test/Documents\\plan.txt", SessionRecoveryRequest.RECOVERY_TYPE.OTHER_LOCATION, "other@tenant.test"));

        assertEquals("the plan", Files.readString(new File(root, "office365/tenant-1/onedrive/user@tenant.test/Documents/plan.txt").toPath()));
        assertEquals("the plan", Files.readString(new File(root, "office365/tenant-1/onedrive/other@tenant.test/Documents/plan.txt").toPath()));
        assertThrows(GenericException.class, () -> drive.recover(recovery("/user@tenant.test/Documents\\plan.txt",
                SessionRecoveryRequest.RECOVERY_TYPE.OTHER_LOCATION, "gone@tenant.test")));
        session[0].close();
    }
}
