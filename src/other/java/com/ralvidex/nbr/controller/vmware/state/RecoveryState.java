/*
 * Holds the per-run state of a VM recovery on top of ExecutionState and turns it into and out of
 * StoredStateProtocol messages in two encodings. toStorage and fromStorage let ExecutionState
 * handle its own fields and add only a recovery sub-message carrying recoveredVmMor. The
 * tape-backup pair, toTapeBackupBytes and fromTapeBackupBytes, writes and reads the active-run
 * fields itself. Either reader fills and returns the state object the caller passes in, and null
 * bytes mean nothing was stored, which gives a first run. The journal, detach and created-VM
 * flags, disk pairs, session id, config, hash and file tokens are reached through getters and
 * setters, and neither encoding method in this class writes them. The BackupState methods are
 * stubs.
 */
package com.ralvidex.nbr.controller.vmware.state;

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

public class RecoveryState extends ExecutionState implements BackupState {

    /**
     * Both readers set this from the recovery sub-message, and both writers emit that sub-message
     * only when the value is non-null, so a null value produces no sub-message at all.
     */
    protected transient String recoveredVmMor;
    /**
     * Starts as an empty map. getDisksPair returns this live map, so callers edit it in place.
     * setDisksPair swaps in a whole new map, which may be null.
     */
    protected transient Map<String, String> disksPair = new HashMap<String, String>();
    protected transient String recoverySessionId;
    protected transient boolean hasOpenJournalFile;
    protected transient boolean hasDeletedJournal;
    protected transient boolean hasDetach;
    /**
     * Can only be turned on, through setVmCreatedInThisRun. No encoding here stores it, so a
     * freshly built state read from bytes starts with it false.
     */
    protected transient boolean vmCreatedInThisRun;
    protected transient String config;
    /**
     * Unlike the fields above, this one is not transient. setConfigHash stores the given array
     * itself and getConfigHash hands back that same array, so later changes to it by either side
     * show through.
     */
    protected byte[] configHash;
    /**
     * May be null until getFileTokens or setFileTokens runs. getSortedbyLabelFileTokens reads it
     * through getFileTokens.
     */
    protected HashMap<String, FileToken> tokens;

    public String getRecoveredVmMor() {
        return recoveredVmMor;
    }

    public void setRecoveredVmMor(String recoveredVmMor) {
        this.recoveredVmMor = recoveredVmMor;
    }

    public void setVmCreatedInThisRun() {
        vmCreatedInThisRun = true;
    }

    public boolean isVmCreatedInThisRun() {
        return vmCreatedInThisRun;
    }

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        // The parent builds its part of the message first. Of this class's own fields only
        // recoveredVmMor is added, and only when set, which is what fromStorage looks for with
        // hasRecovery.
        StoredStateProtocol.ExecutionState.Builder state = super.toStorage();
        if (null != recoveredVmMor) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder active = StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder();
            active.setRecoveredVmMor(recoveredVmMor);
            state.setRecovery(active);
        }
        return state;
    }

    public Map<String, String> getDisksPair() {
        return disksPair;
    }

    public void setDisksPair(Map<String, String> disksPair) {
        this.disksPair = disksPair;
    }

    public boolean isHasOpenJournalFile() {
        return hasOpenJournalFile;
    }

    public void setHasOpenJournalFile(boolean hasOpenJournalFile) {
        this.hasOpenJournalFile = hasOpenJournalFile;
    }

    public boolean isHasDeletedJournal() {
        return hasDeletedJournal;
    }

    public void setHasDeletedJournal(boolean hasDeletedJournal) {
        this.hasDeletedJournal = hasDeletedJournal;
    }

    public boolean isHasDetach() {
        return hasDetach;
    }

    public void setHasDetach(boolean hasDetach) {
        this.hasDetach = hasDetach;
    }

    public String getRecoverySessionId() {
        return recoverySessionId;
    }

    public void setRecoverySessionId(String recoverySessionId) {
        this.recoverySessionId = recoverySessionId;
    }

    public static RecoveryState fromStorage(RecoveryState state, StoredStateProtocol.ExecutionState storage) {
        // The parent restores its fields into the same object before the recovery sub-message is
        // applied. When the message has no sub-message, recoveredVmMor keeps whatever the passed
        // state already held.
        ExecutionState.fromStorage(state, storage);
        if (storage.hasRecovery()) {
            state.setRecoveredVmMor(storage.getRecovery().getRecoveredVmMor());
        }
        return state;
    }

    public static RecoveryState fromBytes(RecoveryState state, byte[] bytes) throws GenericException {
        // Null bytes mean no state was saved, so the given state is marked as a first run and
        // returned without parsing.
        if(null == bytes) {
            state.setFirstRun();
            return state;
        }

        try {
            return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        } catch (Exception ex) {
            // A failure of any kind while parsing or restoring surfaces as a GenericException
            // wrapping the cause.
            throw new GenericException(ex);
        }
    }

    /**
     * Same null handling and exception wrapping as fromBytes, but the message is read in the
     * tape-backup layout written by toTapeBackupBytes.
     */
    public static RecoveryState fromTapeBackupBytes(RecoveryState state, byte[] bytes) throws GenericException {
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

    /**
     * Does not go through ExecutionState.fromStorage. It reads the top-level fields and the active
     * part itself, mirroring toTapeBackupStorage.
     */
    private static RecoveryState fromTapeBackupStorage(RecoveryState state, StoredStateProtocol.ExecutionState storage) {
        state.setChangeVersion(storage.getChangeVersion());
        // Boolean flags here are only ever switched on. A missing or false stored value leaves the
        // state's current value, so a true already set in the passed state survives.
        if (storage.hasReverseConnectMode() && storage.getReverseConnectMode()) {
            state.setReverseConnect(true);
        }
        if (storage.hasAllowRetainCompression() && storage.getAllowRetainCompression()) {
            state.setAllowRetainCompression(true);
        }
        for (String snaphot : storage.getSourceSnapshotsCleanupList()) {
            state.addSourceSnapshotCleanup(snaphot);
        }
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
        // When an active part is present, step is taken exactly as stored, so a finished save
        // brings back -1. Every other active field is applied only when it is present or true.
        if (storage.hasActive()) {
            StoredStateProtocol.ExecutionState.ActiveState active = storage.getActive();
            state.setStep(active.getStep());
            if (active.hasAllowSan()) {
                state.setAllowSan(active.getAllowSan());
            }
            if (active.hasAllowHotAdd()) {
                state.setAllowHotAdd(active.getAllowHotAdd());
            }
            // A finished save omits this flag, so reading it back leaves a fresh state that is not
            // marked as a first run.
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
            if (active.hasSourceSnapshotMor()) {
                state.setSourceSnapshotMor(active.getSourceSnapshotMor());
            }
            if (active.hasSourceSnapshotName()) {
                state.setSourceSnapshotName(active.getSourceSnapshotName());
            }
            if (active.hasCurrentChangeVersion()) {
                state.setCurrentChangeVersion(active.getCurrentChangeVersion());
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
            // Only an intermediate save writes this field, so after a finished save it stays at
            // whatever the passed state held.
            if (active.hasSourceCartridgeUuid()) {
                state.setSourceCartridgeUuid(active.getSourceCartridgeUuid());
            }
        }
        if (storage.hasRecovery()) {
            state.setRecoveredVmMor(storage.getRecovery().getRecoveredVmMor());
        }
        return state;
    }

    /**
     * The intermediate argument separates a save of a run to be resumed from a save of a finished
     * one. The two differ in step, the first-run flag and the cartridge uuid.
     */
    public byte[] toTapeBackupBytes(boolean intermediate) {
        return toTapeBackupStorage(intermediate).build().toByteArray();
    }

    private StoredStateProtocol.ExecutionState.Builder toTapeBackupStorage(boolean intermediate) {
        StoredStateProtocol.ExecutionState.ActiveState.Builder active = StoredStateProtocol.ExecutionState.ActiveState.newBuilder();
        // Worked example: with step 3, an intermediate save stores 3 and a finished one stores -1,
        // which fromTapeBackupStorage passes to setStep unchanged.
        active.setStep(intermediate ? step : -1);
        active.setAllowSan(allowSan);
        active.setAllowHotAdd(allowHotAdd);
        // Only a run to be resumed keeps its first-run flag. A finished run's state must read back
        // as a later run, since the next recovery point continues on the VM that this one made.
        if (intermediate) active.setFirstRun(isFirstRun);
        active.setMappingCompleted(isMappingCompleted);
        active.setForceProprietaryTracking(forceProprietaryTracking);
        active.setRemoteCallIndex(remoteCallIndex);
        // Optional string fields are set only when non-null, so the reader's has-checks see them
        // as absent rather than empty.
        if (null != sourceSnapshotMor) active.setSourceSnapshotMor(sourceSnapshotMor);
        if (null != sourceSnapshotName) active.setSourceSnapshotName(sourceSnapshotName);
        if (null != currentChangeVersion) active.setCurrentChangeVersion(currentChangeVersion);
        if (null != recoveryPoint) active.setRecoveryPoint(recoveryPoint);
        if (null != rollbackPoint) active.setRollbackPoint(rollbackPoint);
        // Each entry of disksCurrent becomes one current-disk entry, and fromTapeBackupStorage
        // rebuilds them one by one with addCurrentDisk.
        for (DiskState disk : disksCurrent.values()) {
            active.addCurrentDisks(disk.toStorage());
        }
        if (intermediate && null != sourceCartridgeUuid) {
            active.setSourceCartridgeUuid(sourceCartridgeUuid);
        }
        // The top-level fields come from toStorageNoIntermediate. The reverse-connect flag is set
        // here because the reader checks it at that same level.
        StoredStateProtocol.ExecutionState.Builder state = toStorageNoIntermediate()
                .setReverseConnectMode(useReverseConnection)
                .setActive(active);
        // This is the same recovery sub-message toStorage writes, so both readers restore
        // recoveredVmMor the same way.
        if (null != recoveredVmMor) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder activeRecovery = StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder();
            activeRecovery.setRecoveredVmMor(recoveredVmMor);
            state.setRecovery(activeRecovery);
        }
        return state;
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
     * Creates the map on first use and returns the live map, so puts and removes made through it
     * change this state.
     */
    public Map<String, FileToken> getFileTokens() {
        if(tokens == null) tokens = new HashMap<String, FileToken>();
        return tokens;
    }

    /**
     * Reads the token map through the lazy creation. A new Collator is built for each
     * comparison, which uses the default locale.
     */
    public List<FileToken> getSortedbyLabelFileTokens() {
        // Copies the values into a new list so that sorting leaves the map untouched. HashMap
        // iteration has no defined order, so the sort alone sets the result order.
        LinkedList<FileToken> fileTokens = new LinkedList<FileToken>();
        for (FileToken disk : getFileTokens().values()) {
            fileTokens.add(disk);
        }
        // Labels are compared as whole strings, not as numbers: "disk 10" sorts before "disk 2"
        // because '1' comes before '2'.
        fileTokens.sort(new Comparator<FileToken>() {
            public int compare(FileToken d1, FileToken d2) {
                return Collator.getInstance().compare(d1.getLabel(), d2.getLabel());
            }
        });
        return fileTokens;
    }

    public FileToken getFileToken(String key) {
        // Goes through getFileTokens first so that tokens is non-null before the direct read. An
        // absent key gives null.
        if (getFileTokens().containsKey(key)) return tokens.get(key);
        return null;
    }

    public FileToken addFileToken(String key, String label, String file) {
        // The chained setters fill the new token. An existing token with the same key is replaced,
        // not merged, and the new token is returned for further setup.
        FileToken token = new FileToken(key).setLabel(label).setFile(file);
        getFileTokens().put(key,token);
        return token;
    }

    /**
     * Takes the caller's map as is. Null is allowed, and the next getFileTokens call then starts a
     * new empty map.
     */
    public void setFileTokens(HashMap<String, FileToken> tokens) {
        this.tokens = tokens;
    }

    /**
     * The BackupState methods below carry no data for a recovery: each getter returns null and
     * each setter or adder ignores its argument.
     */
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

    @Override
    public String toString() {
        // Prints the parent's fields plus recoveredVmMor, config, configHash and tokens. Disk
        // pairs, session id and the journal, detach and created-VM flags are left out.
        // Arrays.toString prints the hash bytes rather than the array identity.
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
                ", sourceSnapshotsCleanup=" + sourceSnapshotsCleanup +
                ", allowSan=" + allowSan +
                ", allowHotAdd=" + allowHotAdd +
                ", forceProprietaryTracking=" + forceProprietaryTracking +
                ", currentChangeVersion='" + currentChangeVersion + '\'' +
                ", sourceSnapshotMor='" + sourceSnapshotMor + '\'' +
                ", sourceSnapshotName='" + sourceSnapshotName + '\'' +
                ", dontDestroySnapshot=" + dontDestroySnapshot +
                ", sourceCartridgeUuid='" + sourceCartridgeUuid + '\'' +
                ", recoveredVmMor='" + recoveredVmMor + '\'' +
                ", config='" + config + '\'' +
                ", configHash=" + Arrays.toString(configHash) +
                ", tokens=" + tokens +
                '}';
    }
}
