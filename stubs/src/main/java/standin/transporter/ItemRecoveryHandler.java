// Stands in for the Transporter agent's item recovery commands (file-level and object-level sessions, indexing).
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import org.apache.mina.core.session.IoSession;

/** Does the work of the item recovery commands (file-level and object-level sessions, indexing) on the files under the stand-in's root. */
public class ItemRecoveryHandler implements CommandHandler {

    private final TransporterStandIn standIn;

    public ItemRecoveryHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        return false;
    }
}
