/*
 * Collects ExchangeMailbox browse results from remote status messages and reports progress to an
 * optional listener. Each progress or completed callback parses the status's OLR part, when
 * present, into state kept across calls. That state is the helper string, a map from mailbox id to
 * that mailbox's chosen root folder, growing lists of messages, contacts and events, and the
 * latest total. Only completed stores the status itself for getStatus. After parsing, each
 * callback reports progress, preferring processed-item counts deserialized from the status block
 * and otherwise counting cached items.
 */
package com.ralvidex.nbr.controller.backup.olr.remote;

import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.data.AdditionalInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class OlrExchangeSessionHandler
        extends ExtendedIoHandler
{
    /**
     * Labels that mark the folder holding a mailbox's store folders; parseOlr picks the first
     * folder whose label equals one of them exactly.
     */
    private final static List<String> TOP_FOLDER_LABELS;

    static {
        TOP_FOLDER_LABELS = new ArrayList<String>();
        TOP_FOLDER_LABELS.add("Top of Information Store");
        TOP_FOLDER_LABELS.add("Oberste Ebene des Informationsspeichers");
        TOP_FOLDER_LABELS.add("Bovenste map van gegevensarchief");
        TOP_FOLDER_LABELS.add("Partie supérieure de la banque d’information");
        TOP_FOLDER_LABELS.add("Livello superiore archivio informazioni");
        // One more label is added by decoding these raw bytes as UTF-8; if an
        // UnsupportedEncodingException is thrown, it is ignored and the label is not added.
        byte[] array = {(byte)0xe8, (byte)0xb3, (byte)0x87, (byte)0xe8, (byte)0xa8, (byte)0x8a, (byte)0xe5, (byte)0xad, (byte)0x98, (byte)0xe6, (byte)0x94, (byte)0xbe, (byte)0xe5, (byte)0x8d, (byte)0x80, (byte)0xe9, (byte)0xa0, (byte)0x82, (byte)0xe7, (byte)0xab, (byte)0xaf};
        try {
            TOP_FOLDER_LABELS.add(new String(array, "UTF8"));
        }catch(UnsupportedEncodingException ex){}
    }

    /**
     * A mailbox whose label contains any of these substrings is skipped entirely; the match is
     * case-sensitive.
     */
    private final static List<String> SYSTEM_MAILBOX_TAGS;

    static {
        SYSTEM_MAILBOX_TAGS = new ArrayList<>();
        SYSTEM_MAILBOX_TAGS.add("SystemMailbox");
        SYSTEM_MAILBOX_TAGS.add("HealthMailbox");
        SYSTEM_MAILBOX_TAGS.add("Microsoft Exchange");
        SYSTEM_MAILBOX_TAGS.add("Personal Archive");
        SYSTEM_MAILBOX_TAGS.add("In-Place Archive");
    }

    /**
     * Deserialization filter for the status block. It allows classes in AdditionalInfo's package
     * and its subpackages, plus java.lang, java.util, java.math and java.time, and the trailing !*
     * rejects every other class.
     */
    private static final ObjectInputFilter ADDITIONAL_INFO_FILTER = ObjectInputFilter.Config.createFilter(
            AdditionalInfo.class.getPackage().getName() + ".**;java.lang.*;java.util.*;java.math.*;java.time.*;!*");

    private ItemProgressListener progress;

    /**
     * Added to the cached-item count when the fallback progress total is computed.
     */
    private int externalItemsCount;

    /**
     * Holds the last non-empty helper string received; an empty one leaves the previous value in
     * place.
     */
    private String helper;

    /**
     * Keyed by mailbox id, so a later status for the same id replaces the entry.
     */
    private HashMap<String, OlrProtocol.ExchangeFolder> mailboxes;

    /**
     * Stays null until the first status with messages arrives, so the getter can return null;
     * contacts and events work the same way.
     */
    private List<OlrProtocol.ExchangeMessage> messages;

    private List<OlrProtocol.ExchangeContact> contacts;

    private List<OlrProtocol.ExchangeScheduleItem> events;

    private long total;

    /**
     * Bits of the message flags. Example: 65553 = READ (1) + HASATTACH (16) + IMPORTANCE_NORMAL
     * (65536). Masking with IMPORTANCE_MASK (bits 16 to 19) leaves 65536, which is normal
     * importance; a masked result of 0 is low importance.
     */
    public final static int MSGFLAG_READ = 0b1;

    public final static int MSGFLAG_SUBMIT = 0b100;

    public final static int MSGFLAG_HASATTACH = 0b10000;

    public final static int MSGFLAG_IMPORTANCE_MASK = 0b11110000000000000000;

    public final static int MSGFLAG_IMPORTANCE_LOW = 0b0;

    public final static int MSGFLAG_IMPORTANCE_NORMAL = 0b10000000000000000;

    public final static int MSGFLAG_IMPORTANCE_HIGH = 0b100000000000000000;

    public final static int MSGFLAG_FLAGGED = 0b100000000;

    public final static int MSGFLAG_REMINDER = 0b1000000000;

    private PrimaryProtocol.Status status;

    public OlrExchangeSessionHandler(String id){
        this(id, null);
    }

    public OlrExchangeSessionHandler(
            String id,
            ItemProgressListener progress){
        super(id);
        this.progress = progress;
        this.mailboxes = new HashMap<>();
    }


    public void setExternalItemsCount(int count){
        this.externalItemsCount = count;
    }

    public String getHelper(){
        return this.helper;
    }

    public HashMap<String, OlrProtocol.ExchangeFolder> getMailboxes(){
        return this.mailboxes;
    }

    public List<OlrProtocol.ExchangeMessage> getMessages(){
        return this.messages;

    }

    public List<OlrProtocol.ExchangeContact> getContacts(){
        return this.contacts;
    }

    public List<OlrProtocol.ExchangeScheduleItem> getEvents(){
        return this.events;
    }

    private void parseOlr(PrimaryProtocol.Status.OlrResults olr){
        if( false == olr.getHelper().isEmpty() ){
            this.helper = olr.getHelper();
        }

        /* parse tree structure & save pointers to contents like messages, calendar items, etc */
        for(OlrProtocol.ExchangeMailbox mailbox : olr.getExchangeMailboxesList()){
            String boxLabel = mailbox.getLabel();
            if( SYSTEM_MAILBOX_TAGS.stream().anyMatch((tag) -> (boxLabel.contains(tag))) ){
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Skipping mailbox \"{0}\"", boxLabel);
                continue;
            }

            ArrayList<OlrProtocol.ExchangeFolder> folders = new ArrayList<>();
            folders.addAll(mailbox.getFoldersList());
            // Looking for top level folder where all the Information Store folders reside
            int i;
            // Breadth-first walk: each visited folder's subfolders are appended to the same list,
            // so the list grows while it is scanned, and the loop stops at the first label match.
            // Example: [Root] with subfolders [A, Top of Information Store] visits Root (appending
            // A and Top), then A, then stops at index 2.
            for (i = 0; i < folders.size() && !TOP_FOLDER_LABELS.contains(folders.get(i).getLabel()); i++) {
                folders.addAll(folders.get(i).getSubfoldersList());
            }
            // If no such folder found, just take first folder with sub folders
            if (i >= folders.size()) {
                for (i = 0; i < folders.size() && 0 == folders.get(i).getSubfoldersCount(); i++);

                // If still nothing found, fall back to the first folder
                if (i >= folders.size()) i = 0;
            }

            // The chosen folder is copied through a builder so the stored root carries the mailbox
            // label instead of its own label.
            OlrProtocol.ExchangeFolder.Builder patched = OlrProtocol.ExchangeFolder.newBuilder(folders.get(i));
            patched.setLabel(boxLabel);
            this.mailboxes.put(mailbox.getId(), patched.build());
        }

        // Content lists accumulate across callbacks, so each new status appends to them instead of
        // replacing them.
        if( olr.getExchangeMessagesCount() > 0 ){
            if( null == this.messages ){
                this.messages = new ArrayList<>();
            }

            this.messages.addAll(olr.getExchangeMessagesList());
        }

        if( olr.getExchangeContactsCount() > 0 ){
            if( null == this.contacts ){
                this.contacts = new ArrayList<>();
            }

            this.contacts.addAll(olr.getExchangeContactsList());
        }

        if( olr.getExchangeEventsCount() > 0 ){
            if( null == this.events ){
                this.events = new ArrayList<>();
            }

            this.events.addAll(olr.getExchangeEventsList());
        }

        // total keeps its previous value when a status carries none.
        if( olr.hasTotal() ){
            this.total = olr.getTotal();
        }
    }

    @Override
    public void completed(PrimaryProtocol.Status status)
            throws ActionException{
        super.completed(status);
        // Only completed records the status, so getStatus returns null until completion.
        this.status = status;

        if( status.hasOlr() ){
            parseOlr(status.getOlr());
        }

        progressNotify(status);
    }

    @Override
    public void progress(PrimaryProtocol.Status status)
            throws ActionException {
       super.progress(status);
        if( status.hasOlr() ){
            parseOlr(status.getOlr());
        }

        progressNotify(status);
    }

    private void progressNotify(PrimaryProtocol.Status status) {
        if (Objects.isNull(progress)) {
            return;
        }
        // Preferred source: the serialized AdditionalInfo in the status block. Processed items are
        // summed per step, with a null count taken as 0 and each count truncated to int.
        try (ObjectInputStream ois = new ObjectInputStream(status.getBlock().newInput())) {
            ois.setObjectInputFilter(ADDITIONAL_INFO_FILTER);
            AdditionalInfo additionalInfo = (AdditionalInfo) ois.readObject();
            int total = additionalInfo.getStepInfos().stream().mapToInt(stepInfo -> {
                Long count = stepInfo.getProcessedItem();
                if (Objects.isNull(count)) {
                    count = 0L;
                }
                return count.intValue();
            }).sum();
            // A zero sum, or any exception while reading the block, falls through to counting
            // cached items.
            if(total > 0) {
                progress.update(total, status.getProgress());
                return;
            }
        } catch (Exception e) {
        }
        // The fallback reports nothing unless the status progress is positive.
        if (status.getProgress() <= 0) {
            return;
        }

        // Example: externalItemsCount 5 with 10 messages and no contacts or events reports 15.
        int total = externalItemsCount;
        if( null != this.messages ){
            total += this.messages.size();
        }

        if( null != this.contacts ){
            total += this.contacts.size();
        }

        if( null != this.events ){
            total += this.events.size();
        }
        progress.update(total, status.getProgress());
    }

    public long getTotal(){
        return this.total;
    }

    public PrimaryProtocol.Status getStatus(){
        return this.status;
    }
}
