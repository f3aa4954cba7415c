/*
 * Exposes the configuration received in a remote backup session as a parsed EC2 instance
 * description, using the config bytes and backup type held by the inherited session handler.
 */
package com.ralvidex.nbr.controller.aws.backup.remote;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ralvidex.nbr.controller.aws.backup.remote.protocol.Ec2Backup;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionException;

public class RecoverVmSessionHandler extends BackupSessionHandler {

	public RecoverVmSessionHandler(String uuid) {
		super(uuid);
	}
	
	public Ec2Backup.Instance getBackup() throws ActionException {
		
		// Both checks must pass; a missing config or any other backup type falls through to the
		// same corrupted-object failure that a parse error raises.
		if ((null != config) && (BackupProtocol.BackupType.EC2_INSTANCE == type)) {
			try {
				return Ec2Backup.Instance.parseFrom(config);
			} catch (InvalidProtocolBufferException ex) { throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED, ex); }
		}

		throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
	}
}
