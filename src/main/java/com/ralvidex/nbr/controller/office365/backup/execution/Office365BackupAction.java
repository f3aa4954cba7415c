package com.ralvidex.nbr.controller.office365.backup.execution;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom.ReleaseBackupVolatileObjectCustomInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365BackupJob;
import com.company.product.api.plugin.plugins.office365.job.backup.SharePointSitesDescriptor;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.data.AdditionalInfo;
import com.ralvidex.nbr.controller.data.ExtendedInfo;
import com.ralvidex.nbr.controller.data.Warning;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.office365.backup.state.Office365BackupState;
import com.ralvidex.nbr.controller.office365.job.Office365JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.Office365RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;

public class Office365BackupAction extends DataActionBase {
    private static final Set<NotificationService.ID> WARNINGS_FOR_REPORT = Stream.of(
            NotificationService.ID.error272,
            NotificationService.ID.error276,
            NotificationService.ID.error302,
            NotificationService.ID.error327,
            NotificationService.ID.error390,
            NotificationService.ID.error480,
            NotificationService.ID.error483

    ).collect(Collectors.toSet());

    private static final Set<Integer> SHARE_POINT_ENTRY_TYPE_IDS = Stream.of(
            JavaProtocolExtender.EntryType.SHARE_POINT_GROUP.getId(),
            JavaProtocolExtender.EntryType.SHARE_POINT_PERSONAL.getId(),
            JavaProtocolExtender.EntryType.SHARE_POINT_NON_PERSONAL.getId()

    ).collect(Collectors.toSet());

    private static final Set<Integer> MAILBOX_ENTRY_TYPE_IDS = Stream.of(
            JavaProtocolExtender.EntryType.USER_MAILBOX.getId(),
            JavaProtocolExtender.EntryType.OTHER_MAILBOX.getId(),
            JavaProtocolExtender.EntryType.GROUP_MAILBOX.getId()

    ).collect(Collectors.toSet());

    private static final String[] ADDITIONAL_INFO_PACKAGES = {
            "java.",
            "com.ralvidex.nbr.controller.",
            "com.company.product.api.plugin."
    };

    private final JvmArgumentsProvider jvmArgumentsProvider;

    public Office365BackupAction(JvmArgumentsProvider jvmArgumentsProvider) {
        this.jvmArgumentsProvider = jvmArgumentsProvider;
    }

    private static ObjectInputStream openAdditionalInfoStream(InputStream input) throws IOException {
        return new ObjectInputStream(input) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                int dimensions = 0;

                while (dimensions < name.length() && name.charAt(dimensions) == '[') {
                    dimensions++;
                }

                String element = name.substring(dimensions);

                if (dimensions > 0) {
                    if (!element.startsWith("L") || !element.endsWith(";")) {
                        return super.resolveClass(desc);
                    }

                    element = element.substring(1, element.length() - 1);
                }

                for (String prefix : ADDITIONAL_INFO_PACKAGES) {
                    if (element.startsWith(prefix)) {
                        return super.resolveClass(desc);
                    }
                }

                throw new InvalidClassException(name, "Unexpected class in additional info");
            }
        };
    }

    @Override
    public void execute(final JobTicket ticket, ExecutionState<?> state) throws ActionException {
        final Office365BackupJob job = (Office365BackupJob)ticket.getJob();

        try {
            doExecute((Office365JobTicket)ticket, job, (Office365BackupState)state);
        } catch (ActionException ex) {
            if (Objects.isNull(ex.getEvent())) {
                final NotificationService.ID error = defineError(job, ex.getReason());

                if (Objects.nonNull(error)) {
                    RoleHint role = ticket.detectTransporterRoleHint(state.shouldReverseConnect()
                            ? RoleHint.target()
                            : RoleHint.source(), ex);
                    if (error.equals(NotificationService.ID.error395)
                                || error.equals(NotificationService.ID.error27)
                                || error.equals(NotificationService.ID.error135)) {
                        role = RoleHint.target();
                    } else if (error.equals(NotificationService.ID.error18)) {
                        role = null;
                    }

                    PluginEventHolder event = ticket.getEvent().create(
                            error,
                            ex,
                            role,
                            error == NotificationService.ID.error190 || error == NotificationService.ID.error191
                                ? LocalizedStringHint.of("notification.hint.office365.cbt")
                                : null);

                    // Fall back to proprietary change tracking and retry once
                    if (Objects.equals(ex.getReason(), ActionException.FailureReason.MS_GRAPH_CBT_FAILED)
                            && Objects.equals(job.getDifferentialTrackingMode(), JobConstants.DIFF_TRACKING_MODE.HYPERVISOR)
                            && Objects.equals(job.getDifferentialTrackingFallbackAction(), JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY)) {
                        boolean forceProprietaryTracking = ((Office365BackupState)state).isForceProprietaryTracking();

                        if (!forceProprietaryTracking) {
                            ((Office365BackupState)state).setForceProprietaryTracking(true);
                            state.setRecoveryPoint(UUID.randomUUID().toString());
                            state.getCurrentDisksState().values().forEach(disk -> disk.setTargetCurrent(state.getRecoveryPoint()));

                            if (error == NotificationService.ID.error190) {
                                event.post();
                            }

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

    private NotificationService.ID defineError(
            final Office365BackupJob job,
            final ActionException.FailureReason reason) {
        ActionException.FailureReason internalReason = reason;

        if (Objects.isNull(internalReason)) {
            internalReason = ActionException.FailureReason.MS_GRAPH_GENERIC;
        }

        switch (internalReason) {
            case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
                return NotificationService.ID.error27;
            case TRANSPORTER_CACHE_FOLDER_TMP_NO_SPACE:
                return NotificationService.ID.error402;
            case TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT:
                return NotificationService.ID.error135;
            case MS_GRAPH_CONNECTION:
                return NotificationService.ID.error268;
            case MS_GRAPH_MAILBOX_REST_API_NOT_ENABLED:
                return NotificationService.ID.error269;
            case DISABLED_MAILBOX_PLACE:
                return NotificationService.ID.error370;
            case MS_GRAPH_RESOURCE_NOT_FOUND:
                return NotificationService.ID.error270;
            case MS_GRAPH_MAILBOX_NOT_LICENSED:
                return NotificationService.ID.error271;
            case MS_GRAPH_MAILBOX_NOT_LICENSED_ICT47:
                return NotificationService.ID.ict47;
            case NO_ITEMS_FOR_BACKUP:
                return NotificationService.ID.error426;
            case MS_EWS_DISABLED:
                return NotificationService.ID.error427;
            case MS_GRAPH_ONE_DRIVE_NOT_ENOUGH_PERMISSION:
                return NotificationService.ID.error213;
            case MS_GRAPH_GUEST_MAILBOX:
                return NotificationService.ID.error273;
            case MS_GRAPH_INSUFFICIENT_SCOPE:
                return NotificationService.ID.error289;
            case MS_GRAPH_EXPIRED_CLIENT_SECRET:
                return NotificationService.ID.error313;
            case INVALID_ADDRESS:
            case TRANSPORTER_CONNECTION_REFUSED:
            case TRANSPORTER_CONNECTION_TIMEDOUT:
            case TRANSPORTER_CONNECTION:
                return NotificationService.ID.error13;
            case MS_INSUFFICIENT_PERMISSIONS:
                return NotificationService.ID.error315;
            case MS_OUTLOOK_INSUFFICIENT_SCOPE:
                return NotificationService.ID.error316;
            case MS_GRAPH_TEAMS_NOT_LICENSED:
                return NotificationService.ID.error355;
            case RESOURCE_LOCKED:
                return NotificationService.ID.joex145;
            case MS_GRAPH_CBT_FAILED:
                if (Objects.equals(job.getDifferentialTrackingFallbackAction(), JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL)) {
                    return NotificationService.ID.error191;
                } else {
                    return NotificationService.ID.error190;
                }
            case FULL_ACTIVE_BACKUP_REQUIRED:
                return null;
            case MS_GRAPH_PAYMENT_REQUIRED:
                return NotificationService.ID.error388;
            case TRANSPORTER_PROTOCOL_ERROR:
                return NotificationService.ID.error16;
            case TRANSPORTER_JTR_MISSING_JAR:
                return NotificationService.ID.error395;
            case GROUP_MAILBOX_NO_MEMBERS:
                return NotificationService.ID.error397;
            case MS_GRAPH_TOO_MANY_REQUESTS:
            case MS_GRAPH_INTERNAL_SERVER_ERROR:
            case MS_GRAPH_SERVICE_UNAVAILABLE:
                return NotificationService.ID.error408;
            case OUT_OF_MEMORY:
                return NotificationService.ID.error409;
            case STOPPED:
                return null;
            case TRANSPORTER_SOURCE_EXTERNAL_OBJECT_NOT_FOUND:
                return NotificationService.ID.ict2;
            default:
                return NotificationService.ID.error18;
        }
    }

    private void doExecute(Office365JobTicket ticket, final Office365BackupJob job, Office365BackupState backupState) throws ActionException {
        PluginBackupRepository targetRepository = job.getTargetBackupRepository();
        hasEncryptedTarget = ticket.useBackupEncryption();
        Set<String> processedWarnings = new HashSet<>();
        PrimaryProtocol.Request.Builder request = prepareRequest(ticket, backupState, job);
        DataTransferSessionHandler handler = new DataTransferSessionHandler(request.getId(), ticket.getProgress(), backupState) {
            private String lastDiskState = null;

            @Override
            protected boolean useCalculatedProgress() {
                return true;
            }

            @Override
            protected void updatedDiskState(int tag, long nextSector, boolean hasChanges) {
                for (DiskState disk : state.getCurrentDisksState().values()) {
                    if (nextSector > disk.getNextSector()) {
                        disk.setNextSector(nextSector);
                    }

                    if (hasChanges) {
                        disk.setHasChanges(hasChanges);
                    }

                    break;
                }

                String diskState = String.format("%s:%s:%s", tag, nextSector, hasChanges);

                if (Objects.equals(lastDiskState, diskState)) {
                    return;
                }

                lastDiskState = diskState;
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "DataTransferSessionHandler(O365): Tag '" + tag + "'; nextSector '" + nextSector + "'; hasChanges '" + hasChanges + "'.");
            }

            @Override
            protected void processProgress(PrimaryProtocol.Status status) {
                super.processProgress(status);

                if (!status.hasBlock()) {
                    return;
                }

                try (ObjectInputStream ois = openAdditionalInfoStream(status.getBlock().newInput())) {
                    AdditionalInfo additionalInfo = (AdditionalInfo)ois.readObject();
                    ticket.getProgress().reportLogicalSteps(additionalInfo.getStepInfos());

                    for (Map.Entry<NotificationService.ID, Warning> entry : additionalInfo.getWarnings().entrySet()) {
                        NotificationService.ID key = entry.getKey();

                        switch (key) {
                            case error316:
                            case error355:
                            case error360:
                            case error366:
                            case error369:
                            case error371:
                            case error396:
                            case error431:
                                for (ExtendedInfo extendedInfo : entry.getValue().getDetails()) {
                                    String internalId = extendedInfo.getInternalId();

                                    if (processedWarnings.contains(internalId)) {
                                        continue;
                                    }

                                    processedWarnings.add(internalId);
                                    ticket.getEvent().create(key, StringHint.of(internalId)).post();
                                }

                                break;
                            default:
                                ticket.getEvent().create(
                                        key,
                                        StringHint.of(entry.getValue().getCount().toString()),
                                        StringHint.of(entry.getValue().getDetails().stream().limit(10).map(ExtendedInfo::getInternalId).collect(Collectors.joining("\n")))
                                ).post();

                                break;
                        }
                    }
                } catch (Exception ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.TRANSPORTER, ex);
                }
            }

            @Override
            public void completed(PrimaryProtocol.Status status) throws ActionException {
                super.completed(status);
                PrimaryProtocol.Status.RepositoryContent.BackupSummary backups;

                if (status.getRepository().getBackupsCount() > 0
                        && (backups = status.getRepository().getBackups(0)).getPointsCount() > 0) {
                    BackupProtocol.RecoveryPoint point = backups.getPoints(0);
                    backupState.setStatistics(point.getStatistics().toStringUtf8());
                    backupState.setBackupHint(point.getHint());
                    backupState.setBackupType(point.getType());
                }

                processSkippedItemsReport(status, job, ticket);
            }

            @Override
            public void failed(PrimaryProtocol.Status status) throws ActionException {
                super.failed(status);
                processSkippedItemsReport(status, job, ticket);
            }

            @Override
            public void canceled(PrimaryProtocol.Status status) throws ActionException {
                super.canceled(status);
                processSkippedItemsReport(status, job, ticket);
            }
        };

        Office365RemoteConnection office365RemoteConnection = new Office365RemoteConnection(ticket.getUuid(), targetRepository, jvmArgumentsProvider, handler);
        office365RemoteConnection.setWriteTimeout(60);
        office365RemoteConnection.setIdleTimeout(300);
        office365RemoteConnection.setConnectRetries(3);
        office365RemoteConnection.setSendCancel(true);
        office365RemoteConnection.setConnectRetryInterval(60_000L, 300_000L);
        office365RemoteConnection.send(new Transporter(targetRepository.getHostInfo()), request, ticket.getStopToken(), job.getType());
    }

    private static void processSkippedItemsReport(PrimaryProtocol.Status status, Office365BackupJob job, Office365JobTicket ticket) {
        if (!status.hasBlock() || status.getBlock().size() == 0) {
            return;
        }

        try (ObjectInputStream ois = openAdditionalInfoStream(status.getBlock().newInput())) {
            AdditionalInfo additionalInfo = (AdditionalInfo)ois.readObject();
            List<String[]> rows = new ArrayList<>();

            for (Map.Entry<NotificationService.ID, Warning> entry : additionalInfo.getWarnings().entrySet()) {
                NotificationService.ID key = entry.getKey();

                if (!WARNINGS_FOR_REPORT.contains(key)) {
                    continue;
                }

                Warning warning = entry.getValue();
                String actionNeeded = ticket.getSkippedItemsReportEvent().getActionNeeded(key);

                for (ExtendedInfo extendedInfo : warning.getDetails()) {
                    String errorCode = StringUtils.getValueOrEmpty(extendedInfo.getSystemErrorCode());
                    String errorDescription = StringUtils.getValueOrEmpty(extendedInfo.getErrorDescription());

                    if (errorCode.isEmpty()) {
                        errorCode = key.name();
                    }

                    rows.add(new String[]{
                            StringUtils.getValueOrEmpty(extendedInfo.getSourceObject()),
                            StringUtils.getValueOrEmpty(extendedInfo.getInternalId()),
                            StringUtils.getValueOrEmpty(job.getFormattedDateFunc().apply(job.getJobStartDate())),
                            StringUtils.getValueOrEmpty(extendedInfo.getLocation()),
                            errorCode,
                            errorDescription,
                            actionNeeded,
                    });
                }
            }

            ticket.getSkippedItemsReportEvent().post(rows);
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.TRANSPORTER, ex);
        }
    }

    private PrimaryProtocol.Request.Builder prepareRequest(final Office365JobTicket ticket, Office365BackupState state, final Office365BackupJob job) throws ActionException {
        PluginBackupRepository targetRepository = job.getTargetBackupRepository();
        Credential credentials = job.getCredential();
        Credential accountCredentials = job.getAccountCredential();
        JobObjectInfo mailbox = job.getSourceItem();
        PrimaryProtocol.Request.BackupInfo.Builder backup = prepareBackup(state, job);
        PrimaryProtocol.Request.Office365Endpoint.Builder office365EndpointBuilder = PrimaryProtocol.Request.Office365Endpoint.newBuilder()
                .setTenantId(credentials.getKeyPassword())
                .setClientId(credentials.getUsername())
                .setUsername(StringUtils.getValueOrEmpty(accountCredentials.getUsername()))
                .setPassword(StringUtils.getValueOrEmpty(accountCredentials.getPassword()));

        if (credentials.isUseCertificate()) {
            office365EndpointBuilder
                    .setClientCertificate(ByteString.copyFrom(credentials.getCertificate()))
                    .setClientCertificatePassword(credentials.getCertificatePassword());
        } else {
            office365EndpointBuilder.setClientSecret(new String(credentials.getPrivateKey()));
        }

        if (MAILBOX_ENTRY_TYPE_IDS.contains(job.getType())) {
            String additionalParams;

            try {
                additionalParams = jvmArgumentsProvider.getAdditionalJtrRequestParameters();
            } catch (RuntimeException ex) {
                throw new ActionException(ActionException.FailureReason.MS_GRAPH_GENERIC, ex.getMessage(), ex);
            }

            office365EndpointBuilder.setAdditionalParams(additionalParams);
        }

        if (SHARE_POINT_ENTRY_TYPE_IDS.contains(job.getType())) {
            SharePointSitesDescriptor sharePointSitesDescriptor = job.getSharePointSitesDescriptor();
            office365EndpointBuilder.setTopLevelSiteId(sharePointSitesDescriptor.getTopLevelSiteId());
            office365EndpointBuilder.addAllSubSiteId(sharePointSitesDescriptor.getSiteIds().entrySet().stream()
                    .filter(Map.Entry::getValue)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet()));
        } else {
            office365EndpointBuilder.addMailbox(mailbox.getIdentifier());
        }


        if (!ticket.isSaasTargetRepository() && state.isFirstRun() && null != job.getTargetBackupObject() && !state.isMappingCompleted() && !ticket.forceFullActiveBackup(state) && !ticket.isFullWithActiveBackup()) {
            PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
                    .setRepository(BackupProtocolUtils.buildRepository(job.getTargetBackupRepository()))
                    .setBackup(PrimaryProtocol.Request.BackupInfo
                            .newBuilder()
                            .setId(job.getTargetBackupObject().getIdentifier())
                            .addPoints(state.getRollbackPoint()));
            rebuildBases(ticket, state, target.build());
            state.setMappingCompleted();
        }

        PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRepository(BackupProtocolUtils.buildRepository(targetRepository))
                .setBackup(backup);
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(PrimaryProtocolExtender.Command.BACKUP.getCode())
                .setFlags(getFlags(ticket, state))
                .setTarget(target);

        for (Map.Entry<String, com.ralvidex.nbr.controller.office365.state.DiskState> entry : state.getCurrentDisksState().entrySet()) {
            com.ralvidex.nbr.controller.office365.state.DiskState diskState = entry.getValue();

            if (diskState.shouldSkip()) {
                continue;
            }

            diskState.setTag(1);

            PrimaryProtocol.Request.FoldersPair.Builder folderPair = PrimaryProtocol.Request.FoldersPair.newBuilder()
                    .setDstPath(diskState.getTargetCurrent())
                    .setSrcPath(UUID.randomUUID().toString())
                    .setId(diskState.getBaseId())
                    .setTag(diskState.getTag());
            request.addFolders(folderPair);

            if (!ticket.isSaasTargetRepository() && JobConstants.DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
                ArrayList<DiskState> rebuild = new ArrayList<>();

                if (DiskState.DiffBaseAction.REBUILD == diskState.getBaseAction()) {
                    rebuild.add(diskState);
                }

                if (!rebuild.isEmpty()) {
                    rebuildBase(ticket, state, request.getTarget(), rebuild);
                }

                DifferentialBaseHelper.SyncUpFolder(ticket, state, ticket.getSourceTransporter(), request.getFoldersList());
            }
        }

        PrimaryProtocol.Request.Endpoint.Builder source = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setOffice365(office365EndpointBuilder);
        request.setSource(source);

        if (hasEncryptedTarget) {
            setupBackupCipherParams(ticket, state, source, target, request, state.getBackupId());
        }

        // Report to watchdog
        reportCreateReleaseBackup(ticket, state);

        return request;
    }

    private int getFlags(Office365JobTicket ticket, Office365BackupState state) throws ActionException {
        Office365BackupJob job = (Office365BackupJob)ticket.getJob();
        final Object[][] objects = {
                // value, flag
                { job.getBackupGroupMailboxesFiles(), 8192 },
                { job.getBackupEmailMessages(), 8 },
                { job.getBackupCalendarEvents(), 16 },
                { job.getBackupContacts(), 32 },
                { job.getBackupOneNotes(), 128 },
                { job.getBackupPublicFolders(), 16384 },
                { job.getBackupInPlaceArchive(), 64 },
                { job.getBackupInPlaceHold(), 256 },
                { job.getBackupLitigationHold(), 1024 }
        };

        int flags = 0;

        for (Object[] object : objects) {
            Boolean bool = (Boolean)object[0];

            if (Objects.isNull(bool)) {
                bool = Boolean.FALSE;
            }

            if (bool) {
                flags |= (int)object[1];
            }
        }

        if (Objects.equals(JavaProtocolExtender.EntryType.OTHER_MAILBOX.getId(), job.getType())
                || Objects.equals(JavaProtocolExtender.EntryType.USER_MAILBOX.getId(), job.getType())) {
            JobConstants.DIFF_TRACKING_MODE diffTrackingMode = ticket.changesTrackingMode(state);

            if (Objects.equals(diffTrackingMode, JobConstants.DIFF_TRACKING_MODE.HYPERVISOR)) {
                flags |= 2;
            } else if (Objects.equals(diffTrackingMode, JobConstants.DIFF_TRACKING_MODE.NONE)) {
                flags |= 4;
            }
        }

        boolean needAlwaysDoFullBackup = false;

        if (Objects.nonNull( job.getTargetBackupObject()) && !job.getTargetBackupObject().getName().equals(job.getSourceItem().getName())) {
            needAlwaysDoFullBackup = true;
        }

        if (needAlwaysDoFullBackup) {
            flags |= 0x1000;
        } else if (ticket.isFullWithBackupMerge()) {
            flags |= 0x800;
        } else if (ticket.isFullWithActiveBackup()) {
            flags |= 0x1000;
        }

        if (ticket.isProfilingEnabled()) {
            flags |= PrimaryProtocolExtender.profilingFlag();
            flags |= bottleneckDetectionFlags(ticket);
        }

        flags |= job.getTargetTransporter().getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG
                ? PrimaryProtocolExtender.debugLogFlag()
                : 0;
        flags |= commonCompressionFlags(PrimaryProtocolExtender.Command.BACKUP.getCode(), ticket);

        if (ticket.useBackupEncryption()) {
            flags |= PrimaryProtocolExtender.sourceSideEncryptionFlag();
        }

        return flags;
    }

    private PrimaryProtocol.Request.BackupInfo.Builder prepareBackup(Office365BackupState state, Office365BackupJob job) {
        return PrimaryProtocol.Request.BackupInfo.newBuilder()
                .setId(state.getBackupId())
                .setPoint(BackupProtocol.RecoveryPoint.newBuilder()
                        .setTimestamp(new DateTime(job.getJobStartDate()).toString())
                        .setId(state.getRecoveryPoint())
                        .setHint(state.getBackupHint()));
    }

    private void reportCreateReleaseBackup(JobTicket ticket, ExecutionState<?> state) {
        try {
            if (ticket.getWatchdog() == null) {
                return;
            }

            if (!(state instanceof BackupState)) {
                return;
            }

            final BackupState backupState = ((BackupState)state);

            if (backupState.getBackupId() == null || backupState.getBackupType() == null) {
                return;
            }

            if (state.getRecoveryPoint() == null) {
                return;
            }

            final PluginBackupRepository targetRepository = ticket.getTargetRepository();
            final String storageUuid = targetRepository.getUuid();
            final Long storageId = targetRepository.getId();

            ticket.getWatchdog().reportCreation(new ReportCreationRequest(
                    null,
                    backupState.getBackupId(),
                    PluginConstants.TYPE.UNRELEASE_SAVEPOINT,
                    state.getRecoveryPoint(),
                    RoleHint.source()
            ).setCustomInfo(new ReleaseBackupVolatileObjectCustomInfo(storageUuid, storageId)));
        } catch (Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, t);
        }
    }

    private void reportRemoveReleaseBackup(JobTicket ticket, ExecutionState<?> state) {
        try {
            if (ticket.getWatchdog() == null) {
                return;
            }

            if (!(state instanceof BackupState)) {
                return;
            }

            final BackupState backupState = ((BackupState)state);

            if (backupState.getBackupId() == null) {
                return;
            }

            if (state.getRecoveryPoint() == null) {
                return;
            }

            ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(
                    null,
                    backupState.getBackupId(),
                    PluginConstants.TYPE.UNRELEASE_SAVEPOINT,
                    state.getRecoveryPoint()
            ));
        } catch (Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, t);
        }
    }

    @Override
    public void commit(final JobTicket ticket, ExecutionState<?> state) throws ActionException {
        if (!ticket.isSaasTargetRepository()) {
            super.commit(ticket, state);
            state.getDisksState().clear();

            for (DiskState disk : state.getCurrentDisksState().values()) {
                if (disk.shouldSkip()) {
                    continue;
                }

                checkAndSetTargetBase(ticket, state, disk);
                state.setDiskState(disk.getUuid(), disk);
            }
        }

        reportRemoveReleaseBackup(ticket, state);
    }

    @Override
    public void cleanup(final JobTicket ticket, ExecutionState<?> state) throws ActionException {
        reportRemoveReleaseBackup(ticket, state);
        super.cleanup(ticket, state);
    }

    @Override
    public boolean doesDataTransfer() {
        return true;
    }

    @Override
    public boolean prepareRetransfer(final JobTicket ticket, ExecutionState<?> state) {
return false;
    }
}
