/*
 * Runs the data-transfer step of a vCloud VM backup. doExecute first checks that at least one disk
 * is not skipped and may rebuild differential bases. It then builds BACKUP requests from the
 * ticket and BackupState and passes each to transfer until no current disks remain. backupRequest
 * turns the job's transport mode into source endpoint flags. commonDiskPair reads the linkBase and
 * mergeBase fields that doExecute sets to decide how each disk links to its target base. execute
 * maps failures to notification events before rethrowing them, and commit and cleanup both detach
 * hot-added disks and clean up change tracking.
 */
package com.ralvidex.nbr.controller.vcloud.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.vcloud.common.Constants;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vcloud.transporter.model.VcloudTransporterHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.Endpoint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.backup.state.BackupState;
import com.ralvidex.nbr.controller.vcloud.execution.DataActionBase;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException;
import com.ralvidex.nbr.controller.vcloud.job.VcloudJobTicket;
import com.ralvidex.nbr.controller.vcloud.utils.VcloudService;
import com.ralvidex.nbr.controller.vcloud.utils.Vm;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SynchronizeDisksAction
    extends DataActionBase
{

    /**
     * Retry count passed to getThumbprint when backupRequest fetches the source thumbprint for a
     * non-cleanup request.
     */
    private static final int THUMBPRINT_ATTEMPTS = 2;
    
    /**
     * Set to true by doExecute only for stream or tape target repositories; commonDiskPair then
     * adds the target base as the alternate destination.
     */
    private boolean linkBase = false;
    /**
     * Read by commonDiskPair only when linkBase is true; taken from ticket.isFullWithBackupMerge()
     * in doExecute.
     */
    private boolean mergeBase = false;
        
    /**
     * Builds one disk entry from DiskState. Flags start at 0 and get the merge-parent bit only
     * when both fields are set and the target base is non-empty. For example, with linkBase and
     * mergeBase true and base "b", dstAlternate is "b" and flags equal diskMergeParentFlag(); with
     * linkBase false, flags stay 0 and no alternate is set.
     */
    @Override
    protected Request.DisksPair.Builder commonDiskPair(DiskState disk, int tag, ExecutionState<?> state)
    {
        Request.DisksPair.Builder pair = Request.DisksPair.newBuilder();
        pair.setId(disk.getBaseId());
        pair.setTag(tag);
        pair.setSrcPath(disk.getSourceCurrent());
        pair.setDstPath(disk.getTargetCurrent());
        int flags = 0;
        // A null or empty target base leaves no alternate and no merge flag, even when linkBase is
        // true.
        if (linkBase && null != disk.getTargetBase() && !disk.getTargetBase().isEmpty()) {
            pair.setDstAlternate(disk.getTargetBase());
            if (mergeBase) {
                flags |= PrimaryProtocolExtender.diskMergeParentFlag();
            }
        }
        pair.setFlagsPort(flags);
        pair.setSector(disk.getNextSector());
        // A capacity of 0 leaves the field unset instead of sending zero.
        if (0 != disk.getCapacity()) {
            pair.setCapacity(disk.getCapacity());
        }
        if (null != disk.getLabel()) {
            pair.setLabel(disk.getLabel());
        }
        // The presence of the current block size decides whether block sectors are sent, but the
        // value sent is the current max block sectors.
        if (state.getCurrentBlockSize() != null) {
            pair.setBlockSectors(state.getCurrentMaxBlockSectors());
        }
        return pair;
    }
    
    /**
     * Assembles a full BACKUP request: source VMware endpoint, target repository and backup id,
     * optional cipher setup. With cleanup true it skips the thumbprint lookup and sends an empty
     * thumbprint, so a cleanup request never fails for lack of one.
     */
    private Request.Builder backupRequest(VcloudJobTicket ticket, BackupState state, boolean cleanup)
        throws ActionException
    {
        VmBackupJob backup = ticket.getBackupJob();
        // Sources that are not VC start with the skip-vMotion flag; VC sources start from 0.
        int flags = ticket.getVcloudSource().isVc() ? 0 : PrimaryProtocolExtender.skipVMotionFlag();
        // AUTO adds SAN and hot-add only as far as they are allowed and never fails. SAN and
        // HOT_ADD also force limit mode and throw INVALID_ARGUMENT when not allowed; execute turns
        // that into error80 or error87 by transporter mode. For example, SAN with allowSan on a
        // non-VC source gives skipVMotion | allowSan | forceLimitMode, before align and VDDK bits.
        switch (backup.getTransportMode()) {
        case AUTO:
            if (state.allowSan()) {
                flags |= PrimaryProtocolExtender.allowSanFlag();
            }
            if (ticket.utilizeSourceHotAdd() && state.allowHotAdd()) {
                flags |= PrimaryProtocolExtender.allowHotAddFlag();
            }
            break;
        case SAN:
            if (state.allowSan()) {
                flags |= PrimaryProtocolExtender.allowSanFlag() |
                    PrimaryProtocolExtender.forceLimitModeFlag();
                break;
            }
            // Reached only when SAN is not allowed; the break inside the if keeps the allowed case
            // from falling into HOT_ADD.
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        case HOT_ADD:
            if (ticket.utilizeSourceHotAdd() && state.allowHotAdd()) {
                flags |= PrimaryProtocolExtender.allowHotAddFlag() | 
                    PrimaryProtocolExtender.forceLimitModeFlag();
                break;
            }
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        default:
            break;
        }
        // Block alignment and the VDDK version flag for the source VM are added in every mode.
        flags |= PrimaryProtocolExtender.alignToBlockFlag();
        flags |= ticket.getVcloudSource().getVddkVersionFlag(backup.getSourceVm().getIdentifier());
        final String thubmprint = cleanup ? null : ticket.getVcloudSource().getThumbprint(THUMBPRINT_ATTEMPTS);
        // Outside cleanup a missing thumbprint becomes a CONNECTION failure with the source host
        // as hint; execute later replaces its event with one that carries the exception.
        if (!cleanup && null == thubmprint) {
            throw ((VcloudActionException) new VcloudActionException(
                    VcloudActionException.VcloudFailureReason.CONNECTION).setEvent(
                    ticket.getEvent().create(NotificationService.ID.error15, RoleHint.source())))
                        .setHint(backup.getSourceHostInfo().getHost());
        }
        Endpoint.Builder source = Endpoint.newBuilder()
            .setVmware(Request.VMwareEndpoint.newBuilder()
                .setHost(backup.getSourceHostInfo().getHost())
                .setPort(backup.getSourceHostInfo().getPort())
                .setUser(backup.getSourceHostInfo().getUsername())
                .setPassword(backup.getSourceHostInfo().getPassword())
                .setThumbprint(null != thubmprint ? thubmprint : "")
                .setVm(backup.getSourceVm().getIdentifier())
                .setSnapshot(state.getSourceSnapshotMor())
                .setFlags(flags))
            .setBandwidthLimit(ticket.getSourceBandwidthLimit());
        // The target names the repository and the backup id from state; the source bandwidth limit
        // is on source and the target limit on target.
        Endpoint.Builder target = Endpoint.newBuilder()
            .setRepository(BackupProtocolUtils.buildRepository(ticket.getBackupJob().getTargetBackupRepository()))
            .setBackup(Request.BackupInfo.newBuilder()
                .setId(state.getBackupId()))
            .setBandwidthLimit(ticket.getTargetBandwidthLimit());
        // The generic transfer request for the BACKUP command is extended with both endpoints
        // built above.
        Request.Builder request = transferRequest
            (PrimaryProtocolExtender.Command.BACKUP.getCode(), ticket, state, cleanup)
                .setSource(source)
                .setTarget(target);
        // Cipher parameters are added only when hasEncryptedTarget was set from the ticket's
        // encryption setting in doExecute.
        if (hasEncryptedTarget) {
            setupBackupCipherParams(ticket, state, source, target, request, state.getBackupId());
        }
        return request;
    }

    /**
     * Drives the transfer: sets base-linking fields, checks disks, sets the cycle count,
     * optionally rebuilds bases once, then loops over requests until state has no current disks
     * left.
     */
    private void doExecute(VcloudJobTicket ticket, BackupState state)
        throws ActionException
    {
        VmBackupJob backup = ticket.getBackupJob();
        // Only stream and tape targets link the target base; other targets keep the fields'
        // current values.
        if (ticket.isStreamTargetRepository() || ticket.isTargetTapeRepository()) {
            linkBase = true;
            mergeBase = ticket.isFullWithBackupMerge();
        }
        // Must be set before backupRequest runs, because that method reads it to decide on cipher
        // setup.
        hasEncryptedTarget = ticket.useBackupEncryption();
        // Fails with EMPTY_DISKS_SET when every current disk is to be skipped, including when
        // there are none.
        boolean isEmpty = true;
        for (final DiskState volume: state.getCurrentDisksState().values()) {
            if (!volume.shouldSkip()) {
                isEmpty = false;
                break;
            }
        }
        if (isEmpty) {
            throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET).setEvent(
                    ticket.getEvent().create(NotificationService.ID.empty));
        }
        final int transferCycles = calculateTransferCycles(ticket, state);
        // Rebuild applies only on the first run against an existing target backup object whose
        // mapping is not done, and only when neither a forced nor a configured full active backup
        // applies.
        if (state.isFirstRun() && null != backup.getTargetBackupObject() && !state.isMappingCompleted() &&
                !ticket.forceFullActiveBackup(state) && !ticket.isFullWithActiveBackup()) {
            // The progress cycles include the rebuild work. For example, 2 transfer cycles plus 1
            // rebuild cycle gives 3.
            state.getStateInfo().setDataTransferCycles(transferCycles + calculateRebuildCycles(ticket, state));
            rebuildBases(ticket, state, Endpoint.newBuilder()
                .setRepository(BackupProtocolUtils.buildRepository(backup.getTargetBackupRepository()))
                .setBackup(Request.BackupInfo.newBuilder()
                    .setId(backup.getTargetBackupObject().getIdentifier())
                    .addPoints(state.getRollbackPoint())).build());
            // Marking mapping completed keeps a later first-run pass from rebuilding again, and
            // proprietary tracking is forced for the data that follows.
            state.setMappingCompleted();
            state.setForceProprietaryTracking();
        } else if (transferCycles > 1) {
            state.getStateInfo().setDataTransferCycles(transferCycles);
        }
        // Each pass builds a fresh request from state; the loop relies on transfer to move disks
        // out of the set still to process.
        while (state.hasCurrentDisksToProcess()) {
            final Request.Builder request = backupRequest(ticket, state, false);
            // Ends the loop when a request carries no disks even though state still reports disks
            // to process.
            if (request.getDisksCount() == 0) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                    "Empty set of disks, no more disks to precess on current run");
                break;
            }
            // When the request allows hot-add, each source disk path is reported to the watchdog
            // as attached to the transporter VM and linked to the source VM snapshot;
            // cleanupHotAdd reports their removal.
            if (0 != (request.getSource().getVmware().getFlags() & PrimaryProtocolExtender.allowHotAddFlag())) {
                final String transporterMor = ticket.getSourceVcloudTransporter().getVmMorId();
                request.getDisksList().stream()
                    .forEach(pair -> ticket.getWatchdog().reportCreation(new ReportCreationRequest(Constants.TYPE.VM,
                    transporterMor, Constants.TYPE.VIRTUAL_DISK, pair.getSrcPath(), RoleHint.sourceTransporter())
                    .linkTo(Constants.TYPE.VM, backup.getSourceVm().getIdentifier(), Constants.TYPE.SNAPSHOT,
                            state.getSourceSnapshotName())));
            }
            // With change tracking on, disks are matched to request pairs by tag, taking the first
            // match. Those marked REBUILD get their base rebuilt before CBT and the differential
            // base are synced for the same disk list.
            if (JobConstants.DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
                final List<DiskState> rebuild = new ArrayList<>();
                for (PrimaryProtocol.Request.DisksPair pair: request.getDisksList()) {
                    final com.ralvidex.nbr.controller.vmware.state.DiskState disk =
                        state.getCurrentDisksState().values().stream()
                            .filter(val -> val.getTag() == pair.getTag()).findFirst().orElse(null);
                    if (null != disk && DiskState.DiffBaseAction.REBUILD == disk.getBaseAction()) {
                        rebuild.add(disk);
                    }
                }
                if (!rebuild.isEmpty()) {
                    rebuildBase(ticket, state, request.getTarget(), rebuild);
                }
                syncCbt(ticket, state, ticket.getSourceTransporter(), request.getDisksList());
                DifferentialBaseHelper.SyncUp(ticket, state, ticket.getSourceTransporter(), request.getDisksList());
            }
            // Source-side encryption is prepared only for encrypted targets when the connection is
            // reversed, from a builder copy of the request's source cipher.
            if (hasEncryptedTarget && state.shouldReverseConnect()) {
                prepareSourceSideEncryption(ticket, state, request.getSource().getCipher().toBuilder());
            }
            transfer(ticket, request, state);
        }
        // Runs after the loop ends normally or through the empty-request break.
        state.getStateInfo().finishedDataTransfer();
    }

    /**
     * Casts the ticket and state to their vCloud backup types and runs doExecute. Each failure
     * gets a notification event chosen by its reason and is rethrown. Reasons with no case here
     * keep whatever event they already had.
     */
    public void execute(JobTicket ticket, ExecutionState<?> state)
        throws ActionException
    {
        try {
            doExecute((VcloudJobTicket) ticket, (BackupState) state);
        } catch (final VcloudActionException ex) {
            // vCloud-specific reasons are handled in their own catch: CONNECTION gets error15 for
            // the source, and both CBT reasons get error122 with the CBT hint.
            switch (ex.getVcloudReason()) {
            case CONNECTION:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.source()));
                break;
            case CBT_FAILED:
            case CBT_REQUIRES_RESET:
                ex.setEvent(ticket.getEvent().create
                        (NotificationService.ID.error122, ex, LocalizedStringHint.of("notification.hint.vmware.cbt")));
                break;
            default:
                break;
            }
            throw ex;
        } catch (ActionException ex) {
            // Roles follow connection direction. Plain transporter connection failures point at
            // the target when the connection is reversed and at the source otherwise.
            switch (ex.getReason()) {
            case INVALID_ARGUMENT:
                if (((VcloudJobTicket) ticket).getTransporterMode() == JobConstants.TRANSPORT_MODE.SAN) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error80, ex, RoleHint.source()));
                } else {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex, RoleHint.source()));
                }
                break;
            case INVALID_ADDRESS:
            case TRANSPORTER_CONNECTION_REFUSED:
            case TRANSPORTER_CONNECTION_TIMEDOUT:
            case TRANSPORTER_CONNECTION:
                // A direct-connect transporter reports novpn12; otherwise error13 is used for the
                // same failure.
                if (ticket.hasDirectConnectTransporter()) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex, ticket.
                            detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                } else {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.
                            detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                }
                break;
            // Proxy host failures use the opposite role mapping from the cases above: source when
            // reversed, target otherwise.
            case TRANSPORTER_PROXY_HOST_CONNECTION:
                if (ticket.hasDirectConnectTransporter()) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex, ticket.
                            detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                } else {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.
                            detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                }
                break;
            case TRANSPORTER_SOURCE_HOST_CONNECTION:
            case TRANSPORTER_SOURCE_HOST_AUTHENTICATION:
            case TRANSPORTER_SOURCE_HOST_TIMEOUT:
            case TRANSPORTER_SOURCE_HOST_LOST:
                // Source host connection, authentication, timeout and loss all produce error11
                // with a transporter-to-host connection hint.
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error11, ex, RoleHint.source(), ConnectionHint.transporterToHost()));
                break;
            case TRANSPORTER_SOURCE_HOST_NOT_FOUND:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error81, ex, RoleHint.source()));
                break;
            case TRANSPORTER_SOURCE_SECONDARY_HOST_NOT_FOUND:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error82, ex, RoleHint.source()));
                break;
            case TRANSPORTER_SOURCE_NOT_LICENSED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error91, ex, RoleHint.source()));
                break;
            case TRANSPORTER_PROXY_HOST_TIMEOUT:
            case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                // Proxy timeouts and protocol errors always name the target, whatever the
                // connection direction.
                if (ticket.hasDirectConnectTransporter()) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex, RoleHint.target()));
                } else {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
                }
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
            case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
            case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                 ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.target()));
                 break;
            case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_PERM:
            case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
            case TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error135, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
            case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                break;
            case TRANSPORTER_BACKUP_OBJECT_MISSING:
            case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_IO:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.target()));
                break;
            case TRANSPORTER_INTERNAL_ERROR:
            case TRANSPORTER_RESOURCES_ERROR:
            case TRANSPORTER_PROTOCOL_ERROR:
                // Internal, resource and protocol errors are blamed on the target only when the
                // exception reports the target endpoint; any other endpoint value names the
                // source.
                final boolean onTarget = PrimaryProtocolExtender.ErrorEndpoint.TARGET_ENDPOINT == ex.getErrorEndpoint();
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex,
                        onTarget ? RoleHint.target() : RoleHint.source()));
                break;
            case TRANSPORTER_DATA_TRANSFER_ERROR:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error324, ex));
                break;
            case TRANSPORTER_DISKLIB_ERROR:
            case TRANSPORTER_PROXY_DISKLIB_ERROR:
                // Disk library errors are critical in SAN and HOT_ADD modes, where a forced mode
                // failed, and non-critical under error113 in other modes.
                if (((VcloudJobTicket) ticket).getTransporterMode() == JobConstants.TRANSPORT_MODE.SAN) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error80, ex, RoleHint.source()));
                    ex.setCritical(true);
                } else if (((VcloudJobTicket) ticket).getTransporterMode() == JobConstants.TRANSPORT_MODE.HOT_ADD) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex, RoleHint.source()));
                    ex.setCritical(true);
                } else {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error113, ex, RoleHint.source()));
                    ex.setCritical(false);
                }
                break;
            case TRANSPORTER_SOURCE_OBJECT_IS_BUSY:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error130, ex, RoleHint.source()));
                break;
            case TRANSPORTER_SOURCE_OBJECT_NOT_FOUND:
            case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
            case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                break;
            case TRANSPORTER_SOURCE_OBJECT_WRONG_MODE:
            case TRANSPORTER_SOURCE_OBJECT_GENERIC:
                // In SAN and HOT_ADD modes these source object errors get the same critical events
                // as disk library errors; other modes fall back to error17 without changing
                // criticality.
                if (((VcloudJobTicket) ticket).getTransporterMode() == JobConstants.TRANSPORT_MODE.SAN) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error80, ex, RoleHint.source()));
                    ex.setCritical(true);
                } else if (((VcloudJobTicket) ticket).getTransporterMode() == JobConstants.TRANSPORT_MODE.HOT_ADD) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex, RoleHint.source()));
                    ex.setCritical(true);
                } else {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                }
                break;
            case TRANSPORTER_SOURCE_OBJECT_OPEN:
                // Open failures follow the SAN and HOT_ADD rule; other modes report error165 and
                // leave criticality as it was.
                if (((VcloudJobTicket) ticket).getTransporterMode() == JobConstants.TRANSPORT_MODE.SAN) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error80, ex, RoleHint.source()));
                    ex.setCritical(true);
                } else if (((VcloudJobTicket) ticket).getTransporterMode() == JobConstants.TRANSPORT_MODE.HOT_ADD) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex, RoleHint.source()));
                    ex.setCritical(true);
                } else {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error165, ex, RoleHint.source()));
                }
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_STORAGE_API_LIMIT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error320, ex, RoleHint.target()));
                break;
            default:
                break;
            }
            throw ex;
        }
    }

    /**
     * Detaches hot-added disks from the transporter VM, only when hot-add was usable for this run.
     * On success, each removal is reported to the watchdog. When detaching returns false, the
     * snapshot is marked to be kept. ActionException during the work is swallowed, so commit and
     * cleanup continue.
     */
    private void cleanupHotAdd(VcloudJobTicket ticket, BackupState state)
    {
        if (ticket.utilizeSourceHotAdd() && state.allowHotAdd()) {
            // Uses the same selection as commit, non-skipped disks with a source path, and gives
            // the source paths that doExecute reported as attached.
            final List<String> disks = state.getCurrentDisksState().values().stream()
                    .filter(disk -> !disk.shouldSkip() && null != disk.getSourceCurrent())
                    .map(DiskState::getSourceCurrent).collect(Collectors.toList());
            if (!disks.isEmpty()) {
                VcloudService service = null;
                try {
                    final VcloudTransporterHostInfo transporter = ticket.getSourceVcloudTransporter();
                    // A service connection is opened to the transporter host for this call only.
                    service = new VcloudService(transporter.getHostInfo());
                    if (Vm.cleanupHotAdd(transporter.getVmMorId(), disks, service)) {
                        disks.stream().forEach(disk -> ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(
                                Constants.TYPE.VM, transporter.getVmMorId(), Constants.TYPE.VIRTUAL_DISK, disk)));
                    } else {
                        // Keeps the source snapshot while a disk may still be attached to the
                        // transporter VM.
                        state.setDontDestroySnapshot();
                    }
                } catch (ActionException ignore) {
                } finally {
                    // The service is null when the failure happened before it was created, so it
                    // is closed only if it exists.
                    if (null != service) {
                        service.close();
                    }
                }
            }
        }
    }

    /**
     * The base commit runs first, then hot-add and CBT cleanup. Disk state is then rebuilt from
     * scratch: clearing it drops skipped disks and disks without a source path, and each kept disk
     * has its target base checked before it is stored under its uuid.
     */
    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state)
        throws ActionException
    {
        super.commit(ticket, state);
        cleanupHotAdd((VcloudJobTicket) ticket, (BackupState) state);
        cleanupCbt(ticket, state);
        state.getDisksState().clear();
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (!disk.shouldSkip() && null != disk.getSourceCurrent()) {
                checkAndSetTargetBase(ticket, state, disk);
                state.setDiskState(disk.getUuid(), disk);
            }
        }
    }
    
    /**
     * Sends a cleanup-mode BACKUP request with one connect retry and 60-unit write and idle
     * timeouts, and only when the request has disks. A pending recovery point is reported before
     * sending and its removal after success. On ActionException the failure is logged and the
     * point is reported obsolete; the id is still null if the failure came before it was read.
     * Hot-add and CBT cleanup then run in every case that reaches the end.
     */
    public void cleanup(JobTicket ticket, ExecutionState<?> state)
        throws ActionException
    {
        String cleanupRequestId = null;
        try {
            final Request.Builder request = backupRequest((VcloudJobTicket) ticket, (BackupState) state, true);
            if (request.getDisksCount() > 0) {
                cleanupRequestId = request.getId();
                final Transporter transporter = getTransporter(ticket, state);
                reportPendingRecoveryPointCreation(ticket, cleanupRequestId, transporter, request);                
                // The session handler gets no progress listener, so the cleanup transfer does not
                // report job progress.
                final DataTransferSessionHandler handler = new DataTransferSessionHandler(request.getId(), 
                    (JobProgressListener) null, state);
                new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(1).setWriteTimeout(60).
                    setIdleTimeout(60).send(transporter, request, null);
                reportPendingRecoveryPointRemoval(ticket, cleanupRequestId);
            }
        } catch (ActionException ignore) {
            PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, ignore);
            reportPendingRecoveryPointObsolete(ticket, cleanupRequestId);
        }
        cleanupHotAdd((VcloudJobTicket) ticket, (BackupState) state);
        cleanupCbt(ticket, state);
    }

}
