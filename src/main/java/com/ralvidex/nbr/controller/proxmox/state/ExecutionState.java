/*
 * Extends the generic execution state with Proxmox-specific data and serializes it through
 * StoredStateProtocol.ExecutionState messages, using the DiskState declared alongside it.
 * toStorageNoIntermediate writes the data kept between runs, including each disk in reduced form.
 * toStorage adds an ActiveState with the step, recovery points and the current disks in full form,
 * and the byte methods wrap these two. fromStorage rebuilds an object from either form, creating a
 * new DiskState for each stored disk. Several transient fields track VM handling within one run
 * and are not written by either storage method.
 */
package com.ralvidex.nbr.controller.proxmox.state;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.proxmox.utils.StringUtils;

import org.joda.time.DateTime;

public class ExecutionState extends com.ralvidex.nbr.controller.state.ExecutionState<DiskState> {

    /**
     * Declared transient, so Java serialization skips these fields; toStorage persists
     * forceProprietaryTracking in the active section and vmId in the base section, and fromStorage
     * also restores sourceCartridgeUuid from the active section when present.
     */
    protected transient boolean forceProprietaryTracking;
    protected transient String sourceCartridgeUuid;
    protected transient String targetCartridgeUuid;
    protected transient String vmId;
    protected transient boolean vmStateFrozen = false;// True if the qemu guest fs freeze method was called on this VM.
    protected transient boolean vmStatePoweredOn = false; /// True if the VM was originally powered on before recovering from snapshot.
    protected transient boolean vmStateLocked = false; ///< True if Proxmox lock was set for the VM to prevent modification while recovering from snapshot.
    protected transient ActionException sourceCleanupFailure;

    /**
     * Overrides the factory so new disks are the Proxmox DiskState with its extra fields and
     * storage methods.
     */
    @Override
    public DiskState newDisk() {
        return new DiskState();
    }

    public boolean forceProprietaryTracking() {
        return forceProprietaryTracking;
    }

    /**
     * One-way switch: nothing here clears it, and fromStorage calls it only when the stored flag
     * is true.
     */
    public void setForceProprietaryTracking() {
        forceProprietaryTracking = true;
    }

    public String getSourceCartridgeUuid(){
        return this.sourceCartridgeUuid;
    }

    public void setSourceCartridgeUuid(String sourceCartridgeUuid){
        this.sourceCartridgeUuid = sourceCartridgeUuid;
    }

    public String getTargetCartridgeUuid(){
        return this.targetCartridgeUuid;
    }

    public void setTargetCartridgeUuid(String targetCartridgeUuid){
        this.targetCartridgeUuid = targetCartridgeUuid;
    }


    public void setVmId(String vmId){
        this.vmId = vmId;
    }

    public String getVmId(){
        return this.vmId;
    }

    public ActionException getSourceCleanupFailure(){
        return this.sourceCleanupFailure;
    }

    /**
     * Keeps only the first failure and ignores later ones; recording failure A and then B leaves A
     * returned by getSourceCleanupFailure.
     */
    public void recordSourceCleanupFailure(ActionException sourceCleanupFailure){
        if(this.sourceCleanupFailure == null){
            this.sourceCleanupFailure = sourceCleanupFailure;
        }
    }

    public boolean isVmStateFrozen() {
        return this.vmStateFrozen;
    }

    public void setVmStateFrozen(boolean vmStateFrozen) {
        this.vmStateFrozen = vmStateFrozen;
    }

    public boolean isVmStatePoweredOn() {
        return this.vmStatePoweredOn;
    }

    public void setVmStatePoweredOn(boolean vmStatePoweredOn) {
        this.vmStatePoweredOn = vmStatePoweredOn;
    }

    public boolean isVmStateLocked() {
        return this.vmStateLocked;
    }

    public void setVmStateLocked(boolean vmStateLocked) {
        this.vmStateLocked = vmStateLocked;
    }

    public StoredStateProtocol.ExecutionState.Builder toStorageNoIntermediate() {
        StoredStateProtocol.ExecutionState.Builder state = StoredStateProtocol.ExecutionState.newBuilder();

        // Written only when true, and fromStorage likewise only ever sets it to true.
        if (allowRetainCompression) {
            state.setAllowRetainCompression(true);
        }

        // Disks are stored in reduced form without their active sections, so per-disk progress is
        // not kept in this output.
        for (DiskState disk : disks.values()) {
            state.addDisks(disk.toStorageNoIntermediate());
        }

        if (previousRecoveryPoint != null) {
            state.setPreviousRecoveryPoint(previousRecoveryPoint);
        }

        if (previousBlockSize != null) {
            state.setPreviousBlockSize(previousBlockSize);
        }

        if(vmId != null){
            state.setVmid(vmId);
        }

        return state;
    }

    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        StoredStateProtocol.ExecutionState.ActiveState.Builder active = StoredStateProtocol.ExecutionState.ActiveState.newBuilder();
        // The step, first-run, mapping, tracking and call-index values are written
        // unconditionally, unlike the nullable fields that follow.
        active.setStep(step);
        active.setFirstRun(isFirstRun);
        active.setMappingCompleted(isMappingCompleted);
        active.setForceProprietaryTracking(forceProprietaryTracking);
        active.setRemoteCallIndex(remoteCallIndex);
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
            // Stored as epoch milliseconds; fromStorage rebuilds a Joda DateTime from that number,
            // which uses the JVM's default time zone.
            active.setCreatedSnapshotMillis(createdSnapshotTime.getMillis());
        }
        // Current disks are saved in full form with their active sections, unlike the disks map
        // written by toStorageNoIntermediate.
        for (DiskState disk : disksCurrent.values()) {
            active.addCurrentDisks(disk.toStorage());
        }
        // Reverse connect mode is set on the outer message rather than the active section, yet
        // only this full form writes it.
        return toStorageNoIntermediate().
            setReverseConnectMode(useReverseConnection).
            setActive(active)
            ;
    }

    /**
     * Populates the given state and returns it; flags are only ever switched on, never off, so a
     * fresh object is needed for an exact restore.
     */
    public static ExecutionState fromStorage(ExecutionState state, StoredStateProtocol.ExecutionState storage) {
        if (storage.hasReverseConnectMode() && storage.getReverseConnectMode()) {
            state.setReverseConnect(true);
        }
        if (storage.hasAllowRetainCompression() && storage.getAllowRetainCompression()) {
            state.setAllowRetainCompression(true);
        }
        // Each stored disk gets its own new DiskState, so no values carry over between disks.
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
            if (active.getFirstRun()) {
                state.setFirstRun();
            }
            if (active.getMappingCompleted()) {
                state.setMappingCompleted();
            }
            if (active.getForceProprietaryTracking()) {
                state.setForceProprietaryTracking();
            }
            // When the field is absent, remoteCallIndex keeps its current value.
            if (active.hasRemoteCallIndex()) {
                state.setRemoteCallIndex(active.getRemoteCallIndex());
            }
            if (active.hasRecoveryPoint()) {
                state.setRecoveryPoint(active.getRecoveryPoint());
            }
            if (active.hasRollbackPoint()) {
                state.setRollbackPoint(active.getRollbackPoint());
            }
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

            if(active.hasSourceCartridgeUuid()){
                state.setSourceCartridgeUuid(active.getSourceCartridgeUuid());
            }
        }

        if(storage.hasVmid()){
            state.setVmId(storage.getVmid());
        }

        return state;
    }

    /**
     * Serialize state appropriately
     */
    public byte[] toBytesNoIntermediate() {
        return toStorageNoIntermediate().build().toByteArray();
    }

    public byte[] toBytes() {
        return toStorage().build().toByteArray();
    }

    /**
     * Returns the folder of the first current disk, in the map's iteration order, that is not
     * skipped, has a non-negative tag and has a non-empty overlay path. Example: with a skipped
     * disk, one tagged -1 and one at "/x/y/c.qcow2", the result is "/x/y". When no disk qualifies,
     * the result is an empty string rather than the null that DiskState.getOverlayFolderPath
     * gives.
     */
    public String detectOverlayFolderPath() {
        String path = "";
        for (DiskState disk : getCurrentDisksState().values()) {
            if(false == disk.shouldSkip() && disk.getTag() >= 0 && false == StringUtils.isEmpty(disk.getOverlayFilePath())) {
                path = disk.getOverlayFolderPath();
                break;
            }
        }

        return path;
    }

}
