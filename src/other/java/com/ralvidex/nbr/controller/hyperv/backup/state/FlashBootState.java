/*
 * Extends recovery state with a list of iSCSI portals and stores it in the recovery section of
 * StoredStateProtocol.ExecutionState. Both toStorage variants build that section through
 * activeState, so intermediate and full storage write the same recovery data, replacing whatever
 * the inherited builder put there. fromBytes parses bytes and passes them to fromStorage, which
 * restores the inherited RecoveryState first and then appends the stored portals.
 */
package com.ralvidex.nbr.controller.hyperv.backup.state;

import com.company.product.api.plugin.misc.GenericException;
import com.ralvidex.nbr.controller.hyperv.state.RecoveryState;
import com.ralvidex.nbr.controller.hyperv.state.StoredStateProtocol;

import java.util.ArrayList;

public class FlashBootState extends RecoveryState implements com.ralvidex.nbr.controller.backup.state.FlashBootState {

  /**
   * Stays null until a portal is added or a list is set, so getIscsiPortals can return null.
   */
  protected transient ArrayList<String> iScsiPortals = null;

  public ArrayList<String> getIscsiPortals() {
    return iScsiPortals;
  }

  public void addIscsiPortal(String iScsiPortal) {
    if (null == iScsiPortals) {
      iScsiPortals = new ArrayList<>();
    }

    iScsiPortals.add(iScsiPortal);
  }

  public void setIscsiPortals(ArrayList<String> iScsiPortals) {
    this.iScsiPortals = iScsiPortals;
  }

  /**
   * recoveredVm comes from the parent class; a null VM or portal list leaves the matching field
   * unset.
   */
  private StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder activeState() {
    StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder state = StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder();
    if (null != recoveredVm) {
      state.setRecoveredVm(recoveredVm);
    }

    if (null != iScsiPortals) {
      state.addAllIscsiPortals(iScsiPortals);
    }
    return state;
  }

  @Override
  public StoredStateProtocol.ExecutionState.Builder toStorageNoIntemediate() {
    StoredStateProtocol.ExecutionState.Builder state = super.toStorageNoIntemediate();
    return state.setRecovery(activeState());
  }

  @Override
  public StoredStateProtocol.ExecutionState.Builder toStorage() {
    StoredStateProtocol.ExecutionState.Builder state = super.toStorage();
    return state.setRecovery(activeState());
  }

  public static FlashBootState fromStorage(FlashBootState state, com.ralvidex.nbr.controller.hyperv.state.StoredStateProtocol.ExecutionState storage) {
    RecoveryState.fromStorage(state, storage);

    if (storage.hasRecovery()) {
      // Portals are appended through addIscsiPortal, so any the instance already holds stay ahead
      // of them.
      for (int i = 0; i < storage.getRecovery().getIscsiPortalsCount(); i++) {
        state.addIscsiPortal(storage.getRecovery().getIscsiPortals(i));
      }
    }
    return state;
  }

  public static FlashBootState fromBytes(FlashBootState state, byte[] bytes) throws GenericException {
    if (null == bytes) {
      state.setFirstRun();
      return state;
    }

    try {
      return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
    }
    catch (Exception ex) {
      throw new GenericException(ex);
    }
  }

}
