// Stands in for the Transporter agent's AWS EC2 commands.
package standin.transporter;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.File;

import org.apache.mina.core.session.IoSession;

/**
 * Does the work of the AWS EC2 commands on the files under the stand-in's root. The Transporter runs on
 * an EC2 instance; a volume attached to it shows as a device ("/dev/sdf"), which is the file root/dev/sdf:
 * the EC2 stand-in ({@code standin.ec2.Ec2Inventory}) keeps there the file of each volume that it
 * attaches to that instance.
 * <ul>
 * <li>BACKUP from an AWS device endpoint reads each pair's source device and writes it into the target
 * backup object under the pair's target path (see {@link Savepoints});</li>
 * <li>RECOVER to an AWS device endpoint writes each pair's savepoint data to the target device (the AWS
 * recovery names its volumes as block devices, whose RECOVER the physical machine's handler does on the
 * same files);</li>
 * <li>REPLICATE from an AWS device endpoint copies each source device to its target device.</li>
 * </ul>
 * A cleanup or base rebuild request moves no data. A missing device is answered with OBJECT_NOT_FOUND
 * of the endpoint that lacks it.
 */
public class AwsHandler implements CommandHandler {

    // bits 12 to 15 of an error name the endpoint that failed
    private static final int TARGET_ENDPOINT = 0x1000;
    private static final int ENDPOINT_KIND = 0x07;

    private final TransporterStandIn standIn;

    public AwsHandler(TransporterStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public boolean handle(Request request, Status.Builder result, IoSession session) throws CommandError {
        int command = request.getCommand();
        Request.Endpoint source = request.getSource();
        Request.Endpoint target = request.getTarget();
        if (Command.BACKUP.getCode() == command && isAwsDevice(source) && target.hasRepository()) {
            File object = Savepoints.object(Savepoints.repository(standIn, target.getRepository()), target.getBackup().getId(), true);
            VmwareHandler.transfer(request, result, pair -> device(pair.getSrcPath(), 0), pair -> new File(object, pair.getDstPath()),
                    ErrorCode.OBJECT_NOT_FOUND.getCode());
        } else if (Command.RECOVER.getCode() == command && isAwsDevice(target) && source.hasRepository()) {
            File object = Savepoints.object(Savepoints.repository(standIn, source.getRepository()), source.getBackup().getId(), false);
            File savepoint = Savepoints.savepoint(object, VmwareHandler.point(source.getBackup()));
            VmwareHandler.transfer(request, result, pair -> Savepoints.data(object, savepoint, pair.getSrcPath()), pair -> device(pair.getDstPath(), TARGET_ENDPOINT),
                    ErrorCode.BACKUP_DISK_CORRUPTED.getCode());
        } else if (Command.REPLICATE.getCode() == command && isAwsDevice(source) && target.hasRaw()) {
            VmwareHandler.transfer(request, result, pair -> device(pair.getSrcPath(), 0), pair -> device(pair.getDstPath(), TARGET_ENDPOINT),
                    ErrorCode.OBJECT_NOT_FOUND.getCode());
        } else {
            return false;
        }
        return true;
    }

    private static boolean isAwsDevice(Request.Endpoint endpoint) {
        return endpoint.hasRaw() && PrimaryProtocolExtender.awsDeviceEndpoint() == (endpoint.getRaw().getFlags() & ENDPOINT_KIND);
    }

    /** The volume file that an attached device names (root/dev/sdf for "/dev/sdf"), or OBJECT_NOT_FOUND of the endpoint. */
    private File device(String path, int endpoint) throws CommandError {
        File device = standIn.file(path);
        if (!device.isFile()) {
            throw new CommandError(endpoint | ErrorCode.OBJECT_NOT_FOUND.getCode(), path);
        }
        return device;
    }
}
