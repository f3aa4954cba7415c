/*
 * Converts one folder's backup state to and from its protobuf message. The persistent part holds
 * the uuid, source and target base, diff base action and base id. toStorage adds an active part
 * with the tag, resume point, current source and target, label and three flags. fromStorage
 * reverses both layers onto a FolderState the caller supplies.
 */
package com.ralvidex.nbr.controller.nas.state;

import com.ralvidex.nbr.controller.state.DiskState;

public class FolderState extends DiskState {

    public StoredStateProtocol.FolderState.Builder toStorageNoIntemediate() {
        StoredStateProtocol.FolderState.Builder storage = StoredStateProtocol.FolderState.newBuilder()
                .setUuid(uuid);
        if (null != sourceBase) {
            storage.setSourceBase(sourceBase);
        }
        if (null != targetBase) {
            storage.setTargetBase(targetBase);
        }

        // Maps each DiffBaseAction to the protobuf enum constant of the same name. baseAction must
        // not be null, since switching on a null enum throws NullPointerException.
        switch(baseAction) {
            case NONE:
                storage.setFolderBaseAction(StoredStateProtocol.FolderState.BaseAction.NONE);
                break;
            case USE:
                storage.setFolderBaseAction(StoredStateProtocol.FolderState.BaseAction.USE);
                break;
            case REBUILD:
                storage.setFolderBaseAction(StoredStateProtocol.FolderState.BaseAction.REBUILD);
                break;
            case DISCARD:
                storage.setFolderBaseAction(StoredStateProtocol.FolderState.BaseAction.DISCARD);
        }

        if(null!=baseId) {
            storage.setFolderBaseId(baseId);
        }

        return storage;

    }

    public StoredStateProtocol.FolderState.Builder toStorage() {
        StoredStateProtocol.FolderState.ActiveState.Builder active = StoredStateProtocol.FolderState.ActiveState.newBuilder()
                .setTag(tag);
        // nextSector is stored under lastGoodPoint, and zero counts as no progress and is left
        // unset. On reading, an absent value leaves nextSector untouched, so a stored 0 and a
        // missing one restore alike.
        if (0 != nextSector) {
            active.setLastGoodPoint(nextSector);

        }
        if (null != sourceCurrent) {
            active.setSourceCurrent(sourceCurrent);

        }
        if (null != targetCurrent) {
            active.setTargetCurrent(targetCurrent);
        }
        if(null != label) {
            active.setLabel(label);
        }

        // The three flags are written only when true. fromStorage sets them only when present, so
        // a false flag never reaches storage and the restored object keeps its own value.
        if(hasChanges) {
            active.setHasChanges(true);
        }

        if(shouldSkip) {
            active.setShouldSkip(true);
        }

        if(isProcessed) {
            active.setProcessed(true);
        }
        // Persistent fields are written first and the active block is attached on top of them.
        return toStorageNoIntemediate().setActive(active);


    }

    /**
     * Fills the given state in place and returns true on every path.
     */
    public static boolean fromStorage(FolderState state, StoredStateProtocol.FolderState storage) {
        // Base paths are copied without a presence check, so a folder saved with a null base comes
        // back holding the field's protobuf default rather than null.
        state.setUuid(storage.getUuid())
                .setSourceBase(storage.getSourceBase())
                .setTargetBase(storage.getTargetBase());

        // A message without a base action leaves state.baseAction as it was.
        if(storage.hasFolderBaseAction()) {
            switch(storage.getFolderBaseAction()) {
                case NONE:
                    state.baseAction = DiffBaseAction.NONE;
                    break;
                case USE:
                    state.baseAction = DiffBaseAction.USE;
                    break;
                case REBUILD:
                    state.baseAction = DiffBaseAction.REBUILD;
                    break;
                case DISCARD:
                    state.baseAction = DiffBaseAction.DISCARD;
                    break;
            }
        }

        if(storage.hasFolderBaseId()) {
            state.setBaseId(storage.getFolderBaseId());
        }

        if (storage.hasActive()) {
            StoredStateProtocol.FolderState.ActiveState active = storage.getActive();
            state.setTag(active.getTag());
            // Reads lastGoodPoint back into nextSector, the inverse of the zero-skipping write in
            // toStorage.
            if (active.hasLastGoodPoint()) {
                state.setNextSector(active.getLastGoodPoint());
            }
            if (active.hasSourceCurrent()) {
                state.setSourceCurrent(active.getSourceCurrent());
            }
            if (active.hasTargetCurrent()) {
                state.setTargetCurrent(active.getTargetCurrent());
            }
            if(active.hasLabel()) {
                state.setLabel(active.getLabel());
            }
            if(active.hasHasChanges()) {
                state.setHasChanges(active.getHasChanges());
            }
            if(active.hasShouldSkip()) {
                state.setShouldSkip(active.getShouldSkip());
            }
            if(active.hasProcessed()) {
                state.setProcessed(active.getProcessed());
            }
        }
        return true;
    }
}
