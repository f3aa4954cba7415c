/*
 * Extends the Hyper-V execution state with recovery data: the recovered VM, a config string and
 * hash, and a map of file tokens keyed by string. recoveredVm goes into a separate recovery
 * section of the protobuf message, after everything the parent writes, and fromStorage reads it
 * back after delegating to the parent reader. A second writer and reader pair, toTapeBackupBytes
 * and fromTapeBackupBytes, uses a different field set from toStorage. Bytes should therefore be
 * read with the reader that matches their writer. config, configHash and tokens are not written by
 * any of these storage methods.
 */
package com.ralvidex.nbr.controller.hyperv.state;

import com.company.product.api.plugin.misc.GenericException;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.state.FileToken;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RecoveryState extends com.ralvidex.nbr.controller.hyperv.state.ExecutionState implements BackupState {

    /**
     * Transient, but kept through the recovery section of both writers whenever it is non-null.
     */
    protected transient String recoveredVm;
    /**
     * Kept only in memory; no storage method here writes it.
     */
    protected transient String config;
    /**
     * Not transient, so Java serialization keeps it, but none of the protobuf writers include it.
     */
    protected byte[] configHash;
    /**
     * Keyed by the key passed to addFileToken. It can be null until getFileTokens or addFileToken
     * creates it, or after setFileTokens(null).
     */
    protected HashMap<String, FileToken> tokens;
    
    public String getRecoveredVm() {
        return recoveredVm;
    }
    
    public void setRecoveredVm(String recoveredVm) {
        this.recoveredVm = recoveredVm;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public byte[] getConfigHash() {
        return configHash;
    }

    public void setConfigHash(byte[] hash) {
        this.configHash = hash;
    }

    /**
     * Creates the map lazily, so this getter never returns null. The sorted list and the lookup
     * use the field directly, so call this first or they throw on a null map.
     */
    public Map<String, FileToken> getFileTokens() {
        if (tokens == null) {
            tokens = new HashMap<String, FileToken>();
        }
        return tokens;
    }

    /**
     * Copies the map values into a new list and sorts it by label with a Collator for the default
     * locale, so changes to the returned list leave the map untouched. Collator order follows
     * locale rules rather than String.compareTo: in an English locale "apple" sorts before
     * "Banana", while compareTo puts "Banana" first because uppercase letters have lower codes.
     */
    public List<FileToken> getSortedbyLabelFileTokens() {
        LinkedList<FileToken> fileTokens = new LinkedList<FileToken>();
        for (FileToken disk : tokens.values()) {
            fileTokens.add(disk);
        }
        fileTokens.sort(new Comparator<FileToken>() {
            @Override
            public int compare(FileToken d1, FileToken d2) {
                Collator collator=Collator.getInstance();
                return collator.compare(d1.getLabel(), d2.getLabel());
            }
        });
        return fileTokens;
    }

    /**
     * Returns null when the key has no token.
     */
    public FileToken getFileToken(String key) {
        if (tokens.containsKey(key)) {
            return tokens.get(key);
        }
        return null;
    }

    /**
     * Builds a token carrying the key, label and file, and stores it under the same key through
     * getFileTokens. That call creates the map if needed, and put replaces any earlier token with
     * the same key. The returned instance is the one held in the map, so later changes to it show
     * there too.
     */
    public FileToken addFileToken(String key, String label, String file) {
        FileToken token = new FileToken(key).setLabel(label).setFile(file);
        getFileTokens().put(key, token);
        return token;
    }

    /**
     * Stores the given map itself, not a copy, so later changes the caller makes to it show here.
     * Passing null makes the next getFileTokens call create a fresh empty map.
     */
    public void setFileTokens(HashMap<String, FileToken> tokens) {
        this.tokens = tokens;
    }

    @Override
    public BackupProtocol.BackupType getBackupType() {
        return null;
    }

    @Override
    public void setBackupType(BackupProtocol.BackupType type) {

    }

    @Override
    public String getBackupId() {
        return null;
    }

    @Override
    public void setBackupId(String backupId) {

    }

    @Override
    public BackupProtocol.ConfigHint getBackupHint() {
        return null;
    }

    @Override
    public void setBackupHint(BackupProtocol.ConfigHint hint) {

    }

    @Override
    public List<NicState> getNicsState() {
        return null;
    }

    @Override
    public void addNicState(NicState state) {

    }

    /**
     * Adds the recovery section after the parent's carry-over and active data, but only when
     * recoveredVm is set, since protobuf setters throw on null. An absent section tells
     * fromStorage to leave recoveredVm as it is.
     */
    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage(){
        
        StoredStateProtocol.ExecutionState.Builder state = super.toStorage();
        
        if(null != recoveredVm){
             StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder active 
                    = StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder();
            active.setRecoveredVm(recoveredVm);
            state.setRecovery(active);
        }
       
        return state;
    }

    /**
     * Runs the Hyper-V parent reader first and then reads the recovery section, filling the given
     * instance in place and returning it.
     */
    public static RecoveryState fromStorage(RecoveryState state, StoredStateProtocol.ExecutionState storage){
        
        ExecutionState.fromStorage(state, storage);
        
        if(storage.hasRecovery()){
            state.setRecoveredVm(storage.getRecovery().getRecoveredVm());
        }
        return state;
    }
    
    /**
     * Recovery bytes need this method rather than ExecutionState.fromBytes, because the parent
     * method skips the recovery section and leaves recoveredVm unset. A null array marks a first
     * run, and parse errors are wrapped in GenericException.
     */
    public static RecoveryState fromBytes(RecoveryState state, byte[] bytes) throws GenericException{
        if(null == bytes) {
            state.setFirstRun();
            return state;
        }
        try {
            return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        } catch(Exception ex) {
            throw new GenericException(ex);
        }
    }

    /**
     * With intermediate false, the output carries step -1 and omits sourceCartridgeUuid.
     */
    public byte[] toTapeBackupBytes(boolean intermediate){
        return toTapeBackupStorage(intermediate).build().toByteArray();
    }

    /**
     * Writes the same carry-over and active data as toStorage plus the recovery section, with
     * three differences. Step is stored only for intermediate saves and is otherwise -1. First-run
     * is never written, so the tape reader never calls setFirstRun from these bytes.
     * currentBlockSize and createdSnapshotTime are left out. For example, a state at step 5 stores
     * 5 when intermediate is true and -1 when it is false.
     */
    private StoredStateProtocol.ExecutionState.Builder toTapeBackupStorage(boolean intermediate){

        StoredStateProtocol.ExecutionState.ActiveState.Builder active = StoredStateProtocol.ExecutionState.ActiveState.newBuilder();
        active.setStep(intermediate ? step : -1);
        active.setMappingCompleted(isMappingCompleted);
        active.setForceProprietaryTracking(forceProprietaryTracking);
        active.setRemoteCallIndex(remoteCallIndex);

        //Persisting the current backup changeVersion
        if(null != currentChangeVersion)
            active.setCurrentChangeVersion(currentChangeVersion);
        //Persisting the current VM snapshot id
        if(null != sourceSnapshotId)
            active.setSourceSnapshotId(sourceSnapshotId);
        //Persisting the current VM recovery point
        if(null != recoveryPoint)
            active.setRecoveryPoint(recoveryPoint);
        //Persisting the current VM rollback point
        if(null != rollbackPoint)
            active.setRollbackPoint(rollbackPoint);
        //Persisting the list of current DiskStates
        for(DiskState disk : disksCurrent.values())
            active.addCurrentDisks(disk.toStorage());

        // The cartridge id follows the same intermediate-only rule as the step.
        if(intermediate && null != sourceCartridgeUuid)
            active.setSourceCartridgeUuid(sourceCartridgeUuid);

        // Carry-over data, reverseConnectMode and the active section are combined in the same
        // order as the parent's toStorage; the recovery section is added below when recoveredVm is
        // set.
        StoredStateProtocol.ExecutionState.Builder state = toStorageNoIntermediate()
                .setReverseConnectMode(useReverseConnection)
                .setActive(active);

        if(null != recoveredVm){
            StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder activeRecovery
                    = StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder();
            activeRecovery.setRecoveredVm(recoveredVm);
            state.setRecovery(activeRecovery);
        }
        return state;
    }

    /**
     * Same null and error handling as fromBytes, but it parses with the tape reader, which expects
     * the field set written by toTapeBackupBytes.
     */
    public static RecoveryState fromTapeBackupBytes(RecoveryState state, byte[] bytes) throws GenericException{
        if(null == bytes) {
            state.setFirstRun();
            return state;
        }
        try {
            return fromTapeBackupStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        } catch(Exception ex) {
            throw new GenericException(ex);
        }
    }

    /**
     * This mirrors ExecutionState.fromStorage, but it skips currentBlockSize and
     * createdSnapshotMillis, which matches what the tape writer leaves out.
     */
    private static RecoveryState fromTapeBackupStorage(RecoveryState state, StoredStateProtocol.ExecutionState storage){

        //Setting the persisted backup changeVersion
        state.setChangeVersion(storage.getChangeVersion());
        //Setting the restore referencePoint
        if( storage.hasReferencePoint())
            state.setReferencePoint(storage.getReferencePoint());
        if(storage.hasReverseConnectMode() && storage.getReverseConnectMode()){
            state.setReverseConnect(true);
        }
        if(storage.hasAllowRetainCompression() && storage.getAllowRetainCompression()){
            state.setAllowRetainCompression(true);
        }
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
        if(storage.hasActive()){
            StoredStateProtocol.ExecutionState.ActiveState active = storage.getActive();
            // Step is restored exactly as stored, so bytes from a non-intermediate tape save give
            // step -1.
            state.setStep(active.getStep());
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
            for(int i = 0;i < active.getCurrentDisksCount();i++){
                DiskState disk = new DiskState();
                DiskState.fromStorage(disk, active.getCurrentDisks(i));
                state.addCurrentDisk(disk);
            }
            // Present only when the writer was called with intermediate true and the id was
            // non-null.
            if( active.hasSourceCartridgeUuid())
                state.setSourceCartridgeUuid(active.getSourceCartridgeUuid());
        }
        // Read here directly, because this reader replaces the parent path instead of calling it.
        if(storage.hasRecovery()){
            state.setRecoveredVm(storage.getRecovery().getRecoveredVm());
        }
        return state;
    }

    /**
     * Prints the full config string, every configHash byte through Arrays.toString, and the token
     * map through its own toString.
     */
    @Override
    public String toString() {
        return "RecoveryState{" +
                "disks=" + disks +
                ", disksCurrent=" + disksCurrent +
                ", step=" + step +
                ", remoteCallIndex=" + remoteCallIndex +
                ", isFirstRun=" + isFirstRun +
                ", isMappingCompleted=" + isMappingCompleted +
                ", useReverseConnection=" + useReverseConnection +
                ", recoveryPoint='" + recoveryPoint + '\'' +
                ", rollbackPoint='" + rollbackPoint + '\'' +
                ", allowRetainCompression=" + allowRetainCompression +
                ", previousRecoveryPoint='" + previousRecoveryPoint + '\'' +
                ", stateInfo=" + stateInfo +
                ", changeVersion='" + changeVersion + '\'' +
                ", referencePoint='" + referencePoint + '\'' +
                ", sourceSnapshotId='" + sourceSnapshotId + '\'' +
                ", forceProprietaryTracking=" + forceProprietaryTracking +
                ", currentChangeVersion='" + currentChangeVersion + '\'' +
                ", dontDestroySnapshot=" + dontDestroySnapshot +
                ", sourceTransporterHotadd=" + sourceTransporterHotadd +
                ", targetTransporterHotadd=" + targetTransporterHotadd +
                ", sourceCartridgeUuid='" + sourceCartridgeUuid + '\'' +
                ", recoveredVm='" + recoveredVm + '\'' +
                ", config='" + config + '\'' +
                ", configHash=" + Arrays.toString(configHash) +
                ", tokens=" + tokens +
                '}';
    }
}
