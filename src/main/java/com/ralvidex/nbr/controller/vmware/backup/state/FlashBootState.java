/*
 * Recovery state for a flash boot that adds iSCSI portal addresses and an original portal to the
 * parent's recovery state. Both toStorage variants put the same recovery block, built by
 * activeState, onto the parent's builder. fromStorage restores the portals after the parent
 * restores its own fields. The host-to-disk target map is kept only in memory and is never written
 * by these methods.
 */
package com.ralvidex.nbr.controller.vmware.backup.state;

import com.company.product.api.plugin.misc.GenericException;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.state.StoredStateProtocol;

import java.util.ArrayList;
import java.util.Map;

public class FlashBootState extends RecoveryState implements com.ralvidex.nbr.controller.backup.state.FlashBootState {
    
    /**
     * Stays null until a portal is added or a list is set, so getIscsiPortals may return null.
     */
    protected transient ArrayList<String>       iScsiPortals     = null;
    protected transient String                  originalPortal   = null;
    protected transient Map<String, Map<String, String>>  hostToDiskTargetCurrentMap = null;
    
    public FlashBootState() {
    }
    
    public ArrayList<String> getIscsiPortals() {
        return iScsiPortals;
    }
    
    public void  addIscsiPortal(String address) {
        if (null == iScsiPortals) {
            iScsiPortals = new ArrayList<String>();
        }
        iScsiPortals.add(address);
    }
    
    public void  setIscsiPortals(ArrayList<String> portals) {
        this.iScsiPortals = portals;
    }
    
    public String getOriginalPortal() {
        return originalPortal;
    }
    
    public void  setOriginalPortal(String portal) {
        this.originalPortal = portal;
    }

    /**
     * Builds a fresh recovery block, setting the recovered VM reference, the portals and the
     * original portal only when each is non-null.
     */
    private StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder activeState() {
        StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder active = StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder();
        if (null != recoveredVmMor) {
            active.setRecoveredVmMor(recoveredVmMor);
        }
        if (null != iScsiPortals) {
            active.addAllIscsiPortals(iScsiPortals);
        }
        if (null != originalPortal) { 
            active.setOriginalPortal(originalPortal);
        } return active;
    } 

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorageNoIntemediate() {
        // setRecovery replaces whatever recovery block the parent builder already holds with the
        // one built here.
        return super.toStorageNoIntemediate().setRecovery(activeState());
    }
    
    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        return super.toStorage().setRecovery(activeState());
    }
    
    /**
     * Portals are appended through addIscsiPortal, so they join any already on the instance; the
     * same instance is returned.
     */
    public static FlashBootState fromStorage(FlashBootState state, StoredStateProtocol.ExecutionState storage) {
        RecoveryState.fromStorage(state, storage);
        if (storage.hasRecovery()) {
            for (int i = 0; i < storage.getRecovery().getIscsiPortalsCount(); i++) {
                state.addIscsiPortal(storage.getRecovery().getIscsiPortals(i));
            } if (storage.getRecovery().hasOriginalPortal()) {
                state.setOriginalPortal(storage.getRecovery().getOriginalPortal());
            }
        } return state;
    }
        
    /**
     * Null bytes mark a first run, and any exception from parsing or restoring is wrapped in
     * GenericException.
     */
    public static FlashBootState fromBytes(FlashBootState state, byte [] bytes) throws GenericException {
        
        if (null == bytes) {
            state.setFirstRun();
            return state;
        } try {
            return fromStorage(state, StoredStateProtocol
                                        .ExecutionState
                                        .parseFrom(bytes));
        } catch (Exception exc) {
            throw new GenericException(exc);
        }
    }

    public Map<String, Map<String, String>> getHostToDiskTargetCurrentMap() {
        return hostToDiskTargetCurrentMap;
    }

    public void setHostToDiskTargetCurrentMap(Map<String, Map<String, String>> hostToDiskTargetCurrentMap) {
        this.hostToDiskTargetCurrentMap = hostToDiskTargetCurrentMap;
    }
}
