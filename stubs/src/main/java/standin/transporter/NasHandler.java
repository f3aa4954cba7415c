// Stands in for the Transporter agent's NAS file-share commands.
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import org.apache.mina.core.session.IoSession;

/** Does the work of the NAS file-share commands on the files under the stand-in's root. */
public class NasHandler implements CommandHandler {

    private final TransporterStandIn standIn;

    public NasHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        return false;
    }
}
