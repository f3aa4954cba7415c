/*
 * Extends the generic execution state with AWS-specific flags and converts the whole run state,
 * including its DiskState entries, to and from StoredStateProtocol.ExecutionState protobuf bytes.
 * toStorageNoIntemediate writes the persistent part: the base disks, the previous recovery point
 * and the block size. toStorage adds an ActiveState with the step, recovery points, current disks
 * and flags. fromBytes and fromStorage read either form back into an instance the caller supplies.
 * Disks are serialized through DiskState's own toStorage methods, so the two classes' conversions
 * must stay in step.
 */
package com.ralvidex.nbr.controller.aws.state;

import com.company.product.api.plugin.misc.GenericException;

import org.joda.time.DateTime;

public class ExecutionState extends com.ralvidex.nbr.controller.state.ExecutionState<DiskState> {
    protected transient boolean stopSourceTransporter;
    /**
     * Neither toStorage method writes the two cartridge UUIDs, so they do not survive a round trip
     * through bytes.
     */
    protected transient String sourceCartridgeUuid;
    protected transient String targetCartridgeUuid;

    public ExecutionState() {
    }

    /**
     * Returns the AWS DiskState, matching this class's type parameter.
     */
    @Override
    public DiskState newDisk() {
        return new DiskState();
    }

    public boolean shouldStopSourceTransporter() {
        return stopSourceTransporter;
    }

    public void setStopSourceTransporter(boolean stop) {
        stopSourceTransporter = stop;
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
     * Only the base disks map is serialized here, each disk through
     * DiskState.toStorageNoIntemediate, so no per-disk ActiveState is included;
     * allowRetainCompression is written only when true.
     */
    public StoredStateProtocol.ExecutionState.Builder toStorageNoIntemediate() {
        StoredStateProtocol.ExecutionState.Builder state = StoredStateProtocol.ExecutionState.newBuilder();

        if (allowRetainCompression) state.setAllowRetainCompression(true);

        for (DiskState disk : disks.values()) {
            state.addDisks(disk.toStorageNoIntemediate());
        }

        if (previousRecoveryPoint != null) {
            state.setPreviousRecoveryPoint(previousRecoveryPoint);
        }

        if (previousBlockSize != null) {
            state.setPreviousBlockSize(previousBlockSize);
        }

        return state;
    }

    /**
     * Step, first-run, mapping-completed and remote call index are always written, and the current
     * disks use the full DiskState.toStorage so their progress fields are kept. The result wraps
     * the base builder and also sets the reverse connect mode, which toStorageNoIntemediate does
     * not.
     */
    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        StoredStateProtocol.ExecutionState.ActiveState.Builder active = StoredStateProtocol.ExecutionState.ActiveState.newBuilder();
        active.setStep(step);
        active.setFirstRun(isFirstRun);
        active.setMappingCompleted(isMappingCompleted);
        active.setRemoteCallIndex(remoteCallIndex);

        if (null != recoveryPoint)
            active.setRecoveryPoint(recoveryPoint);

        if (null != rollbackPoint)
            active.setRollbackPoint(rollbackPoint);

        if (null != currentBlockSize) {
            active.setCurrentBlockSize(currentBlockSize);
        }

        if (null != createdSnapshotTime) {
            // The snapshot time is stored as epoch milliseconds; fromStorage rebuilds it with new
            // DateTime(millis), which uses the default time zone.
            active.setCreatedSnapshotMillis(createdSnapshotTime.getMillis());
        }

        for (DiskState disk : disksCurrent.values()) {
            active.addCurrentDisks(disk.toStorage());
        }

        if (stopSourceTransporter) {
            active.setStopSourceTransporter(true);
        }

        return toStorageNoIntemediate().setReverseConnectMode(useReverseConnection).setActive(active);
    }

    /**
     * Mutates and returns the given state. Boolean flags are only ever set to true, never cleared,
     * so a false or absent stored flag keeps the instance's current value. Each stored disk is
     * decoded into a fresh DiskState, then base disks go through addDiskState and current disks
     * through addCurrentDisk.
     */
    public static ExecutionState fromStorage(ExecutionState state, StoredStateProtocol.ExecutionState storage) {
        if (storage.hasReverseConnectMode() && storage.getReverseConnectMode()) {
            state.setReverseConnect(true);
        }
        if (storage.hasAllowRetainCompression() && storage.getAllowRetainCompression()) {
            state.setAllowRetainCompression(true);
        }
        for (int i = 0; i < storage.getDisksCount(); ++i) {
            DiskState disk = new DiskState();
            DiskState.fromStorage(disk, storage.getDisks(i));
            state.addDiskState(disk);
        }

        if (storage.hasPreviousRecoveryPoint()) {
            state.setPreviousRecoveryPoint(storage.getPreviousRecoveryPoint());
        }

        if (storage.hasPreviousBlockSize()) {
            state.setPreviousBlockSize(storage.getPreviousBlockSize());
        }

        if (storage.hasActive()) {
            StoredStateProtocol.ExecutionState.ActiveState active = storage.getActive();
            state.setStep(active.getStep());

            if (active.getFirstRun())
                state.setFirstRun();

            if (active.getMappingCompleted())
                state.setMappingCompleted();

            if (active.hasRemoteCallIndex())
                state.setRemoteCallIndex(active.getRemoteCallIndex());

            if (active.hasRecoveryPoint())
                state.setRecoveryPoint(active.getRecoveryPoint());

            if (active.hasRollbackPoint())
                state.setRollbackPoint(active.getRollbackPoint());

            if (active.hasCurrentBlockSize()) {
                state.setCurrentBlockSize(active.getCurrentBlockSize());
            }

            if (active.hasCreatedSnapshotMillis()) {
                state.setCreatedSnapshotTime(new DateTime(active.getCreatedSnapshotMillis()));
            }

            for (int i = 0; i < active.getCurrentDisksCount(); ++i) {
                DiskState disk = new DiskState();
                DiskState.fromStorage(disk, active.getCurrentDisks(i));
                state.addCurrentDisk(disk);
            }

            if (active.getStopSourceTransporter()) {
                state.setStopSourceTransporter(true);
            }
        }

        return state;
    }

    public byte[] toBytesNoIntemediate() {
        return toStorageNoIntemediate().build().toByteArray();
    }

    /**
     * Implements the base class method by delegating to the spelling used in this class.
     */
    @Override
    public byte[] toBytesNoIntermediate() {
        return toBytesNoIntemediate();
    }

    public byte[] toBytes() {
        return toStorage().build().toByteArray();
    }

    /**
     * A null array means no saved state, so the instance is marked as a first run and returned
     * without parsing. Any exception from parsing or decoding is wrapped in GenericException.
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
