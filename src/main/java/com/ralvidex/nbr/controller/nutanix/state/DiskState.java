/*
 * Extends the shared disk state with per-disk identifiers for the source disk, the attached source
 * and target disks and the storage container, plus a CBT-reset flag, and converts it to and from
 * `StoredStateProtocol.DiskState` builders. `toStorageNoIntemediate` writes the persistent part:
 * uuid, bases, capacity, base action and base id. `toStorage` and `toTapeBackupStorage` add an
 * `ActiveState` sub-message on top of that part. Only the tape form also carries `sourceDiskUuid`
 * and `storageContainerUuid`, and `fromStorage` and `fromTapeBackupStorage` mirror the two writers
 * field for field. `cbtRequiresReset` is never written or read by any storage form and exists only
 * in memory and in `toString`.
 */
package com.ralvidex.nbr.controller.nutanix.state;

/**
 * Customization for {@link com.ralvidex.nbr.controller.state.DiskState}
 *
 */
public class DiskState extends com.ralvidex.nbr.controller.state.DiskState {

    /**
     * Written and read only by the tape backup form, so `toStorage` followed by `fromStorage`
     * leaves it unset.
     */
    private String sourceDiskUuid;
    /**
     * Held in memory only: no storage method writes or reads it, so a restored state always starts
     * with false.
     */
    private boolean cbtRequiresReset;
    private String sourceAttachDiskUuid;
    private String targetAttachDiskUuid;
    /**
     * Like `sourceDiskUuid`, it is stored only by `toTapeBackupStorage` and restored only by
     * `fromTapeBackupStorage`.
     */
    private String storageContainerUuid;

    public String getSourceDiskUuid() {
        return sourceDiskUuid;
    }

    /**
     * Each setter returns this subclass type, so a chain can keep calling the Nutanix-specific
     * setters after it.
     */
    public DiskState setSourceDiskUuid(String sourceDiskUuid) {
        this.sourceDiskUuid = sourceDiskUuid;
        return this;
    }

    public boolean isCbtRequiresReset() {
        return cbtRequiresReset;
    }

    /**
     * Only upgrades `NONE` to `REBUILD`. A disk already marked `USE`, `REBUILD` or `DISCARD` keeps
     * its action, so calling this on a `DISCARD` disk changes nothing.
     */
    public void rebuildBase() {
        if (baseAction == DiffBaseAction.NONE) {
            baseAction = DiffBaseAction.REBUILD;
        }
    }

    public DiskState setCbtRequiresReset(boolean cbtRequiresReset) {
        this.cbtRequiresReset = cbtRequiresReset;
        return this;
    }

    public String getSourceAttachDiskUuid() {
        return sourceAttachDiskUuid;
    }

    public DiskState setSourceAttachDiskUuid(String sourceAttachDiskUuid) {
        this.sourceAttachDiskUuid = sourceAttachDiskUuid;
        return this;
    }

    public String getTargetAttachDiskUuid() {
        return targetAttachDiskUuid;
    }

    public DiskState setTargetAttachDiskUuid(String targetAttachDiskUuid) {
        this.targetAttachDiskUuid = targetAttachDiskUuid;
        return this;
    }

    public String getStorageContainerUuid() {
        return storageContainerUuid;
    }

    public DiskState setStorageContainerUuid(String storageContainerUuid) {
        this.storageContainerUuid = storageContainerUuid;
        return this;
    }

    /**
     * Builds the part of the disk record that holds no `ActiveState`; both `toStorage` and
     * `toTapeBackupStorage` start from it. The string fields are written only when non-null
     * because generated protobuf setters throw on null.
     */
    public StoredStateProtocol.DiskState.Builder toStorageNoIntemediate() {
        StoredStateProtocol.DiskState.Builder storage = StoredStateProtocol.DiskState.newBuilder();
        storage.setUuid(uuid);
        if (null != sourceBase) {
            storage.setSourceBase(sourceBase);
        }
        if (null != targetBase) {
            storage.setTargetBase(targetBase);
        }
        storage.setCapacity(capacity);
        // Maps each `DiffBaseAction` constant to the stored enum one to one. A null `baseAction`
        // would make this switch throw `NullPointerException`.
        switch (baseAction) {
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
        if (null != baseId) {
            storage.setDiskBaseId(baseId);
        }
        return storage;
    }

    /**
     * Adds the running progress of the disk as an `ActiveState`. False flags, a zero `nextSector`
     * and null strings are left out, so the message carries only non-default values.
     */
    public StoredStateProtocol.DiskState.Builder toStorage() {

        StoredStateProtocol.DiskState.ActiveState.Builder active = StoredStateProtocol.DiskState.ActiveState.newBuilder();
        active.setTag(tag);
        // Zero is skipped here, and on read `getNextSector` yields the default 0 when the field is
        // absent, so a disk at sector 0 round-trips to 0.
        if (0 != nextSector) {
            active.setNextSector(nextSector);
        }
        if (null != sourceCurrent) {
            active.setSourceCurrent(sourceCurrent);
        }
        if (null != targetCurrent) {
            active.setTargetCurrent(targetCurrent);
        }
        if (hasChanges) {
            active.setHasChanges(true);
        }
        if (shouldSkip) {
            active.setShouldSkip(true);
        }
        if (isProcessed) {
            active.setProcessed(true);
        }
        if (null != sourceAttachDiskUuid) {
            active.setSourceAttachDiskUuid(sourceAttachDiskUuid);
        }
        if (null != targetAttachDiskUuid) {
            active.setTargetAttachDiskUuid(targetAttachDiskUuid);
        }
        if (null != label) {
            active.setLabel(label);
        }

        return toStorageNoIntemediate().setActive(active);
    }

    /**
     * Fills the given object in place rather than creating one, and always returns true. The uuid,
     * bases and capacity are copied without presence checks, so a base that was null when written
     * comes back as the getter's default value, not null.
     */
    public static boolean fromStorage(DiskState state, StoredStateProtocol.DiskState storage) {
        state
                .setUuid(storage.getUuid())
                .setSourceBase(storage.getSourceBase())
                .setTargetBase(storage.getTargetBase())
                .setCapacity(storage.getCapacity());

        // When the stored record has no base action, the state keeps whatever `baseAction` it
        // already held.
        if (storage.hasDiskBaseAction()) {
            switch (storage.getDiskBaseAction()) {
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
        if (storage.hasDiskBaseId()) {
            state.setBaseId(storage.getDiskBaseId());
        }

        // The active fields are restored only when present, and each optional field that is absent
        // leaves the current value of the object untouched. The tape-only identifiers are ignored
        // here even if the message contains them.
        if (storage.hasActive()) {
            StoredStateProtocol.DiskState.ActiveState active = storage.getActive();
            state.setTag(active.getTag());
            // Read unconditionally: an absent field yields 0, which matches the writer skipping
            // zero.
            state.setNextSector(active.getNextSector());
            if (active.hasSourceCurrent()) {
                state.setSourceCurrent(active.getSourceCurrent());
            }
            if (active.hasTargetCurrent()) {
                state.setTargetCurrent(active.getTargetCurrent());
            }

            if (active.hasHasChanges()) {
                state.setHasChanges(active.getHasChanges());
            }
            if (active.hasShouldSkip()) {
                state.setShouldSkip(active.getShouldSkip());
            }
            if (active.hasProcessed()) {
                state.setProcessed(active.getProcessed());
            }
            if (active.hasSourceAttachDiskUuid()) {
                state.setSourceAttachDiskUuid(active.getSourceAttachDiskUuid());
            }
            if (active.hasTargetAttachDiskUuid()) {
                state.setTargetAttachDiskUuid(active.getTargetAttachDiskUuid());
            }
            if (active.hasLabel()) {
                state.setLabel(active.getLabel());
            }
        }

        return true;
    }

    /**
     * Same output as `toStorage`, plus `sourceDiskUuid` and `storageContainerUuid` inside
     * `ActiveState`. Pair it with `fromTapeBackupStorage`, since `fromStorage` drops those two
     * fields.
     */
    public StoredStateProtocol.DiskState.Builder toTapeBackupStorage() {

        StoredStateProtocol.DiskState.ActiveState.Builder active = StoredStateProtocol.DiskState.ActiveState.newBuilder();
        active.setTag(tag);
        if (0 != nextSector) {
            active.setNextSector(nextSector);
        }
        if (null != sourceCurrent) {
            active.setSourceCurrent(sourceCurrent);
        }
        if (null != targetCurrent) {
            active.setTargetCurrent(targetCurrent);
        }
        if (hasChanges) {
            active.setHasChanges(true);
        }
        if (shouldSkip) {
            active.setShouldSkip(true);
        }
        if (isProcessed) {
            active.setProcessed(true);
        }
        if (null != sourceAttachDiskUuid) {
            active.setSourceAttachDiskUuid(sourceAttachDiskUuid);
        }
        if (null != targetAttachDiskUuid) {
            active.setTargetAttachDiskUuid(targetAttachDiskUuid);
        }
        if (null != sourceDiskUuid) {
            active.setSourceDiskUuid(sourceDiskUuid);
        }
        if (null != storageContainerUuid) {
            active.setStorageContainerUuid(storageContainerUuid);
        }
        if (null != label) {
            active.setLabel(label);
        }

        return toStorageNoIntemediate().setActive(active);
    }

    /**
     * Mirror of `fromTapeBackupStorage`'s writer. It is identical to `fromStorage` except that it
     * also restores `sourceDiskUuid` and `storageContainerUuid`, and it always returns true.
     */
    public static boolean fromTapeBackupStorage(DiskState state, StoredStateProtocol.DiskState storage) {
        state
                .setUuid(storage.getUuid())
                .setSourceBase(storage.getSourceBase())
                .setTargetBase(storage.getTargetBase())
                .setCapacity(storage.getCapacity());

        if (storage.hasDiskBaseAction()) {
            switch (storage.getDiskBaseAction()) {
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
        if (storage.hasDiskBaseId()) {
            state.setBaseId(storage.getDiskBaseId());
        }

        if (storage.hasActive()) {
            StoredStateProtocol.DiskState.ActiveState active = storage.getActive();
            state.setTag(active.getTag());
            state.setNextSector(active.getNextSector());
            if (active.hasSourceCurrent()) {
                state.setSourceCurrent(active.getSourceCurrent());
            }
            if (active.hasTargetCurrent()) {
                state.setTargetCurrent(active.getTargetCurrent());
            }

            if (active.hasHasChanges()) {
                state.setHasChanges(active.getHasChanges());
            }
            if (active.hasShouldSkip()) {
                state.setShouldSkip(active.getShouldSkip());
            }
            if (active.hasProcessed()) {
                state.setProcessed(active.getProcessed());
            }
            if (active.hasSourceAttachDiskUuid()) {
                state.setSourceAttachDiskUuid(active.getSourceAttachDiskUuid());
            }
            if (active.hasTargetAttachDiskUuid()) {
                state.setTargetAttachDiskUuid(active.getTargetAttachDiskUuid());
            }
            if (active.hasSourceDiskUuid()) {
                state.setSourceDiskUuid(active.getSourceDiskUuid());
            }
            if (active.hasStorageContainerUuid()) {
                state.setStorageContainerUuid(active.getStorageContainerUuid());
            }
            if (active.hasLabel()) {
                state.setLabel(active.getLabel());
            }
        }

        return true;
    }

    /**
     * Prints the subclass fields first, including `cbtRequiresReset`, then appends the base class
     * `toString`.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DiskState{");
        sb.append("sourceDiskUuid='").append(sourceDiskUuid).append('\'');
        sb.append(", cbtRequiresReset=").append(cbtRequiresReset);
        sb.append(", sourceAttachDiskUuid='").append(sourceAttachDiskUuid).append('\'');
        sb.append(", targetAttachDiskUuid='").append(targetAttachDiskUuid).append('\'');
        sb.append(", storageContainerUuid='").append(storageContainerUuid).append('\'');
        sb.append("} ").append(super.toString());
        return sb.toString();
    }

}
