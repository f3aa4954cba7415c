/*
 * Turns the recovery session's stored backup config into a Hyper-V VM protobuf message, using the
 * config and type held by the inherited session handler.
 */
package com.ralvidex.nbr.controller.hyperv.backup.remote;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.hyperv.backup.remote.protocol.HypervBackup;

public class RecoverVmSessionHandler extends BackupSessionHandler {

  public RecoverVmSessionHandler(String actionSession) {
    super(actionSession);

  }

  public HypervBackup.Vm getBackup() throws ActionException {
    // A missing config, a type other than HYPERV_VM and a config that fails to parse all end in
    // the same corrupted-backup failure reason.
    if ((null == config) || (BackupProtocol.BackupType.HYPERV_VM != type)) {
      throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
    }

    try {
      return HypervBackup.Vm.parseFrom(config);
    }
    catch (InvalidProtocolBufferException ex) {
      throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED, ex);
    }
  }

}
