/*
 * Holds the state of a VM recovery run on top of ExecutionState: the recovered VM id, per-type
 * recovery configs, VM config text and hash, file tokens keyed by id, and backup config bytes. It
 * is saved and restored through the StoredStateProtocol protobuf in two ways. toStorage and
 * fromStorage reuse the base class and add a recovery sub-message, while the tape backup pair
 * writes and reads each field itself. The methods here add only recoveredVm to either stored form,
 * and the BackupState accessors for backup type, id, hint and NICs keep nothing.
 */
package com.ralvidex.nbr.controller.nutanix.state;

import com.company.product.api.plugin.misc.GenericException;
import com.google.protobuf.ByteString;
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

public class RecoveryState extends ExecutionState implements BackupState {

    /**
     * Keys for recoverConfigs; each type holds at most one config object.
     */
    public enum RecoverConfigTypeEnum {
        BOOT,
        VM_FEATURES,
        AFFINITY,
        GUEST_TOOL,
        MACHINE_TYPE,
    }

    /**
     * Marked transient, so Java serialization skips it, yet both protobuf forms carry it in their
     * recovery sub-message.
     */
    private transient String recoveredVm;
    /**
     * Created on the first addRecoverConfigs call, so the getter returns null until something has
     * been added.
     */
    private Map<RecoverConfigTypeEnum, Object> recoverConfigs;
    public RecoveryState() {

    }
    public String getRecoveredVm() {
        return recoveredVm;
    }

    public void setRecoveredVm(String recoveredVm) {
        this.recoveredVm = recoveredVm;
    }


    public Map<RecoverConfigTypeEnum, Object> getRecoverConfigs() {
        return recoverConfigs;
    }

    /**
     * A second call with the same type replaces the earlier config, and the method returns this so
     * calls can be chained.
     */
    public RecoveryState  addRecoverConfigs(RecoverConfigTypeEnum type, Object config) {
        if(this.recoverConfigs == null){
            this.recoverConfigs = new HashMap<>();
        }
        recoverConfigs.put(type, config);
        return this;
    }

    // VM Config
    protected transient String config;
    protected byte[] configHash;

    public String getConfig() {
        return this.config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public byte[] getConfigHash() {
        return this.configHash;
    }

    public void setConfigHash(byte[] hash) {
        this.configHash = hash;
    }


    // File Tokens
    protected HashMap<String, FileToken> tokens;

    /**
     * Creates the map on first use, so it never returns null, even after setFileTokens(null).
     * Callers get the live map, and changes to it change this state.
     */
    public Map<String, FileToken> getFileTokens() {
        if (this.tokens == null) {
            this.tokens = new HashMap<>();
        }
        return this.tokens;
    }

    /**
     * Copies the tokens into a new list and sorts it by label with the default-locale Collator.
     * The order follows locale rules rather than raw character codes, and the map is left
     * untouched.
     */
    public List<FileToken> getSortedbyLabelFileTokens() {
        List<FileToken> fileTokens = new LinkedList<>();
        for (FileToken disk : getFileTokens().values()) {
            fileTokens.add(disk);
        }

        fileTokens.sort(new Comparator<FileToken>() {
            @Override
            public int compare(FileToken d1, FileToken d2) {
                return Collator.getInstance().compare(d1.getLabel(), d2.getLabel());
            }
        });

        return fileTokens;
    }

    /**
     * A key mapped to null and a missing key both give null.
     */
    public FileToken getFileToken(String key) {
        if (getFileTokens().containsKey(key)) {
            return this.tokens.get(key);
        }
        return null;
    }

    /**
     * An existing token under the same key is replaced.
     */
    public FileToken addFileToken(String key, String label, String file) {
        FileToken token = new FileToken(key).setLabel(label).setFile(file);
        getFileTokens().put(key, token);
        return token;
    }

    public void setFileTokens(HashMap<String, FileToken> tokens) {
        this.tokens = tokens;
    }


    // Backup Type
    @Override
    public BackupProtocol.BackupType getBackupType() {
        // These BackupState members hold no data: the getters return null and the setters drop
        // their argument, so backup type, id, hint and NIC state are never kept for a recovery.
        return null;
    }
    @Override
    public void setBackupType(BackupProtocol.BackupType type) {
        return;
    }

    @Override
    public String getBackupId() {
        return null;
    }
    @Override
    public void setBackupId(String backupId) {
        return;
    }


    // Backup Hint
    @Override
    public BackupProtocol.ConfigHint getBackupHint() {
        return null;
    }
    @Override
    public void setBackupHint(BackupProtocol.ConfigHint hint) {
        return;
    }


    // Networks
    @Override
    public List<NicState> getNicsState() {
        return null;
    }
    @Override
    public void addNicState(NicState state) {
        return;
    }

    // Backup Config
    private ByteString backupConfig;

    public ByteString getBackupConfig() {
        return this.backupConfig;
    }

    public RecoveryState setBackupConfig(ByteString backupConfig) {
        this.backupConfig = backupConfig;
        return this;
    }

    /**
     * Adds the recovery sub-message only when recoveredVm is set. On reload hasRecovery is then
     * false, and the field keeps whatever value the target state already has.
     */
    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        StoredStateProtocol.ExecutionState.Builder state = super.toStorage();
        if (null != recoveredVm) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder active = StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder();
            active.setRecoveredVm(recoveredVm);
            state.setRecovery(active);
        }
        return state;
    }

    /**
     * Fills the given state in place, base fields first through ExecutionState.fromStorage, and
     * returns that same object.
     */
    public static RecoveryState fromStorage(RecoveryState state, StoredStateProtocol.ExecutionState storage) {
        ExecutionState.fromStorage(state, storage);

        if (storage.hasRecovery()) {
            state.setRecoveredVm(storage.getRecovery().getRecoveredVm());
        }

        return state;
    }

    /**
     * Null bytes mean nothing was stored, so the state is marked as a first run and returned
     * without parsing. Parse and restore errors are wrapped in GenericException.
     */
    public static RecoveryState fromBytes(RecoveryState state, byte[] bytes) throws GenericException {
        if (null == bytes) {
            state.setFirstRun();
            return state;
        }
        try {
            return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        }
        catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    public static RecoveryState fromTapeBackupBytes(RecoveryState state, byte[] bytes) throws GenericException {
        if (null == bytes) {
            state.setFirstRun();
            return state;
        }
        try {
            return fromTapeBackupStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        }
        catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    /**
     * Restores field by field instead of through ExecutionState.fromStorage, reading what
     * toTapeBackupStorage writes. The reverse-connect and retain-compression flags are only ever
     * switched on here, so a false value in storage leaves the state's current setting as it is.
     */
    public static RecoveryState fromTapeBackupStorage(RecoveryState state, StoredStateProtocol.ExecutionState storage) {
        if (storage.hasReverseConnectMode() && storage.getReverseConnectMode()) {
            state.setReverseConnect(true);
        }

        if (storage.hasAllowRetainCompression() && storage.getAllowRetainCompression()) {
            state.setAllowRetainCompression(true);
        }

        // Top-level disks go through addDiskState, while the active block's current disks go
        // through addCurrentDisk below.
        for (int i = 0; i < storage.getDisksCount(); i++) {
            DiskState disk = new DiskState();
            DiskState.fromTapeBackupStorage(disk, storage.getDisks(i));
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
            state.setStep(active.getStep());

            if (active.getFirstRun()) {
                state.setFirstRun();
            }

            if (active.getMappingCompleted()) {
                state.setMappingCompleted();
            }

            if (active.hasRemoteCallIndex()) {
                state.setRemoteCallIndex(active.getRemoteCallIndex());
            }

            if (active.hasRecoveryPoint()) {
                state.setRecoveryPoint(active.getRecoveryPoint());
            }

            if (active.hasRollbackPoint()) {
                state.rollbackPoint = active.getRollbackPoint();
            }

            if (active.hasSourceSnapshotId()) {
                state.setSourceSnapshotId(active.getSourceSnapshotId());
            }

            for (int i = 0; i < active.getCurrentDisksCount(); i++) {
                DiskState disk = new DiskState();
                DiskState.fromTapeBackupStorage(disk, active.getCurrentDisks(i));
                state.addCurrentDisk(disk);
            }

            if (active.hasSourceCartridgeUuid()) {
                state.setSourceCartridgeUuid(active.getSourceCartridgeUuid());
            }
        }

        if (storage.hasRecovery()) {
            state.setRecoveredVm(storage.getRecovery().getRecoveredVm());
        }

        return state;
    }

    public byte[] toTapeBackupBytes(boolean intermediate) {
        return toTapeBackupStorage(intermediate).build().toByteArray();
    }

    /**
     * Builds the active block from this state's fields and attaches it, together with the
     * reverse-connect flag, to the base builder from toStorageNoIntermediate.
     */
    private StoredStateProtocol.ExecutionState.Builder toTapeBackupStorage(boolean intermediate) {
        StoredStateProtocol.ExecutionState.ActiveState.Builder active = StoredStateProtocol.ExecutionState.ActiveState.newBuilder();
        // A final save writes step -1 instead of the current step; only an intermediate save keeps
        // the step and the source cartridge uuid.
        active.setStep(intermediate ? step : -1);

        active.setMappingCompleted(isMappingCompleted);
        active.setRemoteCallIndex(remoteCallIndex);

        if (null != recoveryPoint) {
            active.setRecoveryPoint(recoveryPoint);
        }

        if (null != rollbackPoint) {
            active.setRollbackPoint(rollbackPoint);
        }

        // Current disks are written with DiskState.toStorage and read back in
        // fromTapeBackupStorage through DiskState.fromTapeBackupStorage.
        for(DiskState disk : disksCurrent.values()) {
            active.addCurrentDisks(disk.toStorage());
        }

        if (intermediate && null != sourceCartridgeUuid) {
            active.setSourceCartridgeUuid(sourceCartridgeUuid);
        }

        if (null != sourceSnapshotId) {
            active.setSourceSnapshotId(sourceSnapshotId);
        }

        StoredStateProtocol.ExecutionState.Builder state = this.toStorageNoIntermediate()
            .setReverseConnectMode(this.useReverseConnection)
            .setActive(active);

        // Uses the same recovery sub-message as toStorage, so both loaders restore recoveredVm the
        // same way.
        if (null != recoveredVm) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder activeRecovery = StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder();
            activeRecovery.setRecoveredVm(recoveredVm);
            state.setRecovery(activeRecovery);
        }

        return state;
    }

    /**
     * Prints the configHash byte values through Arrays.toString, since the plain array would show
     * only its identity.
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
            ", sourceSnapshotId='" + sourceSnapshotId + '\'' +
            ", referenceSnapshotId='" + referenceSnapshotId + '\'' +
            ", forceProprietaryTracking=" + forceProprietaryTracking +
            ", sourceTransporterHotadd=" + sourceTransporterHotadd +
            ", targetTransporterHotadd=" + targetTransporterHotadd +
            ", sourceCartridgeUuid='" + sourceCartridgeUuid + '\'' +
            ", targetCartridgeUuid='" + targetCartridgeUuid + '\'' +
            ", config='" + config + '\'' +
            ", configHash=" + Arrays.toString(configHash) +
            ", tokens=" + tokens +
            ", backupConfig=" + backupConfig +
            ", recoveredVm='" + recoveredVm + '\'' + ", recoverConfigs=" + recoverConfigs +
            '}';
    }
}
