// Stands in for one family of the Transporter agent's commands: the stand-in hands each request to its handlers in turn.
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import org.apache.mina.core.session.IoSession;

/** Does the work of the commands of one family on the files under the stand-in's root. */
public interface CommandHandler {

    /**
     * Does the request's work and fills the result (its state is set to COMPLETED when the handler
     * leaves it unset), or returns false when the request is not of this family. Progress and other
     * statuses may be written to the session before the result.
     *
     * @throws CommandError to fail the request with the protocol's error code
     */
    boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError;
}
