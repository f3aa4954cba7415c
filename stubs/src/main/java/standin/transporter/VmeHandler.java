// Stands in for the Transporter agent's VME commands.
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import org.apache.mina.core.session.IoSession;

/** Does the work of the VME commands on the files under the stand-in's root. */
public class VmeHandler implements CommandHandler {

    private final TransporterStandIn standIn;

    public VmeHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        return false;
    }
}
