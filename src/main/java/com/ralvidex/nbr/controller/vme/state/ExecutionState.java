package com.ralvidex.nbr.controller.vme.state;

import java.util.LinkedHashSet;
import java.util.Set;

import org.joda.time.DateTime;

public class ExecutionState extends com.ralvidex.nbr.controller.state.ExecutionState<DiskState> {
    /**
     * Lets the generic base class create disks of this package's DiskState type.
     */
    @Override
    public DiskState newDisk() {
        return new DiskState();
    }

    protected transient String checkpointName;
    protected String parentCheckpointName;
    /**
     * A LinkedHashSet keeps insertion order and collapses duplicate names; the final reference is
     * shared with callers of getPendingPruneCheckpoints.
     */
    protected final Set<String> pendingPruneCheckpoints = new LinkedHashSet<>();
    protected transient boolean vmStatePoweredOn = false;
    /**
     * URI of the server-side backup session. Persisted across steps.
     */
    protected String backupSessionUri;

    /**
     * Name of the checkpoint the {@link #backupSessionUri} session is anchored to.
     */
    protected String backupSessionCheckpoint;

    /**
     * Parent checkpoint prepared on the source VM.
     */
    protected String preparedParentCheckpoint;

    public String getCheckpointName() {
        return checkpointName;
    }

    public void setCheckpointName(String checkpointName) {
        this.checkpointName = checkpointName;
    }

    public String getParentCheckpointName() {
        return parentCheckpointName;
    }

    public void setParentCheckpointName(String parentCheckpointName) {
        this.parentCheckpointName = parentCheckpointName;
    }

    public boolean isVmStatePoweredOn() {
        return vmStatePoweredOn;
    }

    public void setVmStatePoweredOn(boolean vmStatePoweredOn) {
        this.vmStatePoweredOn = vmStatePoweredOn;
    }

    public String getBackupSessionUri() {
        return backupSessionUri;
    }

    public void setBackupSessionUri(String backupSessionUri) {
        this.backupSessionUri = backupSessionUri;
    }

    public String getBackupSessionCheckpoint() {
        return backupSessionCheckpoint;
    }

    public void setBackupSessionCheckpoint(String backupSessionCheckpoint) {
        this.backupSessionCheckpoint = backupSessionCheckpoint;
    }

    /**
     * True when a backup session is held and it is anchored to the current checkpoint.
     */
    public boolean holdsOwnBackupSession() {
        // Example: a URI is set, checkpointName is "cp2" and backupSessionCheckpoint is "cp2",
        // which gives true. Once checkpointName moves to "cp3", the result becomes false while the
        // URI is still held.
        return null != backupSessionUri && null != checkpointName && checkpointName.equals(backupSessionCheckpoint);
    }

    public String getPreparedParentCheckpoint() {
        return preparedParentCheckpoint;
    }

    public void setPreparedParentCheckpoint(String preparedParentCheckpoint) {
        this.preparedParentCheckpoint = preparedParentCheckpoint;
    }

    /**
     * Returns the live set, so changes by callers alter the state that gets serialized.
     */
    public Set<String> getPendingPruneCheckpoints() {
        return pendingPruneCheckpoints;
    }

    public void addPendingPruneCheckpoint(String checkpointName) {
        pendingPruneCheckpoints.add(checkpointName);
    }

    public void removePendingPruneCheckpoint(String checkpointName) {
        pendingPruneCheckpoints.remove(checkpointName);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    /// Serialization
    ////////////////////////////////////////////////////////////////////////////////////////////

    public StoredStateProtocol.ExecutionState.Builder toStorageNoIntermediate() {
        StoredStateProtocol.ExecutionState.Builder state = StoredStateProtocol.ExecutionState.newBuilder();

        // False and null values are omitted, so on reading, the has-checks see them as absent.
        if(allowRetainCompression) {
            state.setAllowRetainCompression(true);
        }

        // Only the lasting part of each stored disk is written here; current disks are added in
        // toStorage.
        for(DiskState disk: disks.values()) {
            state.addDisks(disk.toStorageNoIntermediate());
        }

        if(previousRecoveryPoint != null) {
            state.setPreviousRecoveryPoint(previousRecoveryPoint);
        }
        if(previousBlockSize != null) {
            state.setPreviousBlockSize(previousBlockSize);
        }
        if(parentCheckpointName != null) {
            state.setParentCheckpointName(parentCheckpointName);
        }
        if(vmStatePoweredOn) {
            state.setVmStateIsPoweredOn(true);
        }
        // Names are written in set insertion order; an empty set writes no entries.
        state.addAllPendingPruneCheckpointNames(pendingPruneCheckpoints);

        if(null != backupSessionUri) {
            state.setBackupSessionUri(backupSessionUri);
        }
        if(null != backupSessionCheckpoint) {
            state.setBackupSessionCheckpoint(backupSessionCheckpoint);
        }
        if(null != preparedParentCheckpoint) {
            state.setPreparedParentCheckpoint(preparedParentCheckpoint);
        }

        return state;
    }

    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        StoredStateProtocol.ExecutionState.ActiveState.Builder active = StoredStateProtocol.ExecutionState.ActiveState.newBuilder();

        // Step, first-run, mapping-completed and remote call index are written unconditionally,
        // even at their defaults.
        active.setStep(step);
        active.setFirstRun(isFirstRun);
        active.setMappingCompleted(isMappingCompleted);
        active.setRemoteCallIndex(remoteCallIndex);

        if(null != recoveryPoint){
            active.setRecoveryPoint(recoveryPoint);
        }
        if(null != rollbackPoint){
            active.setRollbackPoint(rollbackPoint);
        }
        if(null != currentBlockSize){
            active.setCurrentBlockSize(currentBlockSize);
        }
        // The snapshot time is stored as epoch milliseconds and rebuilt as a DateTime when read.
        if(null != createdSnapshotTime) {
            active.setCreatedSnapshotMillis(createdSnapshotTime.getMillis());
        }
        if(null != checkpointName) {
            active.setCheckpointName(checkpointName);
        }

        // Current disks carry their full form, including the active layer, unlike the lasting
        // disks list.
        for(DiskState disk: disksCurrent.values()) {
            active.addCurrentDisks(disk.toStorage());
        }

        // Reverse connect mode is set only on this full form, so toBytesNoIntermediate never
        // records it.
        return toStorageNoIntermediate()
                .setReverseConnectMode(useReverseConnection)
                .setActive(active);
    }

    /**
     * Mutates and returns the passed state. Boolean flags are only ever switched on, so a flag
     * already true on the passed state stays true even when storage holds false.
     */
    public static ExecutionState fromStorage(ExecutionState state, StoredStateProtocol.ExecutionState storage) {
        if(storage.hasReverseConnectMode() && storage.getReverseConnectMode()) {
            state.setReverseConnect(true);
        }
        if(storage.hasAllowRetainCompression() && storage.getAllowRetainCompression()) {
            state.setAllowRetainCompression(true);
        }

        // Each stored disk becomes a new DiskState filled by DiskState.fromStorage before it is
        // registered.
        for(int i = 0; i < storage.getDisksCount(); i++) {
            DiskState disk = new DiskState();
            DiskState.fromStorage(disk, storage.getDisks(i));
            state.addDiskState(disk);
        }

        if(storage.hasPreviousRecoveryPoint()) {
            state.setPreviousRecoveryPoint(storage.getPreviousRecoveryPoint());
        }
        if(storage.hasPreviousBlockSize()) {
            state.setPreviousBlockSize(storage.getPreviousBlockSize());
        }
        if(storage.hasParentCheckpointName()) {
            state.setParentCheckpointName(storage.getParentCheckpointName());
        }
        if(storage.hasVmStateIsPoweredOn()) {
            state.setVmStatePoweredOn(storage.getVmStateIsPoweredOn());
        }

        // Adds to the existing set: earlier entries remain, and duplicates collapse.
        state.pendingPruneCheckpoints.addAll(storage.getPendingPruneCheckpointNamesList());

        if(storage.hasBackupSessionUri()) {
            state.setBackupSessionUri(storage.getBackupSessionUri());
        }
        if(storage.hasBackupSessionCheckpoint()) {
            state.setBackupSessionCheckpoint(storage.getBackupSessionCheckpoint());
        }
        if(storage.hasPreparedParentCheckpoint()) {
            state.setPreparedParentCheckpoint(storage.getPreparedParentCheckpoint());
        }

        if(storage.hasActive()) {
            StoredStateProtocol.ExecutionState.ActiveState active = storage.getActive();

            // Step is read without a has-check, so an absent value yields the message default of
            // 0.
            state.setStep(active.getStep());
            if(active.getFirstRun()) {
                state.setFirstRun();
            }
            if(active.getMappingCompleted()) {
                state.setMappingCompleted();
            }
            if(active.hasRemoteCallIndex()) {
                state.setRemoteCallIndex(active.getRemoteCallIndex());
            }
            if(active.hasRecoveryPoint()){
                state.setRecoveryPoint(active.getRecoveryPoint());
            }
            if(active.hasRollbackPoint()){
                state.setRollbackPoint(active.getRollbackPoint());
            }
            if(active.hasCurrentBlockSize()) {
                state.setCurrentBlockSize(active.getCurrentBlockSize());
            }
            if(active.hasCreatedSnapshotMillis()) {
                state.setCreatedSnapshotTime(new DateTime(active.getCreatedSnapshotMillis()));
            }
            if(active.hasCheckpointName()) {
                state.setCheckpointName(active.getCheckpointName());
            }

            // If there was no top-level session URI, the active-layer URI is used instead. It is
            // anchored to the active checkpoint name, so holdsOwnBackupSession becomes true when
            // that name is also the current checkpoint.
            if(active.hasBackupSessionUri() && null == state.getBackupSessionUri()) {
                state.setBackupSessionUri(active.getBackupSessionUri());
                state.setBackupSessionCheckpoint(active.getCheckpointName());
            }
            // The active-layer prepared parent is used only when the top-level field was absent.
            if(active.hasPreparedParentCheckpoint() && null == state.getPreparedParentCheckpoint()) {
                state.setPreparedParentCheckpoint(active.getPreparedParentCheckpoint());
            }

            for(int i = 0; i < active.getCurrentDisksCount(); i++) {
                DiskState disk = new DiskState();
                DiskState.fromStorage(disk, active.getCurrentDisks(i));
                state.addCurrentDisk(disk);
            }
        }

        return state;
    }


    /**
     * Produces bytes without the active layer, the current disks or the reverse connect flag.
     */
    public byte[] toBytesNoIntermediate() {
        return toStorageNoIntermediate().build().toByteArray();
    }

    public byte[] toBytes() {
        return toStorage().build().toByteArray();
    }
}
