// Stands in for the Transporter agent's tape commands.
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import org.apache.mina.core.session.IoSession;

/** Does the work of the tape commands on the files under the stand-in's root. */
public class TapeHandler implements CommandHandler {

    private final TransporterStandIn standIn;

    public TapeHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        return false;
    }
}
