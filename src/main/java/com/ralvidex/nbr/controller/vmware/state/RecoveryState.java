/*
 * Holds the per-run state of a VM recovery on top of ExecutionState and converts it to and from
 * the StoredStateProtocol message. Two persistence paths exist. toStorage and fromBytes go through
 * the inherited ExecutionState conversion and add only the recovered VM reference.
 * toTapeBackupBytes and fromTapeBackupBytes write and read each field explicitly, and the
 * intermediate flag decides whether step, first-run and cartridge data survive. Disk pairs,
 * session id, journal and detach flags and config text live only in memory, since none of the
 * storage methods here write them. File tokens sit in a lazily created map keyed by token key.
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

/**
 * Implementing BackupState lets this state be passed where a BackupState is expected, but its
 * backup-specific getters below return null.
 */
public class RecoveryState extends ExecutionState implements BackupState {

    /**
     * Managed-object reference of the recovered VM; it is the only field of this class that
     * toStorage and toTapeBackupStorage persist, and only when it is non-null.
     */
    protected transient String recoveredVmMor;
    /**
     * Transient fields are skipped by Java serialization; disksPair is also absent from both
     * storage formats, so a state rebuilt through fromBytes starts with the empty map from the
     * constructor.
     */
    protected transient Map<String, String> disksPair;
    protected transient String recoverySessionId;
    protected transient boolean hasOpenJournalFile;
    protected transient boolean hasDeletedJournal;
    protected transient boolean hasDetach;
    protected transient String config;
    /**
     * Unlike the fields above, configHash and tokens are not transient, yet neither storage format
     * written by this class includes them.
     */
    protected byte[] configHash;
    /**
     * Stays null until the first getFileTokens or an explicit setFileTokens, so it should be read
     * through getFileTokens rather than directly.
     */
    protected HashMap<String, FileToken> tokens;

    public RecoveryState() {
        super();
        // Only disksPair gets a map here; tokens stays null until getFileTokens or setFileTokens
        // runs, so the token methods below reach it through getFileTokens.
        this.disksPair = new HashMap<String, String>();
    }

    public String getRecoveredVmMor() {
        return recoveredVmMor;
    }

    public void setRecoveredVmMor(String recoveredVmMor) {
        this.recoveredVmMor = recoveredVmMor;
    }

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        // Starts from the inherited message so every base field is written, then attaches the
        // recovery sub-message only when a VM reference exists; fromStorage relies on hasRecovery
        // to tell the two cases apart.
        StoredStateProtocol.ExecutionState.Builder state = super.toStorage();
        if (null != recoveredVmMor) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder active
                    = StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder();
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
        // Base fields are restored first, then the VM reference is added onto the same object,
        // which is returned for chaining.
        ExecutionState.fromStorage(state, storage);
        if (storage.hasRecovery()) {
            state.setRecoveredVmMor(storage.getRecovery().getRecoveredVmMor());
        }
        return state;
    }

    public static RecoveryState fromBytes(RecoveryState state, byte[] bytes) throws GenericException {

        // Null bytes mean nothing was stored yet, so the state is marked first run instead of
        // being parsed.
        if (null == bytes) {
            // STEP: first run
            state.setFirstRun();
            return state;
        }

        // Any parse or restore failure is wrapped in GenericException, so callers see one checked
        // exception type.
        try {
            return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    public static RecoveryState fromTapeBackupBytes(RecoveryState state, byte[] bytes) throws GenericException {

        if (null == bytes) {
            // STEP: first run
            state.setFirstRun();
            return state;
        }

        // Same contract as fromBytes, but it reads the layout written by toTapeBackupBytes instead
        // of the inherited one.
        try {
            return fromTapeBackupStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    private static RecoveryState fromTapeBackupStorage(RecoveryState state, StoredStateProtocol.ExecutionState storage) {

        // Fills each field by hand instead of calling ExecutionState.fromStorage, so a field added
        // to toTapeBackupStorage needs a matching read here.
        state.setChangeVersion(storage.getChangeVersion());
        // Only a stored true changes the flag; an absent or false value leaves whatever the
        // passed-in state already holds.
        if (storage.hasReverseConnectMode() && storage.getReverseConnectMode()) {
            state.setReverseConnect(true);
        }

        if (storage.hasAllowRetainCompression() && storage.getAllowRetainCompression()) {
            state.setAllowRetainCompression(true);
        }

        for (String snaphot : storage.getSourceSnapshotsCleanupList()) {
            state.addSourceSnapshotCleanup(snaphot);
        }

        // One DiskState is built and restored for each stored disk entry, in stored order.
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
            // A state saved by a finished run carries step -1 here, because toTapeBackupStorage
            // writes -1 whenever intermediate is false.
            state.setStep(active.getStep());
            if (active.hasAllowSan()) {
                state.setAllowSan(active.getAllowSan());
            }
            if (active.hasAllowHotAdd()) {
                state.setAllowHotAdd(active.getAllowHotAdd());
            }
            // The first-run flag is written only for intermediate saves, so a finished save never
            // marks the state as first run again on reading.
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
            // Current disks come back from the list that toTapeBackupStorage writes from
            // disksCurrent.values().
            for (int i = 0; i < active.getCurrentDisksCount(); i++) {
                DiskState disk = new DiskState();
                DiskState.fromStorage(disk, active.getCurrentDisks(i));
                state.addCurrentDisk(disk);
            }
            // The cartridge uuid is present only in intermediate saves.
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
     * Passing intermediate as true keeps the resume data (step, first-run flag, cartridge uuid);
     * passing false stores a finished state.
     */
    public byte[] toTapeBackupBytes(boolean intermediate) {
        return toTapeBackupStorage(intermediate).build().toByteArray();
    }

    private StoredStateProtocol.ExecutionState.Builder toTapeBackupStorage(boolean intermediate) {

        StoredStateProtocol.ExecutionState.ActiveState.Builder active
                = StoredStateProtocol.ExecutionState.ActiveState.newBuilder();

        // Example: a state at step 3 saved with intermediate false reads back through
        // fromTapeBackupStorage with step -1.
        active.setStep(intermediate ? step : -1);
        // Only a run to be resumed keeps its first-run flag. A finished run's state must read back
        // as a later run, since the next recovery point continues on the VM that this one made.
        if (intermediate) {
            active.setFirstRun(isFirstRun);
        }
        active.setAllowSan(allowSan);
        active.setAllowHotAdd(allowHotAdd);
        active.setMappingCompleted(isMappingCompleted);
        active.setForceProprietaryTracking(forceProprietaryTracking);
        active.setRemoteCallIndex(remoteCallIndex);
        // Nullable strings are set only when present, because protobuf builder setters reject
        // null; the reader checks the matching has-method for each one.
        if (null != sourceSnapshotMor) {
            active.setSourceSnapshotMor(sourceSnapshotMor);
        }
        if (null != sourceSnapshotName) {
            active.setSourceSnapshotName(sourceSnapshotName);
        }
        if (null != currentChangeVersion) {
            active.setCurrentChangeVersion(currentChangeVersion);
        }
        if (null != recoveryPoint) {
            active.setRecoveryPoint(recoveryPoint);
        }
        if (null != rollbackPoint) {
            active.setRollbackPoint(rollbackPoint);
        }
        // The iteration order of disksCurrent decides the stored order of current disks.
        for (DiskState disk : disksCurrent.values()) {
            active.addCurrentDisks(disk.toStorage());
        }
        if (intermediate && null != sourceCartridgeUuid) {
            active.setSourceCartridgeUuid(sourceCartridgeUuid);
        }

        // Base fields come from toStorageNoIntemediate; reverse-connect mode is always written
        // here, while the reader acts on it only when it is true.
        StoredStateProtocol.ExecutionState.Builder state = toStorageNoIntemediate()
                .setReverseConnectMode(useReverseConnection)
                .setActive(active);
        if (null != recoveredVmMor) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder activeRecovery
                    = StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder();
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

    public void setConfigHash(byte[] configHash) {
        this.configHash = configHash;
    }

    /**
     * Creates the map on first use, so this never returns null and later calls share the same
     * instance.
     */
    public Map<String, FileToken> getFileTokens() {
        if (tokens == null) {
            tokens = new HashMap<String, FileToken>();
        }
        return tokens;
    }

    /**
     * Reads tokens through getFileTokens, so it returns an empty list if no map was set yet.
     * Labels are compared with the default-locale Collator, so the order can differ between
     * locales.
     */
    public List<FileToken> getSortedbyLabelFileTokens() {
        // Copies the values into a new list, so sorting leaves the map untouched; a null or empty
        // map yields an empty list.
        LinkedList<FileToken> fileTokens = new LinkedList<FileToken>();
        for (FileToken disk : getFileTokens().values()) {
            fileTokens.add(disk);
        }
        fileTokens.sort(new Comparator<FileToken>() {
            @Override
            public int compare(FileToken d1, FileToken d2) {
                // Should we need case ignorable?
                return Collator.getInstance().compare(d1.getLabel(), d2.getLabel());
            }
        });
        return fileTokens;
    }

    /**
     * Returns null both for an unknown key and for a key mapped to null; getFileTokens runs first,
     * so tokens is non-null when it is read.
     */
    public FileToken getFileToken(String key) {
        if (getFileTokens().containsKey(key)) {
            return tokens.get(key);
        } else {
            return null;
        }
    }

    /**
     * Replaces any token already stored under the same key and returns the new one so the caller
     * can set more on it.
     */
    public FileToken addFileToken(String key, String label, String file) {
        FileToken token = new FileToken(key).setLabel(label).setFile(file);
        getFileTokens().put(key, token);
        return token;
    }

    /**
     * Replaces the map outright; a null argument makes the next getFileTokens create an empty map.
     */
    public void setFileTokens(HashMap<String, FileToken> tokens) {
        this.tokens = tokens;
    }

    /**
     * Recovery keeps no backup type, id, hint or NIC list: these BackupState getters return null
     * and the setters discard their argument, so callers must handle null.
     */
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

    @Override
    public String toString() {
        // Prints inherited fields alongside this class's own; configHash goes through
        // Arrays.toString to show its bytes rather than the array identity, and disksPair, session
        // id and journal flags are left out.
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
