// Stands in for the Transporter agent's failure of a command: carries the protocol's error code.
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

/** Fails the command being handled with an error code of the protocol. */
public class CommandError extends Exception {
    final int code;

    public CommandError(ErrorCode code) {
        this(code.getCode(), code.name());
    }

    public CommandError(int code, String message) {
        super(message);
        this.code = code;
    }
}
