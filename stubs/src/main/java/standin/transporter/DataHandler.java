// Stands in for the Transporter agent's data commands shared by the platforms (copy, export, object metadata and files).
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import org.apache.mina.core.session.IoSession;

/** Does the work of the data commands shared by the platforms (copy, export, object metadata and files) on the files under the stand-in's root. */
public class DataHandler implements CommandHandler {

    private final TransporterStandIn standIn;

    public DataHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        return false;
    }
}
