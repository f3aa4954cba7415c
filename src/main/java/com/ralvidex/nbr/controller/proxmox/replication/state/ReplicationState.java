/*
 * Adds the replication target VM identifier to the base execution state and converts that state to
 * and from the stored protocol message. toStorage and fromStorage mirror each other field by
 * field. fromBytes parses raw bytes and marks the state as a first run when none are stored.
 */
package com.ralvidex.nbr.controller.proxmox.replication.state;

import com.company.product.api.plugin.misc.GenericException;
import com.ralvidex.nbr.controller.proxmox.state.ExecutionState;
import com.ralvidex.nbr.controller.proxmox.state.StoredStateProtocol;

public class ReplicationState extends ExecutionState
{
    /**
     * Transient, so default Java serialization skips it; it is persisted only through toStorage
     * and fromStorage.
     */
    protected transient String targetVm;
    protected String node;

    public String getTargetVm() {
        return targetVm;
    }

    public void setTargetVm(String targetVm) {
        this.targetVm = targetVm;
    }

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage()
    {
        StoredStateProtocol.ExecutionState.Builder state = super.toStorage();
        // The replication sub-message is written only when a target VM is set, which lets
        // fromStorage use hasReplication to tell the two cases apart.
        if (null != this.targetVm) {
            StoredStateProtocol.ExecutionState.ActiveReplicationState.Builder active = StoredStateProtocol.ExecutionState.ActiveReplicationState.newBuilder();
            active.setTargetVm(this.targetVm);
            state.setReplication(active);
        }
        // Flags are written only when true, so a false flag leaves the field unset in storage.
        if (isVmStateLocked()) state.setVmStateIsLocked(isVmStateLocked());
        if (isVmStateFrozen()) state.setVmStateIsFrozen(isVmStateFrozen());
        if (isVmStatePoweredOn()) state.setVmStateIsPoweredOn(isVmStatePoweredOn());

        return state;
    }

    /**
     * Fills and returns the given state object rather than creating a new one.
     */
    public static ReplicationState fromStorage(ReplicationState state, StoredStateProtocol.ExecutionState storage)
    {
        ExecutionState.fromStorage(state, storage);
        if (storage.hasReplication()) {
            state.setTargetVm(storage.getReplication().getTargetVm());
        }
        // Only present flags are applied, and false is never written, so a false value keeps what
        // the passed-in state already held; a state object that starts frozen stays frozen.
        if (storage.hasVmStateIsLocked()) state.setVmStateLocked(storage.getVmStateIsLocked());
        if (storage.hasVmStateIsFrozen()) state.setVmStateFrozen(storage.getVmStateIsFrozen());
        if (storage.hasVmStateIsPoweredOn()) state.setVmStatePoweredOn(storage.getVmStateIsPoweredOn());

        return state;
    }

    public static ReplicationState fromBytes(ReplicationState state, byte[] bytes)
            throws GenericException
    {
        // No stored state: this is a first run.
        if (null == bytes) {
            state.setFirstRun();
            return state;
        }

        try {
            // Any parse or restore failure is wrapped in GenericException.
            return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }
}
