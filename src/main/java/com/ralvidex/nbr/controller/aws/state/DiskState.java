/*
 * Holds the per-disk replication state for the AWS controller and converts it to and from the
 * StoredStateProtocol.DiskState protobuf message. The fields declared here add snapshot, volume,
 * alternate and rollback identifiers and target volume parameters. These sit on top of inherited
 * disk fields such as uuid, label, capacity and baseAction. toStorageNoIntemediate writes only the
 * inherited base fields, toStorage also attaches an ActiveState sub-message with the progress and
 * identifier fields, and the static fromStorage reads either form back into an instance the caller
 * supplies.
 */
package com.ralvidex.nbr.controller.aws.state;

public class DiskState extends com.ralvidex.nbr.controller.state.DiskState {
    // Source and target disk identifiers.
    private transient String sourceSnapshot;
    private transient String sourceVolume;
    private transient String sourceAlternate;
    private transient String targetSnapshot;
    private transient String targetVolume;
    private transient String targetAlternate;
    private transient String targetRollback;

    // Target disk parameters.
    private transient String type;
    /**
     * Boxed so that null can mean no IOPS value; setIops takes a primitive int, so once set the
     * setter cannot put it back to null.
     */
    private transient Integer iops;
    /**
     * Defaults to false, and toStorage writes it only when true.
     */
    private transient boolean deleteOnTermination;

    public DiskState() {
    }

    public String getSourceVolume() {
        return sourceVolume;
    }

    public DiskState setSourceVolume(String volume) {
        this.sourceVolume = volume;
        return this;
    }

    public String getSourceSnapshot() {
        return sourceSnapshot;
    }

    public DiskState setSourceSnapshot(String snapshot) {
        this.sourceSnapshot = snapshot;
        return this;
    }

    public String getTargetVolume() {
        return targetVolume;
    }

    public DiskState setTargetVolume(String volume) {
        this.targetVolume = volume;
        return this;
    }

    public String getTargetSnapshot() {
        return targetSnapshot;
    }

    public DiskState setTargetSnapshot(String snapshot) {
        this.targetSnapshot = snapshot;
        return this;
    }

    public String getSourceAlternate() {
        return sourceAlternate;
    }

    public DiskState setSourceAlternate(String sourceAlternate) {
        this.sourceAlternate = sourceAlternate;
        return this;
    }

    public String getTargetAlternate() {
        return targetAlternate;
    }

    public DiskState setTargetAlternate(String targetAlternate) {
        this.targetAlternate = targetAlternate;
        return this;
    }

    public String getTargetRollback() {
        return targetRollback;
    }

    public DiskState setTargetRollback(String targetRollback) {
        this.targetRollback = targetRollback;
        return this;
    }

    public String getType() {
        return type;
    }

    public DiskState setType(String type) {
        this.type = type;
        return this;
    }

    public Integer getIops() {
        return iops;
    }

    /**
     * The int is autoboxed into the Integer field, so after any call, even with 0, getIops is
     * non-null. fromStorage skips a stored 0, so a value of 0 set here reads back as null after a
     * round trip.
     */
    public DiskState setIops(int iops) {
        this.iops = iops;
        return this;
    }

    public boolean isDeleteOnTermination() {
        return deleteOnTermination;
    }

    public DiskState setDeleteOnTerminaiton(boolean deleteOnTermination) {
        this.deleteOnTermination = deleteOnTermination;
        return this;
    }

    /**
     * Builds the message with only the inherited, non-active fields: uuid and capacity always,
     * label, bases and baseId only when non-null, and the base action mapped onto the protobuf
     * enum. No ActiveState is attached, so none of the fields declared in this class are written.
     */
    public StoredStateProtocol.DiskState.Builder toStorageNoIntemediate() {
        StoredStateProtocol.DiskState.Builder storage = StoredStateProtocol.DiskState.newBuilder().setUuid(uuid);

        if (null != label) {
            storage.setLabel(label);
        }

        if (null != sourceBase) {
            storage.setSourceBase(sourceBase);
        }

        if (null != targetBase) {
            storage.setTargetBase(targetBase);
        }

        storage.setCapacity(capacity);

        // Each of the four listed DiffBaseAction values maps to the protobuf constant of the same
        // name, mirroring the reverse switch in fromStorage.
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
     * Builds the full message: the ActiveState carries the tag and the progress and identifier
     * fields, and it is attached to the builder from toStorageNoIntemediate so the base fields are
     * written only once.
     */
    public StoredStateProtocol.DiskState.Builder toStorage() {
        StoredStateProtocol.DiskState.ActiveState.Builder active = StoredStateProtocol.DiskState.ActiveState.newBuilder().setTag(tag);

        // Zero is not written; on reload the protobuf getter returns its default for the absent
        // field, so a nextSector of 0 and an absent one read back the same.
        if (0 != nextSector)
            active.setNextSector(nextSector);

        if (null != sourceCurrent)
            active.setSourceCurrent(sourceCurrent);

        if (null != sourceSnapshot)
            active.setSourceSnapshot(sourceSnapshot);

        if (null != sourceVolume)
            active.setSourceVolume(sourceVolume);

        if (null != sourceAlternate)
            active.setSourceAlternate(sourceAlternate);

        if (null != targetCurrent)
            active.setTargetCurrent(targetCurrent);

        if (null != targetSnapshot)
            active.setTargetSnapshot(targetSnapshot);

        if (null != targetVolume)
            active.setTargetVolume(targetVolume);

        if (null != targetAlternate)
            active.setTargetAlternate(targetAlternate);

        if (null != targetRollback)
            active.setTargetRollback(targetRollback);

        if (null != type)
            active.setType(type);

        if (null != iops)
            active.setIops(iops);

        // Flags are written only when true; fromStorage sets them only when present, so a false
        // flag leaves whatever the target instance already holds.
        if (hasChanges)
            active.setHasChanges(true);

        if (shouldSkip)
            active.setShouldSkip(true);

        if (isProcessed)
            active.setProcessed(true);

        if (deleteOnTermination)
            active.setDeleteOnTermination(true);

        return toStorageNoIntemediate().setActive(active);
    }

    /**
     * Fills the given instance in place and always returns true. uuid, label, bases and capacity
     * are copied without a presence check, so absent ones come back as protobuf defaults rather
     * than null. Base action, base id and each ActiveState field are applied only when present,
     * and the instance's earlier values stay otherwise.
     */
    public static boolean fromStorage(DiskState state, StoredStateProtocol.DiskState storage) {

        state.setUuid(storage.getUuid()).setLabel(storage.getLabel()).setSourceBase(storage.getSourceBase())
                .setTargetBase(storage.getTargetBase()).setCapacity(storage.getCapacity());

        if (storage.hasDiskBaseAction()) {
            switch (storage.getDiskBaseAction()) {
                case NONE:
                    state.baseAction = DiskState.DiffBaseAction.NONE;
                    break;
                case USE:
                    state.baseAction = DiskState.DiffBaseAction.USE;
                    break;
                case REBUILD:
                    state.baseAction = DiskState.DiffBaseAction.REBUILD;
                    break;
                case DISCARD:
                    state.baseAction = DiskState.DiffBaseAction.DISCARD;
                    break;

            }
        }

        if (storage.hasDiskBaseId()) {
            state.setBaseId(storage.getDiskBaseId());
        }

        // A message without an ActiveState, as produced by toStorageNoIntemediate, restores only
        // the base fields.
        if (storage.hasActive()) {
            StoredStateProtocol.DiskState.ActiveState active = storage.getActive();
            state.setTag(active.getTag());
            // nextSector is read without a presence check, which matches toStorage leaving it out
            // when it is zero.
            state.setNextSector(active.getNextSector());

            if (active.hasSourceCurrent())
                state.setSourceCurrent(active.getSourceCurrent());

            if (active.hasSourceSnapshot())
                state.setSourceSnapshot(active.getSourceSnapshot());

            if (active.hasSourceVolume())
                state.setSourceVolume(active.getSourceVolume());

            if (active.hasSourceAlternate())
                state.setSourceAlternate(active.getSourceAlternate());

            if (active.hasTargetCurrent())
                state.setTargetCurrent(active.getTargetCurrent());

            if (active.hasTargetSnapshot())
                state.setTargetSnapshot(active.getTargetSnapshot());

            if (active.hasTargetVolume())
                state.setTargetVolume(active.getTargetVolume());

            if (active.hasTargetAlternate())
                state.setTargetAlternate(active.getTargetAlternate());

            if (active.hasTargetRollback())
                state.setTargetRollback(active.getTargetRollback());

            if (active.hasType())
                state.setType(active.getType());

            // A stored 0 is treated like absence, so iops stays null; for example iops 0 written
            // by toStorage comes back as null.
            if (active.hasIops() && 0 != active.getIops())
                state.setIops(active.getIops());

            if (active.hasHasChanges())
                state.setHasChanges(active.getHasChanges());

            if (active.hasShouldSkip())
                state.setShouldSkip(active.getShouldSkip());

            if (active.hasProcessed())
                state.setProcessed(active.getProcessed());

            if (active.hasDeleteOnTermination())
                state.setDeleteOnTerminaiton(active.getDeleteOnTermination());
        }

        return true;
    }

    @Override
    public String toString() {
        // Prints the fields declared here, then appends the inherited fields via super.toString.
        return "DiskState{" +
                "sourceSnapshot='" + sourceSnapshot + '\'' +
                ", sourceVolume='" + sourceVolume + '\'' +
                ", sourceAlternate='" + sourceAlternate + '\'' +
                ", targetSnapshot='" + targetSnapshot + '\'' +
                ", targetVolume='" + targetVolume + '\'' +
                ", targetAlternate='" + targetAlternate + '\'' +
                ", targetRollback='" + targetRollback + '\'' +
                ", type='" + type + '\'' +
                ", iops=" + iops +
                ", deleteOnTermination=" + deleteOnTermination +
                "} " + super.toString();
    }
}
