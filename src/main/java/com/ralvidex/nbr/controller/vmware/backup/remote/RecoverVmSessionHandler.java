/*
 * Recovery-side session handler that turns the configuration held by its parent session into a
 * VMware VM protobuf message. It reports a corrupted backup object whenever that configuration is
 * absent, belongs to another backup type, or fails to parse.
 */
package com.ralvidex.nbr.controller.vmware.backup.remote;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;

public class RecoverVmSessionHandler extends BackupSessionHandler {

    public RecoverVmSessionHandler(String sessionId) {
        super(sessionId);
    }
    
    /**
     * Both failure paths use the same failure reason, and only the parse error carries the cause.
     */
    public VmwareBackup.Vm getBackup() throws ActionException {
        if (null == config || BackupProtocol.BackupType.VMWARE_VM != type) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        } try {
            return VmwareBackup.Vm.parseFrom(config);
        } catch (InvalidProtocolBufferException exc) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED, exc);
        } 
    }
   
}
