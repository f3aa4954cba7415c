/*
 * Holds per-disk state for the VM controller: the shared disk fields plus a device name, raw and
 * missing-base-bitmap flags, a prepared-incremental flag and a scratch directory. It converts that
 * state to and from a generated StoredStateProtocol.DiskState message in two layers.
 * toStorageNoIntermediate writes identity, base and capacity data. toStorage adds an ActiveState
 * sub-message with progress fields. fromStorage reads both layers back, and reads the active layer
 * only when the message carries one. The raw and missingBaseBitmap flags are written by neither
 * storage method, so they exist only in memory.
 */
package com.ralvidex.nbr.controller.vme.state;

public class DiskState extends com.ralvidex.nbr.controller.state.DiskState {
    private String deviceName;
    private boolean raw;
    private boolean missingBaseBitmap;
    private boolean preparedIncremental;
    private String scratchDir;

    /**
     * Marks the diff base for rebuilding; toStorageNoIntermediate later writes this as
     * BaseAction.REBUILD.
     */
    public void rebuildBase() {
        baseAction = DiffBaseAction.REBUILD;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public DiskState setDeviceName(String deviceName){
        this.deviceName = deviceName;
        return this;
    }

    public boolean isRaw() {
        return raw;
    }

    public DiskState setRaw(boolean raw) {
        this.raw = raw;
        return this;
    }

    public boolean isMissingBaseBitmap() {
        return missingBaseBitmap;
    }

    public DiskState setMissingBaseBitmap(boolean missingBaseBitmap) {
        this.missingBaseBitmap = missingBaseBitmap;
        return this;
    }

    public boolean isPreparedIncremental() {
        return preparedIncremental;
    }

    /**
     * The parameter named onTheFlyBitmap is what becomes preparedIncremental.
     */
    public DiskState setPreparedIncremental(boolean onTheFlyBitmap) {
        this.preparedIncremental = onTheFlyBitmap;
        return this;
    }

    public String getScratchDir() {
        return scratchDir;
    }

    public DiskState setScratchDir(String scratchDir) {
        this.scratchDir = scratchDir;
        return this;
    }

    /**
     * Builds the message without the active layer. Nullable strings are set only when non-null,
     * because generated message setters throw NullPointerException on null.
     */
    public StoredStateProtocol.DiskState.Builder toStorageNoIntermediate() {

        StoredStateProtocol.DiskState.Builder storage = StoredStateProtocol.DiskState.newBuilder()
                .setUuid(uuid);

        if(null != sourceBase) {
            storage.setSourceBase(this.sourceBase);
        }

        if(null != targetBase) {
            storage.setTargetBase(this.targetBase);
        }

        storage.setCapacity(capacity);
        // Maps each of the four handled enum values onto the stored enum one to one; any other
        // value leaves the field unset.
        switch (this.baseAction) {
            case NONE:
                storage.setDiskBaseAction(StoredStateProtocol.DiskState.BaseAction.NONE);
                break;
            case USE:
                storage.setDiskBaseAction(StoredStateProtocol.DiskState.BaseAction.USE);
                break;
            case REBUILD:
                storage.setDiskBaseAction(StoredStateProtocol.DiskState.BaseAction.REBUILD);
                break;
            case DISCARD:
                storage.setDiskBaseAction(StoredStateProtocol.DiskState.BaseAction.DISCARD);
                break;
        }

        if(null != baseId) {
            storage.setDiskBaseId(baseId);
        }

        // The device name is written here and again in the active layer, so it survives even in
        // the form without the active layer.
        if (null != deviceName) {
            storage.setDeviceName(deviceName);
        }

        return storage;
    }

    /**
     * Zero, false and null values are left out of the active message, so on reading, the
     * has-checks treat them as absent and the target keeps its defaults.
     */
    public StoredStateProtocol.DiskState.Builder toStorage() {

        StoredStateProtocol.DiskState.ActiveState.Builder active = StoredStateProtocol.DiskState.ActiveState.newBuilder()
                .setTag(this.tag);

        // A next sector of 0 is skipped; reading back yields the message default of 0, so the
        // value round-trips unchanged.
        if(0 != nextSector) {
            active.setNextSector(nextSector);
        }

        if(null != sourceCurrent) {
            active.setSourceCurrent(this.sourceCurrent);
        }

        if(null != targetCurrent) {
            active.setTargetCurrent(this.targetCurrent);
        }

        if(null != label) {
            active.setLabel(label);
        }

        if(hasChanges) {
            active.setHasChanges(true);
        }

        if(shouldSkip) {
            active.setShouldSkip(true);
        }

        if(isProcessed) {
            active.setProcessed(true);
        }

        if (null != deviceName) {
            active.setDeviceName(deviceName);
        }

        if (preparedIncremental) {
            active.setPreparedIncremental(true);
        }

        if (null != scratchDir) {
            active.setScratchDir(scratchDir);
        }

        // The active layer is attached to a freshly built base message, so toStorage is a superset
        // of toStorageNoIntermediate.
        return toStorageNoIntermediate().setActive(active);
    }

    /**
     * Fills the given state in place and always returns true. The source base, target base and
     * capacity are read without has-checks, so absent values arrive as message defaults rather
     * than null.
     */
    public static boolean fromStorage(DiskState state, StoredStateProtocol.DiskState storage) {
        state.setUuid(storage.getUuid())
                .setSourceBase(storage.getSourceBase())
                .setTargetBase(storage.getTargetBase())
                .setCapacity(storage.getCapacity());

        // When no base action is stored, the state keeps whatever base action it already had.
        if(storage.hasDiskBaseAction()) {
             switch (storage.getDiskBaseAction()){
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
        if(storage.hasDiskBaseId()) {
            state.setBaseId(storage.getDiskBaseId());
        }
        if(storage.hasDeviceName()) {
            state.setDeviceName(storage.getDeviceName());
        }

        // The active layer is optional; without it, tag, sector and progress flags stay as they
        // were on the passed state.
        if(storage.hasActive()) {
            StoredStateProtocol.DiskState.ActiveState active = storage.getActive();
            state.setTag(active.getTag());
            // Tag and next sector are read without has-checks, so if they were never written they
            // come back as 0.
            state.setNextSector(active.getNextSector());

            if(active.hasSourceCurrent()) {
                state.setSourceCurrent(active.getSourceCurrent());
            }
            if(active.hasTargetCurrent()) {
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
            // An active-layer device name overrides the top-level one read above.
            if(active.hasDeviceName()) {
                state.setDeviceName(active.getDeviceName());
            }
            if(active.hasPreparedIncremental()) {
                state.setPreparedIncremental(active.getPreparedIncremental());
            }
            if(active.hasScratchDir()) {
                state.setScratchDir(active.getScratchDir());
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "DiskState{" +
                "uuid='" + uuid + '\'' +
                ", capacity=" + capacity +
                ", targetCurrent='" + targetCurrent + '\'' +
                ", label='" + label + '\'' +
                ", tag=" + tag +
                ", nextSector=" + nextSector +
                ", hasChanges=" + hasChanges +
                ", shouldSkip=" + shouldSkip +
                ", isProcessed=" + isProcessed +
                ", baseAction=" + baseAction +
                ", baseId='" + baseId + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", preparedIncremental=" + preparedIncremental +
                ", scratchDir='" + scratchDir + '\'' +
                '}';
    }
}
