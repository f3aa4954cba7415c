/*
 * Copies VM disks from a snapshot of a source VM to a target VM over the transporter protocol, and
 * cleans up after itself. execute casts the ticket and state, runs doExecute, and turns each
 * failure reason into a notification event before rethrowing it. doExecute first rebuilds
 * differential bases on a first run against an existing target VM. It then loops: replicateRequest
 * builds one REPLICATE request per batch of disks, and each batch is transferred. commit and
 * cleanup both release hot-added disks and CBT state; commit also rewrites the stored disk state
 * from the current run.
 */
package com.ralvidex.nbr.controller.vmware.replication.execution;

import static com.ralvidex.nbr.controller.execution.ActionException.FailureReason.INVALID_ARGUMENT;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.features.job.JobConstants.TRANSPORTER_MODE;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.vmware.common.Constants.TYPE;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.execution.DataActionBase;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Unqualified helpers such as transferRequest, transfer, rebuildBases, rebuildBase, syncCbt,
 * cleanupCbt and calculateTransferCycles are not defined here, so they come from the
 * DataActionBase hierarchy.
 */
public class SynchronizeDisksAction extends DataActionBase {

    /**
     * Keeps everything the base class puts in the pair, but replaces the source path with the
     * disk's current target path, so a rebuilt pair reads from the target-side disk.
     */
    @Override
    protected PrimaryProtocol.Request.DisksPair.Builder rebuildDiskPair(DiskState disk, int tag, byte[] preShareKey,
            ExecutionState<?> state) {
        return super.rebuildDiskPair(disk, tag, preShareKey, state).setSrcPath(disk.getTargetCurrent());
    }

    /**
     * Builds one REPLICATE request from a source endpoint (the VM read through its snapshot) and a
     * target endpoint (the target VM). Each endpoint carries its own flag word. It throws
     * INVALID_ARGUMENT when the job's transporter mode demands SAN or HOT_ADD but that mode is not
     * available. doExecute calls it once per batch, and cleanup calls it with cleanup set to true.
     */
    private PrimaryProtocol.Request.Builder replicateRequest(
            VmwareJobTicket ticket,
            ReplicationState state,
            boolean cleanup
    ) throws ActionException {
        VmReplicationJob replicate = ticket.getReplicateJob();
        // The flag word starts as zero for a vCenter source and as the skip-vMotion flag
        // otherwise; every later option is ORed into it.
        int flags = ticket.getVmwareSource().isVc() ? 0 : PrimaryProtocolExtender.skipVMotionFlag();
        // The align-to-block flag is added only when the ticket reports DOUBLE_CHECK tracking for
        // this state, whatever the transporter mode.
        if (ticket.changesTrackingMode(state) == DIFF_TRACKING_MODE.DOUBLE_CHECK) {
            flags |= PrimaryProtocolExtender.alignToBlockFlag();
        }
        // AUTO only adds what is available: for example, with SAN allowed but hot-add not allowed
        // it adds just the SAN flag and never fails. The explicit modes instead also add
        // forceLimitMode and fail when their mode is unavailable.
        switch (replicate.getTransporterMode()) {
        case AUTO:
            if (state.allowSan()) {
                flags |= PrimaryProtocolExtender.allowSanFlag();
            }
            if (ticket.utilizeSourceHotAdd() && state.allowHotAdd()) {
                flags |= PrimaryProtocolExtender.allowHotAddFlag();
            }
            break;
        // SAN mode requires state.allowSan(). Otherwise the request is refused with
        // INVALID_ARGUMENT and no role hint.
        case SAN:
            if (state.allowSan()) {
                flags |= PrimaryProtocolExtender.allowSanFlag() | PrimaryProtocolExtender.forceLimitModeFlag();
            } else {
                throw new ActionException(INVALID_ARGUMENT);
            }
            break;
        // HOT_ADD needs both the ticket's source hot-add setting and state.allowHotAdd(). The
        // exception carries RoleHint.target(), which execute later casts and passes to the error
        // event.
        case HOT_ADD:
            if (ticket.utilizeSourceHotAdd() && state.allowHotAdd()) {
                flags |= PrimaryProtocolExtender.allowHotAddFlag() | PrimaryProtocolExtender.forceLimitModeFlag();
            } else {
                throw new ActionException(INVALID_ARGUMENT)
                    .setHint(RoleHint.target());
            }
            break;
        // Any other transporter mode adds no transport flags to the source.
        default:
            break;
        }
        // The version flag is added after the mode flags. For the source it is looked up by source
        // VM identifier; for the target, further down, it is looked up by the target host info.
        flags |= ticket.getVmwareSource().getVddkVersionFlag(replicate.getSourceVm().getIdentifier());
        // A null thumbprint is sent as an empty string, because the builder field is always set.
        String thumbprint = ticket.getVmwareSource().getThumbprint();
        // The source endpoint points at the source snapshot MOR from the state, so data is read
        // from the snapshot rather than from the running VM.
        Request.Endpoint.Builder source = Request.Endpoint.newBuilder()
            .setVmware(Request.VMwareEndpoint.newBuilder()
                .setHost(replicate.getSourceHostInfo().getHost())
                .setPort(replicate.getSourceHostInfo().getPort())
                .setUser(replicate.getSourceHostInfo().getUsername())
                .setPassword(replicate.getSourceHostInfo().getPassword())
                .setThumbprint(null != thumbprint ? thumbprint : "")
                .setVm(replicate.getSourceVm().getIdentifier())
                .setSnapshot(state.getSourceSnapshotMor())
                .setFlags(flags))
            .setBandwidthLimit(ticket.getSourceBandwidthLimit());
        // The same variable is reset for the target, so no source flags carry over into the target
        // endpoint.
        flags =  ticket.getVmwareTarget().isVc() ? 0 : PrimaryProtocolExtender.skipVMotionFlag();
        // Target hot-add is governed only by the ticket's setting; no state check like allowHotAdd
        // is applied on this side.
        if (ticket.utilizeTargetHotAdd()) {
            flags |= PrimaryProtocolExtender.allowHotAddFlag();
            if (TRANSPORTER_MODE.HOT_ADD == replicate.getTransporterMode()) {
                flags |= PrimaryProtocolExtender.forceLimitModeFlag();
            }
        } else if (TRANSPORTER_MODE.HOT_ADD == replicate.getTransporterMode()) {
            // A job fixed to HOT_ADD fails here when the target cannot use hot-add, even if the
            // source side passed.
            throw new ActionException(INVALID_ARGUMENT)
                .setHint(RoleHint.target());
        }
        // The target version flag is derived from the target host info, not from a VM identifier.
        flags |= ticket.getVmwareTarget().getVddkVersionFlag(replicate.getTargetHostInfo());
        thumbprint = ticket.getVmwareTarget().getThumbprint();
        // The target VM comes from the MOR stored in the replication state, and no snapshot is set
        // on this endpoint.
        Request.Endpoint.Builder target = Request.Endpoint.newBuilder()
            .setVmware(Request.VMwareEndpoint.newBuilder()
                .setHost(replicate.getTargetHostInfo().getHost())
                .setPort(replicate.getTargetHostInfo().getPort())
                .setUser(replicate.getTargetHostInfo().getUsername())
                .setPassword(replicate.getTargetHostInfo().getPassword())
                .setThumbprint(null != thumbprint ? thumbprint : "")
                .setVm(state.getTargetVmMor())
                .setFlags(flags))
            .setBandwidthLimit(ticket.getTargetBandwidthLimit());
        // both transporters are proxies: the source side connects through the target transporter
        if (ticket.getTargetTransporter().getInfo().isProxyTransporter() && ticket.getSourceTransporter().getInfo().isProxyTransporter()) {
            // These setters change the ticket's source transporter info in place, so the change
            // outlives this call. Repeated calls in the batch loop and in cleanup write the same
            // values again.
            ticket.getSourceTransporter().getInfo().setHost(ticket.getTargetTransporter().getHost());
            ticket.getSourceTransporter().getInfo().setPort(ticket.getTargetTransporter().getPort());
            ticket.getSourceTransporter().getInfo().setName(ticket.getTargetTransporter().getName());
            ticket.getSourceTransporter().getInfo().setKey(ticket.getTargetTransporter().getKey());
            ticket.getSourceTransporter().getInfo().setFingerprint(ticket.getTargetTransporter().getFingerprint());
        }
        // The cleanup argument goes straight to transferRequest, which supplies the request id and
        // the disk pairs that the callers count.
        return transferRequest(Command.REPLICATE.getCode(), ticket, state, cleanup)
            .setSource(source)
            .setTarget(target);
    }

    /**
     * Processes every non-skipped disk in batches until the state reports none left. It then
     * finishes the data transfer and, when target hot-add is used, waits for the target
     * transporter to release the disks.
     */
    private void doExecute(VmwareJobTicket ticket, ReplicationState state) throws ActionException {
        VmReplicationJob replicate = ticket.getReplicateJob();
        boolean isEmpty = true;
        // The loop stops at the first disk that is not skipped; only an all-skipped or empty map
        // leaves isEmpty true.
        for (com.ralvidex.nbr.controller.vmware.state.DiskState volume : state.getCurrentDisksState().values()) {
            if (false == volume.shouldSkip()) {
                isEmpty = false;
                break;
            }
        }
        // With nothing to copy, the run fails with EMPTY_DISKS_SET and the "empty" notification,
        // before any request is built.
        if (isEmpty) {
            throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET)
                .setEvent(ticket.getEvent().create(NotificationService.ID.empty));
        }
        // The transfer cycle count is used for progress; it is stored only when a rebuild is added
        // or when it is above one.
        int transferCycles = calculateTransferCycles(ticket, state);
        // Only a first run against an existing target VM whose mapping is not yet completed
        // rebuilds the differential bases before copying. Once setMappingCompleted runs, later
        // runs skip this branch.
        if (state.isFirstRun() && null != replicate.getTargetVm() && !state.isMappingCompleted()) {
            // The rebuild cycles are added to the total; for example, 3 transfer cycles plus 2
            // rebuild cycles store 5.
            state.getStateInfo().setDataTransferCycles(transferCycles + calculateRebuildCycles(ticket, state));
            int flags = ticket.getVmwareTarget().isVc() ? 0 : PrimaryProtocolExtender.skipVMotionFlag();
            if (ticket.utilizeTargetHotAdd()) {
                flags |= PrimaryProtocolExtender.allowHotAddFlag();
                if (TRANSPORTER_MODE.HOT_ADD == replicate.getTransporterMode()) {
                    flags |= PrimaryProtocolExtender.forceLimitModeFlag();
                }
            } else if (TRANSPORTER_MODE.HOT_ADD == replicate.getTransporterMode()) {
                throw new ActionException(INVALID_ARGUMENT)
                    .setHint(RoleHint.target());
            }
            flags |= ticket.getVmwareTarget().getVddkVersionFlag(replicate.getTargetHostInfo());
            String thumbprint = ticket.getVmwareTarget().getThumbprint();
            // The rebuild endpoint uses the job's target VM identifier, while replicateRequest
            // uses the target MOR from the state. The flags repeat the target-side rules of
            // replicateRequest.
            rebuildBases(ticket, state, Request.Endpoint.newBuilder()
                .setVmware(Request.VMwareEndpoint.newBuilder()
                    .setHost(replicate.getTargetHostInfo().getHost())
                    .setPort(replicate.getTargetHostInfo().getPort())
                    .setUser(replicate.getTargetHostInfo().getUsername())
                    .setPassword(replicate.getTargetHostInfo().getPassword())
                    .setThumbprint(null != thumbprint ? thumbprint : "")
                    .setVm(replicate.getTargetVm().getIdentifier())
                    .setFlags(flags))
                .build());
            // Both marks are set only after rebuildBases returns; if it throws, the mapping stays
            // incomplete and the rebuild is tried again on the next run.
            state.setMappingCompleted();
            state.setForceProprietaryTracking();
        } else if (transferCycles > 1) {
            // With one cycle or fewer and no rebuild, the stored cycle count is left untouched.
            state.getStateInfo().setDataTransferCycles(transferCycles);
        }
        // Each pass builds a fresh request, so the flags, endpoints and proxy rewrite are
        // evaluated again for every batch.
        while (state.hasCurrentDisksToProcess()) {
            PrimaryProtocol.Request.Builder request = replicateRequest(ticket, state, false);
            // The loop also ends when a request holds no disk pairs, even if
            // hasCurrentDisksToProcess is still true; without this the loop would never end.
            if (0 == request.getDisksCount()) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Empty set of disks, no more disks to precess on current run");
                break;
            }
            // The flag actually set in the built source endpoint decides this. When hot-add is on,
            // each source disk path is reported to the watchdog as attached to the source
            // transporter VM and linked to the source snapshot. This happens before transfer, so a
            // failed transfer still leaves the attachment recorded.
            if (0 != (request.getSource().getVmware().getFlags() & PrimaryProtocolExtender.allowHotAddFlag())) {
                String transporterMor = ticket.getSourceVmwareTransporter().getVmMorId();
                request.getDisksList().stream().forEach(
                    pair -> ticket.getWatchdog()
                        .reportCreation(new ReportCreationRequest(TYPE.VM, transporterMor, TYPE.VDISK, pair.getSrcPath(), RoleHint.sourceTransporter())
                        .linkTo(TYPE.VM, replicate.getSourceVm().getIdentifier(), TYPE.SNAPSHOT, state.getSourceSnapshotName())));
            }
            // The same is done for the target side, using each pair's destination path and the
            // target transporter VM, without a snapshot link.
            if (0 != (request.getTarget().getVmware().getFlags() & PrimaryProtocolExtender.allowHotAddFlag())) {
                String transporterMor = ticket.getTargetVmwareTransporter().getVmMorId();
                request.getDisksList().stream().forEach(
                    pair -> ticket.getWatchdog()
                        .reportCreation(new ReportCreationRequest(TYPE.VM, transporterMor, TYPE.VDISK, pair.getDstPath(), RoleHint.targetTransporter())));
            }
            // With any tracking mode other than NONE, each batch first rebuilds the bases it needs
            // and then syncs change tracking, before its data moves.
            if (DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
                List<com.ralvidex.nbr.controller.vmware.state.DiskState> rebuild = new ArrayList<>();
                for (PrimaryProtocol.Request.DisksPair pair : request.getDisksList()) {
                    // Pairs are matched back to state by tag; a pair with no matching disk is
                    // ignored, and so is a disk whose base action is not REBUILD.
                    com.ralvidex.nbr.controller.vmware.state.DiskState disk = state.getCurrentDisksState().values().stream()
                        .filter(val -> val.getTag() == pair.getTag())
                        .findFirst().orElse(null);
                    if (null != disk && DiskState.DiffBaseAction.REBUILD == disk.getBaseAction()) {
                        rebuild.add(disk);
                    }
                }
                // rebuildBase runs only when at least one disk in this batch needs it, and it
                // targets the batch's target endpoint.
                if (false == rebuild.isEmpty()) {
                    rebuildBase(ticket, state, request.getTarget(), rebuild);
                }
                // syncCbt runs before DifferentialBaseHelper.SyncUp, and both run against the
                // source transporter with this batch's pairs.
                syncCbt(ticket, state, ticket.getSourceTransporter(), request.getDisksList());
                DifferentialBaseHelper.SyncUp(ticket, state, ticket.getSourceTransporter(), request.getDisksList());
            }
            transfer(ticket, request, state);
        }
        // This marks data transfer finished only after the loop exits normally; an exception from
        // any batch skips it.
        state.getStateInfo().finishedDataTransfer();
        // Only when target hot-add is used are the non-skipped disks with a target path checked on
        // the target transporter VM.
        if (ticket.utilizeTargetHotAdd()) {
            List<String> disks = state.getCurrentDisksState().values().stream()
                                    .filter(disk -> false == disk.shouldSkip() && null != disk.getTargetCurrent())
                                    .map(DiskState::getTargetCurrent)
                                    .collect(Collectors.toList());
            if (false == disks.isEmpty()) {
                VmwareService target = null;
                try {
                    VmwareTransporterHostInfo transporter = ticket.getTargetVmwareTransporter();
                    target = new VmwareService(transporter.getHostInfo());
                    // The body sleeps only when attempt is above zero, so the first check runs
                    // without delay. Vm.testHotAdd is called at most six times, and polling stops
                    // as soon as it returns false.
                    int attempt = 0;
                    // poll the hot-add state of the disks, up to 6 retries with a 10 second pause
                    do{
                        if (0 < attempt) {
                            try {
                                Thread.sleep(10 * 1000);
                            } catch(InterruptedException ignore) {}
                        }
                    } while(attempt++ < 6 && Vm.testHotAdd(transporter.getVmMorId(), disks, target));
                } catch (ActionException ignore) {
                }
                finally
                {
                    // The service is closed whether polling finished, ran out of attempts or threw
                    // an ActionException, which is swallowed here.
                    if(null != target) {
                        target.close();
                    }
                }
            }
        }
    }

    /**
     * Runs doExecute. Any ActionException gets a notification event picked by its reason and, for
     * some reasons, by role, transporter mode or connect direction. The same exception object is
     * then rethrown.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((VmwareJobTicket)ticket, (ReplicationState)state);
        } catch (VmwareActionException ex) {
            // VmwareActionException is handled in its own clause before the general one, keyed by
            // its VMware reason rather than the generic failure reason.
            switch (ex.getVmwareReason()) {
            case CBT_FAILED:
            case CBT_REQUIRES_RESET:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error122, ex,
                    LocalizedStringHint.of("notification.hint.vmware.cbt")));
                break;
            // A VMware connection failure is always attributed to the source role.
            case CONNECTION:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.source()));
                break;
            default:
                break;
            }
            // Reasons not listed keep whatever event they already carry, and are still rethrown.
            throw ex;
        } catch (ActionException ex) {
            switch (ex.getReason()) {
            // The event's role comes from the hint set where the exception was thrown, for example
            // RoleHint.target() for the hot-add checks in this class.
            case INVALID_ARGUMENT:
                ex.setEvent(ticket.getEvent()
                    .create(NotificationService.ID.error87, ex, (RoleHint)ex.getHint()));
                break;
            case TRANSPORTER_CONNECTION_TIMEDOUT:
            case TRANSPORTER_CONNECTION_REFUSED:
            case TRANSPORTER_CONNECTION:
            case INVALID_ADDRESS:
                // Transporter connection failures point at the source role normally and at the
                // target when the state uses reverse connect. A direct-connect transporter selects
                // the novpn12 event instead of error13.
                if (ticket.hasDirectConnectTransporter()) {
                    ex.setEvent(ticket.getEvent()
                        .create(NotificationService.ID.novpn12, ex,
                            ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                } else {
                    ex.setEvent(ticket.getEvent()
                        .create(NotificationService.ID.error13, ex,
                            ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                }
                break;
            // For proxy-host connection failures the role choice is the reverse of the case above:
            // target normally, source under reverse connect.
            case TRANSPORTER_PROXY_HOST_CONNECTION:
                if (ticket.hasDirectConnectTransporter()) {
                    ex.setEvent(ticket.getEvent()
                        .create(NotificationService.ID.novpn12, ex,
                            ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                } else {
                    ex.setEvent(ticket.getEvent()
                        .create(NotificationService.ID.error13, ex,
                            ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                }
                break;
            case TRANSPORTER_SOURCE_OBJECT_IS_FULL:
            case TRANSPORTER_TARGET_OBJECT_IS_FULL:
                ex.setEvent(ticket.getEvent()
                    .create(NotificationService.ID.error28, ex));
                break;
            case TRANSPORTER_INTERNAL_ERROR:
            case TRANSPORTER_RESOURCES_ERROR:
            case TRANSPORTER_PROTOCOL_ERROR:
                ex.setEvent(ticket.getEvent()
                    .create(NotificationService.ID.error16, ex, RoleHint.source()));
                break;
            case TRANSPORTER_DATA_TRANSFER_ERROR:
                ex.setEvent(ticket.getEvent()
                    .create(NotificationService.ID.error324, ex));
                break;
            // Proxy protocol errors and proxy host timeouts are always attributed to the target
            // role.
            case TRANSPORTER_PROXY_PROTOCOL_ERROR:
            case TRANSPORTER_PROXY_HOST_TIMEOUT:
                if (ticket.hasDirectConnectTransporter()) {
                    ex.setEvent(ticket.getEvent()
                        .create(NotificationService.ID.novpn12, ex, RoleHint.target()));
                } else {
                    ex.setEvent(ticket.getEvent()
                        .create(NotificationService.ID.error13, ex, RoleHint.target()));
                }
                break;
            // Source host connection problems all map to error11 with the source role and the
            // transporter-to-host connection hint.
            case TRANSPORTER_SOURCE_HOST_LOST:
            case TRANSPORTER_SOURCE_HOST_TIMEOUT:
            case TRANSPORTER_SOURCE_HOST_AUTHENTICATION:
            case TRANSPORTER_SOURCE_HOST_CONNECTION:
                ex.setEvent(ticket.getEvent()
                    .create(NotificationService.ID.error11, ex, RoleHint.source(), ConnectionHint.transporterToHost()));
                break;
            // The target host variants use the same event with the target role.
            case TRANSPORTER_TARGET_HOST_LOST:
            case TRANSPORTER_TARGET_HOST_TIMEOUT:
            case TRANSPORTER_TARGET_HOST_AUTHENTICATION:
            case TRANSPORTER_TARGET_HOST_CONNECTION:
                ex.setEvent(ticket.getEvent()
                    .create(NotificationService.ID.error11, ex, RoleHint.target(), ConnectionHint.transporterToHost()));
                break;
            case TRANSPORTER_SOURCE_HOST_NOT_FOUND:
                ex.setEvent(ticket.getEvent()
                        .create(NotificationService.ID.error81, ex, RoleHint.source()));
                break;
            case TRANSPORTER_TARGET_HOST_NOT_FOUND:
                ex.setEvent(ticket.getEvent()
                        .create(NotificationService.ID.error81, ex, RoleHint.target()));
                break;
            case TRANSPORTER_SOURCE_SECONDARY_HOST_NOT_FOUND:
                ex.setEvent(ticket.getEvent()
                        .create(NotificationService.ID.error82, ex, RoleHint.source()));
                break;
            case TRANSPORTER_TARGET_SECONDARY_HOST_NOT_FOUND:
                ex.setEvent(ticket.getEvent()
                        .create(NotificationService.ID.error82, ex, RoleHint.target()));
                break;
            case TRANSPORTER_SOURCE_NOT_LICENSED:
                ex.setEvent(ticket.getEvent()
                        .create(NotificationService.ID.error91, ex, RoleHint.source()));
                break;
            case TRANSPORTER_TARGET_NOT_LICENSED:
                ex.setEvent(ticket.getEvent()
                        .create(NotificationService.ID.error91, ex, RoleHint.target()));
                break;
            // Disk library errors are classified by the ticket's transporter mode. SAN and HOT_ADD
            // give critical events (error80 and error87), and any other mode gives a non-critical
            // error113. All of these use the source role.
            case TRANSPORTER_DISKLIB_ERROR:
                if (((VmwareJobTicket)ticket).getTransporterMode() == TRANSPORTER_MODE.SAN) {
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error80, ex, RoleHint.source()));
                    ex.setCritical(true);
                } else if (((VmwareJobTicket)ticket).getTransporterMode() == TRANSPORTER_MODE.HOT_ADD) {
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error87, ex, RoleHint.source()));
                    ex.setCritical(true);
                } else {
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error113, ex, RoleHint.source()));
                    ex.setCritical(false);
                }
                break;
            // Proxy disk library errors follow the same mode rules, but with the target role.
            case TRANSPORTER_PROXY_DISKLIB_ERROR:
                if (((VmwareJobTicket)ticket).getTransporterMode() == TRANSPORTER_MODE.SAN) {
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error80, ex, RoleHint.target()));
                    ex.setCritical(true);
                } else if (((VmwareJobTicket)ticket).getTransporterMode() == TRANSPORTER_MODE.HOT_ADD) {
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error87, ex, RoleHint.target()));
                    ex.setCritical(true);
                } else {
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error113, ex, RoleHint.target()));
                    ex.setCritical(false);
                }
                break;
            case TRANSPORTER_SOURCE_OBJECT_IS_BUSY:
                ex.setEvent(ticket.getEvent()
                        .create(NotificationService.ID.error130, ex, RoleHint.source()));
                break;
            case TRANSPORTER_TARGET_OBJECT_IS_BUSY:
                ex.setEvent(ticket.getEvent()
                        .create(NotificationService.ID.error130, ex, RoleHint.target()));
                break;
            case TRANSPORTER_SOURCE_OBJECT_NOT_FOUND:
            case TRANSPORTER_TARGET_OBJECT_NOT_FOUND:
            case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
            case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED:
                ex.setEvent(ticket.getEvent()
                    .create(NotificationService.ID.error17, ex));
                break;
            // Target open or generic errors are critical only in HOT_ADD mode; otherwise they fall
            // back to the generic object error17, whose criticality is left unchanged.
            case TRANSPORTER_TARGET_OBJECT_GENERIC:
            case TRANSPORTER_TARGET_OBJECT_OPEN:
                if (((VmwareJobTicket)ticket).getTransporterMode() == TRANSPORTER_MODE.HOT_ADD) {
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error87, ex, RoleHint.target()));
                    ex.setCritical(true);
                } else {
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error17, ex));
                }
                break;
            // Source object errors are critical in SAN and HOT_ADD modes and fall back to error17
            // otherwise.
            case TRANSPORTER_SOURCE_OBJECT_WRONG_MODE:
            case TRANSPORTER_SOURCE_OBJECT_GENERIC:
            case TRANSPORTER_SOURCE_OBJECT_OPEN:
                if (((VmwareJobTicket)ticket).getTransporterMode() == TRANSPORTER_MODE.SAN) {
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error80, ex, RoleHint.source()));
                    ex.setCritical(true);
                } else if (((VmwareJobTicket)ticket).getTransporterMode() == TRANSPORTER_MODE.HOT_ADD) {
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error87, ex, RoleHint.source()));
                    ex.setCritical(true);
                } else {
                    ex.setEvent(ticket.getEvent()
                            .create(NotificationService.ID.error17, ex));
                }
                break;
            default:
                break;
            }
            throw ex;
        }
    }

    /**
     * Detaches hot-added disks from the source and target transporter VMs and reports each removal
     * to the watchdog. The source side is checked only when both the ticket and state allow
     * hot-add, and the target side only when the ticket uses target hot-add. ActionExceptions are
     * swallowed, so this never fails its caller.
     */
    private void cleanupHotAdd(VmwareJobTicket ticket, ReplicationState state) {
        if (ticket.utilizeSourceHotAdd() && state.allowHotAdd()) {
            List<String> disks = state.getCurrentDisksState().values().stream()
                                    .filter(disk -> false == disk.shouldSkip() && null != disk.getSourceCurrent())
                                    .map(DiskState::getSourceCurrent)
                                    .collect(Collectors.toList());
            if (false == disks.isEmpty()) {
                VmwareService service = null;
                try {
                    VmwareTransporterHostInfo transporter = ticket.getSourceVmwareTransporter();
                    service = new VmwareService(transporter.getHostInfo());
                    // Removals are reported only when Vm.cleanupHotAdd returns true. On false, the
                    // state is flagged with setDontDestroySnapshot.
                    if (Vm.cleanupHotAdd(transporter.getVmMorId(), disks, service)) {
                        disks.stream().forEach(disk -> ticket.getWatchdog()
                            .reportRemoval(new ReportRemovalRequest(TYPE.VM, transporter.getVmMorId(), TYPE.VDISK, disk)));
                    } else {
                        state.setDontDestroySnapshot();
                    }
                } catch (ActionException ignore) {
                } finally {
                    if (null != service) {
                        service.close();
                    }
                }
            }
        }
        // The target side has no snapshot flag, so a false result from Vm.cleanupHotAdd here
        // leaves the state unchanged.
        if (ticket.utilizeTargetHotAdd()) {
            List<String> disks = state.getCurrentDisksState().values().stream()
                                    .filter(disk -> false == disk.shouldSkip() && null != disk.getTargetCurrent())
                                    .map(DiskState::getTargetCurrent)
                                    .collect(Collectors.toList());
            if (false == disks.isEmpty()) {
                VmwareService service = null;
                try {
                    VmwareTransporterHostInfo transporter = ticket.getTargetVmwareTransporter();
                    service = new VmwareService(transporter.getHostInfo());
                    if (Vm.cleanupHotAdd(transporter.getVmMorId(), disks, service)) {
                        disks.stream().forEach(disk -> ticket.getWatchdog()
                            .reportRemoval(new ReportRemovalRequest(TYPE.VM, transporter.getVmMorId(), TYPE.VDISK, disk)));
                    }
                } catch (ActionException ignore) {
                } finally {
                    if (null != service) {
                        service.close();
                    }
                }
            }
        }
    }

    /**
     * Finalizes a successful run: the base commit runs first, then hot-add and CBT cleanup, then
     * the stored disk state is replaced.
     */
    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        super.commit(ticket, state);
        cleanupHotAdd((VmwareJobTicket)ticket, (ReplicationState)state);
        cleanupCbt(ticket, state);
        // set updated state
        // we just recreate whole disks state
        state.getDisksState().clear();
        // Only non-skipped disks that have a source path are kept, keyed by UUID; skipped disks
        // disappear from the stored state.
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (false == disk.shouldSkip() && null != disk.getSourceCurrent()) {
                state.setDiskState(disk.getUuid(), disk);
            }
        }
    }

    /**
     * Runs when a run is abandoned. With change tracking on, it sends one cleanup REPLICATE
     * request to the source transporter; hot-add and CBT cleanup then run whatever that send does.
     */
    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        if (DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
            try {
                // replicateRequest can throw INVALID_ARGUMENT here as well, for example when SAN
                // is required but unavailable. The catch below turns that into a debug log.
                PrimaryProtocol.Request.Builder request = replicateRequest((VmwareJobTicket)ticket, (ReplicationState)state, true);
                if (request.getDisksCount() > 0) {
                    // No progress listener is passed, because nothing reports progress for this
                    // cleanup session.
                    DataTransferSessionHandler handler = new DataTransferSessionHandler(request.getId(), (JobProgressListener) null, state);
                    // The request is sent once, with a single connect retry and 60-unit write and
                    // idle timeouts, so a dead transporter does not stall cleanup for long.
                    new RemoteConnection(ticket.getUuid(), handler)
                        .setConnectRetries(1)
                        .setWriteTimeout(60)
                        .setIdleTimeout(60)
                        .send(ticket.getSourceTransporter(), request, null);
                }
            } catch (ActionException ignore) {
                // A failed send is only logged at debug level, so cleanup still goes on to release
                // hot-added disks and CBT state.
                PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, ignore);
            }
        }
        cleanupHotAdd((VmwareJobTicket)ticket, (ReplicationState)state);
        cleanupCbt(ticket, state);
    }
}
