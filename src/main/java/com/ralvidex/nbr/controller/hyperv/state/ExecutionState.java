/*
 * Holds the Hyper-V state of one backup or recovery run on top of the generic execution state, and
 * converts it to and from a protobuf StoredStateProtocol message. The state has two parts. The
 * carry-over part, written by toStorageNoIntermediate, holds what a later run needs: the change
 * version, the reference point, the disks, and the previous recovery point and block size.
 * toStorage adds an active section with the step, flags and current disks of a run that can be
 * resumed. fromBytes parses bytes and hands them to fromStorage, which fills a caller-supplied
 * instance in place and returns it. A null byte array marks a first run.
 */
package com.ralvidex.nbr.controller.hyperv.state;

import com.company.product.api.plugin.misc.GenericException;

import org.joda.time.DateTime;

/**
 * Define internal state of a backup/recovery execution
 *
 */
public class ExecutionState extends com.ralvidex.nbr.controller.state.ExecutionState<DiskState> {

    /******* Hyper-V specific keys *********/
    protected String changeVersion;         //(Incremental tracking) The persisted change version from the previous backup
    /**
     * Not transient, so it survives Java serialization, and it is also written by
     * toStorageNoIntermediate; the transient fields below persist only through the active section
     * of toStorage.
     */
    protected String referencePoint;        //The restore point we restored from previously
    /**
     * Snapshot id of the running session; toStorage writes it in the active section only when
     * non-null, and fromStorage restores it only when present.
     */
    protected transient String sourceSnapshotId;
    /**
     * One-way flag: setForceProprietaryTracking can only turn it on, and fromStorage calls it only
     * for a stored true, so loading a false never clears an earlier true.
     */
    protected transient boolean forceProprietaryTracking;
    protected transient String currentChangeVersion; //(Inc. tracking) The current changeVersion for the running session
    /**
     * Only setDontDestroySnapshot changes it, and only to true, so once set it stays set for the
     * life of this object.
     */
    protected transient boolean dontDestroySnapshot;
    protected transient boolean sourceTransporterHotadd;
    protected transient boolean targetTransporterHotadd;
    /**
     * Written in the active section and read back when present; the tape writer in RecoveryState
     * keeps it only for intermediate saves.
     */
    protected transient String sourceCartridgeUuid;
    protected transient String targetCartridgeUuid;

    @Override
    public DiskState newDisk() {
        return new DiskState();
    }

    public String getChangeVersion() {
        return changeVersion;
    }

    public void setChangeVersion(String changeVersion) {
        this.changeVersion = changeVersion;
    }

    public String getReferencePoint() {
        return referencePoint;
    }

    public void setReferencePoint(String referencePoint) {
        this.referencePoint = referencePoint;
    }

    public String getCurrentChangeVersion() {
        return currentChangeVersion;
    }

    public void setCurrentChangeVersion(String currentChangeVersion) {
        this.currentChangeVersion = currentChangeVersion;
    }

    /**
     * True when there is no stored version to compare against, or when the current version differs
     * from it. For example, stored "12" with current "12" gives false, stored "12" with current
     * "13" gives true, and stored "12" with current null gives true because equals(null) is false.
     * A null stored version gives true whatever the current value is.
     */
    public boolean isVersionChanged(){
        return changeVersion != null ? changeVersion.equals(currentChangeVersion) == false : true;
    }

    public String getSourceSnapshotId() {
        return sourceSnapshotId;
    }

    public void setSourceSnapshotId(String snapshotId) {
        this.sourceSnapshotId = snapshotId;
    }

    public boolean forceProprietaryTracking(){
        return forceProprietaryTracking;
    }

    public void setForceProprietaryTracking(){
        forceProprietaryTracking = true;
    }

    public boolean dontDestroySnapshot(){
        return dontDestroySnapshot;
    }

    public void setDontDestroySnapshot(){
        dontDestroySnapshot = true;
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
     * Builds only the carry-over part, with no active section. Each object field is set only when
     * non-null, because protobuf builder setters throw on null; an absent field then reads back
     * through the has-methods in fromStorage as not present. allowRetainCompression is written
     * only when true, so false and absent read back the same. Disks are written in the order the
     * map iterates them.
     */
    public StoredStateProtocol.ExecutionState.Builder toStorageNoIntermediate(){
        StoredStateProtocol.ExecutionState.Builder state = StoredStateProtocol.ExecutionState.newBuilder();
        if(allowRetainCompression)
            state.setAllowRetainCompression(true);
        //Persisting the last changeVersion
        if(null != changeVersion)
            state.setChangeVersion(changeVersion);
        //Persisting the last referencePoint
        if(null != referencePoint)
            state.setReferencePoint(referencePoint);
        //Persisting the last DiskStates
        for(DiskState disk : disks.values())
            state.addDisks(disk.toStorageNoIntermediate());
        if(previousRecoveryPoint != null){
            state.setPreviousRecoveryPoint(previousRecoveryPoint);
        }
        if(previousBlockSize != null){
            state.setPreviousBlockSize(previousBlockSize);
        }
        return state;
    }

    /**
     * Builds the full state for resuming a session. The active section holds in-progress fields
     * and the current disks, on top of the carry-over state from toStorageNoIntermediate. The
     * hotadd flags, dontDestroySnapshot and targetCartridgeUuid are never written.
     */
    public StoredStateProtocol.ExecutionState.Builder toStorage(){
       
        // Step, the first-run and mapping flags, the tracking flag and the remote call index are
        // always written, even when false or zero; the object fields below are skipped when null.
        StoredStateProtocol.ExecutionState.ActiveState.Builder active = StoredStateProtocol.ExecutionState.ActiveState.newBuilder();
        active.setStep(step);
        active.setFirstRun(isFirstRun);
        active.setMappingCompleted(isMappingCompleted);
        active.setForceProprietaryTracking(forceProprietaryTracking);
        active.setRemoteCallIndex(remoteCallIndex);
        //Persisting the current backup changeVersion
        if(null != currentChangeVersion)
            active.setCurrentChangeVersion(currentChangeVersion);
        //Persisting the current VM snapshot id
        if(null != sourceSnapshotId)
            active.setSourceSnapshotId(sourceSnapshotId);
        if(null != sourceCartridgeUuid)
            active.setSourceCartridgeUuid(sourceCartridgeUuid);
        //Persisting the current VM recovery point
        if(null != recoveryPoint)
            active.setRecoveryPoint(recoveryPoint);
        //Persisting the current VM rollback point
        if(null != rollbackPoint)
            active.setRollbackPoint(rollbackPoint);

        if(null != currentBlockSize)
            active.setCurrentBlockSize(currentBlockSize);

        // The Joda DateTime is stored as epoch milliseconds. fromStorage rebuilds it with new
        // DateTime(millis) in the default time zone, so the instant survives but the original zone
        // does not.
        if(null != createdSnapshotTime)
            active.setCreatedSnapshotMillis(createdSnapshotTime.getMillis());
        //Persisting the list of current DiskStates
        for(DiskState disk : disksCurrent.values())
            active.addCurrentDisks(disk.toStorage());
        // The carry-over builder comes first, then reverseConnectMode, which sits outside the
        // active section, then the active section itself; the caller builds the final message.
        return toStorageNoIntermediate()
                .setReverseConnectMode(useReverseConnection)
                .setActive(active);
    }

    /**
     * Fills the given instance in place and returns it. Any value already set on the instance
     * survives wherever storage lacks the field or holds false. changeVersion is read without a
     * has-check, so an absent field gives the protobuf string default rather than null, and
     * isVersionChanged then compares against that default.
     */
    public static ExecutionState fromStorage(ExecutionState state, StoredStateProtocol.ExecutionState storage){

        //Setting the persisted backup changeVersion
        state.setChangeVersion(storage.getChangeVersion());
        //Setting the restore referencePoint
        if( storage.hasReferencePoint())
            state.setReferencePoint(storage.getReferencePoint());
        // Reverse connect and retained compression are only ever switched on here; a stored false
        // leaves the instance's value as it was.
        if(storage.hasReverseConnectMode() && storage.getReverseConnectMode()){
            state.setReverseConnect(true);
        }
        if(storage.hasAllowRetainCompression() && storage.getAllowRetainCompression()){
            state.setAllowRetainCompression(true);
        }
        // Each stored disk becomes a new DiskState, is filled by DiskState.fromStorage and is
        // added in stored order.
        for(int i = 0;i < storage.getDisksCount();i++){
            DiskState disk = new DiskState();
            DiskState.fromStorage(disk, storage.getDisks(i));
            state.addDiskState(disk);
        }

        if(storage.hasPreviousRecoveryPoint()){
            state.setPreviousRecoveryPoint(storage.getPreviousRecoveryPoint());
        }
        if(storage.hasPreviousBlockSize()){
            state.setPreviousBlockSize(storage.getPreviousBlockSize());
        }

        // Only messages from toStorage carry this section. A message from toStorageNoIntermediate
        // therefore restores no step, flags, current disks or snapshot data.
        if(storage.hasActive()){
            StoredStateProtocol.ExecutionState.ActiveState active = storage.getActive();
            state.setStep(active.getStep());
            // Flags are applied only when true, because their setters take no argument and can
            // only turn the flag on.
            if(active.getFirstRun())
                state.setFirstRun();
            if(active.getMappingCompleted())
                state.setMappingCompleted();
            if(active.getForceProprietaryTracking())
                state.setForceProprietaryTracking();
            if(active.hasRemoteCallIndex())
                state.setRemoteCallIndex(active.getRemoteCallIndex());
            //Setting the current changeVersion
            if( active.hasCurrentChangeVersion())
                state.setCurrentChangeVersion(active.getCurrentChangeVersion());
            //Setting the current VM snapshot id
            if( active.hasSourceSnapshotId())
                state.setSourceSnapshotId(active.getSourceSnapshotId());
            //Setting the current VM recoveryPoint
            if( active.hasRecoveryPoint())
                state.setRecoveryPoint(active.getRecoveryPoint());
            //Setting the current VM rollbackPoint
            if( active.hasRollbackPoint())
                state.setRollbackPoint(active.getRollbackPoint());
            //Setting the current blockSize
            if(active.hasCurrentBlockSize()){
                state.setCurrentBlockSize(active.getCurrentBlockSize());
            }
            if(active.hasCreatedSnapshotMillis()){
                state.setCreatedSnapshotTime(new DateTime(active.getCreatedSnapshotMillis()));
            }

            // Current disks go into the separate current-disk collection through addCurrentDisk,
            // apart from the carry-over disks loaded above.
            for(int i = 0;i < active.getCurrentDisksCount();i++){
                DiskState disk = new DiskState();
                DiskState.fromStorage(disk, active.getCurrentDisks(i));
                state.addCurrentDisk(disk);
            }
            if( active.hasSourceCartridgeUuid())
                state.setSourceCartridgeUuid(active.getSourceCartridgeUuid());
        }
        return state;
    }
    
    /**
     * Serialized carry-over part only; fromBytes on these bytes restores no active fields.
     */
    public byte[] toBytesNoIntermediate(){
        return toStorageNoIntermediate().build().toByteArray();
    }

    public byte[] toBytes(){
        return  toStorage().build().toByteArray();
    }

    /**
     * A null array means there is no saved state: the instance is marked as a first run and
     * returned without parsing. Any exception from parsing or from fromStorage is wrapped in
     * GenericException, so callers handle a single checked type.
     */
    public static ExecutionState fromBytes(ExecutionState state, byte[] bytes) throws GenericException{
        if(null == bytes) {
            state.setFirstRun();
            return state;
        }
        try {
            return  fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        } catch(Exception ex) {
            throw new GenericException(ex);
        }
    }
    
}
