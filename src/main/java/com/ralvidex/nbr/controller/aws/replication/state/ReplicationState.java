/*
 * Holds replication-specific execution state on top of the AWS ExecutionState: a lazily created
 * UUID, the instance config, the replica image, a delete-old-replica flag and a NIC list.
 * toStorage and fromStorage map these fields to and from the StoredStateProtocol message, and
 * fromBytes is the entry point that parses raw bytes. Null bytes instead mark a first run.
 * Config-hash, backup-hint and NIC accessors from ISnapshotState are no-ops that return null.
 */
package com.ralvidex.nbr.controller.aws.replication.state;

import com.company.product.api.plugin.misc.GenericException;
import com.ralvidex.nbr.controller.aws.state.ExecutionState;
import com.ralvidex.nbr.controller.aws.state.ISnapshotState;
import com.ralvidex.nbr.controller.aws.state.StoredStateProtocol;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.NicState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Only ralvidexUuid is non-transient; the other fields reach storage solely through toStorage and
 * fromStorage.
 */
public class ReplicationState
        extends ExecutionState
        implements ISnapshotState {

    protected String ralvidexUuid;
    protected transient String config;
    protected transient String replicaImage;
    protected transient boolean deleteOldReplica;
    protected transient ArrayList<NicState> nics = new ArrayList<>();
    
    public String getRalvidexUuid() {
        // The UUID is created on first read when none was stored, and toStorage persists it from
        // then on.
        if (null == ralvidexUuid)
            ralvidexUuid = UUID.randomUUID().toString();
        return ralvidexUuid;
    }

    public ReplicationState setRalvidexUuid(String uuid) {
        this.ralvidexUuid = uuid;
        return this;
    }

    /**
     * No config hash is kept, so callers always get null and setConfigHash discards its input.
     */
    @Override
    public byte[] getConfigHash() {
        // Stub out
        return null;
    }

    @Override
    public void setConfigHash(byte[] hash) { }

    @Override
    public String getConfig() { return config; }

    @Override
    public void setConfig(String config) { this.config = config; }
    
    @Override
    public BackupProtocol.ConfigHint getBackupHint() { return null; }

    @Override
    public void setBackupHint(BackupProtocol.ConfigHint hint) {}

    public String getReplicaImage() { return replicaImage; }
    public ReplicationState setReplicaImage(String replicaInstance) {
        this.replicaImage = replicaInstance; return this;
    }
    public boolean deleteOldReplica() { return deleteOldReplica; }
    public ReplicationState setDeleteOldReplica(boolean delete) {
        this.deleteOldReplica = delete; return this;
    }

    @Override
    public List<NicState> getNicsState() {
        // Stub out
        return null;
    }
    @Override
    public void addNicState(NicState state) { }

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorageNoIntemediate() {
        // The no-intermediate form adds only the UUID and never writes the replication
        // sub-message.
        StoredStateProtocol.ExecutionState.Builder s = super.toStorageNoIntemediate();
        if (null != ralvidexUuid)
            s.setRalvidexUuid(ralvidexUuid);
        return s;
    }

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        StoredStateProtocol.ExecutionState.Builder s = super.toStorage();
        if (null != ralvidexUuid)
            s.setRalvidexUuid(ralvidexUuid);
        // Any of the four fields causes the sub-message to be set, but only replicaImage and
        // config are written into it. With only deleteOldReplica true, for example, an empty
        // sub-message is stored, and the flag reads back as false.
        if (null != this.replicaImage
        ||  null != config
        ||  false == nics.isEmpty()
        ||  deleteOldReplica) {
            com.ralvidex.nbr.controller.aws.state.StoredStateProtocol.ExecutionState.
                    ActiveReplicationState.Builder r =
                    StoredStateProtocol.ExecutionState.ActiveReplicationState.newBuilder();
            if (null != replicaImage)
                r.setReplicaImage(replicaImage);
            if (null != config)
                r.setInstanceConfig(config);
            s.setReplication(r);
        }
        return s;
    }

    public static ReplicationState fromStorage(ReplicationState state,
            StoredStateProtocol.ExecutionState s) throws GenericException {

        // Base fields are restored first, then the UUID only if present, so a missing UUID is
        // generated later on first read.
        ExecutionState.fromStorage(state, s);
        if (s.hasRalvidexUuid())
            state.setRalvidexUuid(s.getRalvidexUuid());

        if (s.hasReplication()) {
            com.ralvidex.nbr.controller.aws.state.StoredStateProtocol.ExecutionState.
                ActiveReplicationState r = s.getReplication();

            // A stored config blob is rejected with GenericException before any replica field is
            // read.
            if (r.hasInstanceConfigBlob())
                throw new GenericException("Old intermediate state");

            if (r.hasReplicaImage())
                state.setReplicaImage(r.getReplicaImage());
            if (r.hasInstanceConfig())
                state.setConfig(r.getInstanceConfig());
        }
        return state;
    }

    public static ReplicationState fromBytes(ReplicationState state, byte[] data) throws GenericException {
        // Without stored bytes the state is marked as a first run and returned with nothing else
        // restored.
        if (null == data) {
            // Even if we don't have state stored, always set 'first run'
            state.setFirstRun();
            return state;
        }
        // Parse and restore failures come back as a GenericException that wraps the cause.
        try {
            return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(data));
        }
        catch (Exception e) { throw new GenericException(e); }
    }
}
