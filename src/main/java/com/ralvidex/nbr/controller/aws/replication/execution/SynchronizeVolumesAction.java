/*
 * Runs the data-transfer step of an AWS volume replication. execute casts the ticket and state and
 * calls doExecute, which fails if every volume is skipped. On a first run that has a target AMI
 * and unfinished mapping, doExecute rebuilds bases first. It then builds REPLICATE requests and
 * transfers them until no current disks remain or a request comes out empty. The rescanScsi field
 * is consumed by whichever endpoint is built first, so only one request carries the rescan flag.
 * commit promotes each kept volume's current target to its base, and cleanup sends one REPLICATE
 * request with the cleanup flag set.
 */
package com.ralvidex.nbr.controller.aws.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.execution.DataActionBase;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

public class SynchronizeVolumesAction extends DataActionBase implements IAction {

    @Override
    protected PrimaryProtocol.Request.DisksPair.Builder rebuildDiskPair(DiskState d, int flags, byte[] key, ExecutionState<?> state) {
        // The source path becomes the volume's current target instead of what the base class set;
        // the cast fails with ClassCastException for any DiskState that is not the AWS subtype.
        return super.rebuildDiskPair(d, flags, key, state).setSrcPath(((com.ralvidex.nbr.controller.aws.state.DiskState)d).getTargetCurrent());
    }

    private PrimaryProtocol.Request.Builder buildReplicateRequest(AwsJobTicket ticket, ReplicationState state, boolean cleanup) throws ActionException {
        int flag = PrimaryProtocolExtender.awsDeviceEndpoint();
        // The rescan flag is cleared as soon as it is used, so only the first request built after
        // it was set asks for a rescan.
        if (rescanScsi) { flag |= PrimaryProtocolExtender.rescanSCSIFlag(); rescanScsi = false; }
        PrimaryProtocol.Request.Endpoint.Builder source = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRaw(PrimaryProtocol.Request.RawEndpoint.newBuilder().setFlags(flag))
                .setBandwidthLimit(ticket.getSourceBandwidthLimit());
        // The target endpoint uses block-device flags and never gets the rescan flag.
        PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRaw(PrimaryProtocol.Request.RawEndpoint.newBuilder().setFlags(PrimaryProtocolExtender.blockDeviceEndpoint()))
                .setBandwidthLimit(ticket.getTargetBandwidthLimit());

        // The cleanup flag is passed through to transferRequest, so execute (false) and cleanup
        // (true) share this builder.
        return transferRequest(
            PrimaryProtocolExtender.Command.REPLICATE.getCode(),
            ticket, state, cleanup)
            .setSource(source).setTarget(target);
    }

    private void doExecute(AwsJobTicket ticket, ReplicationState state) throws ActionException {

        final AwsEc2ReplicationJob replicate = ticket.getReplicationJob();
        // isEmpty stays true when the map is empty or every volume is skipped, and the run then
        // fails with INVALID_ARGUMENT.
        boolean isEmpty = true;
        for (com.ralvidex.nbr.controller.aws.state.DiskState volume : state.getCurrentDisksState().values()) {
            if (false == volume.shouldSkip()) {
                isEmpty = false;
                break;
            }
        }
        if (isEmpty) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }

        int transferCycles = calculateTransferCycles(ticket, state);
        // Cycle count example: a first run with a target AMI and mapping not done, 3 transfer
        // cycles and 2 rebuild cycles, stores 5. On other runs the count is stored only when it is
        // above 1, so a value of 0 or 1 leaves the previous value in place.
        if (state.isFirstRun() && null != replicate.getTargetAmi() && !state.isMappingCompleted()) {
            state.getStateInfo().setDataTransferCycles(transferCycles + calculateRebuildCycles(ticket, state));
            int flag = PrimaryProtocolExtender.awsDeviceEndpoint();
            if (rescanScsi) { flag |= PrimaryProtocolExtender.rescanSCSIFlag(); rescanScsi = false; }
            rebuildBases(ticket, state, PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRaw(PrimaryProtocol.Request.RawEndpoint.newBuilder().setFlags(flag))
                .build());
            // Mapping is marked complete only after rebuildBases returns, so if it throws, the
            // next first run rebuilds again.
            state.setMappingCompleted();
        }
        else if (transferCycles > 1) state.getStateInfo().setDataTransferCycles(transferCycles);
        
        while (state.hasCurrentDisksToProcess()) {
            PrimaryProtocol.Request.Builder request = buildReplicateRequest(ticket, state, false);
            // A request with no disks ends the loop rather than being sent, even if the state
            // still reports disks to process.
            if (0 == request.getDisksCount()) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                        "Empty set of disks, no more disks to precess on current run");
                break;
            }
            // Differential bases are synced for exactly the disks in this request before it is
            // transferred.
            DifferentialBaseHelper.SyncUp(ticket, state, ticket.getSourceTransporter(), request.getDisksList());
            transfer(ticket, request, state);
        }
        // Reached after a normal loop exit and after the empty-request break alike.
        state.getStateInfo().finishedDataTransfer();
    }

    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((AwsJobTicket) ticket, (ReplicationState) state);
        }
        catch (StoppedActionException e) {
            throw e;
        }
        catch (ActionException e) {
            
            // Reasons that are not listed keep whatever event they already had and are rethrown
            // unchanged.
            switch (e.getReason()) {
            default:
                break;
            case TRANSPORTER_CONNECTION_REFUSED:
            case TRANSPORTER_CONNECTION_TIMEDOUT:
            case TRANSPORTER_CONNECTION:
                // Direct-connect transporters get novpn12 and others get error13. The base hint is
                // target when the connection is reversed and source otherwise, refined by
                // detectTransporterRoleHint.
                if (ticket.hasDirectConnectTransporter())
                     e.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, e, 
                        ticket.detectTransporterRoleHint(
                            state.shouldReverseConnect()?RoleHint.target():RoleHint.source(), e)));
                else {
                    e.setEvent(ticket.getEvent().create(NotificationService.ID.error13, e, 
                        ticket.detectTransporterRoleHint(
                            state.shouldReverseConnect()?RoleHint.target():RoleHint.source(), e)));
                }
                break;
            case TRANSPORTER_PROXY_HOST_CONNECTION:
                if (ticket.hasDirectConnectTransporter())
                     e.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, e, 
                        ticket.detectTransporterRoleHint(
                            state.shouldReverseConnect()?RoleHint.target():RoleHint.source(), e)));
                else {
                    // Unlike the connection cases above, this branch picks source when the
                    // connection is reversed and target otherwise.
                    e.setEvent(ticket.getEvent().create(NotificationService.ID.error13, e, 
                        ticket.detectTransporterRoleHint(
                            state.shouldReverseConnect()?RoleHint.source():RoleHint.target(), e)));
                }
                break;
            case TRANSPORTER_INTERNAL_ERROR:
            case TRANSPORTER_PROTOCOL_ERROR:
            case TRANSPORTER_RESOURCES_ERROR:
                    // Transporter internal, protocol and resource errors always point at the
                    // source, whatever the connection direction.
                    e.setEvent(ticket.getEvent().create(NotificationService.ID.error16, e, RoleHint.source()));
                    break;

            case TRANSPORTER_PROXY_HOST_TIMEOUT:
            case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                // The proxy timeout and protocol cases always hint target, whether or not the
                // connection is reversed.
                if (ticket.hasDirectConnectTransporter())
                     e.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, e, RoleHint.target()));
                else e.setEvent(ticket.getEvent().create(NotificationService.ID.error13, e, RoleHint.target()));
                break;


            case TRANSPORTER_DATA_TRANSFER_ERROR:
                e.setEvent(ticket.getEvent().create(NotificationService.ID.error325, e));
                break;

            case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED:
            case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                e.setEvent(ticket.getEvent().create(NotificationService.ID.error177, e));
                break;

            case TRANSPORTER_SOURCE_OBJECT_OPEN:
            case TRANSPORTER_SOURCE_OBJECT_IS_BUSY:
            case TRANSPORTER_SOURCE_OBJECT_NOT_FOUND:
            case TRANSPORTER_SOURCE_OBJECT_GENERIC:
                e.setEvent(ticket.getEvent().create(NotificationService.ID.error165, e, RoleHint.source()));
                break;
                
            case TRANSPORTER_TARGET_OBJECT_OPEN:
            case TRANSPORTER_TARGET_OBJECT_IS_BUSY:
            case TRANSPORTER_TARGET_OBJECT_NOT_FOUND:
            case TRANSPORTER_TARGET_OBJECT_GENERIC:
                e.setEvent(ticket.getEvent().create(NotificationService.ID.error165, e, RoleHint.target()));
                break;

            case INVALID_ADDRESS:
                if (ticket.hasDirectConnectTransporter())
                     e.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, e, 
                         ticket.detectTransporterRoleHint(
                             state.shouldReverseConnect()?RoleHint.target():RoleHint.source(), e)));
                else e.setEvent(ticket.getEvent().create(NotificationService.ID.error13, e, 
                                  ticket.detectTransporterRoleHint(
                                      state.shouldReverseConnect()?RoleHint.target():RoleHint.source(), e)));
                break;
            }
            // The same exception is rethrown, now carrying the chosen event if its reason matched
            // a case.
            throw e;
        }
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        super.commit(ticket, state);

        // The stored disk map is rebuilt from scratch, so skipped volumes drop out of it and every
        // kept volume's target base becomes its current target.
        state.getDisksState().clear();
        for (com.ralvidex.nbr.controller.aws.state.DiskState disk : ((ReplicationState)state).getCurrentDisksState().values()) {
            if (false == disk.shouldSkip()) {
                disk.setTargetBase(disk.getTargetCurrent());
                state.setDiskState(disk.getUuid(), disk);
            }
        }
    }

    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Nothing is sent when there are no current disks, or below when the built request has no
        // disks.
        if (state.getCurrentDisksState().isEmpty())
            return;
        
        PrimaryProtocol.Request.Builder request = buildReplicateRequest((AwsJobTicket)ticket, (ReplicationState)state, true);
        if (0 == request.getDisksCount())
            return;
        
        // A single best-effort send: one connect retry, write and idle timeouts of 60, and
        // progress reported through the ticket.
        new RemoteConnection(ticket.getJob().getUuid(),
            new DataTransferSessionHandler(
                request.getId(), ticket.getProgress(), (ExecutionState) state))
        .setConnectRetries(1).setWriteTimeout(60).setIdleTimeout(60)
        .send(ticket.getSourceTransporter(), request, null);
    }
}
