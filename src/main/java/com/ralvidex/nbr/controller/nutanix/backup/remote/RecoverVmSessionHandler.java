/*
 * Reads back the VM backup description carried by a remote backup session by parsing the session's
 * stored configuration payload into a Nutanix VM message.
 */
package com.ralvidex.nbr.controller.nutanix.backup.remote;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.nutanix.backup.remote.protocol.NutanixBackup;

public class RecoverVmSessionHandler extends BackupSessionHandler {

    public RecoverVmSessionHandler(String id) {
        super(id);
    }

    public NutanixBackup.Vm getBackup() throws ActionException {
        // A missing config, a type other than AHV_VM and an unparsable payload all surface as the
        // same corrupted-object failure, so callers handle a single reason.
        if (null == config || BackupProtocol.BackupType.AHV_VM != type) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        try {
            return NutanixBackup.Vm.parseFrom(config);
        } catch (InvalidProtocolBufferException ioe) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED, ioe);
        }
    }
}
