/*
 * Static helpers for real-time replication of VMware virtual machines: they resolve disk backing
 * paths, recognise journal disks and the filter on a disk, detach and reattach journal disks
 * through RealtimeReplicationServiceImpl, and turn failures into ActionExceptions that carry
 * notification events. No state lives in the class. The caller supplies what persists between
 * calls: a datastore map that getBaseDiskPath fills as a cache, and a ReplicationState whose
 * journal disk paths doDetach records and doAttach later reads. So for a replication job, doDetach
 * must run before doAttach, or doAttach has nothing to attach. The slot checks count a VM's
 * virtual disks and throw a SCSI-controller-limit RealtimeReplicationActionException, which
 * handleException maps to its own event.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.utils;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonRequest;
import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonResponse;
import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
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

/**
 * Has only static methods and no fields, so every call works only on its arguments and the
 * ticket's collaborators.
 */
public class RealtimeReplicationUtils {

    /**
     * Returns true as soon as any filter name on the disk contains the substring nbrfilter;
     * matching by substring means a longer name that includes it also counts.
     */
    public static boolean hasProductIoFilterAttached(VirtualDisk disk) {
        // A disk with no filters returns false before the loop starts.
        if (disk.getIofilterLength() == 0) {
            return false;
        }
        for (String ioFilter : disk.getIofilter()) {
            if (ioFilter.contains("nbrfilter")) {
                return true;
            }
        }
        return false;
    }

    public static String getBaseDiskPath(VmwareService vmwareService,
                                         Map<String, DatastoreHolder> datastoreHolderMap,
                                         VirtualDeviceFileBackingInfo backingInfo) throws ActionException {
        // A missing backing yields null rather than an exception, so callers must handle a null
        // path.
        if (backingInfo == null) {
            return null;
        }
        String dsUrl;
        String dsName;
        // The datastore's managed object id is the cache key. The map is changed in place, so a
        // datastore is looked up on the server once per map, however many disks share it.
        String dsMorId = backingInfo.getDatastore().getValue();
        if (datastoreHolderMap.containsKey(dsMorId)) {
            DatastoreHolder dsHolder = datastoreHolderMap.get(dsMorId);
            dsUrl = dsHolder.getUrl();
            dsName = dsHolder.getDatastoreName();
        } else {
            // On a cache miss a new DatastoreHolder is built from the server connection, and it is
            // stored under the same id on the next lines.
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

    // Follows the parent chain of the backing down to the base disk.
    public static <T> T findSourceBi(VirtualDeviceFileBackingInfo bi) {
        // Each of the five known disk backing types recurses through getParent until it reaches a
        // backing with no parent, which is the base. Any other type is returned unchanged. The
        // cast to T is unchecked, so a wrong T shows up as a ClassCastException where the caller
        // uses the result.
        if (bi instanceof VirtualDiskFlatVer2BackingInfo) {
            return ((VirtualDiskFlatVer2BackingInfo) bi).getParent() != null ?
                    findSourceBi(((VirtualDiskFlatVer2BackingInfo) bi).getParent()) : (T) bi;
        } else if (bi instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
            return ((VirtualDiskRawDiskMappingVer1BackingInfo) bi).getParent() != null ?
                    findSourceBi(((VirtualDiskRawDiskMappingVer1BackingInfo) bi).getParent()) : (T) bi;
        } else if (bi instanceof VirtualDiskSparseVer1BackingInfo) {
            return ((VirtualDiskSparseVer1BackingInfo) bi).getParent() != null ?
                    findSourceBi(((VirtualDiskSparseVer1BackingInfo) bi).getParent()) : (T) bi;
        } else if (bi instanceof VirtualDiskSparseVer2BackingInfo) {
            return ((VirtualDiskSparseVer2BackingInfo) bi).getParent() != null ?
                    findSourceBi(((VirtualDiskSparseVer2BackingInfo) bi).getParent()) : (T) bi;
        } else if (bi instanceof VirtualDiskSeSparseBackingInfo) {
            return ((VirtualDiskSeSparseBackingInfo) bi).getParent() != null ?
                    findSourceBi(((VirtualDiskSeSparseBackingInfo) bi).getParent()) : (T) bi;
        }
        return (T) bi;
    }

    private static String extractDatastoreUrl(String dsUrl) throws ActionException {
        if (StringUtils.isNullOrEmpty(dsUrl)) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Datastore is null");
        }
        if (dsUrl.startsWith("ds://")) {
            String[] chunks = dsUrl.trim().split("ds://", 2);
            dsUrl = chunks.length == 1 ? "" : chunks[1];
        }
        if (!dsUrl.endsWith("/")) {
            dsUrl += "/";
        }
        return dsUrl;
    }

    /**
     * Removes the "[datastore] " prefix only when the file name contains the bracketed name of
     * this datastore. A file on another datastore is returned whole.
     */
    private static String extractRelativeDiskPath(String diskFileName, String dsName) throws ActionException {
        if (StringUtils.isNullOrEmpty(diskFileName)) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Disk file name is null or empty");
        }
        if (!StringUtils.isNullOrEmpty(dsName) && diskFileName.contains("[" + dsName.trim() + "]")) {
            // Splits once on "] ", so "[ds1] vm/vm.vmdk" gives "vm/vm.vmdk". Without a space after
            // the bracket there is one chunk, and the result is "".
            String[] chunks = diskFileName.trim().split("] ", 2);
            return chunks.length == 1 ? "" : chunks[1];
        }
        return diskFileName;
    }

    /**
     * Matches by substring anywhere in the name, so "[ds1] vm/journal.vmdk" and also
     * "vm/oldjournal.vmdk" count as journal disks.
     */
    public static boolean isJournalDisk(String filename) {
        return filename.contains("journal.vmdk") ||
                filename.contains("block.vmdk") ||
                filename.contains("frame.vmdk") ||
                filename.contains("index.vmdk");
    }


    /**
     * Normalises any Throwable into an ActionException. A stop, whether its message marks it as
     * stopped or it already is a StoppedActionException, becomes a StoppedActionException. Other
     * ActionExceptions are returned as they are, with a notification event attached when one was
     * built. Any other Throwable is wrapped as NESTED.
     */
    public static ActionException handleException(VmwareJobTicket ticket, Throwable t) {
        PluginEventHolder event = null;
        if (t instanceof RealtimeReplicationActionException) {
            // A stop request reported through the real-time error path returns at once, so no
            // event is built for it.
            if (ActionException.FailureReason.STOPPED.getMessage().equals(t.getMessage())) {
                return new StoppedActionException();
            }
            RealtimeReplicationActionException exception = (RealtimeReplicationActionException) t;
            boolean isJournalService = exception.isJournalService();
            // "N/A" stays in the event text when neither the replication job nor the recovery job
            // can supply a source VM or host.
            String sourceVm = "N/A";
            String host = "N/A";
            boolean isReplicate = true;
            // Tries the replication job first. If that throws, it falls back to the recovery job,
            // and isReplicate becomes false only once the recovery job's source VM name has been
            // read. If both fail, isReplicate stays true.
            try {
                sourceVm = ticket.getReplicateJob().getSourceVm().getName();
                host = (ticket.getReplicateJob().getSourceHostInfo() != null) ?
                        ticket.getReplicateJob().getSourceHostInfo().getHost() : host;
            } catch (ActionException e) {
                try {
                    sourceVm = ticket.getReplicaRecoveryJob().getSourceVm().getName();
                    isReplicate = false;
                    host = (ticket.getReplicaRecoveryJob().getSourceHostInfo() != null ) ?
                            ticket.getReplicaRecoveryJob().getSourceHostInfo().getHost() : host;
                } catch (ActionException ignored) {}
            }

            // Picks the event ID and hint arguments from the API error code. Codes with no case
            // leave event null, so the exception is returned without an event.
            switch (exception.getApiError()) {
                case SOURCE_CACHE_EXCEEDS_LIMIT:
                    event = ticket.getEvent().create(
                            NotificationService.ID.rtr10,
                            new StringHint(sourceVm), new StringHint(host)
                    );
                    break;
                case JOURNAL_SIZE_LIMIT_REACHED:
                    event = ticket.getEvent().create(
                            NotificationService.ID.rtr8,
                            new StringHint(sourceVm)
                    );
                    break;
                case DISK_LIMIT_REACHED:
                    event = ticket.getEvent().create(
                            NotificationService.ID.rtr12,
                            new StringHint(sourceVm)
                    );
                    break;
                case CANNOT_OPEN_JOURNAL_DISKS:
                    event = ticket.getEvent().create(
                            NotificationService.ID.rtr11,
                            new StringHint(sourceVm)
                    );
                    break;
                case CONNECTION_TIMEOUT:
                case CONNECTION_REFUSED:
                case CONNECTION_ERROR:
                case NO_RESPONSE:
                case DETACHED_IOFILTER_POLICY:
                    // Connection-type failures map to one event for recovery jobs. For replication
                    // jobs they map to one of two events, depending on whether the failing call
                    // went to the journal service.
                    if (!isReplicate) {
                        event = ticket.getEvent().create(
                                NotificationService.ID.rtrf3,
                                new StringHint(sourceVm)
                        );
                    } else if (isJournalService) {
                        event = ticket.getEvent().create(
                                NotificationService.ID.rtr14,
                                new StringHint(sourceVm)
                        );
                    } else {
                        event = ticket.getEvent().create(
                                NotificationService.ID.rtr13,
                                new StringHint(sourceVm)
                        );
                    }
                    break;
                case UNKNOWN_SESSION_ID:
                    event = ticket.getEvent().create(
                            NotificationService.ID.rtr15,
                            new StringHint(sourceVm)
                    );
                    break;
                case API_ERRCODE_SCSI_CONTROLLER_LIMIT_REACHED:
                    // The limit is reported against the target transporter's role for replication
                    // and the source role for recovery, matching the transporters the two
                    // slot-check methods query.
                    if (isReplicate) {
                        event = ticket.getEvent().create(
                                NotificationService.ID.rtr21,
                                new StringHint(sourceVm), ticket.detectTransporterRoleHint(
                                        RoleHint.target(), (ActionException) t
                                )
                        );
                    } else {
                        event = ticket.getEvent().create(
                                NotificationService.ID.rtrf5,
                                new StringHint(sourceVm), ticket.detectTransporterRoleHint(
                                        RoleHint.source(), (ActionException) t
                                )
                        );
                    }
                    break;
                case LOST_CONNECTION:
                    event = ticket.getEvent().create(
                            NotificationService.ID.rtr14,
                            new StringHint(sourceVm)
                    );
                    break;
                // This case names the datastore of the replica from the job's mapping on the
                // target server. The next case uses the same event ID but names the datastore of
                // the source VM's configuration file.
                case DATASTORE_REPLICA_VM_EXCEEDS_LIMIT:
                    event = ticket.getEvent().create(
                            NotificationService.ID.rtr7,
                            new StringHint(sourceVm), new StringHint(findDatastoreName(ticket))
                    );
                    break;
                case DATA_STORED_EXCEEDS_LIMIT:
                    event = ticket.getEvent().create(
                            NotificationService.ID.rtr7,
                            new StringHint(sourceVm), new StringHint(findSourceVmDatastoreName(ticket))
                    );
                    break;
                case TIME_SOURCE_BEHINDS_TARGET:
                    event = ticket.getEvent().create(
                            NotificationService.ID.rtr17,
                            new StringHint(sourceVm)
                    );
                    break;
            }
        }

        // Reached for every input, including real-time exceptions whose error produced an event.
        // The checks below decide the returned type.
        if (t instanceof StoppedActionException) {
            return (StoppedActionException) t;
        }

        if (t instanceof ActionException) {
            if (ActionException.FailureReason.STOPPED.getMessage().equals(t.getMessage())) {
                return new StoppedActionException();
            }
            // The event is attached only when t is an ActionException; for any other Throwable the
            // event is dropped.
            if (event != null) {
                ((ActionException) t).setEvent(event);
            }
            return (ActionException) t;
        }

        return new ActionException(ActionException.FailureReason.NESTED, t);
    }

    /**
     * Reads the datastore name from the source VM's configuration path. For example, "[ds1]
     * vm/vm.vmx" gives "ds1", and a path that does not start with "[" is returned whole.
     */
    private static String findSourceVmDatastoreName(VmwareJobTicket ticket) {
        try {
            VirtualMachine vm = Vm.newObject(
                    ticket.getReplicateJob().getSourceVm().getIdentifier(),
                    ticket.getVmwareSource()
            );
            String vmPath = vm.getConfig().getFiles().getVmPathName();
            String datastoreName;
            if (vmPath.startsWith("[")) {
                datastoreName = vmPath.substring(1, vmPath.indexOf(']'));
            }
            else {
                datastoreName = vmPath;
            }
            return datastoreName;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "";
    }

    /**
     * Resolves the name of the replica's mapped datastore through the target server connection,
     * and returns "" if the lookup throws.
     */
    private static String findDatastoreName(VmwareJobTicket ticket) {
        try {
            DatastoreHolder datastore = new DatastoreHolder(
                    ticket.getReplicateJob().getVmMappingInfo().getDatastoreUuid(),
                    ticket.getVmwareTarget().getServerConnection()
            );
            return datastore.getDatastoreName();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "";
    }

    /**
     * True only for a failed response whose error is NO_RESPONSE or UNKNOWN_SESSION_ID. A null or
     * successful response gives false, and the request is not read.
     */
    public static boolean shouldDetectNewHost(AbstractJsonResponse response, AbstractJsonRequest request) {
        if (response != null && !response.isSuccessful()) {
            switch (response.getError()) {
                case NO_RESPONSE:
                case UNKNOWN_SESSION_ID:
                    return true;
            }
        }
        return false;
    }

    /**
     * True only for the two busy or data-moving error codes, which tell the caller to wait and
     * send the same request again. Any other failure, and a null response, give false.
     */
    public static boolean shouldWaitAndResend(AbstractJsonResponse response, AbstractJsonRequest request) {
        if (response != null && !response.isSuccessful()) {
            switch (response.getError()) {
                case MOVING_DATA_TO_REPLICA_DISK:
                case COMMAND_BUSY_RETRY_LATER:
                    return true;
            }
        }
        return false;
    }

    public static String encodeVmConfig(VirtualMachineConfigInfo config) {
        // Serialises the configuration with the vim25 XML generator, then Base64-encodes the UTF-8
        // bytes so the result is plain ASCII text. decodeVmConfig reverses both steps.
        String xmlString = XmlGen.toXML(config);
        return Base64.getEncoder().encodeToString(xmlString.getBytes(StandardCharsets.UTF_8));
    }

    public static VirtualMachineConfigInfo decodeVmConfig(String encodedString) {
        XmlGen vim25XmlGen = new XmlGenDom();
        // The decoded bytes are turned into a String with UTF-8, matching the encoding side.
        String xmlString = new String(Base64.getDecoder().decode(encodedString.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        // The XML type name passed is the simple class name, VirtualMachineConfigInfo. Any parse
        // failure is rethrown unchecked, so callers get no checked exception from decoding.
        try {
            return (VirtualMachineConfigInfo) vim25XmlGen.fromXML(
                    VirtualMachineConfigInfo.class.getSimpleName(), new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8))
            );
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Logs at info level and builds a new service for each call. It returns the detached disk
     * paths unchanged so the caller can later pass them to attachJournalDisks.
     */
    public static List<String> detachJournalDisks(String vmMorId, VmwareHypervisorHostInfo vmwareHypervisorHostInfo) throws Exception {
        PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "Detach action on: ");
        PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, vmMorId);
        RealtimeReplicationServiceImpl serviceImpl = new RealtimeReplicationServiceImpl();

        DetachJournalDisksRequest request = new DetachJournalDisksRequest()
                .setVmMorId(vmMorId)
                .setVmwareHypervisorHostInfo(vmwareHypervisorHostInfo);
        List<String> journalDisksPath = serviceImpl.detachJournalDisks(request);

        for (int i = 0; i < journalDisksPath.size(); i++) {
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "Detached disk: ");
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, journalDisksPath.get(i));
        }
        return journalDisksPath;
    }

    /**
     * The paths are logged before the request is sent; any failure from the service propagates to
     * the caller.
     */
    public static void attachJournalDisks(String vmMorId,
                                          VmwareHypervisorHostInfo vmwareHypervisorHostInfo,
                                          List<String> attachDisksPath) throws Exception {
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
     * Detaches the journal disks from the replication target VM on the replica host, and records
     * the paths in the state so that doAttach can reattach them. With no target VM it returns an
     * empty list and leaves the state untouched.
     */
    public static List<String> doDetach(VmwareJobTicket ticket, ReplicationState state) throws ActionException {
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
            DetachJournalDisksRequest request = new DetachJournalDisksRequest()
                    .setVmMorId(vmMorId)
                    .setVmwareHypervisorHostInfo(replicationJob.getReplicaHostInfo());
            List<String> journalDisksPath = serviceImpl.detachJournalDisks(request);
            state.setJournalDisksPath(journalDisksPath);
            for (int i = 0; i < journalDisksPath.size(); i++) {
                PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Detached disk: ");
                PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, journalDisksPath.get(i));
            }
            return journalDisksPath;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new ActionException(
                    ActionException.FailureReason.INTERNAL_ERROR,
                    "Failed to detach journal disks",
                    t
            );
        }
    }

    /**
     * Recovery counterpart: it detaches from the recovery job's source VM on its source host. It
     * returns nothing and does not keep the paths, and it returns early with the state unchanged
     * when there is no source VM.
     */
    public static void doDetach(VmwareJobTicket ticket, RecoveryState state) throws ActionException {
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
            DetachJournalDisksRequest request = new DetachJournalDisksRequest()
                    .setVmMorId(vmMorId)
                    .setVmwareHypervisorHostInfo(recover.getSourceHostInfo());
            List<String> journalDisksPath = serviceImpl.detachJournalDisks(request);
            for (int i = 0; i < journalDisksPath.size(); i++) {
                PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Detached disk: ");
                PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, journalDisksPath.get(i));
            }
            // Reached only after a successful detach, so the flag is cleared only when the detach
            // call returned.
            state.setHasDetach(false);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new ActionException(
                    ActionException.FailureReason.INTERNAL_ERROR,
                    "Failed to detach journal disks",
                    t
            );
        }
    }

    /**
     * Reattaches the paths recorded by the replication doDetach to the target VM on the replica
     * host. A null or empty list does nothing. Unlike doDetach, failures propagate without being
     * wrapped.
     */
    public static void doAttach(VmwareJobTicket ticket, ReplicationState state) throws Throwable {
        VmReplicationJob replicationJob = ticket.getReplicateJob();
        List<String> attachDisksPath = state.getJournalDisksPath();
        if ((attachDisksPath != null) && !attachDisksPath.isEmpty()) {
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
    }

    /**
     * Asks the IO filter daemon on the target transporter whether the replica's disk count still
     * fits. Any exception while counting or asking is only logged, and isSlotRemains stays true,
     * so the method then returns without throwing.
     */
    public static void checkSlotRemains(VmwareJobTicket ticket, boolean hasJournalDisks)
            throws RealtimeReplicationActionException {
        VmwareTransporterHostInfo targetVmwareTransporter = null;
        int countReplicaVMDisks = 0;
        boolean isSlotRemains = true;
        try {
            targetVmwareTransporter = ticket.getTargetVmwareTransporter();
            VirtualMachine replicaVm = Vm.newObject(ticket.getReplicateJob().getTargetVm().getIdentifier(), ticket.getVmwareTarget());
            VirtualDevice[] replicaDevices = replicaVm.getConfig().getHardware().getDevice();

            for (VirtualDevice device : replicaDevices) {
                if (device instanceof VirtualDisk) {
                    // Every VirtualDisk device counts, journal disks included.
                    countReplicaVMDisks++;
                }
            }
            // The count is adjusted by four in either direction. With 6 disks and hasJournalDisks
            // true, 2 is passed; with it false, 10 is passed.
            isSlotRemains = ticket.getIoFilterDaemon()
                    .checkSlotRemains(targetVmwareTransporter,
                            countReplicaVMDisks + (hasJournalDisks ? -4 : 4));
        } catch (Exception e) {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, e);
        }
        if (!isSlotRemains) {
            Constants.ERROR error = Constants.ERROR.API_ERRCODE_SCSI_CONTROLLER_LIMIT_REACHED;
            // The error code is put in a MonitorSnapshotResponse so that handleException reads it
            // as API_ERRCODE_SCSI_CONTROLLER_LIMIT_REACHED and builds the transporter-limit event.
            throw new RealtimeReplicationActionException(new MonitorSnapshotResponse()
                    .setErrorCode(error.getCode())
                    .setErrorMessage("The Transporter reach its capacity (described in Limitation section).")
                    , false);
        }
    }

    /**
     * Recovery variant: it counts the disks of the recovery job's source VM on the source server
     * and asks the journal service with the raw count. Unlike checkSlotRemains, lookup failures
     * propagate to the caller.
     */
    public static void checkSlotRemainsRecovery(VmwareJobTicket ticket) throws Exception {
        VmwareTransporterHostInfo targetVmwareTransporter = ticket.getReplicaRecoveryJob().getSourceTransporter();


        VirtualMachine replicaVm = Vm.newObject(ticket.getReplicaRecoveryJob().getSourceVm().getIdentifier(), ticket.getVmwareSource());
        VirtualDevice[] replicaDevices = replicaVm.getConfig().getHardware().getDevice();
        int countReplicaVMDisks = 0;
        for (VirtualDevice device : replicaDevices) {
            if (device instanceof VirtualDisk) {
                countReplicaVMDisks++;
            }
        }
        boolean isSlotRemains = ticket.getJournalService().
                checkSlotRemains(targetVmwareTransporter, countReplicaVMDisks);
        if (!isSlotRemains) {
            Constants.ERROR error = Constants.ERROR.API_ERRCODE_SCSI_CONTROLLER_LIMIT_REACHED;
            throw new RealtimeReplicationActionException(new MonitorSnapshotResponse()
                    .setErrorCode(error.getCode())
                    .setErrorMessage("The Transporter reach its capacity (described in Limitation section)."), false
            );
        }
    }
}
