/*
 * Restores a physical machine's backed-up disks into a VMware virtual machine by sending RECOVER
 * requests to a transporter. execute casts the ticket and state and runs doExecute. doExecute sets
 * the connection direction for encrypted backups, then calls buildRequest and transfer in rounds
 * while the state still reports disks to process. When hot-add is in use, it then waits for the
 * transporter VM to release the disks. Any ActionException gets a notification event matched to
 * its failure reason before it is rethrown, and commonTransferProxy routes reverse connections on
 * a single transporter through a loopback proxy.
 */
package com.ralvidex.nbr.controller.physical.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareBackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.execution.VmwareActionException;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.state.RecoveryToVmwareState;
import com.ralvidex.nbr.controller.physical.utils.VmwareService;
import com.ralvidex.nbr.controller.physical.utils.VmwareVm;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Data action for one recovery-to-VMware step; the ticket and state it gets must be a
 * PhysicalJobTicket and a RecoveryToVmwareState, or the casts in execute fail.
 */
public class RecoverVmwareDisksAction extends DataActionBase {

    /**
     * Builds one RECOVER request with the backup source, the VMware target and its transport
     * flags; the disks it carries come from transferRequest, so a request with zero disks means
     * nothing is left to send this run.
     */
    private PrimaryProtocol.Request.Builder buildRequest(PhysicalJobTicket ticket, RecoveryToVmwareState state)
        throws ActionException
    {
        PhysicalToVmwareBackupRecoveryJob recover = ticket.getPhysicalToVmwareBackupRecoveryJob();
        // Names the source backup and exactly one savepoint, the one chosen for this recovery.
        PrimaryProtocol.Request.BackupInfo.Builder backupBuilder = PrimaryProtocol
                .Request.BackupInfo.newBuilder()
                .setId(recover.getSourceBackupObject().getIdentifier())
                .addPoints(recover.getSourceSavepointIdentifier());

        PrimaryProtocol.Request.Endpoint.Builder source = PrimaryProtocol.Request.Endpoint.newBuilder()
            .setRepository(BackupProtocolUtils.buildRepository(recover.getSourceBackupRepository()))
            .setBackup(backupBuilder)
            .setBandwidthLimit(ticket.getSourceBandwidthLimit());

        int flags = ticket.getVmwareTarget().isVc() ? 0 : PrimaryProtocolExtender.skipVMotionFlag();

        // Hot-add is offered only when the ticket wants it and the state allows it; forcing the
        // limit mode is added only when HOT_ADD was explicitly chosen as the transport mode.
        if( ticket.utilizeTargetHotAdd() && state.allowHotAdd() ){
            flags |= PrimaryProtocolExtender.allowHotAddFlag();
            if( JobConstants.TRANSPORT_MODE.HOT_ADD == recover.getTransportMode() ) {
                flags |= PrimaryProtocolExtender.forceLimitModeFlag();
            }
        }else{
            // HOT_ADD was requested but cannot be used, so the job stops with INVALID_ARGUMENT,
            // which execute turns into the error87 event on the target.
            if( JobConstants.TRANSPORT_MODE.HOT_ADD == recover.getTransportMode() ) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }
        }
        flags |= ticket.getVmwareTarget().getVddkVersionFlag(recover.getTargetHostInfo());

        String thumbprint = ticket.getVmwareTarget().getThumbprint();
        // Without a certificate thumbprint no target endpoint is built; the connection failure
        // carries the target host as its hint.
        if( null == thumbprint ) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.CONNECTION)
                .setHint(recover.getTargetHostInfo().getHost());
        }
        // Target endpoint: host credentials, the recovered VM's managed object reference from the
        // state, and the flags computed above.
        PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
            .setVmware(PrimaryProtocol.Request.VMwareEndpoint.newBuilder()
                .setHost(recover.getTargetHostInfo().getHost())
                .setPort(recover.getTargetHostInfo().getPort())
                .setUser(recover.getTargetHostInfo().getUsername())
                .setPassword(recover.getTargetHostInfo().getPassword())
                .setThumbprint( (null != thumbprint) ? thumbprint : "")
                .setVm( state.getRecoveredVmMor() )
                .setFlags( flags )
            )
            .setBandwidthLimit( ticket.getTargetBandwidthLimit() );
        // The final false argument is passed through to transferRequest as given; source and
        // target are attached after the shared request fields are filled.
        PrimaryProtocol.Request.Builder request = transferRequest(PrimaryProtocolExtender.Command.RECOVER.getCode(), ticket, state, false)
            .setSource(source)
            .setTarget(target);

        // hasEncryptedSource is set by doExecute before the first request is built, so every round
        // of one run sees the same value.
        if ( hasEncryptedSource ) {
            setupRecoveryCipherParams(ticket, state, target, request, source.getBackup());
            // Source-side encryption is prepared only when there is no direct-connect pre-shared
            // key and one transporter serves both ends, which matches the case where doExecute
            // turned reverse connection off.
            if (Objects.isNull(state.getDirectConnectPreShareKey()) && ticket.isSingleTransporter()) {
                prepareSourceSideEncryption(ticket, state, request.getTarget().getCipher().toBuilder());
            }
        }
        return request;
    }

    /**
     * Runs the transfer rounds and the hot-add wait; any ActionException thrown here goes to
     * execute for event mapping.
     */
    private void doExecute(PhysicalJobTicket ticket, RecoveryToVmwareState state)
        throws ActionException
    {
        // Nothing to recover is a failure, not a no-op, and carries the "empty" notification.
        if( state.getCurrentDisksState().isEmpty() ) {
            throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET)
                .setEvent(ticket.getEvent().create(NotificationService.ID.empty));
        }

        // Encrypted backups default to a reverse connection; with a single transporter and no
        // pre-shared key the connection stays forward and encryption is set up in buildRequest
        // instead.
        if (ticket.useBackupEncryption()) {
            hasEncryptedSource = true;
            state.setReverseConnect(true); //use backup encryption - prefer only reverse connection
            if (Objects.isNull(state.getDirectConnectPreShareKey()) && ticket.isSingleTransporter()) {
                state.setReverseConnect(false);
                logInfo(PluginInfoService.Component.GENERAL, "Single transporter/Same DC in case BE should not reverse connection, preparing encryption will be run");

            }
        }

        // The cycle count is recorded only when more than one cycle is expected; a count of 1 or
        // less leaves the state info unchanged.
        int transferCycles = calculateTransferCycles(ticket, state);
        if( transferCycles > 1 ) {
            state.getStateInfo().setDataTransferCycles(transferCycles);
        }

        // Each round sends whatever disks transferRequest puts into the next request; a request
        // with no disks ends the loop even if the state still reports disks to process.
        while( state.hasCurrentDisksToProcess() ) {
            PrimaryProtocol.Request.Builder request = buildRequest(ticket,state);
            if( 0 == request.getDisksCount() ) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Empty set of disks, no more disks to precess on current run");
                break;
            }
            // When hot-add is allowed, each destination disk path is reported to the watchdog as
            // created on the target transporter's VM, so the role hint names the target
            // transporter.
            if( 0 != (request.getTarget().getVmware().getFlags() & PrimaryProtocolExtender.allowHotAddFlag()) ) {
                String transporterMor = ((VmwareTransporterHostInfo)ticket.getTargetTransporter().getInfo()).getVmMorId();
                request.getDisksList().stream().forEach(
                    pair -> ticket.getWatchdog().reportCreation(new ReportCreationRequest(
                        Constants.TYPE.VM,     transporterMor,
                        Constants.TYPE.VDISK,  pair.getDstPath(),
                        RoleHint.targetTransporter()
                    ))
                );
            }
            transfer(ticket,request,state);
        }
        // Marks the data phase done before the hot-add wait, so that wait does not count as
        // transfer time.
        state.getStateInfo().finishedDataTransfer();

        // Same condition that enabled the hot-add flag in buildRequest; only disks not skipped and
        // with a target path are checked.
        if( ticket.utilizeTargetHotAdd() && state.allowHotAdd() ) {
            List<String> disks = state.getCurrentDisksState().values()
                    .stream()
                    .filter(disk -> false == disk.shouldSkip() && null != disk.getTargetCurrent())
                    .map(DiskState::getTargetCurrent)
                    .collect(Collectors.toList());

            if( false == disks.isEmpty() ) {
                // Declared outside the try so the finally block can close the connection even when
                // testHotAdd throws.
                VmwareService target = null;
                try {
                    VmwareTransporterHostInfo transporter = (VmwareTransporterHostInfo)ticket.getTargetTransporter().getInfo();
                    target = new VmwareService(transporter.getHostInfo());

                    // repeat the hot-add check up to 6 times, pausing between checks
                    int attempt = 0;
                    // The loop continues while testHotAdd returns true. Trace: attempt 0 tests
                    // with no pause; each true result leads to a 10-second pause and another test,
                    // up to six testHotAdd calls in all.
                    do {
                        if( attempt > 0 ) {
                            try {
                                Thread.sleep(10 * 1000);
                            } catch( InterruptedException e ) {
                            }
                        }
                    } while( attempt++ < 6 && VmwareVm.testHotAdd(transporter.getVmMorId(), disks, target) );
                } catch( ActionException e ) {
                    //nothing here for now
                } finally {
                    if( null != target ) {
                        target.close();
                    }
                }
            }
        }
    }

    /**
     * Loopback host given as the proxy address in commonTransferProxy and written to its log line.
     */
    private static final String LOCAL_ADDRESS = "127.0.0.1";
    /**
     * Entry point; every ActionException is rethrown after the switch, and reasons with no case
     * keep whatever event they already carry.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((PhysicalJobTicket)ticket, (RecoveryToVmwareState)state);
        } catch( ActionException ex ) {
            switch( ex.getReason() ) {
                // A requested hot-add transport that cannot be used.
                case INVALID_ARGUMENT: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex, RoleHint.target()));
                }break;
                // Plain transporter connection failures: the role hint points at the target side
                // when the connection is reversed, otherwise the source side; direct-connect
                // setups get novpn2 instead of error13.
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION: {
                    if( ticket.hasDirectConnectTransporter() ) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(),ex)));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(),ex)));
                    }
                }break;
                // Proxy host failures use the opposite side to the case above: source when
                // reversed, target otherwise.
                case TRANSPORTER_PROXY_HOST_CONNECTION: {
                    if( ticket.hasDirectConnectTransporter() ) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(),ex)));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(),ex)));
                    }
                }break;
                case TRANSPORTER_TARGET_OBJECT_IS_FULL: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error28, ex));
                }break;
                // Transporter could not reach or keep the target ESXi or vCenter host; the extra
                // hint marks the transporter-to-host link.
                case TRANSPORTER_TARGET_HOST_CONNECTION:
                case TRANSPORTER_TARGET_HOST_AUTHENTICATION:
                case TRANSPORTER_TARGET_HOST_TIMEOUT:
                case TRANSPORTER_TARGET_HOST_LOST: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error11,ex, RoleHint.target(), ConnectionHint.transporterToHost()));
                }break;
                case TRANSPORTER_TARGET_HOST_NOT_FOUND: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error81,ex, RoleHint.target()));
                }break;
                case TRANSPORTER_TARGET_SECONDARY_HOST_NOT_FOUND : {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error82,ex, RoleHint.target()));
                }break;
                case TRANSPORTER_TARGET_NOT_LICENSED: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error91,ex, RoleHint.target()));
                }break;
                // Proxy timeouts and protocol errors always point at the target, with the same
                // direct-connect choice of event.
                case TRANSPORTER_PROXY_HOST_TIMEOUT:
                case TRANSPORTER_PROXY_PROTOCOL_ERROR: {
                    if( ticket.hasDirectConnectTransporter() ) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2,ex, RoleHint.target()));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13,ex, RoleHint.target()));
                    }
                }break;
                // Failures in the backup repository on the source side; each group below selects
                // its own event and all name the source role.
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.source()));
                }break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING : {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.source()));
                }break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING : {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.source()));
                }break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5,ex, RoleHint.source()));
                }break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6,ex, RoleHint.source()));
                }break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT : {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source()));
                }break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8,ex, RoleHint.source()));
                }break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source()));
                }break;
                // Corrupted backup object, with no role hint.
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.joex141, ex));
                }break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:{
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
                }break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
                }break;
                // Repository I/O errors share the event used for permission and read-only
                // failures.
                case TRANSPORTER_BACKUP_REPOSITORY_IO: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
                }break;
                // Transporter-internal, resource and protocol errors are all reported against the
                // source role.
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:{
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                }break;
                case TRANSPORTER_DATA_TRANSFER_ERROR: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error324,ex));
                }break;
                // Disk library errors are the only case here marked non-critical; the exception is
                // still rethrown.
                case TRANSPORTER_DISKLIB_ERROR:
                case TRANSPORTER_PROXY_DISKLIB_ERROR: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error113,ex,RoleHint.target()));
                    ex.setCritical(false);
                }break;
                case TRANSPORTER_TARGET_OBJECT_IS_BUSY: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error130,ex,RoleHint.target()));
                }break;
                // Generic and open failures on the target object share error17 with the next case,
                // all without a role hint.
                case TRANSPORTER_TARGET_OBJECT_GENERIC:
                case TRANSPORTER_TARGET_OBJECT_OPEN: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17,ex));
                }break;
                // Target object not found and decompression failure also map to error17.
                case TRANSPORTER_TARGET_OBJECT_NOT_FOUND:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17,ex));
                }
                break;
            }
            // Rethrown so the caller sees the failure with the event attached.
            throw ex;
        }
    }

    /**
     * Adds transport routing to a request; only the reverse-connect, single-transporter case is
     * handled here, everything else goes to the base class.
     */
    @Override
    protected void commonTransferProxy(
        int command,
        JobTicket ticket, ExecutionState<?> state,
        PrimaryProtocol.Request.Builder request
    ) throws ActionException {
        // Both ends run on one transporter, so the request gets the target transporter's data port
        // range and a proxy entry for the source transporter.
        if( state.shouldReverseConnect() && ticket.isSingleTransporter() ) {
            request.setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
                .setRangeStart( ticket.getTargetTransporter().getDataPortRangeStart() )
                .setRangeEnd( ticket.getTargetTransporter().getDataPortRangeEnd() )
            );
            Transporter tr = ticket.getSourceTransporter();
            PrimaryProtocol.Request.ProxyEndpoint.Builder proxy;
            // The proxy endpoint is signed with the request id and command only when the
            // transporter key is usable; otherwise it is built unsigned.
            if( ProtobufRequestUtils.hasUsableKey(tr.getKey()) ) {
                proxy = ProtobufRequestUtils.signedProxy(request.getId(), command, tr.getKey());
            } else {
                proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
            }
            // The transporter fingerprint is sent as the proxy thumbprint only when one is set.
            if( null != tr.getFingerprint() ) {
                proxy.setThumbprint(
                    ByteString.copyFrom(tr.getFingerprint())
                );
            }
            // Uses the internal port when present, otherwise the public one. Example: port 9000
            // with internal port 9100 gives 9100.
            int port = tr.getPort();
            if (Objects.nonNull(tr.getInternalPort())) {
                port = tr.getInternalPort();
            }
            // The proxy is reached over loopback on the chosen port, with the source transporter's
            // own data port range.
            proxy.setHost(LOCAL_ADDRESS)
                    .setPort(port)
                    .setDataPorts(
                            PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
                                    .setRangeStart(tr.getDataPortRangeStart())
                                    .setRangeEnd(tr.getDataPortRangeEnd())
                    );
            request.addProxy(proxy);
            logInfo(PluginInfoService.Component.GENERAL, "Proxy transporter {0} - port {1} was used", LOCAL_ADDRESS, port);
        } else {
            super.commonTransferProxy(command, ticket, state, request);
        }
    }
}
