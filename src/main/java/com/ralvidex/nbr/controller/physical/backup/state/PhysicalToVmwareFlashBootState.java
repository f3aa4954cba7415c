/*
 * Holds the state of a flash-boot recovery from a physical backup into VMware, adding iSCSI portal
 * data to the RecoveryToVmwareState it extends. Both save methods take the superclass builder and
 * set its recoveryToVmware part to the message activeState builds from the recovered VM reference,
 * the portal list and the original portal. fromBytes treats null as a first run; otherwise it
 * parses the bytes and hands them to fromStorage, which lets the superclass restore its fields
 * before the portals are read. The host-to-disk target map stays in memory only.
 */
package com.ralvidex.nbr.controller.physical.backup.state;

import com.company.product.api.plugin.misc.GenericException;
import com.ralvidex.nbr.controller.backup.state.FlashBootState;
import com.ralvidex.nbr.controller.physical.state.RecoveryToVmwareState;
import com.ralvidex.nbr.controller.physical.state.StoredStateProtocol;

import java.util.ArrayList;
import java.util.Map;

public class PhysicalToVmwareFlashBootState
        extends RecoveryToVmwareState
        implements FlashBootState
{
    // Transient fields
    protected transient ArrayList<String> iScsiPortals = null;
    protected transient String originalPortal = null;

    /**
     * Neither written by activeState nor read by fromStorage, so it does not survive a save and
     * load.
     */
    protected transient Map<String,Map<String,String>> hostToDiskTargetCurrentMap = null;

    /**
     * Returns null when no portal was added, set or loaded.
     */
    public ArrayList<String> getIscsiPortals()
    {
        return this.iScsiPortals;
    }

    /**
     * Creates the list on first use, so a state that never gets a portal keeps null rather than an
     * empty list.
     */
    public void addIscsiPortal(String portal)
    {
        if (null == this.iScsiPortals) {

            this.iScsiPortals = new ArrayList<>();
        }

        this.iScsiPortals.add(portal);
    }

    /**
     * Keeps the caller's list itself; null is accepted and means no portals are written.
     */
    public void setIscsiPortals(ArrayList<String> portals)
    {
        this.iScsiPortals = portals;
    }

    public String getOriginalPortal()
    {
        return this.originalPortal;
    }

    public void setOriginalPortal(String portal)
    {
        this.originalPortal = portal;
    }


    /**
     * Builds a new message on every call. The inherited recoveredVmMor, the portals and the
     * original portal are each copied only when non-null.
     */
    private StoredStateProtocol.ExecutionState.ActiveRecoveryToVmwareState.Builder activeState()
    {
        StoredStateProtocol.ExecutionState.ActiveRecoveryToVmwareState.Builder active = StoredStateProtocol.ExecutionState.ActiveRecoveryToVmwareState.newBuilder();

        if (null != this.recoveredVmMor) {

            active.setRecoveredVmMor(this.recoveredVmMor);
        }

        if (null != this.iScsiPortals) {

            active.addAllIscsiPortals(iScsiPortals);
        }

        if (null != this.originalPortal) {

            active.setOriginalPortal(this.originalPortal);
        }

        return active;
    }

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorageNoIntermediate()
    {
        // Setting recoveryToVmware replaces any value the superclass builder already holds for
        // that field with the message from activeState.
        return super.toStorageNoIntermediate().setRecoveryToVmware(this.activeState());
    }

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage()
    {
        return super.toStorage().setRecoveryToVmware(this.activeState());
    }

    public static PhysicalToVmwareFlashBootState fromStorage(PhysicalToVmwareFlashBootState state, StoredStateProtocol.ExecutionState storage)
    {
        RecoveryToVmwareState.fromStorage(state, storage);

        if (storage.hasRecoveryToVmware()) {

            // Appends the stored portals, in stored order, to any the state already holds, so
            // loading into a state that already has portals keeps both sets.
            for (int i = 0; i < storage.getRecoveryToVmware().getIscsiPortalsCount(); i++) {

                state.addIscsiPortal(storage.getRecoveryToVmware().getIscsiPortals(i));
            }

            if (storage.getRecoveryToVmware().hasOriginalPortal()) {

                state.setOriginalPortal(storage.getRecoveryToVmware().getOriginalPortal());
            }
        }


        return state;
    }

    public static PhysicalToVmwareFlashBootState fromBytes(PhysicalToVmwareFlashBootState state, byte[] bytes)
            throws GenericException
    {
        if (null == bytes) {

            state.setFirstRun();

            return state;
        }

        try {

            // Every failure, including a parse error, is wrapped in a GenericException.
            return PhysicalToVmwareFlashBootState.fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));

        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    public Map<String,Map<String,String>> getHostToDiskTargetCurrentMap() {
        return hostToDiskTargetCurrentMap;
    }

    public void setHostToDiskTargetCurrentMap( Map<String,Map<String,String>> hostToDiskTargetCurrentMap ) {
        this.hostToDiskTargetCurrentMap = hostToDiskTargetCurrentMap;
    }

}
