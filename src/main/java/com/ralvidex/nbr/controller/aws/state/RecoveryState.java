/*
 * Keeps the state of a recovery run on top of ExecutionState: an identifier made on demand, the
 * recovered instance, the recovery mode, a backup configuration blob, a config string and hash,
 * and a map of file tokens keyed by string. It has two protobuf encodings. toStorage and
 * fromStorage add the identifier and a recovery block to the base class's encoding.
 * toTapeBackupBytes and fromTapeBackupBytes build their own layout around an active-step block,
 * and it differs between intermediate checkpoints and final states. Each reader fills the
 * RecoveryState it is given and returns that same object, and null input bytes only mark a first
 * run.
 */
package com.ralvidex.nbr.controller.aws.state;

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
import java.util.UUID;

/**
 * The BackupState methods for backup type, backup id, config hint and NIC states keep no data
 * here: the getters return null and the setters ignore their argument.
 */
public class RecoveryState extends ExecutionState implements BackupState {

    public enum RecoveryMode {
        FULL,
        VOLUMES_ONLY,
        LAUNCH_ONLY
    }

    private String ralvidexUuid;
    /**
     * The transient marker only affects Java's built-in serialization; recoverdInstance and mode
     * are still written explicitly by the protobuf writers below, while config is not written by
     * them at all.
     */
    private transient String recoverdInstance;
    private ByteString backupConfig;
    protected transient String config;
    protected byte[] configHash;
    protected HashMap<String, FileToken> tokens;
    protected transient RecoveryMode mode = RecoveryMode.FULL;

    /**
     * Made lazily, so the first call fixes a random UUID that later calls return; the writers read
     * the field directly, so a state whose getter was never called and whose value was never set
     * stores no UUID.
     */
    public String getRalvidexUuid() {
        if (null == ralvidexUuid) {
            ralvidexUuid = UUID.randomUUID().toString();
        }
        return ralvidexUuid;
    }

    public RecoveryState setRalvidexUuid(String ralvidexUuid) {
        this.ralvidexUuid = ralvidexUuid;
        return this;
    }

    public String getRecoveredInstance() {
        return recoverdInstance;
    }

    public RecoveryState setRecoveredInstance(String recoverdInstance) {
        this.recoverdInstance = recoverdInstance;
        return this;
    }

    public RecoveryMode getRecoveryMode() {
        return mode;
    }

    public void setRecoveryMode(RecoveryMode mode) {
        this.mode = mode;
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
        configHash = hash;
    }

    /**
     * Creates the map on first use, so callers can always add to the result; it returns the live
     * map, not a copy.
     */
    public Map<String, FileToken> getFileTokens() {
        if (tokens == null) {
            tokens = new HashMap<>();
        }
        return tokens;
    }

    /**
     * Returns a new list, so sorting it leaves the token map untouched. Collator.getInstance()
     * uses the default locale and compares character by character, so for example "disk10" sorts
     * before "disk2".
     */
    public List<FileToken> getSortedbyLabelFileTokens() {
        LinkedList<FileToken> fileTokens = new LinkedList<>();
        for(FileToken disk: tokens.values()) {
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
     * Gives the mapped token, or null when the key has no entry.
     */
    public FileToken getFileToken(String key) {
        if (tokens.containsKey(key)) {
            return tokens.get(key);
        } else {
            return null;
        }
    }

    /**
     * Goes through getFileTokens so the map exists before the put; adding an existing key replaces
     * the earlier token.
     */
    public FileToken addFileToken(String key, String label, String file) {
        FileToken token = new FileToken(key).setLabel(label).setFile(file);
        getFileTokens().put(key, token);
        return token;
    }

    public void setFileTokens(HashMap<String, FileToken> tokens) {
        this.tokens = tokens;
    }

    public BackupProtocol.BackupType getBackupType() {
        return null;
    }

    public void setBackupType(BackupProtocol.BackupType type) {
    }

    public String getBackupId() {
        return null;
    }

    public void setBackupId(String backupId) {
    }

    public BackupProtocol.ConfigHint getBackupHint() {
        return null;
    }

    public void setBackupHint(BackupProtocol.ConfigHint hint) {

    }

    public List<NicState> getNicsState() {
        return null;
    }

    public void addNicState(NicState state) {
    }

    public ByteString getBackupConfig() {
        return backupConfig;
    }

    public RecoveryState setBackupConfig(ByteString backupConfig) {
        this.backupConfig = backupConfig;
        return this;
    }

    /**
     * The recovery block, with the instance and the mode, is written only when recoverdInstance is
     * set, so a mode set without an instance is not stored.
     */
    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        StoredStateProtocol.ExecutionState.Builder state = super.toStorage();
        if (null != ralvidexUuid) {
            state.setRalvidexUuid(ralvidexUuid);
        }
        if(null != recoverdInstance) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder active =
                    StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder();
            if (null != recoverdInstance) {
                active.setRecoveredInstance(recoverdInstance);
            }
            // Maps the in-memory enum onto the protobuf enum one value at a time; a new
            // RecoveryMode constant needs a case here, in fromStorage and in the tape writer and
            // reader.
            switch (mode) {
                case FULL:
                    active.setRecoveryMode(StoredStateProtocol.ExecutionState.ActiveRecoveryState.RecoveryMode.FULL);
                    break;
                case VOLUMES_ONLY:
                    active.setRecoveryMode(StoredStateProtocol.ExecutionState.ActiveRecoveryState.RecoveryMode.VOLUMES_ONLY);
                    break;
                case LAUNCH_ONLY:
                    active.setRecoveryMode(StoredStateProtocol.ExecutionState.ActiveRecoveryState.RecoveryMode.LAUNCH_ONLY);
                    break;
            }
            state.setRecovery(active);
        }
        return state;
    }

    /**
     * Fills the passed-in state after the base class has restored its own fields; anything missing
     * from storage leaves the state's current value, so mode stays FULL on a freshly built state.
     */
    static public RecoveryState fromStorage(RecoveryState state, StoredStateProtocol.ExecutionState storage) {
        ExecutionState.fromStorage(state, storage);
        if (storage.hasRalvidexUuid()) {
            state.setRalvidexUuid(storage.getRalvidexUuid());
        }
        if (storage.hasRecovery()) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryState active = storage.getRecovery();
            if (active.hasRecoveredInstance()) {
                state.setRecoveredInstance(active.getRecoveredInstance());
            }
            if (active.hasRecoveryMode()) {
                switch (active.getRecoveryMode()) {
                    case FULL:
                        state.setRecoveryMode(RecoveryMode.FULL);
                        break;
                    case VOLUMES_ONLY:
                        state.setRecoveryMode(RecoveryMode.VOLUMES_ONLY);
                        break;
                    case LAUNCH_ONLY:
                        state.setRecoveryMode(RecoveryMode.LAUNCH_ONLY);
                        break;
                }
            }
        }
        return state;
    }
    
    /**
     * Null bytes mean no earlier state exists, so the state is only marked as a first run; any
     * parse or restore failure is wrapped in GenericException.
     */
    static public RecoveryState fromBytes(RecoveryState state, byte[] bytes)
            throws GenericException {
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

    public byte[] toTapeBackupBytes(boolean intermediate) {
        return toTapeBackupStorage(intermediate).build().toByteArray();
    }

    /**
     * Builds the tape layout by hand rather than through toStorage, and the intermediate flag
     * decides what a checkpoint keeps compared with a finished state.
     */
    private StoredStateProtocol.ExecutionState.Builder toTapeBackupStorage(boolean intermediate) {
        
        StoredStateProtocol.ExecutionState.ActiveState.Builder active = StoredStateProtocol.ExecutionState.ActiveState
                .newBuilder();
        // A final state stores step -1 in place of the current step; for example step 5 is kept as
        // 5 in a checkpoint but written as -1 when intermediate is false, and
        // fromTapeBackupStorage restores it with setStep as is.
        active.setStep(intermediate ? step : -1);
        active.setMappingCompleted(isMappingCompleted);
        active.setRemoteCallIndex(remoteCallIndex);

        if (null != recoveryPoint) {
            active.setRecoveryPoint(recoveryPoint);
        }

        if (null != rollbackPoint) {
            active.setRollbackPoint(rollbackPoint);
        }
        
        for (DiskState disk : disksCurrent.values()) {
            // A final (non-intermediate) state stores disks with their progress reset
            if (!intermediate) {
                // These setters change the live DiskState objects in disksCurrent, not just the
                // stored copy, so after a final write the in-memory disks also show no progress.
                disk.setProcessed(false);
                disk.setHasChanges(false);
                disk.setNextSector(0L);
                disk.setTag(-1);
            }
            active.addCurrentDisks(disk.toStorage());
        }
        
        if (stopSourceTransporter) {
            active.setStopSourceTransporter(true);
        }

        // The source cartridge UUID belongs only to checkpoints; a final state never carries it.
        if (intermediate) {
            if (null != sourceCartridgeUuid) {
                active.setSourceCartridgeUuid(sourceCartridgeUuid);
            }
        }

        if (backupConfig != null) {
            active.setBackupConfig(backupConfig);
        }

        // The base part comes from toStorageNoIntemediate, then the reverse-connect flag and the
        // active block built above are added.
        StoredStateProtocol.ExecutionState.Builder state = toStorageNoIntemediate().setReverseConnectMode(useReverseConnection)
                .setActive(active);

        // The RALVIDEX UUID, recovered instance and recovery mode are written only in the final
        // state; intermediate states leave them out.
        if (!intermediate) {
            if (null != ralvidexUuid) {
                state.setRalvidexUuid(ralvidexUuid);
            }
            if (null != recoverdInstance) {
                StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder activeRecoveryState =
                        StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder();
                if (null != recoverdInstance) {
                    activeRecoveryState.setRecoveredInstance(recoverdInstance);
                }
                switch (mode) {
                    case FULL:
                        activeRecoveryState.setRecoveryMode(StoredStateProtocol.ExecutionState
                                .ActiveRecoveryState.RecoveryMode.FULL);
                        break;
                    case VOLUMES_ONLY:
                        activeRecoveryState.setRecoveryMode(StoredStateProtocol.ExecutionState
                                .ActiveRecoveryState.RecoveryMode.VOLUMES_ONLY);
                        break;
                    case LAUNCH_ONLY:
                        activeRecoveryState.setRecoveryMode(StoredStateProtocol.ExecutionState
                                .ActiveRecoveryState.RecoveryMode.LAUNCH_ONLY);
                        break;
                }
                state.setRecovery(activeRecoveryState);
            }
        }

        return state;
    }
    
    /**
     * Same null and error handling as fromBytes, but it decodes the tape layout written by
     * toTapeBackupBytes.
     */
    public static RecoveryState fromTapeBackupBytes(RecoveryState state, byte[] bytes)
            throws GenericException {
        if (null == bytes) {
            state.setFirstRun();
            return state;
        }
        try {
            return fromTapeBackupStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    private static RecoveryState fromTapeBackupStorage(RecoveryState state, StoredStateProtocol.ExecutionState storage) {
        // Boolean flags are only switched on when the stored value is true; a false or absent
        // value leaves whatever the passed-in state already had.
        if (storage.hasReverseConnectMode() && storage.getReverseConnectMode()) {
            state.setReverseConnect(true);
        }
        if (storage.hasAllowRetainCompression() && storage.getAllowRetainCompression()) {
            state.setAllowRetainCompression(true);
        }
        // Top-level disks go through addDiskState, while the disks inside the active block go
        // through addCurrentDisk, matching the two lists the writer and the base encoding keep
        // apart.
        for (int i = 0; i < storage.getDisksCount(); i++) {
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
            // getFirstRun and getMappingCompleted are read without a has-check, so an absent field
            // reads as false and the state is left unchanged.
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
                state.setRollbackPoint(active.getRollbackPoint());
            }
            for (int i = 0; i < active.getCurrentDisksCount(); i++) {
                DiskState disk = new DiskState();
                DiskState.fromStorage(disk, active.getCurrentDisks(i));
                state.addCurrentDisk(disk);
            }
            
            if (active.getStopSourceTransporter()) {
                state.setStopSourceTransporter(true);
            }

            if (active.hasSourceCartridgeUuid()) {
                state.setSourceCartridgeUuid(active.getSourceCartridgeUuid());
            }

            if (active.hasBackupConfig()) {
                state.setBackupConfig(active.getBackupConfig());
            }
        }

        // Read whether or not the bytes came from an intermediate write; checkpoint bytes simply
        // carry no UUID or recovery block, so these fields keep their current values.
        if (storage.hasRalvidexUuid()) {
            state.setRalvidexUuid(storage.getRalvidexUuid());
        }
        if (storage.hasRecovery()) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryState active = storage.getRecovery();
            if (active.hasRecoveredInstance()) {
                state.setRecoveredInstance(active.getRecoveredInstance());
            }
            if (active.hasRecoveryMode()) {
                switch (active.getRecoveryMode()) {
                    case FULL:
                        state.setRecoveryMode(RecoveryMode.FULL);
                        break;
                    case VOLUMES_ONLY:
                        state.setRecoveryMode(RecoveryMode.VOLUMES_ONLY);
                        break;
                    case LAUNCH_ONLY:
                        state.setRecoveryMode(RecoveryMode.LAUNCH_ONLY);
                        break;
                }
            }
        }
        return state;
    }

    /**
     * configHash goes through Arrays.toString so its bytes are printed rather than the array's
     * identity; the base class's text is appended after the closing brace.
     */
    @Override
    public String toString() {
        return "RecoveryState{" +
                "ralvidexUuid='" + ralvidexUuid + '\'' +
                ", recoverdInstance='" + recoverdInstance + '\'' +
                ", backupConfig=" + backupConfig +
                ", config='" + config + '\'' +
                ", configHash=" + Arrays.toString(configHash) +
                ", tokens=" + tokens +
                ", mode=" + mode +
                "} " + super.toString();
    }
}
