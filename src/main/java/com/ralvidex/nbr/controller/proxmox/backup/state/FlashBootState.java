package com.ralvidex.nbr.controller.proxmox.backup.state;

import com.company.product.api.plugin.misc.GenericException;
import com.ralvidex.nbr.controller.proxmox.state.RecoveryState;
import com.ralvidex.nbr.controller.proxmox.state.StoredStateProtocol;

import java.util.ArrayList;

/**
 * Flash boot state: the recovered VM of the recovery state plus the iSCSI portals and the
 * original portal, all kept in the recovery section of the stored state.
 */
public class FlashBootState extends RecoveryState implements com.ralvidex.nbr.controller.backup.state.FlashBootState {

    protected transient ArrayList<String> iScsiPortals = null;
    protected transient String originalPortal = null;

    public FlashBootState() {
    }

    public ArrayList<String> getIscsiPortals() {
        return iScsiPortals;
    }

    public void addIscsiPortal(String address) {
        if (null == iScsiPortals) {
            iScsiPortals = new ArrayList<String>();
        }
        iScsiPortals.add(address);
    }

    public void setIscsiPortals(ArrayList<String> portals) {
        this.iScsiPortals = portals;
    }

    public String getOriginalPortal() {
        return originalPortal;
    }

    public void setOriginalPortal(String portal) {
        this.originalPortal = portal;
    }

    /**
     * A fresh recovery section is built on every call, so fields left null are omitted.
     */
    private StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder activeState() {
        StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder active = StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder();
        if (null != recoveredVm) {
            active.setRecoveredVm(recoveredVm);
        }
        if (null != iScsiPortals) {
            active.addAllIscsiPortals(iScsiPortals);
        }
        if (null != originalPortal) {
            active.setOriginalPortal(originalPortal);
        }
        return active;
    }

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorageNoIntermediate() {
        return super.toStorageNoIntermediate().setRecovery(activeState());
    }

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        return super.toStorage().setRecovery(activeState());
    }

    public static FlashBootState fromStorage(FlashBootState state, StoredStateProtocol.ExecutionState storage) {
        RecoveryState.fromStorage(state, storage);
        if (storage.hasRecovery()) {
            for (int i = 0; i < storage.getRecovery().getIscsiPortalsCount(); i++) {
                state.addIscsiPortal(storage.getRecovery().getIscsiPortals(i));
            }
            if (storage.getRecovery().hasOriginalPortal()) {
                state.setOriginalPortal(storage.getRecovery().getOriginalPortal());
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
        } catch (Exception exc) {
            throw new GenericException(exc);
        }
    }
}
