/*
 * Static helpers shared by the realtime replication and replica recovery flows. They turn VM disk
 * backings into absolute datastore paths, pack a VM configuration and its disk selection into one
 * string and back, and turn replication failures into ActionExceptions that carry a notification
 * event. Journal disks are detached and reattached through RealtimeReplicationServiceImpl, and the
 * ReplicationState overload of doDetach saves the detached paths so doAttach can reattach them
 * later. Other helpers sort JSON responses into retry cases, check transporter disk slot capacity,
 * sign command ids with HMAC-SHA-512 and close the recovery journal.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.utils;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonRequest;
import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonResponse;
import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalResponse;
import com.company.product.api.plugin.features.realtime.replication.call.DetachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.MonitorSnapshotResponse;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.realtime.replication.RealtimeReplicationServiceImpl;
import com.ralvidex.nbr.controller.vmware.realtime.replication.execution.RealtimeReplicationActionException;
import com.ralvidex.nbr.controller.vmware.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.utils.DatastoreHolder;
import com.ralvidex.nbr.controller.vmware.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.ws.XmlGen;
import com.vmware.vim25.ws.XmlGenDom;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds only static methods and keeps no state of its own; any caching is done in maps or state
 * objects that callers pass in.
 */
public class RealtimeReplicationUtils {
    /**
     * Separator between the Base64 config and the selected-disk text in encodeVmConfig and
     * decodeVmConfig. The '@' character is not in the Base64 alphabet, so the marker can never
     * appear inside the encoded half.
     */
    public static final String SELECTED_DISKS_IN_RTR_JOB = "@selectedDisksInRtrJob@";

    /**
     * Reports whether any IO filter name on the disk contains one of two fixed substrings; the
     * match is by substring, so longer names that contain either one also count.
     */
    public static boolean hasProductIoFilterAttached(VirtualDisk disk) {
        // no filter attached at all
        if (disk.getIofilterLength() == 0)
            return false;

        for (String ioFilter : disk.getIofilter()) {
            if (ioFilter.contains("nakfilter") || ioFilter.contains("nbrfilter")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the absolute path of a backing's file, or null when there is no backing. The caller
     * owns datastoreHolderMap and uses it as a cache keyed by datastore MOR value. A datastore
     * missing from the map is looked up once through the server connection and then stored, so
     * later disks on the same datastore skip the lookup.
     */
    public static String getBaseDiskPath(VmwareService vmwareService, Map<String, DatastoreHolder> datastoreHolderMap, VirtualDeviceFileBackingInfo backingInfo) throws ActionException {
        if (backingInfo == null) {
            return null;
        }
        String dsUrl;
        String dsName;

        String dsMorId = backingInfo.getDatastore().getValue();
        if (datastoreHolderMap.containsKey(dsMorId)) {
            DatastoreHolder dsHolder = datastoreHolderMap.get(dsMorId);
            dsUrl = dsHolder.getUrl();
            dsName = dsHolder.getDatastoreName();
        } else {
            // A new holder resolves the URL and name of the datastore; it is put into the map
            // below so the caller's cache fills up as disks are walked.
            DatastoreHolder ds = new DatastoreHolder(backingInfo.getDatastore().getValue(), vmwareService.getServerConnection());
            dsUrl = ds.getUrl();
            dsName = ds.getDatastoreName();
            datastoreHolderMap.put(dsMorId, ds);
        }

        return buildAbsoluteDiskPath(dsUrl, dsName, backingInfo.getFileName());
    }

    public static String buildAbsoluteDiskPath(String dsUrl, String dsName, String diskFileName) throws ActionException {
        return extractDatastoreUrl(dsUrl) + extractRelativeDiskPath(diskFileName, dsName);
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Follows the parent chain of a disk backing up to the backing with no parent, which is the
     * base of a delta chain. Five disk backing types are followed; any other type, and null, comes
     * back unchanged. The result is an unchecked cast to whatever T the caller assigns it to.
     */
    public static <T> T findSourceBi(VirtualDeviceFileBackingInfo bi) {
        if (bi instanceof VirtualDiskFlatVer2BackingInfo) {
            return ((VirtualDiskFlatVer2BackingInfo) bi).getParent() != null ? findSourceBi(((VirtualDiskFlatVer2BackingInfo) bi).getParent()) : (T) bi;
        } else if (bi instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
            return ((VirtualDiskRawDiskMappingVer1BackingInfo) bi).getParent() != null ? findSourceBi(((VirtualDiskRawDiskMappingVer1BackingInfo) bi).getParent()) : (T) bi;
        } else if (bi instanceof VirtualDiskSparseVer1BackingInfo) {
            return ((VirtualDiskSparseVer1BackingInfo) bi).getParent() != null ? findSourceBi(((VirtualDiskSparseVer1BackingInfo) bi).getParent()) : (T) bi;
        } else if (bi instanceof VirtualDiskSparseVer2BackingInfo) {
            return ((VirtualDiskSparseVer2BackingInfo) bi).getParent() != null ? findSourceBi(((VirtualDiskSparseVer2BackingInfo) bi).getParent()) : (T) bi;
        } else if (bi instanceof VirtualDiskSeSparseBackingInfo) {
            return ((VirtualDiskSeSparseBackingInfo) bi).getParent() != null ? findSourceBi(((VirtualDiskSeSparseBackingInfo) bi).getParent()) : (T) bi;
        } else {
            return (T) bi;
        }
    }

    /**
     * Normalizes a datastore URL by dropping the scheme and making sure it ends in exactly one
     * added slash. A null or empty URL is an INTERNAL_ERROR.
     */
    private static String extractDatastoreUrl(String dsUrl) throws ActionException {
        if (StringUtils.isNullOrEmpty(dsUrl)) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Datastore is null");
        }

        // strip the "ds://" scheme prefix
        if (dsUrl.startsWith("ds://")) {
            String[] chunks = dsUrl.trim().split("ds://", 2);
            dsUrl = (chunks.length == 1) ? "" : chunks[1];
        }

        // Adds the trailing slash so the relative path can be appended directly in
        // buildAbsoluteDiskPath.
        if (!dsUrl.endsWith("/")) {
            dsUrl = dsUrl + "/";
        }

        return dsUrl;
    }

    /**
     * Turns a "[datastore] relative/path" file name into its relative part when the bracketed name
     * matches dsName. Otherwise the file name is returned unchanged, so a path with no bracket
     * prefix passes through.
     */
    private static String extractRelativeDiskPath(String diskFileName, String dsName) throws ActionException {
        if (StringUtils.isNullOrEmpty(diskFileName)) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Disk file name is null or empty");
        }

        if (!StringUtils.isNullOrEmpty(dsName) && diskFileName.contains("[" + dsName.trim() + "]")) {
            // Splits at the first "] ", so "[ds1] vm/a.vmdk" gives "vm/a.vmdk"; a name with the
            // matching bracket but no following space gives an empty string.
            String[] chunks = diskFileName.trim().split("] ", 2);
            return (chunks.length == 1) ? "" : chunks[1];
        }

        return diskFileName;
    }

    /**
     * Recognizes journal disks by substring on four fixed file names, so any path containing one
     * of them, in any folder, counts.
     */
    public static boolean isJournalDisk(String filename) {
        return filename.contains("journal.vmdk") ||
                filename.contains("block.vmdk") ||
                filename.contains("frame.vmdk") ||
                filename.contains("index.vmdk");
    }

    /**
     * Maps a failure to the ActionException the action framework should see. For a
     * RealtimeReplicationActionException it first works out the source VM, host and whether the
     * job is a replication or a recovery, then builds a notification event from the API error. A
     * stop message always becomes StoppedActionException. Other ActionExceptions are returned with
     * the event attached, and anything else is wrapped as NESTED.
     */
    public static ActionException handleException(VmwareJobTicket ticket, Throwable t) {
        PluginEventHolder event = null;
        if (t instanceof RealtimeReplicationActionException) {
            // A stop reported through the realtime exception returns early, so no event is built
            // for it.
            if (ActionException.FailureReason.STOPPED.getMessage().equals(t.getMessage())){
                return new StoppedActionException();
            }
            RealtimeReplicationActionException realtimeReplicationActionException = (RealtimeReplicationActionException) t;
            boolean isJournalService = realtimeReplicationActionException.isJournalService();
            String sourceVm = "N/A";
            String host = "N/A";
            // Starts by assuming a replication job; it is cleared only when the replicate job
            // cannot be read and the recovery job can.
            boolean isReplicate = true;
            try {
                // getReplicateJob throws ActionException when the ticket holds no replication job,
                // and that exception is what selects the recovery path below.
                sourceVm = ticket.getReplicateJob().getSourceVm().getName();
                host = (ticket.getReplicateJob().getSourceHostInfo() != null) ? ((VmwareHypervisorHostInfo) ticket.getReplicateJob().getSourceHostInfo()).getHost() : host;
            } catch (ActionException e) {
                // If both lookups fail, sourceVm and host stay "N/A" and isReplicate stays true,
                // so the event still gets built with placeholder text.
                try {
                    sourceVm = ticket.getReplicaRecoveryJob().getSourceVm().getName();
                    isReplicate = false;
                    host = (ticket.getReplicaRecoveryJob().getSourceHostInfo() != null) ? ticket.getReplicaRecoveryJob().getSourceHostInfo().getHost() : host;
                } catch (ActionException e2) {
                }
            }

            // Each API error picks a notification ID. Several errors choose between a replication
            // ID and an rtrf-prefixed ID based on isReplicate. Errors not listed leave event null.
            switch (realtimeReplicationActionException.getApiError()) {
                case DISK_LIMIT_REACHED:
                    event = ticket.getEvent().create(NotificationService.ID.rtr12, new StringHint(sourceVm));
                    break;
                case JOURNAL_SIZE_LIMIT_REACHED:
                    event = ticket.getEvent().create(NotificationService.ID.rtr8, new StringHint(sourceVm));
                    break;
                case CANNOT_OPEN_JOURNAL_DISKS:
                    if (isReplicate) {
                        event = ticket.getEvent().create(NotificationService.ID.rtr11, new StringHint(sourceVm));
                    } else {
                        event = ticket.getEvent().create(NotificationService.ID.rtrf11, new StringHint(sourceVm));
                    }
                    break;
                case LOST_CONNECTION:
                    if (isReplicate) {
                        event = ticket.getEvent().create(NotificationService.ID.rtr14, new StringHint(sourceVm));
                    } else {
                        event = ticket.getEvent().create(NotificationService.ID.rtrf14, new StringHint(sourceVm));
                    }
                    break;
                case UNKNOWN_SESSION_ID:
                    event = ticket.getEvent().create(NotificationService.ID.rtr15, new StringHint(sourceVm));
                    break;
                // Recovery jobs always get rtrf14 for these four connection errors. Replication
                // jobs get rtr14 when the failure came from the journal service and rtr13
                // otherwise.
                case CONNECTION_TIMEOUT:
                case CONNECTION_REFUSED:
                case CONNECTION_ERROR:
                case NO_RESPONSE:
                    if (!isReplicate) {
                        event = ticket.getEvent().create(NotificationService.ID.rtrf14, new StringHint(sourceVm));
                        break;
                    }
                    if (isJournalService) {
                        event = ticket.getEvent().create(NotificationService.ID.rtr14, new StringHint(sourceVm));
                    } else {
                        event = ticket.getEvent().create(NotificationService.ID.rtr13, new StringHint(sourceVm));
                    }
                    break;
                case DETACHED_IOFILTER_POLICY:
                    event = ticket.getEvent().create(NotificationService.ID.rtr27);
                    break;
                case SOURCE_CACHE_EXCEEDS_LIMIT:
                    event = ticket.getEvent().create(NotificationService.ID.rtr10, new StringHint(sourceVm), new StringHint(host));
                    break;
                case DATASTORE_REPLICA_VM_EXCEEDS_LIMIT:
                    // Any failure while resolving the target datastore is printed and leaves the
                    // name empty, so the event is still raised.
                    String targetDatastoreName = "";
                    try {
                        DatastoreHolder datastore = new DatastoreHolder(ticket.getReplicateJob().getVmMappingInfo().getDatastoreUuid(), ticket.getVmwareTarget().getServerConnection());
                        targetDatastoreName = datastore.getDatastoreName();
                    } catch (Throwable ex) { ex.printStackTrace(); }
                    event = ticket.getEvent().create(NotificationService.ID.rtr7, new StringHint(sourceVm), new StringHint(targetDatastoreName));
                    break;
                case DATA_STORED_EXCEEDS_LIMIT:
                    String sourceDatastoreName = "";
                    try {
                        VirtualMachine vm = Vm.newObject(ticket.getReplicateJob().getSourceVm().getIdentifier(), ticket.getVmwareSource());

                        // The VM path has the form "[ds1] folder/vm.vmx", so the text between the
                        // first character and the first ']' is the datastore name, here "ds1". A
                        // path with no leading '[' is used whole.
                        String vmPath = vm.getConfig().getFiles().getVmPathName();
                        if (!vmPath.startsWith("[")) {
                            sourceDatastoreName = vmPath;
                        } else {
                            sourceDatastoreName = vmPath.substring(1, vmPath.indexOf(']'));
                        }
                    } catch (Throwable ex) { ex.printStackTrace(); }

                    event = ticket.getEvent().create(NotificationService.ID.rtr7, new StringHint(sourceVm), new StringHint(sourceDatastoreName));
                    break;
                case TIME_SOURCE_BEHINDS_TARGET:
                    event = ticket.getEvent().create(NotificationService.ID.rtr17, new StringHint(sourceVm));
                    break;
                case API_ERRCODE_SCSI_CONTROLLER_LIMIT_REACHED: {
                    Hint roleHint;
                    if (isReplicate) {
                        // The transporter role hint points at the target side for replication and
                        // at the source side for recovery, matching which transporter ran out of
                        // SCSI slots.
                        roleHint = ticket.detectTransporterRoleHint(RoleHint.target(), (ActionException) t);
                        event = ticket.getEvent().create(NotificationService.ID.rtr21, new StringHint(sourceVm), roleHint);
                    } else {
                        roleHint = ticket.detectTransporterRoleHint(RoleHint.source(), (ActionException) t);
                        event = ticket.getEvent().create(NotificationService.ID.rtrf5, new StringHint(sourceVm), roleHint);
                    }
                    break;
                }
                case AUTHENTICATION_FAILED:
                    if (isJournalService) {
                        event = ticket.getEvent().create(NotificationService.ID.rtr32);
                    } else {
                        event = ticket.getEvent().create(NotificationService.ID.rtr30);
                    }
                    break;
                default:
                    break;
            }
        }

        // Reached for every Throwable, including the realtime exception after its event has been
        // built.
        if (t instanceof StoppedActionException) {
            return (StoppedActionException) t;
        }

        if (t instanceof ActionException) {
            // A plain ActionException whose message equals the STOPPED reason is also turned into
            // a StoppedActionException, and no event is attached.
            if (ActionException.FailureReason.STOPPED.getMessage().equals(t.getMessage())){
                return new StoppedActionException();
            }

            // Only an ActionException can carry the event, so an event built for any other
            // Throwable is dropped when it is wrapped below.
            if (event != null) {
                ((ActionException) t).setEvent(event);
            }

            return (ActionException) t;
        }

        // Unknown throwables are wrapped with the NESTED reason so callers always get an
        // ActionException back.
        return new ActionException(ActionException.FailureReason.NESTED, t);
    }

    /**
     * True only for an unsuccessful response whose error is UNKNOWN_SESSION_ID or NO_RESPONSE. A
     * null or successful response gives false.
     */
    public static boolean shouldDetectNewHost(AbstractJsonResponse response, AbstractJsonRequest request) {
        if (response != null && !response.isSuccessful()) {
            switch (response.getError()) {
                case UNKNOWN_SESSION_ID:
                case NO_RESPONSE:
                    return true;
                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * True only for an unsuccessful response that reports data being moved to a replica disk, from
     * either side, or a busy command. A null response gives false.
     */
    public static boolean shouldWaitAndResend(AbstractJsonResponse response, AbstractJsonRequest request) {
        if (response != null && !response.isSuccessful()) {
            switch (response.getError()) {
                case MOVING_DATA_TO_REPLICA_DISK:
                case COMMAND_BUSY_RETRY_LATER:
                case MOVING_DATA_TO_REPLICA_DISK_FROM_SOURCE:
                    return true;
                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * Covers only COMMAND_BUSY_RETRY_LATER, one of the three errors that also make
     * shouldWaitAndResend true.
     */
    public static boolean isCommandBusy(AbstractJsonResponse response) {
        if (response != null && !response.isSuccessful()) {
            switch (response.getError()) {
                case COMMAND_BUSY_RETRY_LATER:
                    return true;
                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * Serializes the config to XML, encodes it as Base64 over UTF-8 bytes, then appends the marker
     * and selectedDisks as raw text. decodeVmConfig reverses these steps.
     */
    public static String encodeVmConfig(final VirtualMachineConfigInfo config, String selectedDisks) {
        String xmlString = XmlGen.toXML(config);
        String configInfo = Base64.getEncoder().encodeToString(xmlString.getBytes(StandardCharsets.UTF_8));

        return configInfo + SELECTED_DISKS_IN_RTR_JOB + selectedDisks;
    }

    /**
     * Splits at the marker and treats the first part as Base64 XML and the second as the selected
     * disks. Without a marker, or with nothing after it (split drops trailing empty strings),
     * selectedDisks is null, so an empty selection comes back as null. Any decode or XML parse
     * error is rethrown as a RuntimeException.
     */
    public static Pair<VirtualMachineConfigInfo, String> decodeVmConfig(final String encodedString) {
        XmlGenDom dom = new XmlGenDom();
        final String[] encodedArrayString = encodedString.split(SELECTED_DISKS_IN_RTR_JOB);
        String selectedDisks = null;
        if (encodedArrayString.length > 1) {
            selectedDisks = encodedArrayString[1];
        }
        try {
            // The decoded bytes are turned into a String with UTF-8, matching the encoding side.
            String xmlString = new String(Base64.getDecoder().decode(encodedArrayString[0].getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            // The simple class name tells XmlGenDom which vim25 type the root element should be
            // parsed into.
            VirtualMachineConfigInfo virtualMachineConfigInfo = (VirtualMachineConfigInfo) ((XmlGen)dom).fromXML(VirtualMachineConfigInfo.class.getSimpleName(), new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8)));
            return Pair.of(virtualMachineConfigInfo, selectedDisks);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Detaches the journal disks of the given VM through a new service instance and returns their
     * paths. Each path is logged at info level, so the caller can later pass the list to
     * attachJournalDisks.
     */
    public static List<String> detachJournalDisks(String vmMorId, VmwareHypervisorHostInfo vmwareHypervisorHostInfo) throws Exception {
        PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "Detach action on: ");
        PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, vmMorId);

        RealtimeReplicationServiceImpl serviceImpl = new RealtimeReplicationServiceImpl();
        DetachJournalDisksRequest request = new DetachJournalDisksRequest().setVmMorId(vmMorId).setVmwareHypervisorHostInfo(vmwareHypervisorHostInfo);
        List<String> journalDisksPath = serviceImpl.detachJournalDisks(request);
        for (int i = 0; i < journalDisksPath.size(); i++) {
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "Detached disk: ");
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, journalDisksPath.get(i));
        }
        return journalDisksPath;
    }
    /**
     * Logs each path at info level, then asks a new service instance to attach those disk paths to
     * the given VM on the given host.
     */
    public static void attachJournalDisks(String vmMorId, VmwareHypervisorHostInfo vmwareHypervisorHostInfo, List<String> attachDisksPath) throws Exception {
        PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "Attach action on: ");
        PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, vmMorId);
        for (int i = 0; i < attachDisksPath.size(); i++) {
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "Prepare attach disk: ");
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, attachDisksPath.get(i));
        }

        AttachJournalDisksRequest request = new AttachJournalDisksRequest()
                .setDisksPath(attachDisksPath)
                .setVmMorId(vmMorId)
                .setVmwareHypervisorHostInfo(vmwareHypervisorHostInfo);
        RealtimeReplicationServiceImpl serviceImpl = new RealtimeReplicationServiceImpl();
        serviceImpl.attachJournalDisks(request);
    }

    /**
     * Detaches the journal disks of the replica, which is the job's target VM, on the replica
     * host. It saves the paths in state so a later doAttach with the same state can reattach them.
     * With no target VM it returns an empty list and sends no request. Every failure is rethrown
     * as an INTERNAL_ERROR ActionException.
     */
    public static List<String> doDetach(final VmwareJobTicket ticket, final ReplicationState state) throws ActionException {
        try {
            VmReplicationJob replicationJob = ticket.getReplicateJob();
            JobObjectInfo targetVmInfo = replicationJob.getTargetVm();
            if (targetVmInfo == null) {
                return new ArrayList<>();
            }

            PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Detach action on: ");
            PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, targetVmInfo.getIdentifier());

            String vmMorId = targetVmInfo.getIdentifier();
            RealtimeReplicationServiceImpl serviceImpl = new RealtimeReplicationServiceImpl();
            DetachJournalDisksRequest request = new DetachJournalDisksRequest().setVmMorId(vmMorId).setVmwareHypervisorHostInfo(replicationJob.getReplicaHostInfo());
            List<String> journalDisksPath = serviceImpl.detachJournalDisks(request);
            // The paths are saved before logging, so they are kept even when the rest of the
            // method is cut short.
            state.setJournalDisksPath(journalDisksPath);
            for (int i = 0; i < journalDisksPath.size(); i++) {
                PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Detached disk: ");
                PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, journalDisksPath.get(i));
            }
            return journalDisksPath;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Failed to detach journal disks", t);
        }

    }

    /**
     * Recovery variant: detaches journal disks from the source VM on the source host. The returned
     * paths are only logged, not kept, and the state's detach flag is cleared only after the
     * request succeeds. With no source VM it returns without sending a request or touching state.
     */
    public static void doDetach(final VmwareJobTicket ticket, final RecoveryState state) throws ActionException {
        try {
            VmRecoveryJob recover = ticket.getReplicaRecoveryJob();
            JobObjectInfo sourceVmInfo = recover.getSourceVm();
            if (sourceVmInfo == null) {
                return;
            }

            PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Detach action on: ");
            PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, sourceVmInfo.getIdentifier());

            String vmMorId = sourceVmInfo.getIdentifier();
            RealtimeReplicationServiceImpl serviceImpl = new RealtimeReplicationServiceImpl();
            DetachJournalDisksRequest request = new DetachJournalDisksRequest().setVmMorId(vmMorId).setVmwareHypervisorHostInfo(recover.getSourceHostInfo());
            List<String> journalDisksPath = serviceImpl.detachJournalDisks(request);
            for (int i = 0; i < journalDisksPath.size(); i++) {
                PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Detached disk: ");
                PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, journalDisksPath.get(i));
            }

            state.setHasDetach(false);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Failed to detach journal disks", t);
        }

    }

    /**
     * Reattaches to the replica VM the journal paths saved by the ReplicationState doDetach, using
     * the same target VM and replica host that doDetach used. A null or empty saved list makes
     * this a no-op. Errors are not wrapped and reach the caller as they are.
     */
    public static void doAttach(final VmwareJobTicket ticket, final ReplicationState state) throws Throwable {
        VmReplicationJob replicationJob = ticket.getReplicateJob();
        List<String> attachDisksPath = state.getJournalDisksPath();
        if (attachDisksPath == null || attachDisksPath.isEmpty()) {
            return;
        }

        PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Attach action on: ");
        PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, replicationJob.getTargetVm().getIdentifier());
        for (int i = 0; i < attachDisksPath.size(); i++) {
            PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Prepare attach disk: ");
            PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, attachDisksPath.get(i));
        }

        AttachJournalDisksRequest request = new AttachJournalDisksRequest()
                .setDisksPath(attachDisksPath)
                .setVmMorId(replicationJob.getTargetVm().getIdentifier())
                .setVmwareHypervisorHostInfo(replicationJob.getReplicaHostInfo());
        RealtimeReplicationServiceImpl serviceImpl = new RealtimeReplicationServiceImpl();
        serviceImpl.attachJournalDisks(request);
    }

    /**
     * Counts the VirtualDisk devices on the replica VM and asks the IO filter daemon whether the
     * target transporter has slots left for that count, shifted by 4. Example: 6 disks give 2 when
     * hasJournalDisks is true and 10 when it is false. Any exception while checking is logged and
     * the check is treated as passed.
     */
    public static void checkSlotRemains(final VmwareJobTicket ticket, final boolean hasJournalDisks) throws RealtimeReplicationActionException {
        VmwareTransporterHostInfo targetVmwareTransporter = null;
        int countReplicaVMDisks = 0;
        boolean isSlotRemains = true;
        try {
            targetVmwareTransporter = ticket.getTargetVmwareTransporter();
            VirtualMachine replicaVm = Vm.newObject(ticket.getReplicateJob().getTargetVm().getIdentifier(), ticket.getVmwareTarget());
            VirtualDevice[] replicaDevices = replicaVm.getConfig().getHardware().getDevice();
            for (VirtualDevice device : replicaDevices) {
                if (device instanceof VirtualDisk) {
                    countReplicaVMDisks++;
                }
            }
            isSlotRemains = ticket.getIoFilterDaemon().checkSlotRemains(targetVmwareTransporter, countReplicaVMDisks + ((hasJournalDisks) ? -4 : 4));
        } catch (Exception e) {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, e);
        }

        // A failed check is reported as API_ERRCODE_SCSI_CONTROLLER_LIMIT_REACHED, which
        // handleException turns into rtr21 for replication jobs.
        if (!isSlotRemains) {
            Constants.ERROR error = Constants.ERROR.API_ERRCODE_SCSI_CONTROLLER_LIMIT_REACHED;
            throw new RealtimeReplicationActionException(new MonitorSnapshotResponse()
                    .setErrorCode(error.getCode())
                    .setErrorMessage("The Transporter reach its capacity (described in Limitation section)."), false);
        }
    }

    /**
     * Recovery variant: counts disks on the source VM with no adjustment and asks the journal
     * service about the source transporter. Unlike checkSlotRemains, any exception propagates to
     * the caller.
     */
    public static void checkSlotRemainsRecovery(final VmwareJobTicket ticket) throws Exception {
        VmwareTransporterHostInfo targetVmwareTransporter = ticket.getReplicaRecoveryJob().getSourceTransporter();
        VirtualMachine replicaVm = Vm.newObject(ticket.getReplicaRecoveryJob().getSourceVm().getIdentifier(), ticket.getVmwareSource());
        VirtualDevice[] replicaDevices = replicaVm.getConfig().getHardware().getDevice();
        int countReplicaVMDisks = 0;
        for (VirtualDevice device : replicaDevices) {
            if (device instanceof VirtualDisk) {
                countReplicaVMDisks++;
            }
        }
        boolean isSlotRemains = ticket.getJournalService().checkSlotRemains(targetVmwareTransporter, countReplicaVMDisks);
        if (!isSlotRemains) {
            Constants.ERROR error = Constants.ERROR.API_ERRCODE_SCSI_CONTROLLER_LIMIT_REACHED;
            throw new RealtimeReplicationActionException(new MonitorSnapshotResponse()
                    .setErrorCode(error.getCode())
                    .setErrorMessage("The Transporter reach its capacity (described in Limitation section)."), false);
        }
    }

    /**
     * Builds a hex HMAC-SHA-512 of the product name bytes followed by the command id bytes, keyed
     * with key. The 64-byte MAC becomes 128 hex characters. If the Mac throws
     * IllegalStateException, the token stays null and null is returned.
     */
    public static String createSecurityToken(byte[] key, String commandId) {
        byte[] token = null;
        byte[] tag = PluginInfoService.getService().getProductName().getBytes();
        try {
            Mac hmac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512, key);
            // The product name goes in first, so the MAC covers the name and then the command id
            // as one message.
            hmac.update(tag);
            token = hmac.doFinal(commandId.getBytes());
        }
        catch (IllegalStateException ex){
        }

        if (null != token){
            return Hex.encodeHexString(token);
        } else {
            return null;
        }
    }

    /**
     * Sends a close-journal request for the recovery source VM through the journal service. An
     * unsuccessful response is thrown as a RealtimeReplicationActionException. The state's
     * open-journal flag is cleared only after success, so after a failure the state still shows
     * the journal as open.
     */
    public static CloseJournalResponse doCloseJournal(final VmwareJobTicket ticket, final RecoveryState state) throws Exception {
        CloseJournalRequest request = createRequestCloseJournal(ticket, state);
        // The cast assumes the cleanup call answers a CloseJournalRequest with a
        // CloseJournalResponse.
        CloseJournalResponse response = (CloseJournalResponse) ticket.getJournalService().sendRequestToCleanup(request);
        if (!response.isSuccessful()) {
            throw new RealtimeReplicationActionException(response, true);
        }
        state.setHasOpenJournalFile(false);
        return response;
    }

    /**
     * Builds a lock name by plain concatenation, so vid "42" gives "RTR_FAILOVER_REPLICA_LOCK_42";
     * equal vids always give equal names.
     */
    public static String getFailoverReplicaLockIdentifier(String vid) {
        return "RTR_FAILOVER_REPLICA_LOCK_" + vid;
    }

    /**
     * Builds the close request from the recovery job's source host address, port and credentials,
     * the source connection's thumbprint and the source VM MOR id. Any ActionException is printed
     * and rethrown unchanged.
     */
    private static CloseJournalRequest createRequestCloseJournal(VmwareJobTicket ticket, final RecoveryState state) throws ActionException {
        try {
            VmRecoveryJob recoveryJob = ticket.getReplicaRecoveryJob();

            VmwareHypervisorHostInfo sourceHostInfo = recoveryJob.getSourceHostInfo();
            String host = sourceHostInfo.getHost();
            String username = sourceHostInfo.getUsername();
            String password = sourceHostInfo.getPassword();

            String vmMorId = recoveryJob.getSourceVm().getIdentifier();

            VmwareService vmwareSource = ticket.getVmwareSource();
            String thumbprint = vmwareSource.getThumbprint();
            int port = sourceHostInfo.getPort();

            CloseJournalRequest request = new CloseJournalRequest(host, port, username, password, thumbprint, vmMorId);
            // Each call takes a new request id from the ticket for this state, so every close
            // attempt gets a distinct id.
            request.setId(ticket.getNextRequestUuid(state));

            return request;
        } catch (ActionException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }
}
