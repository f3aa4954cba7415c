package com.ralvidex.nbr.controller.office365.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365BackupJob;
import com.company.product.api.plugin.plugins.office365.job.backup.SharePointSitesDescriptor;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.ConfigHint;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.ralvidex.nbr.controller.data.AdditionalInfo;
import com.ralvidex.nbr.controller.data.ExtendedInfo;
import com.ralvidex.nbr.controller.data.Warning;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.office365.backup.state.Office365BackupState;
import com.ralvidex.nbr.controller.office365.job.Office365JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.Office365RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.Office365Endpoint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;

import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error13;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error135;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error190;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error191;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error213;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error267;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error268;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error269;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error27;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error270;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error271;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error272;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error273;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error276;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error289;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error302;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error313;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error315;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error316;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error327;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error355;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error370;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error388;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.error390;
import static com.ralvidex.nbr.controller.PluginInfoService.Component.GENERAL;
import static com.ralvidex.nbr.controller.PluginInfoService.Component.TRANSPORTER;
import static com.ralvidex.nbr.controller.execution.ActionException.FailureReason.MS_GRAPH_CBT_FAILED;
import static com.ralvidex.nbr.controller.execution.ActionException.FailureReason.MS_GRAPH_GENERIC;
import static com.ralvidex.nbr.controller.utils.StringUtils.getValueOrEmpty;

/**
 * Runs one Office 365 backup against the target repository's transporter and turns failures into
 * notification events. A change-tracking failure may trigger a single retry with proprietary
 * tracking.
 */
public class Office365BackupAction extends ActionBase {

    /**
     * Only warnings with these IDs become rows of the skipped-items report when the session
     * completes. All other warnings are posted only as progress events.
     */
    private static final Set<NotificationService.ID> WARNINGS_FOR_REPORT = Stream.of(
            error272,
            error276,
            error302,
            error327,
            error390)
            .collect(Collectors.toSet());

    /**
     * Job types in this set send a SharePoint site selection. Every other type sends a single
     * mailbox identifier.
     */
    private static final Set<Integer> SHARE_POINT_ENTRY_TYPE_IDS = Stream.of(
            JavaProtocolExtender.EntryType.SHARE_POINT_GROUP.getId(),
            JavaProtocolExtender.EntryType.SHARE_POINT_PERSONAL.getId(),
            JavaProtocolExtender.EntryType.SHARE_POINT_NON_PERSONAL.getId())
            .collect(Collectors.toSet());

    /**
     * Class names in the additional-info stream must start with one of these prefixes. The
     * trailing dot keeps a package such as "java.langx" from matching "java.lang.".
     */
    private static final String[] ADDITIONAL_INFO_PACKAGES = {
            "java.lang.",
            "java.util.",
            "java.time.",
            "org.joda.time.",
            "com.ralvidex.nbr.",
            "com.company.product."
    };

    private final JvmArgumentsProvider jvmArgumentsProvider;

    public Office365BackupAction(JvmArgumentsProvider jvmArgumentsProvider) {
        this.jvmArgumentsProvider = jvmArgumentsProvider;
    }

    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        Office365BackupJob job = (Office365BackupJob) ticket.getJob();
        try {
            doExecute((Office365JobTicket) ticket, job, (Office365BackupState) state);
        } catch (ActionException ex) {
            // An exception that already carries an event is rethrown unchanged, so an event
            // attached by the nested retry call is not replaced.
            if (Objects.isNull(ex.getEvent())) {
                ID error = defineError(job, ex.getReason());
                // A null ID comes only from STOPPED, so a stopped job rethrows without an event.
                if (Objects.nonNull(error)) {
                    final PluginEventHolder event = ticket.getEvent().create(
                            error,
                            ex,
                            ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex),
                            LocalizedStringHint.of("notification.hint.office365.cbt"));

                    // The retry applies only when hypervisor tracking failed and the fallback is
                    // PROPRIETARY. In that case defineError always returns error190.
                    if (Objects.equals(ex.getReason(), MS_GRAPH_CBT_FAILED)
                            && Objects.equals(job.getDifferentialTrackingMode(), JobConstants.DIFF_TRACKING_MODE.HYPERVISOR)
                            && Objects.equals(job.getDifferentialTrackingFallbackAction(), JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY)) {
                        boolean forceProprietaryTracking = ((Office365BackupState) state).isForceProprietaryTracking();
                        // The flag allows exactly one retry. If the retried run also fails with
                        // this reason, the flag is already set, so the event is attached and the
                        // exception is thrown.
                        if (!forceProprietaryTracking) {
                            // Retry once with proprietary change tracking and a fresh recovery point
                            ((Office365BackupState) state).setForceProprietaryTracking(true);

                            // The retry writes into a new recovery point, not the one the failed
                            // attempt used.
                            state.setRecoveryPoint(UUID.randomUUID().toString());
                            if (error == error190) {
                                event.post();
                            }

                            // Any exception from the retry leaves this method directly, because it
                            // is thrown inside the catch block. It has already been handled by the
                            // nested call.
                            execute(ticket, state);
                            return;
                        }
                    }

                    ex.setEvent(event);
                }
            }
            throw ex;
        }
    }

    private ID defineError(Office365BackupJob job, FailureReason reason) {
        // A missing reason is treated as a generic Graph failure, which falls through to error267.
        if (Objects.isNull(reason)) {
            reason = MS_GRAPH_GENERIC;
        }

        switch (reason) {
            case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE: return error27;
            case TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT: return error135;
            case MS_GRAPH_CONNECTION: return error268;
            case MS_GRAPH_MAILBOX_REST_API_NOT_ENABLED: return error269;
            case DISABLED_MAILBOX_PLACE: return error370;
            case MS_GRAPH_RESOURCE_NOT_FOUND: return error270;
            case MS_GRAPH_MAILBOX_NOT_LICENSED: return error271;
            case MS_GRAPH_ONE_DRIVE_NOT_ENOUGH_PERMISSION: return error213;
            case MS_GRAPH_GUEST_MAILBOX: return error273;
            case MS_GRAPH_INSUFFICIENT_SCOPE: return error289;
            case MS_GRAPH_EXPIRED_CLIENT_SECRET: return error313;
            case TRANSPORTER_CONNECTION: return error13;
            case MS_INSUFFICIENT_PERMISSIONS: return error315;
            case MS_OUTLOOK_INSUFFICIENT_SCOPE: return error316;
            case MS_GRAPH_TEAMS_NOT_LICENSED: return error355;
            // With fallback FAIL the job fails on the tracking error. With any other fallback,
            // error190 is reported.
            case MS_GRAPH_CBT_FAILED:
                if (Objects.equals(job.getDifferentialTrackingFallbackAction(),
                        JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL)) {
                    return error191;
                } else {
                    return error190;
                }
            case MS_GRAPH_PAYMENT_REQUIRED: return error388;
            case STOPPED: return null;
            default: return error267;
        }
    }

    private void doExecute(Office365JobTicket ticket, Office365BackupJob job, Office365BackupState backupState) throws ActionException {
        final PluginBackupRepository targetRepository = job.getTargetBackupRepository();

        // Created once per doExecute, so it is shared by all progress callbacks of one session. A
        // retry starts with an empty set.
        final Set<String> processedWarnings = new HashSet<String>();
        final PrimaryProtocol.Request.Builder request = prepareRequest(ticket, backupState, job);
        final DataTransferSessionHandler handler = new DataTransferSessionHandler(request.getId(), ticket.getProgress(), backupState) {

            private String lastDiskState = null;

            protected boolean useCalculatedProgress() {
                return true;
            }

            // Logs only when tag, next sector or change flag differ from the previous call. For
            // example, "3:1024:true" repeated is logged once.
            protected void updatedDiskState(int tag, long nextSector, boolean hasChanges) {
                final String diskState = String.format("%s:%s:%s", tag, nextSector, hasChanges);
                if (Objects.equals(lastDiskState, diskState)) {
                    return;
                }
                lastDiskState = diskState;
                PluginInfoService.getService().warn(GENERAL,
                        "DataTransferSessionHandler(O365): " + "Tag '" + tag + "'; nextSector '" + nextSector + "'; " +
                                "hasChanges '" + hasChanges + "'.");
            }

            @Override
            protected void processProgress(final Status status) {
                super.processProgress(status);
                if (!status.hasBlock()) {
                    return;
                }
                // A failure to read or handle the block is only logged. Progress reporting
                // continues and the transfer is not failed.
                try (final ObjectInputStream ois = newAdditionalInfoStream(status.getBlock().newInput())) {
                    final AdditionalInfo additionalInfo = (AdditionalInfo) ois.readObject();
                    ticket.getProgress().reportLogicalSteps(additionalInfo.getStepInfos());
                    for (Entry<ID, Warning> entry : additionalInfo.getWarnings().entrySet()) {
                        ID key = entry.getKey();
                        switch (key) {
                            // For these IDs, one event is posted per internal id, and an id
                            // already posted in this session is skipped on later progress blocks.
                            case error316:
                            case error355:
                            case error360:
                            case error366:
                            case error369:
                            case error371:
                                for (ExtendedInfo extendedInfo : entry.getValue().getDetails()) {
                                    final String internalId = extendedInfo.getInternalId();
                                    if (processedWarnings.contains(internalId)) {
                                        continue;
                                    }
                                    processedWarnings.add(internalId);
                                    ticket.getEvent().create(key, StringHint.of(internalId)).post();
                                }
                                break;
                            default:
                                // Other warnings are posted on every progress block that contains
                                // them, with the count and at most the first 10 internal ids, one
                                // per line.
                                ticket.getEvent().create(
                                                key,
                                                StringHint.of(entry.getValue().getCount().toString()),
                                                StringHint.of(entry.getValue().getDetails()
                                                        .stream()
                                                        .limit(10)
                                                        .map(ExtendedInfo::getInternalId)
                                                        .collect(Collectors.joining("\n"))))
                                        .post();
                        }
                    }
                } catch (Exception ex) {
                    PluginInfoService.getService().error(TRANSPORTER, ex);
                }
            }

            @Override
            public void completed(final Status status) throws ActionException {
                super.completed(status);

                // The hint comes from the last point of the first backup. It is kept only when
                // both a backup and a point exist.
                if (status.getRepository().getBackupsCount() > 0
                        && status.getRepository().getBackups(0).getPointsCount() > 0) {
                    final int lastPointIndex = status.getRepository().getBackups(0).getPointsCount() - 1;
                    backupState.setBackupHint(status.getRepository().getBackups(0).getPoints(lastPointIndex).getHint());
                }

                // Without a block in the status, the protobuf getter returns an empty ByteString
                // and the stream header read fails. That error is logged, and no report is posted.
                try (ObjectInputStream ois = newAdditionalInfoStream(status.getBlock().newInput())) {
                    final AdditionalInfo additionalInfo = (AdditionalInfo) ois.readObject();
                    final List<String[]> rows = new ArrayList<>();
                    for (Entry<ID, Warning> entry : additionalInfo.getWarnings().entrySet()) {
                        final ID key = entry.getKey();
                        if (!WARNINGS_FOR_REPORT.contains(key)) {
                            continue;
                        }
                        final Warning warning = entry.getValue();
                        for (ExtendedInfo extendedInfo : warning.getDetails()) {
                            // When the item has no system error code, the warning ID name is used
                            // instead.
                            String errorCode = getValueOrEmpty(extendedInfo.getSystemErrorCode());
                            if (errorCode.isEmpty()) {
                                errorCode = key.name();
                            }
                            rows.add(new String[]{
                                    getValueOrEmpty(extendedInfo.getSourceObject()),
                                    getValueOrEmpty(extendedInfo.getInternalId()),
                                    getValueOrEmpty(job.getFormattedDateFunc().apply(job.getJobStartDate())),
                                    getValueOrEmpty(extendedInfo.getLocation()),
                                    errorCode
                            });
                        }
                    }
                    // Posted even when no warning matched, in which case the list is empty.
                    ticket.getSkippedItemsReportEvent().post(rows);
                } catch (Exception ex) {
                    PluginInfoService.getService().error(TRANSPORTER, ex);
                }
            }
        };

        final Office365RemoteConnection office365RemoteConnection = new Office365RemoteConnection(
                ticket.getUuid(), targetRepository, jvmArgumentsProvider, handler);
        // Retry interval bounds below are 60 * 1000 = 60000 and 5 * 60 * 1000 = 300000.
        office365RemoteConnection.setWriteTimeout(60);
        office365RemoteConnection.setIdleTimeout(300);
        office365RemoteConnection.setConnectRetries(3);
        office365RemoteConnection.setSendCancel(true);
        office365RemoteConnection.setConnectRetryInterval(60 * 1000L, 5 * 60 * 1000L);
        office365RemoteConnection.send(
                new Transporter(targetRepository.getHostInfo()), request, ticket.getStopToken(), job.getType());
    }

    private Request.Builder prepareRequest(Office365JobTicket ticket, Office365BackupState state,
            Office365BackupJob job) throws ActionException {
        final PluginBackupRepository targetRepository = job.getTargetBackupRepository();
        final Credential credentials = job.getCredential();
        final Credential accountCredentials = job.getAccountCredential();

        final JobObjectInfo mailbox = job.getSourceItem();

        final PrimaryProtocol.Request.BackupInfo.Builder backup = prepareBackup(state, job);

        // Tenant id comes from getKeyPassword and client id from getUsername. Blank account values
        // become empty strings, because protobuf setters throw on null.
        final Office365Endpoint.Builder office365EndpointBuilder = Office365Endpoint.newBuilder()
                .setTenantId(credentials.getKeyPassword())
                .setClientId(credentials.getUsername())
                .setUsername(getValueOrEmpty(accountCredentials.getUsername()))
                .setPassword(getValueOrEmpty(accountCredentials.getPassword()))
                .setEnabledTeamsExportApi(job.isEnabledTeamsExportApi());
        // Certificate and client secret are exclusive. Exactly one is set on the endpoint.
        if (credentials.isUseCertificate()) {
            office365EndpointBuilder
                    .setClientCertificate(ByteString.copyFrom(credentials.getCertificate()))
                    .setClientCertificatePassword(credentials.getCertificatePassword());
        } else {
            office365EndpointBuilder.setClientSecret(new String(credentials.getPrivateKey()));
        }

        if (SHARE_POINT_ENTRY_TYPE_IDS.contains(job.getType())) {
            SharePointSitesDescriptor sharePointSitesDescriptor = job.getSharePointSitesDescriptor();
            office365EndpointBuilder.setTopLevelSiteId(sharePointSitesDescriptor.getTopLevelSiteId());
            // Only sub-sites whose map value is true are sent. A site mapped to false is left out.
            office365EndpointBuilder.addAllSubSiteId(sharePointSitesDescriptor.getSiteIds()
                    .entrySet()
                    .stream()
                    .filter(Entry::getValue)
                    .map(Entry::getKey)
                    .collect(Collectors.toSet()));
        } else {
            office365EndpointBuilder.addMailbox(mailbox.getIdentifier());
        }

        // The request id has the form "<ticket uuid>-<call index>", for example "abc-2".
        return Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(PrimaryProtocolExtender.Command.BACKUP.getCode())
                .setSource(Request.Endpoint.newBuilder().setOffice365(office365EndpointBuilder))
                .setFlags(getFlags(ticket.changesTrackingMode(state), job))
                .setTarget(Request.Endpoint.newBuilder()
                        .setRepository(BackupProtocolUtils.buildRepository(targetRepository))
                        .setBackup(backup));
    }

    /**
     * Builds the option bitmask. For example, email messages plus contacts gives 8 | 32 = 40.
     */
    private int getFlags(JobConstants.DIFF_TRACKING_MODE diffTrackingMode, Office365BackupJob job) {
        // Each job option paired with its backup flag bit
        final Object[][] objects = new Object[][] {
                { job.getBackupGroupMailboxesFiles(), 1 },
                { job.getBackupEmailMessages(), 8 },
                { job.getBackupCalendarEvents(), 16 },
                { job.getBackupContacts(), 32 },
                { job.getBackupOneNotes(), 128 },
                { job.getBackupPublicFolders(), 512 },
                { job.getBackupInPlaceArchive(), 64 },
                { job.getBackupInPlaceHold(), 256 },
                { job.getBackupLitigationHold(), 1024 },
        };

        int flags = 0;
        for (Object[] object : objects) {
            Boolean bool = (Boolean) object[0];
            // An unset option counts as disabled.
            if (Objects.isNull(bool)) {
                bool = false;
            }
            if (bool) {
                flags |= (int) object[1];
            }
        }

        // Tracking bits are added only for user mailbox, other mailbox and Teams jobs. HYPERVISOR
        // adds 2, NONE adds 4, and any other mode adds neither.
        if (Objects.equals(EntryType.OTHER_MAILBOX.getId(), job.getType())
                || Objects.equals(EntryType.USER_MAILBOX.getId(), job.getType())
                || Objects.equals(EntryType.TEAMS.getId(), job.getType())) {
            if (Objects.equals(diffTrackingMode, JobConstants.DIFF_TRACKING_MODE.HYPERVISOR)) {
                flags |= 2;
            } else if (Objects.equals(diffTrackingMode, JobConstants.DIFF_TRACKING_MODE.NONE)) {
                flags |= 4;
            }
        }

        return flags;
    }

    private PrimaryProtocol.Request.BackupInfo.Builder prepareBackup(Office365BackupState state, Office365BackupJob job) {

        final ConfigHint.Builder hint = ConfigHint.newBuilder();
        // Metadata is attached only when the job has it. Otherwise the hint is sent empty.
        if (null != job.getSourceVmMetadata()) {
            hint.setMetadata(ByteString.copyFrom(job.getSourceVmMetadata()));
        }

        return PrimaryProtocol.Request.BackupInfo.newBuilder()
                .setId(state.getBackupId())
                .setPoint(RecoveryPoint.newBuilder()
                        .setTimestamp(new DateTime(job.getJobStartDate()).toString())
                        .setId(state.getRecoveryPoint())
                        .setHint(hint));
    }

    public boolean doesDataTransfer() {
        return true;
    }

    /**
     * Reads additional-info objects, accepting only classes whose names start with an
     * ADDITIONAL_INFO_PACKAGES prefix.
     */
    private static ObjectInputStream newAdditionalInfoStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Strips leading array brackets and the object marker. "[[Ljava.util.Date;"
                // becomes "java.util.Date;", which still matches its prefix.
                final String name = desc.getName().replaceFirst("^\\[+L?", "");
                // A single-character remainder, such as "I" from "[I", is a primitive array
                // element type and is not checked against the prefixes.
                if (name.length() > 1 && !isAdditionalInfoClass(name)) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in additional info");
                }
                return super.resolveClass(desc);
            }
        };
    }

    private static boolean isAdditionalInfoClass(String name) {
        for (String prefix : ADDITIONAL_INFO_PACKAGES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
