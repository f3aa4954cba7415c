/*
 * Extends the Hyper-V execution state with the id of the replica VM. The id is saved in a
 * replication section only when it is set, and restored only when that section is present. Null
 * bytes mean there is no stored state, and the state is marked as a first run.
 */
package com.ralvidex.nbr.controller.hyperv.replication.state;

import com.company.product.api.plugin.misc.GenericException;
import com.ralvidex.nbr.controller.hyperv.state.ExecutionState;
import com.ralvidex.nbr.controller.hyperv.state.StoredStateProtocol;

public class ReplicationState extends ExecutionState {

    /**
     * ID of new replica VM created by replication job.
     */
    protected transient String targetVm;

    public String getTargetVm() {
        return targetVm;
    }

    public void setTargetVm(String targetVm) {
        this.targetVm = targetVm;
    }

    /**
     * The field is transient, so Java serialization skips it. It is persisted only through this
     * protobuf builder, as an extra section on the base state.
     */
    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        StoredStateProtocol.ExecutionState.Builder state = super.toStorage();

        if (null != targetVm) {
            StoredStateProtocol.ExecutionState.ActiveReplicationState.Builder active =
                StoredStateProtocol.ExecutionState.ActiveReplicationState.newBuilder();
            active.setTargetVm(targetVm);
            state.setReplication(active);
        }

        return state;
    }

    /**
     * Fills the given instance in place and returns it. The base fields are restored first, then
     * the replica id if the replication section exists.
     */
    public static ReplicationState fromStorage(ReplicationState state, StoredStateProtocol.ExecutionState storage) {
        ExecutionState.fromStorage(state, storage);
        if (storage.hasReplication()) {
            state.setTargetVm(storage.getReplication().getTargetVm());
        }
        return state;
    }

    /**
     * Any parse or restore failure is wrapped in a `GenericException`. The null-bytes path returns
     * before parsing and only sets the first-run mark.
     */
    public static ReplicationState fromBytes(ReplicationState state, byte[] bytes) throws GenericException {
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
