/*
 * Runs the disk-synchronization step of a Hyper-V replication job. The step checks that at least
 * one disk is to be processed, prepares change tracking and, on a first run against an existing
 * target VM, rebuilds differential bases. It then builds and sends REPLICATE transfer requests in
 * a loop until none remain. execute wraps that work and attaches a notification event chosen by
 * failure reason before rethrowing. commit saves the processed disks as the job's disk state, and
 * cleanup sends at most one cleanup request to the source transporter. All data flows through the
 * ticket and the execution state passed to each method.
 */
package com.ralvidex.nbr.controller.hyperv.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.plugins.hyperv.job.replication.VmReplicationJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.hyperv.execution.DataActionBase;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on DataActionBase for building transfer requests, counting cycles, preparing tracking and
 * rebuilding bases. This class supplies the REPLICATE-specific endpoints, the loop order and the
 * mapping from failures to events.
 */
public class SynchronizeDisksAction extends DataActionBase implements IAction {

    @Override
    protected Request.DisksPair.Builder rebuildDiskPair(DiskState disk, int tag, byte[] cbtKey, ExecutionState<?> state) {
        // Starts from the base pair, then replaces its source path so the pair reads from the
        // replica side. It uses the target attach path when one is set and falls back to the
        // target's current disk otherwise. The cast requires every disk to be the Hyper-V
        // DiskState subclass; any other type throws ClassCastException.
        Request.DisksPair.Builder builder = super.rebuildDiskPair(disk, tag, cbtKey, state);
        if (null != ((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getTargetAttachPath()) {
            builder.setSrcPath(((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getTargetAttachPath());
        } else {
            builder.setSrcPath(((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getTargetCurrent());
        }
        return builder;
    }

    /**
     * The cleanup flag passes straight to transferRequest, so the same endpoint setup serves both
     * normal transfers and the cleanup request. Source flags combine two bits with OR: the
     * block-alignment flag, set only when tracking mode is DOUBLE_CHECK, and the endpoint kind.
     * The endpoint kind is block device for a hot-add transporter, otherwise Hyper-V device.
     * Target flags carry only the endpoint kind. Each side gets its own bandwidth limit from the
     * ticket.
     */
    private Request.Builder replicateRequest(HypervJobTicket ticket,
            ReplicationState state, boolean cleanup) throws ActionException {
        return transferRequest(
                PrimaryProtocolExtender.Command.REPLICATE.getCode(),
                ticket, state, cleanup)
                .setSource(Request.Endpoint.newBuilder()
                    .setRaw(Request.RawEndpoint.newBuilder()
                        .setFlags((ticket.changesTrackingMode(state)
                                == JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK ? PrimaryProtocolExtender.alignToBlockFlag() : 0)
                            | (state.isSourceTransporterHotadd()
                                ? PrimaryProtocolExtender.blockDeviceEndpoint()
                                : PrimaryProtocolExtender.hypervDeviceEndpoint()))
                        .build()
                    ).setBandwidthLimit(
                        ticket.getSourceBandwidthLimit())
                    .build()
                ).setTarget(Request.Endpoint.newBuilder()
                    .setRaw(Request.RawEndpoint.newBuilder()
                        .setFlags(state.isTargetTransporterHotadd()
                            ? PrimaryProtocolExtender.blockDeviceEndpoint()
                            : PrimaryProtocolExtender.hypervDeviceEndpoint())
                        .build()
                    ).setBandwidthLimit(
                        ticket.getTargetBandwidthLimit())
                    .build()
                );
    }

    private void doExecute(HypervJobTicket ticket, ReplicationState state)
            throws ActionException {

        final VmReplicationJob replicate = ticket.getReplicationJob();

        // The set counts as empty when there are no disks or every disk is marked to skip. In that
        // case the method fails with EMPTY_DISKS_SET before any tracking preparation or transfer.
        boolean empty = true;
        for (com.ralvidex.nbr.controller.hyperv.state.DiskState disk : state.getCurrentDisksState().values()) {
            if (false == disk.shouldSkip()) {
                empty = false;
                break;
            }
        }
        if (empty) {
            throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET)
                    .setEvent(ticket.getEvent().create(NotificationService.ID.empty));
        }

        // Tracking is prepared before cycles are counted and before any request is built.
        prepareCbt(ticket, state, PrimaryProtocolExtender.Command.REPLICATE.getCode());

        final int cycles = calculateTransferCycles(ticket, state);

        // This branch runs only on a first run where the target VM already exists and mapping is
        // not yet done. Progress then counts rebuild cycles on top of transfer cycles; for
        // example, 2 transfer cycles plus 1 rebuild cycle gives 3.
        if (state.isFirstRun()
                && null != replicate.getTargetVm()
                && false == state.isMappingCompleted()) {
            state.getStateInfo().setDataTransferCycles(
                    cycles + calculateRebuildCycles(ticket, state));
            // Bases are rebuilt against a target-only endpoint whose flags follow the target
            // transporter's hot-add setting.
            rebuildBases(ticket, state,
                    Request.Endpoint.newBuilder()
                        .setRaw(Request.RawEndpoint.newBuilder()
                            .setFlags(state.isTargetTransporterHotadd()
                                ? PrimaryProtocolExtender.blockDeviceEndpoint()
                                : PrimaryProtocolExtender.hypervDeviceEndpoint())
                            .build()
                        ).build());
            // Marking mapping complete keeps later runs out of this branch. Proprietary tracking
            // is then forced for the state.
            state.setMappingCompleted();
            state.setForceProprietaryTracking();
        } else if (cycles > 1) {
            // With 0 or 1 cycle, the cycle count in state info is left as it was.
            state.getStateInfo().setDataTransferCycles(cycles);
        }

        while (state.hasCurrentDisksToProcess()) {

            final Request.Builder request = replicateRequest(ticket, state, false);

            // A request with no disk pairs ends the loop even if the state still reports disks to
            // process. Without this check, the loop would keep building empty requests.
            if (0 == request.getDisksCount()) {
                PluginInfoService.getService().debug(Component.GENERAL, "Empty set of disks, no more disks to precess on current run");
                break;
            }

            // Base handling is skipped entirely when tracking mode is NONE.
            if (JobConstants.DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
                final List<com.ralvidex.nbr.controller.hyperv.state.DiskState> rebuild = new ArrayList<>();

                for (Request.DisksPair disk : request.getDisksList()) {
                    // Each pair is matched to its disk state by tag, using the first match in a
                    // linear scan. A pair with no matching disk is ignored.
                    com.ralvidex.nbr.controller.hyperv.state.DiskState diskState = state.getCurrentDisksState().values().stream()
                            .filter(val -> val.getTag() == disk.getTag())
                            .findFirst().orElse(null);
                    if (null != diskState
                            && DiskState.DiffBaseAction.REBUILD == diskState.getBaseAction()) {
                        rebuild.add(diskState);
                    }
                }
                if (false == rebuild.isEmpty()) {
                    // Only disks marked REBUILD in this request are rebuilt, and only against this
                    // request's target endpoint. This happens before SyncUp and before the
                    // transfer.
                    rebuildBase(ticket, state, request.getTarget(), rebuild);
                }
                DifferentialBaseHelper.SyncUp(ticket, state, ticket.getSourceTransporter(), request.getDisksList());
            }

            // The transfer runs after any rebuild and SyncUp for the same request.
            transfer(ticket, request, state);
        }
        // Reached only when the loop ends normally. An exception from any step skips this call.
        state.getStateInfo().finishedDataTransfer();
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            // Both casts assume the Hyper-V ticket and replication state types; other types throw
            // ClassCastException.
            doExecute((HypervJobTicket) ticket, (ReplicationState) state);
        } catch (HypervActionException ex) {
            // Only the two CBT reasons get a new event here, with the RCT hint. Every other
            // Hyper-V reason is rethrown with whatever event it already had.
            switch (ex.getHypervReason()) {
            case CBT_REQUIRES_RESET:
            case CBT_FAILED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error122, ex, LocalizedStringHint.of("notification.hint.hyperv.rct")));
                break;
            default:
                break;
            }
            throw ex;
        } catch (ActionException ex) {
            // Each reason is mapped to an event ID plus role or connection hints. Reasons that are
            // not listed are rethrown without a new event.
            switch (ex.getReason()) {
            case INVALID_ARGUMENT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex, (RoleHint) ex.getHint()));
                break;
            case TRANSPORTER_CONNECTION:
            case TRANSPORTER_CONNECTION_REFUSED:
            case TRANSPORTER_CONNECTION_TIMEDOUT:
            case INVALID_ADDRESS:
                // Direct-connect transporters report novpn12, otherwise error13. The role hint
                // points to the target when the connection is reversed and to the source
                // otherwise.
                if (ticket.hasDirectConnectTransporter()) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex,
                            ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                } else {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex,
                            ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                }
                break;
            case TRANSPORTER_SOURCE_OBJECT_IS_BUSY:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error130, ex, RoleHint.source()));
                break;
            case TRANSPORTER_TARGET_OBJECT_IS_BUSY:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error130, ex, RoleHint.target()));
                break;
            case TRANSPORTER_SOURCE_OBJECT_IS_FULL:
            case TRANSPORTER_TARGET_OBJECT_IS_FULL:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error28, ex));
                break;
            case TRANSPORTER_TARGET_HOST_CONNECTION:
            case TRANSPORTER_TARGET_HOST_AUTHENTICATION:
            case TRANSPORTER_TARGET_HOST_TIMEOUT:
            case TRANSPORTER_TARGET_HOST_LOST:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error11, ex, RoleHint.target(), ConnectionHint.transporterToHost()));
                break;
            case TRANSPORTER_SOURCE_HOST_CONNECTION:
            case TRANSPORTER_SOURCE_HOST_AUTHENTICATION:
            case TRANSPORTER_SOURCE_HOST_TIMEOUT:
            case TRANSPORTER_SOURCE_HOST_LOST:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error11, ex, RoleHint.source(), ConnectionHint.transporterToHost()));
                break;
            case TRANSPORTER_TARGET_HOST_NOT_FOUND:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error81, ex, RoleHint.target()));
                break;
            case TRANSPORTER_TARGET_SECONDARY_HOST_NOT_FOUND:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error82, ex, RoleHint.target()));
                break;
            case TRANSPORTER_SOURCE_HOST_NOT_FOUND:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error81, ex, RoleHint.source()));
                break;
            case TRANSPORTER_SOURCE_SECONDARY_HOST_NOT_FOUND:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error82, ex, RoleHint.source()));
                break;
            case TRANSPORTER_SOURCE_OBJECT_NOT_FOUND:
            case TRANSPORTER_TARGET_OBJECT_NOT_FOUND:
            case TRANSPORTER_SOURCE_OBJECT_OPEN:
            case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                break;
            case TRANSPORTER_TARGET_OBJECT_OPEN:
            case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
            case TRANSPORTER_TARGET_OBJECT_GENERIC:
            case TRANSPORTER_SOURCE_OBJECT_GENERIC:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                break;
            case TRANSPORTER_PROXY_DISKLIB_ERROR:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error113, ex, RoleHint.target()));
                // Disk-library failures stay non-critical for both roles. Only the role hint
                // differs between the two cases.
                ex.setCritical(false);
                break;
            case TRANSPORTER_DISKLIB_ERROR:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error113, ex, RoleHint.source()));
                ex.setCritical(false);
                break;
            case TRANSPORTER_INTERNAL_ERROR:
            case TRANSPORTER_RESOURCES_ERROR:
            case TRANSPORTER_PROTOCOL_ERROR:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                break;
            case TRANSPORTER_SOURCE_NOT_LICENSED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error91, ex, RoleHint.source()));
                break;
            case TRANSPORTER_TARGET_NOT_LICENSED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error91, ex, RoleHint.target()));
                break;
            case TRANSPORTER_DATA_TRANSFER_ERROR:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error324, ex));
                break;
            case TRANSPORTER_PROXY_HOST_CONNECTION:
                if (ticket.hasDirectConnectTransporter()) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex,
                            ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                } else {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex,
                            ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                }
                break;
            case TRANSPORTER_PROXY_HOST_TIMEOUT:
            case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                if (ticket.hasDirectConnectTransporter()) {
                    // Proxy timeouts and protocol errors always name the target, whatever the
                    // connection direction.
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex, RoleHint.target()));
                } else {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
                }
                break;
            default:
                break;
            }
            throw ex;
        }
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Saved disk state is cleared after the base commit and then rebuilt from current disks. A
        // disk that is skipped, or has no source current, is therefore dropped from the saved
        // state.
        super.commit(ticket, state);
        state.getDisksState().clear();
        DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (false == disk.shouldSkip()
                && null != disk.getSourceCurrent()) {
                // The change ID is kept only in HYPERVISOR and DOUBLE_CHECK modes. In any other
                // mode it is set to null before the disk is saved.
                if (dtMode != DIFF_TRACKING_MODE.HYPERVISOR
                    && dtMode != DIFF_TRACKING_MODE.DOUBLE_CHECK) {
                    ((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).setChangeId(null);
                }
                state.setDiskState(disk.getUuid(), disk);
            }
        }
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        for (DiskState disk : state.getCurrentDisksState().values()) {
            // Cleanup is needed only if some disk uses or rebuilds a differential base. The scan
            // stops at the first such disk.
            if (DiskState.DiffBaseAction.USE == disk.getBaseAction()
                    || DiskState.DiffBaseAction.REBUILD == disk.getBaseAction()) {
                try {
                    // The request is built with cleanup set to true. It is sent only when it holds
                    // at least one disk pair.
                    Request.Builder request = replicateRequest((HypervJobTicket) ticket, (ReplicationState) state, true);
                    if (0 < request.getDisksCount()) {
                        DataTransferSessionHandler listener = new DataTransferSessionHandler(
                                request.getId(), (JobProgressListener) null, state);
                        // A single connect retry and write and idle timeouts of 60 are used. No
                        // progress listener is attached, so cleanup does not report progress.
                        new RemoteConnection(ticket.getUuid(), listener)
                            .setConnectRetries(1)
                            .setWriteTimeout(60)
                            .setIdleTimeout(60)
                            .send(ticket.getSourceTransporter(), request, null);
                    }
                } catch (ActionException ignore) {
                    // ActionException is logged at debug level and swallowed, so cleanup does not
                    // fail the job. Other exception types still propagate.
                    PluginInfoService.getService().debug(Component.TRANSPORTER, ignore);
                }
                // At most one cleanup request is attempted, whether or not it was sent.
                break;
            }
        }
    }
}
