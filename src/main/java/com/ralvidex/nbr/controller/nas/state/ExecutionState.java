/*
 * Saves and restores the NAS backup job's execution state as protobuf messages and byte arrays,
 * built on a generic execution state parameterized with FolderState. The stored form has two
 * layers. The persistent part holds the folder list, previous recovery point and previous block
 * size. The optional active part holds the step, flags, remote call index, recovery and rollback
 * points, current block size, snapshot time and current folders. toStorage builds the persistent
 * part and attaches the active part, while fromStorage and fromBytes fill an instance the caller
 * supplies rather than constructing one.
 */
package com.ralvidex.nbr.controller.nas.state;

import com.company.product.api.plugin.misc.GenericException;

import org.joda.time.DateTime;

public class ExecutionState extends com.ralvidex.nbr.controller.state.ExecutionState<FolderState> {

    @Override
    public FolderState newDisk() {
        return new FolderState();
    }


    /**
     * Writes only the persistent part: every folder in disks plus the previous recovery point and
     * block size. The active part and the reverse-connect flag are left unset. Null optional
     * values are skipped because generated protobuf setters throw NullPointerException on null.
     */
    public StoredStateProtocol.ExecutionState.Builder toStorageNoIntemediate() {
        StoredStateProtocol.ExecutionState.Builder state = StoredStateProtocol.ExecutionState.newBuilder();
        for (FolderState folderState:disks.values()) {
            state.addFolders(folderState.toStorageNoIntemediate());
        }
        if (previousRecoveryPoint != null) {
            state.setPreviousRecoveryPoint(previousRecoveryPoint);
        }

        if(previousBlockSize!=null) {
            state.setPreviousBlockSize(previousBlockSize);
        }

        return state;
    }

    /**
     * Builds the active part first, then attaches it to the persistent part from
     * toStorageNoIntemediate, so a full snapshot contains everything the persistent one does.
     */
    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        StoredStateProtocol.ExecutionState.ActiveState.Builder active = StoredStateProtocol.ExecutionState.ActiveState.newBuilder();
        active.setStep(step);
        active.setFirstRun(isFirstRun);
        active.setMappingCompleted(isMappingCompleted);
        active.setRemoteCallIndex(remoteCallIndex);
        if (null != recoveryPoint) {
            active.setRecoveryPoint(recoveryPoint);
        }
        if (null != rollbackPoint) {
            active.setRollbackPoint(rollbackPoint);
        }

        if(null!=currentBlockSize) {
            active.setCurrentBlockSize(currentBlockSize);
        }

        if(null!=createdSnapshotTime) {
            // Stored as epoch milliseconds, since the message holds a number; fromStorage rebuilds
            // it with new DateTime(millis).
            active.setCreatedSnapshotMillis(createdSnapshotTime.getMillis());
        }
        // Current folders come from disksCurrent, separate from the persistent disks map, and are
        // written with their active fields via FolderState.toStorage.
        for (FolderState folder : disksCurrent.values()) {
            active.addCurrentFolders(folder.toStorage());
        }

        return toStorageNoIntemediate().setReverseConnectMode(useReverseConnection).setActive(active);
    }

    /**
     * Fills the given instance and returns it. Fields absent from the message keep whatever value
     * the instance already had.
     */
    public static ExecutionState fromStorage(ExecutionState state, StoredStateProtocol.ExecutionState storage) {
        // Reverse connect is only ever switched on here; a stored false leaves the instance's
        // current setting unchanged.
        if (storage.hasReverseConnectMode()) {
            if (storage.getReverseConnectMode()) {
                state.setReverseConnect(true);
            }
        }
        for (int i = 0; i < storage.getFoldersCount(); ++i) {
            // Each stored folder gets its own new FolderState, so restored entries never share an
            // object.
            FolderState folder = new FolderState();
            FolderState.fromStorage(folder, storage.getFolders(i));
            state.addDiskState(folder);
        }
        if (storage.hasPreviousRecoveryPoint()) {
            state.setPreviousRecoveryPoint(storage.getPreviousRecoveryPoint());
        }

        if(storage.hasPreviousBlockSize()) {
            state.setPreviousBlockSize(storage.getPreviousBlockSize());
        }

        if (storage.hasActive()) {
            StoredStateProtocol.ExecutionState.ActiveState active = storage.getActive();
            state.setStep(active.getStep());
            // setFirstRun and setMappingCompleted take no argument, so a stored false simply skips
            // the call.
            if (active.getFirstRun()) {
                state.setFirstRun();
            }
            if (active.getMappingCompleted()) {
                state.setMappingCompleted();
            }
            if (active.hasRemoteCallIndex()) {
                state.setRemoteCallIndex(active.getRemoteCallIndex());
            }
            if (active.hasRecoveryPoint()) {
                state.setRecoveryPoint(active.getRecoveryPoint());
            }
            if (active.hasRollbackPoint()) {
                state.setRollbackPoint(active.getRollbackPoint());
            }

            if(active.hasCurrentBlockSize()) {
                state.setCurrentBlockSize(active.getCurrentBlockSize());
            }

            if(active.hasCreatedSnapshotMillis()) {
                state.setCreatedSnapshotTime(new DateTime(active.getCreatedSnapshotMillis()));
            }

            // Restores into the current set via addCurrentDisk, mirroring what toStorage wrote
            // from disksCurrent.
            for (int i = 0; i < active.getCurrentFoldersCount(); ++i) {
                FolderState folder = new FolderState();
                FolderState.fromStorage(folder, active.getCurrentFolders(i));
                state.addCurrentDisk(folder);
            }
        }

        return state;
    }

    public byte[] toBytesNoIntemediate() {
        return toStorageNoIntemediate().build().toByteArray();
    }

    @Override
    public byte[] toBytesNoIntermediate() {
        return toBytesNoIntemediate();
    }


    public byte[] toBytes() {
        return toStorage().build().toByteArray();
    }

    public static ExecutionState fromBytes(ExecutionState state, byte[] bytes) throws GenericException {
        // No stored bytes means no earlier run to resume, so the state is marked as a first run
        // and returned without parsing.
        if (null == bytes) {
            state.setFirstRun();
            return state;
        }
        try {
            return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }
}
