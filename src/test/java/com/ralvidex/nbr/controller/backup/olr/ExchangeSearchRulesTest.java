package com.ralvidex.nbr.controller.backup.olr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.search.BasicCriterion;
import com.company.product.api.plugin.features.olr.call.search.SearchCriteria;
import com.company.product.api.plugin.features.olr.call.search.SearchCriterion;
import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.onedrive.DriveItem;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject.SOURCE_TYPE;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.google.gson.Gson;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Search paths and criteria of the Exchange and Office 365 sessions, and how found messages become items. */
class ExchangeSearchRulesTest {

    private static Office365OlrSessionImpl session(SOURCE_TYPE type) {
        TransporterHostInfo host = new Gson().fromJson("{host: '127.0.0.1', port: 1, uuid: 'transporter-1'}", TransporterHostInfo.class);
        PluginBackupRepository repository = new Gson().fromJson("{uuid: 'repo-1', path: 'repo', hostInfo: {host: '127.0.0.1', port: 1}}",
                PluginBackupRepository.class);
        return new Office365OlrSessionImpl(host, repository, "backup-1", "point-1", "", type);
    }

    private static OlrSearchRequest search(String path, Class<?> itemClass, SearchCriterion... criteria) {
        Map<String, SearchCriteria> map = new HashMap<>();
        map.put(itemClass.getName(), new SearchCriteria().setCriteria(List.of(criteria)));
        OlrSearchRequest request = new OlrSearchRequest().setCriteriaMap(map);
        request.setPath(path);
        return request;
    }

    private static BasicCriterion folderName(String value) {
        BasicCriterion criterion = new BasicCriterion().setValue(value);
        criterion.setAttribute(ExchangeConstants.SEARCH_ATTRIBUTE.FOLDER_NAME.name());
        return criterion;
    }

    @Test
    void searchPathsMustBeAbsolute() throws ActionException {
        Office365OlrSessionImpl session = session(SOURCE_TYPE.OUTLOOK_USER);

        assertEquals(0, session.getAndValidateSearchPaths(search("/", Folder.class)).length);
        assertArrayEquals(new String[] {"", "mailbox", "inbox"}, session.getAndValidateSearchPaths(search("/mailbox/inbox", Folder.class)));
        assertArrayEquals(new String[] {""}, session.getAndValidateSearchPaths(search("", Folder.class)));
        assertEquals(ActionException.FailureReason.INVALID_ARGUMENT,
                assertThrows(ActionException.class, () -> session.getAndValidateSearchPaths(search("mailbox", Folder.class))).getReason());
    }

    @Test
    void folderNameCriterionIsTakenFromTheItemClassAskedFor() throws ActionException {
        Office365OlrSessionImpl session = session(SOURCE_TYPE.SHARE_POINT);
        BasicCriterion name = folderName("Reports");
        BasicCriterion subject = new BasicCriterion().setValue("x");
        subject.setAttribute(ExchangeConstants.SEARCH_ATTRIBUTE.EMAIL_SUBJECT.name());

        assertSame(name, session.getSearchBasicCriterion(search("/site", Folder.class, subject, name), Folder.class));
        assertNull(session.getSearchBasicCriterion(search("/site", Folder.class, name), Email.class));
        SearchCriterion notBasic = new SearchCriterion() { };
        notBasic.setAttribute(ExchangeConstants.SEARCH_ATTRIBUTE.FOLDER_NAME.name());
        assertThrows(ActionException.class, () -> session.getSearchBasicCriterion(search("/site", Folder.class, notBasic), Folder.class));

        // SharePoint falls back to drive items when no folder criterion is given
        Office365SharePointOlr sharePoint = new Office365SharePointOlr(JavaProtocolExtender.EntryType.SHARE_POINT_NON_PERSONAL);
        BasicCriterion file = folderName("budget");
        assertSame(file, sharePoint.getCriterion(session, search("/site", DriveItem.class, file)));
        assertSame(name, sharePoint.getCriterion(session, search("/site", Folder.class, name)));
    }

    @Test
    void foundMessagesShareTheLimitAndCarryTheirFlags() {
        List<ApplicationItem> items = new ArrayList<>();
        items.add(new Folder("f", "Inbox", Folder.TYPE.MAILBOX));
        List<OlrProtocol.ExchangeMessage> messages = List.of(
                OlrProtocol.ExchangeMessage.newBuilder().setId("m1").setFlags(0x1 | 0x10 | 0x20000).setTo("a@x.org ;b@x.org")
                        .setFrom("c@x.org").setSubject("hello").build(),
                OlrProtocol.ExchangeMessage.newBuilder().setId("m2").setFlags(0x10000).setTo("").build(),
                OlrProtocol.ExchangeMessage.newBuilder().setId("m3").build());

        // the folder found before uses one of the three places
        assertTrue(AbstractExchangeSession.addEmails(messages, 3, items));
        assertEquals(3, items.size());
        Email first = (Email) items.get(1);
        assertTrue(first.isRead());
        assertTrue(first.isHasAttachments());
        assertFalse(first.isSubmitted());
        assertEquals(ExchangeConstants.IMPORTANCE.HIGH, first.getImportance());
        assertArrayEquals(new String[] {"a@x.org", "b@x.org"}, first.getTo());
        assertEquals(ExchangeConstants.IMPORTANCE.NORMAL, ((Email) items.get(2)).getImportance());

        List<ApplicationItem> unlimited = new ArrayList<>();
        assertFalse(AbstractExchangeSession.addEmails(messages, 0, unlimited));
        assertEquals(ExchangeConstants.IMPORTANCE.LOW, ((Email) unlimited.get(2)).getImportance());
    }

    @Test
    void folderMatchesBeyondTheLimitAreCut() {
        List<ApplicationItem> items = new ArrayList<>(List.of(new Folder("1", "a", Folder.TYPE.MAILBOX),
                new Folder("2", "b", Folder.TYPE.MAILBOX), new Folder("3", "c", Folder.TYPE.MAILBOX)));
        assertFalse(AbstractExchangeSession.trimFolderOverflow(items, 3));
        assertTrue(AbstractExchangeSession.trimFolderOverflow(items, 2));
        assertEquals(2, items.size());
    }
}
