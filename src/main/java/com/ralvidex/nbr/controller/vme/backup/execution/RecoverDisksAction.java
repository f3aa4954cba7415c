/*
 * Transfers backup disk data into a recovered KVM domain. doExecute resolves the recovered VM's
 * name from the manager when only its id is known, and reads each disk's format through Virsh into
 * formatsByPath. It then marks encryption and the transfer cycle count, and loops: it builds a
 * RECOVER request and transfers it until no disks remain or a request carries no disks. The
 * commonDiskPair override reads formatsByPath to add a raw or qcow2 format flag to each disk pair.
 * execute attaches a notification event, chosen by failure reason, to any ActionException before
 * rethrowing it.
 */
package com.ralvidex.nbr.controller.vme.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.plugins.vme.job.recovery.backup.BackupRecoveryJob;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.service.VmeService;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vme.execution.Virsh;
import com.ralvidex.nbr.controller.vme.execution.VmeActionException;
import com.ralvidex.nbr.controller.vme.job.VmeJobTicket;
import com.ralvidex.nbr.controller.vme.state.RecoveryState;

import java.util.Collections;
import java.util.Map;

/**
 * formatsByPath is per-instance state. doExecute fills it and commonDiskPair reads it, so both
 * must use the same instance, with doExecute running first.
 */
public class RecoverDisksAction
        extends DataActionBase
        implements IAction {

    /**
     * Disk path -> disk format, read from the recovered domain; empty when
     * the formats could not be read.
     */
    private Map<String, String> formatsByPath =
            Collections.emptyMap();

    /**
     * The source endpoint names the backup repository, the backup id and one savepoint. The target
     * endpoint is the local KVM connection. The request itself comes from transferRequest with the
     * RECOVER command code.
     */
    private PrimaryProtocol.Request.Builder buildRequest(
            VmeJobTicket ticket,
            RecoveryState state
    ) throws ActionException {
        BackupRecoveryJob recover =
                ticket.getBackupRecoveryJob();
        PrimaryProtocol.Request.Endpoint.Builder source =
                PrimaryProtocol.Request.Endpoint.newBuilder()
                        .setRepository(BackupProtocolUtils.buildRepository(
                                recover.getSourceBackupRepository()))
                        .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                                .setId(recover.getSourceBackupObject()
                                        .getIdentifier())
                                .addPoints(recover.getSourceSavepointIdentifier()))
                        .setBandwidthLimit(
                                ticket.getSourceBandwidthLimit());
        // The VM name is added to the KVM endpoint only when it is known; otherwise the field is
        // left unset.
        PrimaryProtocol.Request.KvmEndpoint.Builder kvm = PrimaryProtocol.Request.KvmEndpoint.newBuilder()
                .setUri("qemu:///system");
        if (null != state.getRecoveredVmName()) {
            kvm.setVm(state.getRecoveredVmName());
        }
        PrimaryProtocol.Request.Endpoint.Builder target =
                PrimaryProtocol.Request.Endpoint.newBuilder()
                        .setKvm(kvm)
                        .setBandwidthLimit(
                                ticket.getTargetBandwidthLimit());
        PrimaryProtocol.Request.Builder request =
                transferRequest(
                        PrimaryProtocolExtender.Command.RECOVER.getCode(),
                        ticket,
                        state,
                        false);

        // hasEncryptedSource is an inherited flag that doExecute sets when backup encryption is
        // on. Cipher parameters are then filled in from the source backup info and applied to the
        // target and request builders.
        if (hasEncryptedSource) {
            setupRecoveryCipherParams(
                    ticket,
                    state,
                    target,
                    request,
                    source.getBackup());
        }
        // Source and target are attached last because protobuf's setX(Builder) builds the
        // sub-message at the moment of the call, so changes made to those builders after it would
        // not reach the request.
        return request.setSource(source)
                .setTarget(target);
    }

    /**
     * Looks up the recovered VM on the manager by its id and returns its
     * name; fails if the VM or its name is not found.
     */
    private static String resolveRecoveredVmName(
            VmeJobTicket ticket,
            String recoveredVm
    ) throws ActionException {
        // The id must be a decimal long. A NumberFormatException, like any other
        // non-ActionException failure, is converted through VmeActionException.fromManagerCall
        // with true.
        try (VmeService service = ticket.getVmeService()) {
            InstanceDto instance = service.getInstance(
                    Long.parseLong(recoveredVm));

            // A missing instance or a null name both fail as TRANSPORTER_TARGET_OBJECT_NOT_FOUND.
            if (null == instance || null == instance.getName()) {
                throw new ActionException(
                        ActionException.FailureReason.TRANSPORTER_TARGET_OBJECT_NOT_FOUND,
                        "Recovered VM " + recoveredVm
                                + " was not found on the manager"
                );
            }
            return instance.getName();
        } catch (ActionException ex) {
            throw ex;
        } catch (Exception ex) {
            throw VmeActionException.fromManagerCall(
                    ex, true);
        }
    }

    private void doExecute(
            VmeJobTicket ticket,
            RecoveryState state
    ) throws ActionException {
        // Fails early when there are no current disks to recover into.
        if (state.getCurrentDisksState().isEmpty()) {
            throw new ActionException(
                    ActionException.FailureReason.EMPTY_DISKS_SET);
        }
        // The manager is queried only when the name is unknown but the id is set. The result is
        // stored on the state, so later calls with the same state skip the lookup.
        if (null == state.getRecoveredVmName()
                && null != state.getRecoveredVm()) {
            state.setRecoveredVmName(
                    resolveRecoveredVmName(
                            ticket,
                            state.getRecoveredVm()));
        }
        // Formats are read only for a named domain; otherwise formatsByPath keeps its previous
        // value, which starts out empty.
        if (null != state.getRecoveredVmName()) {
            try {
                formatsByPath =
                        Virsh.recoveredDiskFormats(
                                ticket,
                                state,
                                state.getRecoveredVmName());
            } catch (StoppedActionException ex) {
                // Stop requests propagate so the action can be cancelled. Every other Throwable,
                // including Errors, is logged, and the empty map makes commonDiskPair use default
                // formats.
                throw ex;
            } catch (Throwable t) {
                PluginInfoService.getService().warn(
                        PluginInfoService.Component.VME,
                        "Could not read disk formats of the recovered domain \""
                                + state.getRecoveredVmName()
                                + "\"; the engine will fall back to its default format handling",
                        t);
                formatsByPath = Collections.emptyMap();
            }
        }
        // Encryption sets both the encrypted-source flag read by buildRequest and reverse connect
        // on the state.
        if (ticket.useBackupEncryption()) {
            hasEncryptedSource = true;
            state.setReverseConnect(true);
        }
        {
            int transferCycles =
                    calculateTransferCycles(
                            ticket,
                            state);
            // The cycle count is recorded only when there is more than one transfer cycle.
            if (transferCycles > 1) {
                state.getStateInfo()
                        .setDataTransferCycles(
                                transferCycles);
            }
        }
        // Each pass builds a request from the disks still to process and transfers it.
        while (state.hasCurrentDisksToProcess()) {
            PrimaryProtocol.Request.Builder request =
                    buildRequest(
                            ticket,
                            state);

            // A request with no disks ends the loop even if the state still reports disks to
            // process, so an empty request is never sent or repeated.
            if (0 == request.getDisksCount()) {
                PluginInfoService.getService().debug(
                        PluginInfoService.Component.VME,
                        "Empty set of disks, no more disks to process on current run"
                );
                break;
            }
            transfer(
                    ticket,
                    request,
                    state);
        }
        // Data transfer is marked finished after the loop, whether it ended normally or through
        // the break.
        state.getStateInfo()
                .finishedDataTransfer();
    }

    /**
     * Adds a format flag to the base pair using the disk's target path. For example, with
     * formatsByPath {"/d.qcow2": "qcow2"}, the pair for "/d.qcow2" gets the qcow2 flag OR-ed in.
     * Formats other than raw and qcow2 leave the flags as the base class set them.
     */
    @Override
    protected PrimaryProtocol.Request.DisksPair.Builder commonDiskPair(
            DiskState disk,
            int transportFlags,
            ExecutionState<?> state
    ) {
        PrimaryProtocol.Request.DisksPair.Builder pair =
                super.commonDiskPair(
                        disk,
                        transportFlags,
                        state);
        String format = formatsByPath.get(
                disk.getTargetCurrent());
        // A path missing from the map, or an empty map after a failed read, falls back to Virsh's
        // default recovery format for that path.
        if (null == format) {
            format = Virsh.defaultRecoveryFormat(
                    disk.getTargetCurrent());
        }
        if ("raw".equals(format)) {
            pair.setFlagsPort(
                    pair.getFlagsPort()
                            | PrimaryProtocolExtender.kvmDiskFormatRawFlag()
            );
        } else if ("qcow2".equals(format)) {
            pair.setFlagsPort(
                    pair.getFlagsPort()
                            | PrimaryProtocolExtender
                            .kvmDiskFormatQcow2Flag()
            );
        }
        return pair;
    }
    
    /**
     * Only ActionExceptions get a failure event; other exceptions pass through untouched.
     */
    @Override
    public void execute(
            JobTicket ticket,
            ExecutionState<?> state
    ) throws ActionException {
        try {
            doExecute(
                    (VmeJobTicket) ticket,
                    (RecoveryState) state);
        } catch (ActionException ex) {
            attachFailureEvent(
                    ticket,
                    ex);
            throw ex;
        }
    }

    /**
     * Maps a failure reason to a notification ID and usually a role hint, and sets the resulting
     * event on the exception. Reasons not listed get no event.
     */
    static void attachFailureEvent(
            JobTicket ticket,
            ActionException ex
    ) {
        switch (ex.getReason()) {
            case INVALID_ADDRESS:
            case TRANSPORTER_CONNECTION_REFUSED:
            case TRANSPORTER_CONNECTION_TIMEDOUT:
            case TRANSPORTER_CONNECTION:
                // For connection failures the ticket picks the role hint, starting from the source
                // hint and the exception itself.
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error13,
                        ex,
                        ticket.detectTransporterRoleHint(
                                RoleHint.source(),
                                ex)));
                break;
            case TRANSPORTER_PROXY_HOST_CONNECTION:
            case TRANSPORTER_PROXY_HOST_TIMEOUT:
            case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                // Proxy failures always point at the target role.
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error13,
                        ex,
                        RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
            case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
            case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error52,
                        ex,
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error99,
                        ex,
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error100,
                        ex,
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error5,
                        ex,
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_PERM:
            case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
            case TRANSPORTER_BACKUP_REPOSITORY_IO:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error6,
                        ex,
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error85,
                        ex,
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error8,
                        ex,
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error98,
                        ex,
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
            case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                // Corruption events are created without a role hint.
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error72,
                        ex));
                break;
            case TRANSPORTER_BACKUP_OBJECT_MISSING:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error4,
                        ex,
                        RoleHint.source()));
                break;
            case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error71,
                        ex));
                break;
            case TRANSPORTER_INTERNAL_ERROR:
            case TRANSPORTER_RESOURCES_ERROR:
            case TRANSPORTER_PROTOCOL_ERROR:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error16,
                        ex,
                        RoleHint.source()));
                break;
            case TRANSPORTER_DATA_TRANSFER_ERROR:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error324,
                        ex));
                break;
            case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error17,
                        ex));
                break;
            case TRANSPORTER_SOURCE_OBJECT_IS_FULL:
            case TRANSPORTER_TARGET_OBJECT_IS_FULL:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error28,
                        ex));
                break;
            case TRANSPORTER_TARGET_OBJECT_OPEN:
            case TRANSPORTER_TARGET_OBJECT_GENERIC:
                // Target-object open and generic failures point at the target role.
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error165,
                        ex,
                        RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_STORAGE_API_LIMIT:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error320,
                        ex,
                        RoleHint.source()));
                break;
            // Any other reason leaves the exception's event as it was.
            default:
        }
    }
}
