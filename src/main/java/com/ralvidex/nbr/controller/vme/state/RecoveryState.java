/*
 * Carries recovery-specific execution state: the recovered VM value, the source cartridge UUID, a
 * versioned disk selection, a config string with its hash, and file tokens keyed by string. It
 * satisfies BackupState with stubs that return null or ignore their argument, except for the
 * source cartridge, which is real. There are three serialized forms. toStorage is the full
 * execution state plus a recovery sub-message. toRecoveredVmBytes holds only that sub-message. The
 * tape form holds a reduced active layer plus the disk selection, and can include the step and
 * source cartridge. Both byte readers treat null input as a first run and wrap any parsing failure
 * in GenericException.
 */
package com.ralvidex.nbr.controller.vme.state;

import com.company.product.api.plugin.misc.GenericException;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.state.FileToken;

import java.text.Collator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecoveryState extends ExecutionState implements BackupState {

    protected String recoveredVm;

    /**
     * UUID of the cartridge the recovery is reading data from.
     */
    protected String sourceCartridgeUuid;

    protected transient String recoveredVmName;
    protected transient String config;
    protected byte[] configHash;

    public String getRecoveredVm() {
        return recoveredVm;
    }

    public void setRecoveredVm(String recoveredVm) {
        this.recoveredVm = recoveredVm;
    }

    /**
     * Recovery disk selection, persisted in the tape backup state.
     */
    protected Integer selectionVersion;
    /**
     * Stays null until setDiskSelection is called or a tape form carrying a selection version is
     * read.
     */
    protected Set<String> selectedDiskIds;

    public static final int SELECTION_VERSION = 1;

    public Integer getSelectionVersion() {
        return selectionVersion;
    }

    public Set<String> getSelectedDiskIds() {
        return selectedDiskIds;
    }

    /**
     * Copies the ids into a new LinkedHashSet, which keeps the caller's order and drops
     * duplicates, and stamps SELECTION_VERSION. Null ids make the LinkedHashSet constructor throw.
     */
    public void setDiskSelection(Set<String> diskIds) {
        this.selectionVersion = SELECTION_VERSION;
        this.selectedDiskIds = new LinkedHashSet<>(diskIds);
    }

    public String getRecoveredVmName() {
        return recoveredVmName;
    }

    public void setRecoveredVmName(String recoveredVmName) {
        this.recoveredVmName = recoveredVmName;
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
     * File tokens for restore
     */
    protected HashMap<String, FileToken> tokens;

    /**
     * Creates the map lazily on first access; callers get the live map, not a copy.
     */
    public Map<String, FileToken> getFileTokens() {
        if(tokens==null) {
            tokens = new HashMap<>();
        }
        return tokens;
    }

    /**
     * Returns a new list of tokens ordered by label using the default locale's Collator, so
     * ordering follows language rules rather than raw character codes.
     */
    public List<FileToken> getSortedbyLabelFileTokens() {
        LinkedList<FileToken> fileTokens = new LinkedList<>(this.getFileTokens().values());
        fileTokens.sort((FileToken l, FileToken r) -> Collator.getInstance().compare(l.getLabel(), r.getLabel()));
        return fileTokens;
    }

    public FileToken getFileToken(String key) {
        return this.getFileTokens().get(key);
    }

    /**
     * Putting under an existing key replaces the earlier token.
     */
    public FileToken addFileToken(String key, String label, String file) {
        FileToken token = new FileToken(key)
                .setLabel(label)
                .setFile(file);
        this.getFileTokens().put(key, token);
        return token;
    }

    public void setFileTokens(HashMap<String, FileToken> tokens) {
        this.tokens = tokens;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    /// Backup interface
    ////////////////////////////////////////////////////////////////////////////////////////////

    public BackupProtocol.BackupType getBackupType() {
        return null;
    }

    public void setBackupType(BackupProtocol.BackupType backupType) {
    }

    public String getBackupId() {
        return null;
    }

    public void setBackupId(String backupId) {
    }

    @Override
    public String getSourceCartridgeUuid() {
        return sourceCartridgeUuid;
    }

    public void setSourceCartridgeUuid(String sourceCartridgeUuid) {
        this.sourceCartridgeUuid = sourceCartridgeUuid;
    }

    public String getTargetCartridgeUuid() {
        return null;
    }

    public void setTargetCartridgeUuid(String targetCartridgeUuid) {
    }

    public BackupProtocol.ConfigHint getBackupHint() {
        return null;
    }

    public void setBackupHint(BackupProtocol.ConfigHint hint) {
    }

    public List<NicState> getNicsState() {
        return null;
    }

    public void addNicState(NicState nicState) {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    /// Serialization
    ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        // Adds the recovery sub-message only when a recovered VM is set. The disk selection and
        // source cartridge are not part of this form.
        StoredStateProtocol.ExecutionState.Builder state = super.toStorage();

        if(null != recoveredVm) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder recovery = StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder()
                    .setRecoveredVm(recoveredVm);
            state.setRecovery(recovery);
        }

        return state;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    /// Serialization of the recovered VM only
    ////////////////////////////////////////////////////////////////////////////////////////////
    public byte[] toRecoveredVmBytes() {
        // Starts from an empty builder, so the output holds no step, disks or checkpoints, only
        // the recovered VM when one is set.
        StoredStateProtocol.ExecutionState.Builder state = StoredStateProtocol.ExecutionState.newBuilder();

        if(null != recoveredVm) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder recovery = StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder()
                    .setRecoveredVm(recoveredVm);
            state.setRecovery(recovery);
        }

        return state.build().toByteArray();
    }

    public static RecoveryState fromStorage(RecoveryState state, StoredStateProtocol.ExecutionState storage) {
        // Base fields are restored first, then the recovery sub-message overwrites recoveredVm
        // when present.
        ExecutionState.fromStorage(state, storage);
        if(storage.hasRecovery()) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryState recovery = storage.getRecovery();
            state.setRecoveredVm(recovery.getRecoveredVm());
        }

        return state;
    }

    public static RecoveryState fromBytes(RecoveryState state, byte[] bytes) throws GenericException {
        // Null bytes mean there is no saved state: the state is marked as a first run and returned
        // without parsing.
        if (null == bytes){
            state.setFirstRun();

            return state;
        }

        try {
            return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        }catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    /// Serialization for tape backup
    ////////////////////////////////////////////////////////////////////////////////////////////

    public byte[] toTapeBackupBytes(boolean includeReverseState) {
        return toTapeBackupStorage(includeReverseState)
                .build()
                .toByteArray();
    }

    private StoredStateProtocol.ExecutionState.Builder toTapeBackupStorage(boolean includeReverseState) {
        StoredStateProtocol.ExecutionState.ActiveState.Builder active = StoredStateProtocol.ExecutionState.ActiveState.newBuilder();

        // Without reverse state the step is written as -1. First-run is never written, so on
        // reading it always comes back false.
        active.setStep(includeReverseState ? step : -1);
        active.setMappingCompleted(isMappingCompleted);
        active.setRemoteCallIndex(remoteCallIndex);

        if(null != recoveryPoint){
            active.setRecoveryPoint(recoveryPoint);
        }
        if(null != rollbackPoint){
            active.setRollbackPoint(rollbackPoint);
        }
        for(DiskState disk: this.disksCurrent.values()) {
            active.addCurrentDisks(disk.toStorage());
        }
        // The source cartridge is recorded only together with reverse state.
        if(includeReverseState && null != sourceCartridgeUuid) {
            active.setSourceCartridgeUuid(sourceCartridgeUuid);
        }

        StoredStateProtocol.ExecutionState.Builder state = toStorageNoIntermediate()
                .setReverseConnectMode(useReverseConnection)
                .setActive(active);
        // The recovery sub-message here also carries the disk selection, which toStorage leaves
        // out.
        if(null != recoveredVm) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder recovery = StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder().setRecoveredVm(recoveredVm);
            if(null != selectionVersion) {
                recovery.setSelectionVersion(selectionVersion);
            }
            if(null != selectedDiskIds) {
                recovery.addAllSelectedDiskIds(selectedDiskIds);
            }
            state.setRecovery(recovery);
        }

        return state;
    }

    public static RecoveryState fromTapeBackupBytes(RecoveryState state, byte[] bytes) throws GenericException {
        if (null == bytes){
            state.setFirstRun();

            return state;
        }

        try {
            return fromTapeBackupStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        }catch (Exception ex) {
            throw new GenericException(ex);
        }

    }

    /**
     * Mirrors toTapeBackupStorage. Parent checkpoint, prune list, session and current block-size
     * fields are not read even if present.
     */
    private static RecoveryState fromTapeBackupStorage(RecoveryState state, StoredStateProtocol.ExecutionState storage) {
        if(storage.hasReverseConnectMode() && storage.getReverseConnectMode()) {
            state.setReverseConnect(true);
        }
        if(storage.hasAllowRetainCompression() && storage.getAllowRetainCompression()) {
            state.setAllowRetainCompression(true);
        }

        for(int i = 0; i < storage.getDisksCount(); i++) {
            DiskState disk = new DiskState();
            DiskState.fromStorage(disk, storage.getDisks(i));
            state.addDiskState(disk);
        }

        if(storage.hasPreviousRecoveryPoint()) {
            state.setPreviousRecoveryPoint(storage.getPreviousRecoveryPoint());
        }
        if(storage.hasPreviousBlockSize()) {
            state.setPreviousBlockSize(storage.getPreviousBlockSize());
        }

        if(storage.hasActive()) {
            StoredStateProtocol.ExecutionState.ActiveState active = storage.getActive();

            // Reads back the -1 step when the tape form was written without reverse state.
            state.setStep(active.getStep());
            if(active.getFirstRun()) {
                state.setFirstRun();
            }
            if(active.getMappingCompleted()) {
                state.setMappingCompleted();
            }
            if(active.hasRemoteCallIndex()) {
                state.setRemoteCallIndex(active.getRemoteCallIndex());
            }
            if(active.hasRecoveryPoint()){
                state.setRecoveryPoint(active.getRecoveryPoint());
            }
            if(active.hasRollbackPoint()){
                state.setRollbackPoint(active.getRollbackPoint());
            }

            for (int i = 0; i < active.getCurrentDisksCount(); i++) {
                DiskState disk = new DiskState();
                DiskState.fromStorage(disk, active.getCurrentDisks(i));
                state.addCurrentDisk(disk);
            }

            if(active.hasSourceCartridgeUuid()) {
                state.setSourceCartridgeUuid(active.getSourceCartridgeUuid());
            }
        }

        if(storage.hasRecovery()) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryState recovery = storage.getRecovery();
            state.setRecoveredVm(recovery.getRecoveredVm());
            // The selection is restored only when a version was stored; otherwise selectionVersion
            // and selectedDiskIds keep their previous values.
            if(recovery.hasSelectionVersion()) {
                state.selectionVersion = recovery.getSelectionVersion();
                state.selectedDiskIds = new LinkedHashSet<>(recovery.getSelectedDiskIdsList());
            }
        }

        return state;
    }
}
