/*
 * Turns the configuration received in a backup session into a physical host configuration for
 * recovery, using the config and type fields inherited from BackupSessionHandler.
 */
package com.ralvidex.nbr.controller.physical.backup.remote;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.physical.backup.remote.protocol.PhysicalBackup;

public class RecoverPmSessionHandler extends BackupSessionHandler {
    public RecoverPmSessionHandler(String sessionId)
    {
        super(sessionId);
    }


    /**
     * Parses the config as a PhysicalBackup.Host.Config message only for a BAREMETAL session with
     * a non-null config. A parse failure (cause attached), a null config and any other type all
     * throw TRANSPORTER_BACKUP_OBJECT_CORRUPTED, so the reason alone does not tell these cases
     * apart.
     */
    public PhysicalBackup.Host.Config getBackup()
            throws ActionException
    {
        if (null != this.config && BackupProtocol.BackupType.BAREMETAL == this.type) {

            try {
                return PhysicalBackup.Host.Config.parseFrom(this.config);

            } catch (InvalidProtocolBufferException ex) {

                throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED, ex);
            }
        }

        throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
    }
}
