/*
 * Starts the source transporter EC2 instance when it is found stopped, then pings it on each
 * address it reports until one answers, and keeps that address as the transporter's preferred one.
 * doExecute does the work, and execute turns its failures into notification events. commit and
 * cleanup both hand over to StopSourceTransporterAction.stop, so the same stop routine runs
 * whichever way the job ends. The stop-source-transporter flag in the shared ExecutionState is set
 * only after this action has itself started the instance.
 */
package com.ralvidex.nbr.controller.aws.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.state.ExecutionState;
import com.ralvidex.nbr.controller.aws.utils.Ec2Service;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.PingSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Set;

public class LaunchSourceTransporterAction extends ActionBase {
    
    private static final int CONNECT_TIMEOUT = 30;
    private void doExecute(AwsJobTicket ticket, ExecutionState state) throws ActionException {
        Ec2Service source = ticket.getEc2Source();
        
        // The instance state name is mapped to an Ec2State; any state other than STOPPED makes the
        // action return at once, with no start and no ping.
        Ec2Service.Ec2State instanceState = 
                Ec2Service.Ec2State.fromLabel(Vm.newObject(source.getTransporter().getInstanceId(), source).getState().getName());
        if (Ec2Service.Ec2State.STOPPED != instanceState) {
            return;
        }
        
        // The stop token is passed into the start; a null result counts as a failed start, while a
        // non-null set with no usable address falls through the loop to TRANSPORTER_CONNECTION.
        Set<String> addresses = Vm.startAndInit(source.getTransporter().getInstanceId(), source, ticket.getStopToken());
        if (null == addresses) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Instance start failed");
        }
        
        // Reached only after a successful start, so the flag marks an instance this action
        // started; an instance that was not stopped never sets it.
        state.setStopSourceTransporter(true);

        // One probe is built and reused for every address, so all attempts share one id, for
        // example the job uuid followed by "-3" when nextRemoteCallIndex returns 3.
        PrimaryProtocol.Request.Builder probe = 
                PrimaryProtocol.Request.newBuilder()
                        .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                        .setCommand(PrimaryProtocolExtender.Command.PING.getCode());
        Transporter host = source.getTransporter();
        
        for (String address : addresses) {
            if (null == address || address.isEmpty()) {
                continue;
            }
            
            // The preferred address is switched before each attempt because send is given the
            // transporter object, not an address.
            host.setPreferedAddress(address);
            try {
                PingSessionHandler handler = new PingSessionHandler(probe.getId());
                // Each attempt allows 2 connect retries with an interval of 30 * 1000, and
                // CONNECT_TIMEOUT for the connect, write and idle timeouts, so one silent address
                // can hold the loop for several intervals before the next is tried.
                new RemoteConnection(ticket.getUuid(), handler)
                        .setConnectRetries(2)
                        .setConnectTimeout(CONNECT_TIMEOUT)
                        .setConnectRetryInterval(30 * 1000L)
                        .setWriteTimeout(CONNECT_TIMEOUT)
                        .setIdleTimeout(CONNECT_TIMEOUT)
                        .send(host, probe, ticket.getStopToken());
                // A send that completes without the handler seeing a ping reply counts as a miss,
                // and the loop moves on to the next address.
                if (false == handler.isAvailable()) {
                    continue;
                }

                // The answering address stays the preferred one for later actions, and the loop
                // ends at the first success.
                source.getTransporter().setPreferedAddress(address);
                return;
            } catch (StoppedActionException ex) {
                // A stop request is rethrown at once instead of being treated as a failed address;
                // any other ActionException is swallowed so the next address is tried.
                throw ex;
            } catch (ActionException ignore) {
            }
        }
        
        // Reached when every address was null, empty, silent or failing, or when the set was
        // empty.
        throw new ActionException(ActionException.FailureReason.TRANSPORTER_CONNECTION);
    }
    
    @Override
    public void execute(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        try {
            // The casts require the AWS ticket and AWS execution state types; other types fail
            // with ClassCastException.
            doExecute((AwsJobTicket) ticket, (ExecutionState) state);
        } catch (StoppedActionException ex) {
            // Stop requests pass through with no notification event attached.
            throw ex;
        } catch (AwsActionException ex) {
            // CONNECTION and TIMEOUT get error170 with the target role hint and the message; every
            // other AWS reason gets error169 with the source role hint.
            switch (ex.getAwsReason()) {
                case CONNECTION:
                case TIMEOUT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error170, ex, new Hint[] {
                        RoleHint.target(),
                        StringHint.of(ex.getMessage())
                    }));
                    break;
                default:            
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error169, ex, new Hint[] {
                        RoleHint.source(),
                        StringHint.of(ex.getMessage()),
                    }));
                    break;
            }
            throw ex;
        } catch (ActionException ex) {
            // Other ActionExceptions, such as INTERNAL_ERROR and TRANSPORTER_CONNECTION from
            // doExecute, get novpn2 when the job uses a direct-connect transporter and error13
            // otherwise, and are marked critical.
            if (ticket.hasDirectConnectTransporter()) {
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, new Hint[] {
                    RoleHint.source()
                }));
            } else {
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, new Hint[] {
                    RoleHint.source()
                }));
            }
            ex.setCritical(true);
            throw ex;
        }
    }

    @Override
    public void commit(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        StopSourceTransporterAction.stop((AwsJobTicket) ticket, (ExecutionState) state);
    }

    @Override
    public void cleanup(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        StopSourceTransporterAction.stop((AwsJobTicket) ticket, (ExecutionState) state);
    }
    
}
