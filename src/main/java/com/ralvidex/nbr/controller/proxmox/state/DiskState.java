/*
 * Holds one disk's replication state for the Proxmox controller and converts it to and from
 * StoredStateProtocol.DiskState messages. The fields fall into two groups. Identity and base data
 * are written by toStorageNoIntermediate. Run-time progress goes into a nested ActiveState written
 * by toStorage, which builds on the first method. fromStorage reverses both, copying only fields
 * the message reports as present, so absent ones keep whatever value the target object already
 * holds. The overlay file path also yields its containing folder for callers that need a
 * directory.
 */
package com.ralvidex.nbr.controller.proxmox.state;

import com.ralvidex.nbr.controller.proxmox.utils.StringUtils;

public class DiskState extends com.ralvidex.nbr.controller.state.DiskState {
    /**
     * Marks the base to be rebuilt; the choice survives a save because toStorageNoIntermediate
     * maps baseAction onto the stored BaseAction enum.
     */
    public void rebuildBase() {
        baseAction = DiffBaseAction.REBUILD;
    }

    /**
     * sourceMount and targetMount are persisted only inside the active section written by
     * toStorage, so a save without intermediate progress drops both.
     */
    private String sourceMount;
    public String getSourceMount () { return sourceMount; }
    public void setSourceMount(String sourceMount) { this.sourceMount = sourceMount; }

    private String targetMount;
    public String getTargetMount () { return targetMount; }
    public void setTargetMount(String targetMount) { this.targetMount = targetMount; }

    /**
     * Stored in the base section, so unlike the mount points it survives both save forms.
     */
    private String sourceDiskUuid;
    public String getSourceDiskUuid() { return sourceDiskUuid; }

    /**
     *
     * @param diskUuid UUID of the Proxmox disk
     */
    public DiskState setSourceDiskUuid(String diskUuid) {
        sourceDiskUuid = diskUuid;
        return this;
    }

    /**
     * The previous bitmap name lives in the base section while dirtyBitmapName lives only in the
     * active section, so after a save without intermediate progress only the previous name comes
     * back.
     */
    private String previousDirtyBitmapName;
    public String getPreviousDirtyBitmapName() { return previousDirtyBitmapName; }
    public DiskState setPreviousDirtyBitmapName(String previousDirtyBitmapName ) {
        this.previousDirtyBitmapName = previousDirtyBitmapName;
        return this;
    }

    private String dirtyBitmapName;
    public String getDirtyBitmapName () { return dirtyBitmapName; }
    public DiskState setDirtyBitmapName(String dirtyBitmapName) {
        this.dirtyBitmapName = dirtyBitmapName;
        return this;
    }
    /**
     * Full path of the overlay file; getOverlayFolderPath and
     * ExecutionState.detectOverlayFolderPath derive a directory from it by cutting at the last
     * slash.
     */
    private String overlayFilePath;
    public String getOverlayFilePath () { return overlayFilePath; }
    public DiskState setOverlayFilePath(String overlayFilePath) {
        this.overlayFilePath = overlayFilePath;
        return this;
    }

    private String driveLabel;
    public String getDriveLabel () { return driveLabel; }
    public DiskState setDriveLabel(String driveLabel) {
        this.driveLabel = driveLabel;
        return this;
    }

    /**
     * This flag, shouldMountNbdOnTarget and supportCbt are written only when true and only in the
     * active section; on load an absent flag leaves the field untouched, which on a new DiskState
     * is false.
     */
    private boolean shouldMountNbd;
    public boolean shouldMountNbd () { return shouldMountNbd; }
    public DiskState setShouldMountNbd(boolean shouldMountNbd) {
        this.shouldMountNbd = shouldMountNbd;
        return this;
    }

    private boolean shouldMountNbdOnTarget;
    public boolean shouldMountNbdOnTarget () { return shouldMountNbdOnTarget; }
    public DiskState setShouldMountNbdOnTarget(boolean shouldMountNbdOnTarget) {
        this.shouldMountNbdOnTarget = shouldMountNbdOnTarget;
        return this;
    }

    private boolean supportCbt;
    public boolean isSupportCbt () { return supportCbt; }
    public DiskState setSupportCbt(boolean supportCbt) {
        this.supportCbt = supportCbt;
        return this;
    }

    // Export state without intermediate progress
    public StoredStateProtocol.DiskState.Builder toStorageNoIntermediate() {
        // Uuid and capacity are always written; every other field is copied only when non-null, so
        // the stored field stays unset and fromStorage's has-checks skip it.
        StoredStateProtocol.DiskState.Builder storage = StoredStateProtocol.DiskState.newBuilder().
            setUuid(uuid)
        ;
        if (null != sourceBase) {
            storage.setSourceBase(sourceBase);
        }
        if (null != targetBase) {
            storage.setTargetBase(targetBase);
        }
        if (null != sourceDiskUuid) {
            storage.setSourceDiskUuid(sourceDiskUuid);
        }
        storage.setCapacity(capacity);
        // One-to-one mapping from DiffBaseAction to the stored BaseAction enum; fromStorage
        // applies the inverse mapping, so both switches must change together when a value is
        // added.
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
        if (null != previousDirtyBitmapName) {
            storage.setPreviousDirtyBitmapName(previousDirtyBitmapName);
        }
        if (null != driveLabel) {
            storage.setDriveLabel(driveLabel);
        }
        // The label is written here and again in the active section by toStorage; on load the
        // active copy is applied later and wins.
        if (null != label) {
            storage.setLabel(label);
        }
        return storage;
    }

    public StoredStateProtocol.DiskState.Builder toStorage() {
        StoredStateProtocol.DiskState.ActiveState.Builder active = StoredStateProtocol.DiskState.ActiveState.newBuilder()
            .setTag(tag);
        // A zero nextSector is left unset; fromStorage reads getNextSector without a has-check, so
        // an unset value comes back as the message's default for that field.
        if (0 != nextSector) {
            active.setNextSector(nextSector);
        }
        if (null != sourceCurrent) {
            active.setSourceCurrent(sourceCurrent);
        }
        if (null != targetCurrent) {
            active.setTargetCurrent(targetCurrent);
        }
        if (null != sourceMount) {
            active.setSourceMount(sourceMount);
        }
        if (null != targetMount) {
            active.setTargetMount(targetMount);
        }
        if (null != label) {
            active.setLabel(label);
        }
        // Flags are stored only when true, so a false is never written; loading into an object
        // whose flag is already true leaves it true.
        if (hasChanges) {
            active.setHasChanges(true);
        }
        if (shouldSkip) {
            active.setShouldSkip(true);
        }
        if (isProcessed) {
            active.setProcessed(true);
        }
        if (shouldMountNbd) {
            active.setShouldMountNbd(true);
        }
        if (supportCbt) {
            active.setSupportCbt(true);
        }
        if (shouldMountNbdOnTarget) {
            active.setShouldMountNbdOnTarget(true);
        }
        if (null != dirtyBitmapName) {
            active.setDirtyBitmapName(dirtyBitmapName);
        }
        if (null != overlayFilePath) {
            active.setOverlayFilePath(overlayFilePath);
        }
        // Base fields come from toStorageNoIntermediate and the active section is attached on top,
        // so the full form is a superset of the reduced one.
        return toStorageNoIntermediate().setActive(active);
    }

    /**
     * Fills the given state in place and always returns true; it never clears fields, and
     * ExecutionState.fromStorage passes a new DiskState each time.
     */
    public static boolean fromStorage(DiskState state, StoredStateProtocol.DiskState storage) {
        state.setUuid(storage.getUuid()).
            setCapacity(storage.getCapacity())
        ;
        if (storage.hasSourceBase()) {
            state.setSourceBase(storage.getSourceBase());
        }
        if (storage.hasTargetBase()) {
            state.setTargetBase(storage.getTargetBase());
        }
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
        if (storage.hasLabel()) {
            state.setLabel(storage.getLabel());
        }
        if (storage.hasSourceDiskUuid()) {
            state.setSourceDiskUuid(storage.getSourceDiskUuid());
        }
        if (storage.hasPreviousDirtyBitmapName()) {
            state.setPreviousDirtyBitmapName(storage.getPreviousDirtyBitmapName());
        }
        if (storage.hasDriveLabel()) {
            state.setDriveLabel(storage.getDriveLabel());
        }
        // Only toStorage output carries an active section; a message from toStorageNoIntermediate
        // restores identity and base data and leaves progress fields as they were.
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
            if (active.hasSourceMount()) {
                state.setSourceMount(active.getSourceMount());
            }
            if (active.hasTargetMount()) {
                state.setTargetMount(active.getTargetMount());
            }
            // Applied after the base label, so a label in the active section overrides it.
            if (active.hasLabel()) {
                state.setLabel(active.getLabel());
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
            if (active.hasShouldMountNbd()) {
                state.setShouldMountNbd(active.getShouldMountNbd());
            }
            if (active.hasSupportCbt()) {
                state.setSupportCbt(active.getSupportCbt());
            }
            if (active.hasShouldMountNbdOnTarget()) {
                state.setShouldMountNbdOnTarget(active.getShouldMountNbdOnTarget());
            }
            if (active.hasDirtyBitmapName()) {
                state.setDirtyBitmapName(active.getDirtyBitmapName());
            }
            if (active.hasOverlayFilePath()) {
                state.setOverlayFilePath(active.getOverlayFilePath());
            }
        }
        return true;
    }

    /**
     * Returns the directory part of overlayFilePath, or null when StringUtils.isEmpty reports it
     * empty. Example: "/var/tmp/run/disk.qcow2" gives "/var/tmp/run", and "/disk.qcow2" gives an
     * empty string because the last slash sits at index 0.
     */
    public String getOverlayFolderPath() {
        if(StringUtils.isEmpty(overlayFilePath)){
            return null;
        }
        // A path with no slash makes lastIndexOf return -1, and substring(0, -1) then throws
        // StringIndexOutOfBoundsException.
        return overlayFilePath.substring(0, overlayFilePath.lastIndexOf("/"));
    }

    @Override
    public String toString() {
        return "DiskState{" +
            "uuid='" + uuid + '\'' +
            ", capacity=" + capacity +
            ", count=" + count +
            ", sourceBase='" + sourceBase + '\'' +
            ", sourceCurrent='" + sourceCurrent + '\'' +
            ", targetBase='" + targetBase + '\'' +
            ", targetCurrent='" + targetCurrent + '\'' +
            ", label='" + label + '\'' +
            ", tag=" + tag +
            ", nextSector=" + nextSector +
            ", hasChanges=" + hasChanges +
            ", shouldSkip=" + shouldSkip +
            ", isProcessed=" + isProcessed +
            ", controllerType='" + controllerType + '\'' +
            ", shouldSkipInitialCbt=" + shouldSkipInitialCbt +
            ", baseAction=" + baseAction +
            ", baseId='" + baseId + '\'' +
            ", shouldMountNbd='" + shouldMountNbd + '\'' +
            ", supportCbt='" + supportCbt + '\'' +
            ", shouldMountNbdOnTarget='" + shouldMountNbdOnTarget + '\'' +
            ", previousDirtyBitmapName='" + previousDirtyBitmapName + '\'' +
            ", dirtyBitmapName='" + dirtyBitmapName + '\'' +
            ", overlayFilePath=" + overlayFilePath +
            ", sourceMount='" + sourceMount + '\'' +
            ", targetMount='" + targetMount + '\'' +
            ", sourceDiskUuid='" + sourceDiskUuid + '\'' +
            '}';
    }
}
