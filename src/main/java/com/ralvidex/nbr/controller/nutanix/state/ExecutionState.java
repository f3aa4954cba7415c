/*
 * Extends the shared execution state over the Nutanix `DiskState` and serialises it as a
 * `StoredStateProtocol.ExecutionState` message. `toStorageNoIntemediate` writes the persistent
 * part: the compression flag, every disk in its no-active form, the reference snapshot, the
 * previous recovery point and the previous block size. `toStorage` adds the reverse-connect flag
 * and an `ActiveState` with step, flags, recovery and rollback points, snapshot details and
 * current disks in full form. `fromBytes` parses bytes and hands them to `fromStorage`, which
 * fills an existing instance. The hot-add flags and cartridge uuids appear in no storage form.
 */
package com.ralvidex.nbr.controller.nutanix.state;

import com.company.product.api.plugin.misc.GenericException;

import org.joda.time.DateTime;

/**
 * Customization for {@link com.ralvidex.nbr.controller.state.ExecutionState}
 */
public class ExecutionState extends com.ralvidex.nbr.controller.state.ExecutionState<DiskState> {

    /**
     * Fields marked transient are skipped by default Java serialization. Of these, only
     * `sourceSnapshotId`, `referenceSnapshotId` and `forceProprietaryTracking` are carried by the
     * protobuf forms.
     */
    protected transient String sourceSnapshotId;
    protected transient String referenceSnapshotId;
    protected transient boolean forceProprietaryTracking;
    protected transient boolean sourceTransporterHotadd;
    protected transient boolean targetTransporterHotadd;

    /**
     * Neither cartridge uuid is written by `toStorage` or `toStorageNoIntemediate`, so both are
     * null after `fromBytes`.
     */
    protected transient String sourceCartridgeUuid;
    protected transient String targetCartridgeUuid;

    public String getSourceSnapshotId() {
        return sourceSnapshotId;
    }

    public void setSourceSnapshotId(String snapshotId) {
        this.sourceSnapshotId = snapshotId;
    }

    public String getReferenceSnapshotId() {
        return referenceSnapshotId;
    }

    public ExecutionState setReferenceSnapshotId(String referenceSnapshotId) {
        this.referenceSnapshotId = referenceSnapshotId;
        return this;
    }

    public boolean forceProprietaryTracking() {
        return forceProprietaryTracking;
    }

    /**
     * Can only switch the flag on. Nothing in this class clears it, so once set it stays true for
     * the life of the instance.
     */
    public void setForceProprietaryTracking() {
        this.forceProprietaryTracking = true;
    }

    public boolean isSourceTransporterHotadd() {
        return sourceTransporterHotadd;
    }

    public void setSourceTransporterHotadd(boolean sourceHostHotadd) {
        this.sourceTransporterHotadd = sourceHostHotadd;
    }

    public boolean isTargetTransporterHotadd() {
        return targetTransporterHotadd;
    }

    public void setTargetTransporterHotadd(boolean targetHostHotadd) {
        this.targetTransporterHotadd = targetHostHotadd;
    }
    
    public String getSourceCartridgeUuid() {
        return sourceCartridgeUuid;
    }

    public void setSourceCartridgeUuid(String sourceCartridgeUuid) {
        this.sourceCartridgeUuid = sourceCartridgeUuid;
    }

    public String getTargetCartridgeUuid() {
        return targetCartridgeUuid;
    }

    public void setTargetCartridgeUuid(String targetCartridgeUuid) {
        this.targetCartridgeUuid = targetCartridgeUuid;
    }

	/**
	 * Lets base-class code create disks of the Nutanix subtype, so the disks it adds can be
	 * written by this class's storage methods.
	 */
	@Override
	public DiskState newDisk() {
		return new DiskState();
	}
    /**
     * Disks are written with `DiskState.toStorageNoIntemediate`, so no per-disk `ActiveState` goes
     * into this form. `allowRetainCompression` is written only when true, so false is stored as an
     * absent field.
     */
    public StoredStateProtocol.ExecutionState.Builder toStorageNoIntemediate() {
        StoredStateProtocol.ExecutionState.Builder state = StoredStateProtocol.ExecutionState.newBuilder();
        if (allowRetainCompression) {
            state.setAllowRetainCompression(true);
        }
        for (DiskState disk : disks.values()) {
            state.addDisks(disk.toStorageNoIntemediate());
        }
        if (referenceSnapshotId != null) {
            state.setReferenceSnapshotId(referenceSnapshotId);
        }
        if (previousRecoveryPoint != null) {
            state.setPreviousRecoveryPoint(previousRecoveryPoint);
        }
        if (previousBlockSize != null) {
            state.setPreviousBlockSize(previousBlockSize);
        }

        return state;
    }

    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        StoredStateProtocol.ExecutionState.ActiveState.Builder active = StoredStateProtocol.ExecutionState.ActiveState.newBuilder();
        // These five values are always set, even when false or zero, unlike the optional fields
        // below.
        active
                .setStep(step)
                .setFirstRun(isFirstRun)
                .setMappingCompleted(isMappingCompleted)
                .setForceProprietaryTracking(forceProprietaryTracking)
                .setRemoteCallIndex(remoteCallIndex);
        if (null != recoveryPoint) {
            active.setRecoveryPoint(recoveryPoint);
        }
        if (null != rollbackPoint) {
            active.setRollbackPoint(rollbackPoint);
        }
        if (null != currentBlockSize) {
            active.setCurrentBlockSize(currentBlockSize);
        }
        if (null != createdSnapshotTime) {
            // Stored as epoch milliseconds. `fromStorage` rebuilds it with `new DateTime(millis)`,
            // which uses the default time zone, so only the instant survives the round trip.
            active.setCreatedSnapshotMillis(createdSnapshotTime.getMillis());
        }
        // Current disks use the full `DiskState.toStorage` form, so their progress is kept but
        // their tape-only identifiers are not.
        for (DiskState disk : disksCurrent.values()) {
            active.addCurrentDisks(disk.toStorage());
        }
        if (null != sourceSnapshotId) {
            active.setSourceSnapshotId(sourceSnapshotId);
        }

        // The reverse-connect flag is written only in this full form and not by
        // `toStorageNoIntemediate`.
        return toStorageNoIntemediate().setReverseConnectMode(useReverseConnection).setActive(active);
    }

    /**
     * Restores into the given instance and returns it. Boolean flags are only ever set to true, so
     * a flag already true on a reused instance stays true even if the stored value is false.
     */
    public static ExecutionState fromStorage(ExecutionState state, StoredStateProtocol.ExecutionState storage) {
        if (storage.hasReverseConnectMode() && storage.getReverseConnectMode()) {
            state.setReverseConnect(true);
        }
        if (storage.hasAllowRetainCompression() && storage.getAllowRetainCompression()) {
            state.setAllowRetainCompression(true);
        }
        // Each stored disk is decoded into a fresh `DiskState` and handed to `addDiskState` in
        // stored order.
        for (int i = 0; i < storage.getDisksCount(); ++i) {
            DiskState disk = new DiskState();
            DiskState.fromStorage(disk, storage.getDisks(i));
            state.addDiskState(disk);

        }
        if (storage.hasReferenceSnapshotId()) {
            state.setReferenceSnapshotId(storage.getReferenceSnapshotId());
        }
        if (storage.hasPreviousRecoveryPoint()) {
            state.setPreviousRecoveryPoint(storage.getPreviousRecoveryPoint());
        }
        if (storage.hasPreviousBlockSize()) {
            state.setPreviousBlockSize(storage.getPreviousBlockSize());
        }

        if (storage.hasActive()) {
            StoredStateProtocol.ExecutionState.ActiveState active = storage.getActive();
            // `step` is set unconditionally, so an absent field yields the protobuf default.
            state.setStep(active.getStep());

            if (active.getFirstRun()) {
                state.setFirstRun();
            }

            if (active.getMappingCompleted()) {
                state.setMappingCompleted();
            }

            if (active.getForceProprietaryTracking()) {
                state.setForceProprietaryTracking();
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
            if (active.hasSourceSnapshotId()) {
                state.setSourceSnapshotId(active.getSourceSnapshotId());
            }
            if (active.hasCurrentBlockSize()) {
                state.setCurrentBlockSize(active.getCurrentBlockSize());
            }
            if (active.hasCreatedSnapshotMillis()) {
                state.setCreatedSnapshotTime(new DateTime(active.getCreatedSnapshotMillis()));
            }

            // Current disks are decoded with `DiskState.fromStorage`, which matches `toStorage`
            // writing them with `DiskState.toStorage`.
            for (int i = 0; i < active.getCurrentDisksCount(); ++i) {
                DiskState disk = new DiskState();
                DiskState.fromStorage(disk, active.getCurrentDisks(i));
                state.addCurrentDisk(disk);

            }
        }

        return state;
    }

    public byte[] toBytesNoIntemediate() {
        return toStorageNoIntemediate().build().toByteArray();
    }

    /**
     * Fulfils the base-class contract by delegating to `toBytesNoIntemediate`, so both names
     * produce the same bytes.
     */
    @Override
    public byte[] toBytesNoIntermediate() {
        return toBytesNoIntemediate();
    }

    public byte[] toBytes() {
        return toStorage().build().toByteArray();
    }

    /**
     * A null array means no saved state exists, so the instance is only marked as a first run and
     * returned. Any exception from parsing or from `fromStorage` is wrapped in a
     * `GenericException`.
     */
    public static ExecutionState fromBytes(ExecutionState state, byte[] bytes) throws GenericException {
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
