package com.ralvidex.nbr.controller.vme.backup.remote;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vme.backup.remote.protocol.VmeBackup;

/**
 * Handles backup VM recovery
 */
public class RecoverVmSessionHandler extends BackupSessionHandler
{
    /**
     * Create a new backup session handler
     * @param name Name of the execution
     */
    public RecoverVmSessionHandler(final String name)
    {
        super(name);
    }

    /**
     * Getter of the VM backup object parsed from the session's configuration
     * @return VM backup object
     * @throws ActionException If the backup configuration is missing, of another type or cannot be parsed
     */
    public VmeBackup.Vm getBackup() throws ActionException
    {
        // The type check comes before parsing so that bytes of another backup kind are never read
        // as a VM message, which could succeed and give wrong fields.
        if (null == config || BackupProtocol.BackupType.VME_VM != type) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        VmeBackup.Vm backupVm;
        try {
            // A parse failure is reported with the same reason as a missing config, so callers see
            // one corruption outcome for every bad input.
            backupVm = VmeBackup.Vm.parseFrom(config);
        } catch (InvalidProtocolBufferException ex) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED, ex);
        }
        return backupVm;
    }

}
