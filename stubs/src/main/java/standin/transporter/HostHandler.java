// Stands in for the Transporter agent's host commands: ping, and the commands that act on the host itself.
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;

import org.apache.mina.core.session.IoSession;

/** Answers PING with the stand-in's version and identity. */
public class HostHandler implements CommandHandler {

    private final TransporterStandIn standIn;

    public HostHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        if (Command.PING.getCode() == request.getCommand()) {
            result.setVersion(TransporterStandIn.VERSION).setUuid(standIn.uuid()).setBiosUuid(standIn.uuid())
                    .addCapabilities(Status.Capability.LINUX_OS)
                    .addCapabilities(Status.Capability.LOCAL_REPOSITORY);
            return true;
        }
        return false;
    }
}
