/*
 * Decodes the configuration bytes received during a backup read session into the protobuf Vm
 * message of the matching backup type. The config and type fields are inherited from
 * BackupSessionHandler. Each getter checks the type before parsing, and it reports a type
 * mismatch, absent bytes or a parse failure as a corrupted backup object.
 */
package com.ralvidex.nbr.controller.proxmox.backup.remote;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.proxmox.backup.remote.protocol.ProxmoxBackup;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;

public class RecoverVmSessionHandler extends BackupSessionHandler {

    public RecoverVmSessionHandler(String id) {
        super(id);
    }

    /**
     * Only a PROXMOX_VM backup decodes here, and a VMWARE_VM backup must go through
     * getVmwareBackup; the bytes are parsed again on every call.
     */
    public ProxmoxBackup.Vm getBackup() throws ActionException {
        if (null == config || BackupProtocol.BackupType.PROXMOX_VM != type) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }
        try {
            return ProxmoxBackup.Vm.parseFrom(config);
        }
        catch (InvalidProtocolBufferException ex) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED, ex);
        }
    }

    /**
     * Mirrors getBackup for VMWARE_VM backups.
     */
    public VmwareBackup.Vm getVmwareBackup() throws ActionException {
        if (null == config || BackupProtocol.BackupType.VMWARE_VM != type) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }
        try {
            return VmwareBackup.Vm.parseFrom(config);
        }
        catch (InvalidProtocolBufferException ex) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED, ex);
        }
    }

    /**
     * Lets callers pick the right getter before calling one that would throw on a type mismatch.
     */
    public boolean isVmwareBackup() {
        return BackupProtocol.BackupType.VMWARE_VM == type;
    }
}
