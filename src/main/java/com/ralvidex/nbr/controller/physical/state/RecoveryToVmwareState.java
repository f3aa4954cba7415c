/*
 * Holds the execution state of a recovery to a VMware virtual machine: the parent ExecutionState
 * fields plus the recovered VM reference, configuration text with its hash, and a map of file
 * tokens keyed by token key. Two protobuf round trips exist. toStorage and fromStorage extend the
 * parent's encoding with the recovered VM reference. toTapeBackupBytes and fromTapeBackupBytes
 * write and read the whole active state field by field. Both byte readers treat null input as a
 * first run rather than an error, and wrap any parse failure in GenericException.
 */
package com.ralvidex.nbr.controller.physical.state;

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

public class RecoveryToVmwareState extends ExecutionState implements BackupState {
    /**
     * transient keeps it out of Java serialization, but toStorage and toTapeBackupStorage still
     * write it into the protobuf messages.
     */
    protected transient String recoveredVmMor;
    /**
     * Transient like recoveredVmMor, but unlike it, no method in this class writes it to storage.
     */
    protected transient String config;
    protected byte[] configHash;
    /**
     * May be null until getFileTokens creates it or setFileTokens assigns it.
     */
    protected HashMap<String, FileToken> tokens;

    public String getRecoveredVmMor() {
        return recoveredVmMor;
    }
    public void setRecoveredVmMor(String recoveredVmMor) {
        this.recoveredVmMor = recoveredVmMor;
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
     * Creates the token map on first use, so callers of this getter never see null. The other
     * token methods go through it too.
     */
    public Map<String, FileToken> getFileTokens() {
        if (tokens == null) {
            tokens = new HashMap<>();
        }
        return tokens;
    }

    /**
     * Copies the map values into a new list and sorts that list, so reordering or editing the
     * result does not touch the map. Labels are compared with a Collator for the default locale,
     * which follows language rules rather than raw char codes: under an English locale "apple"
     * sorts before "Banana", whereas String.compareTo would put "Banana" first.
     */
    public List<FileToken> getSortedbyLabelFileTokens() {
        LinkedList<FileToken> fileTokens = new LinkedList();
        for (FileToken disk : getFileTokens().values()) {
            fileTokens.add(disk);
        }

        fileTokens.sort(new Comparator<FileToken>() {
            @Override
            public int compare(FileToken d1, FileToken d2) {
                return Collator.getInstance().compare(d1.getLabel(),d2.getLabel());
            }
        });

        return fileTokens;
    }

    /**
     * Returns null when the key is absent. getFileTokens runs first, so tokens is non-null when it
     * is read directly on the next line.
     */
    public FileToken getFileToken(String key) {
        if (getFileTokens().containsKey(key)) {
            return tokens.get(key);
        }
        return null;
    }

    /**
     * Replaces any token already stored under the same key. The returned token is the same
     * instance now held in the map.
     */
    public FileToken addFileToken(String key, String label, String file) {
        FileToken token = new FileToken(key).setLabel(label).setFile(file);
        getFileTokens().put(key, token);
        return token;
    }

    /**
     * Null is accepted: the next getFileTokens call replaces it with a new empty map.
     */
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

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        // The parent writes the shared fields first. The recovery submessage is added only when a
        // VM reference exists, so an absent submessage means none was recorded.
        StoredStateProtocol.ExecutionState.Builder state = super.toStorage();
        if (null != recoveredVmMor) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryToVmwareState.Builder active = StoredStateProtocol.ExecutionState.ActiveRecoveryToVmwareState.newBuilder();
            active.setRecoveredVmMor(recoveredVmMor);
            state.setRecoveryToVmware(active);
        }
        return state;
    }

    public static RecoveryToVmwareState fromStorage(RecoveryToVmwareState state, StoredStateProtocol.ExecutionState storage) {
        // The parent restores shared fields before the VM reference. When the submessage is
        // absent, the reference already on state is left unchanged.
        ExecutionState.fromStorage(state, storage);
        if (storage.hasRecoveryToVmware()) {
            state.setRecoveredVmMor(storage.getRecoveryToVmware().getRecoveredVmMor());
        }
        return state;
    }

    public static RecoveryToVmwareState fromBytes(RecoveryToVmwareState state, byte[] bytes) throws GenericException {
        // Null bytes mean nothing was saved yet, so the state is marked as a first run instead of
        // failing.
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

    private StoredStateProtocol.ExecutionState.Builder toTapeBackupStorage(boolean intermediate) {
        StoredStateProtocol.ExecutionState.ActiveState.Builder active = StoredStateProtocol.ExecutionState.ActiveState.newBuilder();
        // A final save writes step -1 instead of the current step. For example, step 4 is stored
        // as 4 when intermediate is true and as -1 otherwise; fromTapeBackupStorage reads the
        // value back as is.
        active.setStep(intermediate ? step : -1);
        active.setMappingCompleted(isMappingCompleted);
        active.setRemoteCallIndex(remoteCallIndex);

        if (null != recoveryPoint) {
            active.setRecoveryPoint(recoveryPoint);
        }

        if (null != rollbackPoint) {
            active.setRollbackPoint(rollbackPoint);
        }

        // disksCurrent is iterated without a null check, so it must be non-null here.
        for (DiskState disk : disksCurrent.values()) {
            active.addCurrentDisks(disk.toStorage());
        }

        if (null != snapshots) {
            active.addAllSnapshots(toStorage(snapshots));
        }

        if (null != skippedVolumes) {
            active.addAllSkippedVolumes(toStorage(skippedVolumes));
        }

        // The source cartridge is recorded only for intermediate saves.
        if (intermediate && null != sourceCartridgeUuid) {
            active.setSourceCartridgeUuid(sourceCartridgeUuid);
        }

        // Starts from the parent's non-intermediate encoding, then attaches the reverse-connect
        // flag and the active block assembled above.
        StoredStateProtocol.ExecutionState.Builder state = toStorageNoIntermediate()
                .setReverseConnectMode(useReverseConnection)
                .setActive(active);

        if (null != recoveredVmMor) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryToVmwareState.Builder activeRecovery = StoredStateProtocol.ExecutionState.ActiveRecoveryToVmwareState.newBuilder();
            activeRecovery.setRecoveredVmMor(recoveredVmMor);
            state.setRecoveryToVmware(activeRecovery);
        }
        return state;
    }

    public static RecoveryToVmwareState fromTapeBackupBytes(RecoveryToVmwareState state, byte[] bytes) throws GenericException {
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
     * Restores fields one by one rather than through ExecutionState.fromStorage. Reverse connect
     * and retain compression are only ever switched on here: a stored false, or a missing field,
     * leaves the value already in state.
     */
    private static RecoveryToVmwareState fromTapeBackupStorage(RecoveryToVmwareState state, StoredStateProtocol.ExecutionState storage) {

        if (storage.hasReverseConnectMode() && storage.getReverseConnectMode()) {
            state.setReverseConnect(true);
        }

        if ( storage.hasAllowRetainCompression() && storage.getAllowRetainCompression()) {
            state.setAllowRetainCompression(true);
        }

        // Top-level disks go through addDiskState, while the current disks inside the active block
        // below go through addCurrentDisk.
        for (int i = 0; i < storage.getDisksCount(); ++i) {
            DiskState disk = new DiskState();
            DiskState.fromStorage(disk, storage.getDisks(i));
            state.addDiskState(disk);
        }

        if(storage.hasPreviousRecoveryPoint()) {
            state.setPreviousRecoveryPoint(storage.getPreviousRecoveryPoint());
        }

        // Without an active block, the step, recovery point and the other active fields keep
        // whatever state already held.
        if (storage.hasActive()) {
            StoredStateProtocol.ExecutionState.ActiveState active = storage.getActive();
            state.setStep(active.getStep());
            if(active.hasAllowHotAdd()) {
                state.setAllowHotAdd(active.getAllowHotAdd());
            }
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
            // The stored rollback point is restored into its own field, separate from the recovery
            // point read just above.
            if (active.hasRollbackPoint()) {
                state.setRollbackPoint(active.getRollbackPoint());
            }

            for (int i = 0; i < active.getCurrentDisksCount(); ++i) {
                DiskState disk = new DiskState();
                DiskState.fromStorage(disk, active.getCurrentDisks(i));
                state.addCurrentDisk(disk);
            }

            // An empty list leaves the state's existing snapshots instead of replacing them with
            // an empty collection. The same holds for skipped volumes below.
            if (!active.getSnapshotsList().isEmpty()) {
                state.setSnapshots(fromStorage(active.getSnapshotsList()));
            }

            if (!active.getSkippedVolumesList().isEmpty()) {
                state.setSkippedVolumes(fromStorage(active.getSkippedVolumesList()));
            }

            if (active.hasSourceCartridgeUuid()) {
                state.setSourceCartridgeUuid(active.getSourceCartridgeUuid());
            }
        }

        if (storage.hasRecoveryToVmware()) {
            state.setRecoveredVmMor(storage.getRecoveryToVmware().getRecoveredVmMor());
        }
        return state;
    }

    @Override
    public String toString() {
        // configHash goes through Arrays.toString so its bytes are printed, not the array's
        // identity hash.
        return "RecoveryToVmwareState{" +
                "disks=" + disks +
                ", disksCurrent=" + disksCurrent +
                ", step=" + step +
                ", remoteCallIndex=" + remoteCallIndex +
                ", isFirstRun=" + isFirstRun +
                ", isMappingCompleted=" + isMappingCompleted +
                ", useReverseConnection=" + useReverseConnection +
                ", recoveryPoint='" + recoveryPoint + '\'' +
                ", rollbackPoint='" + rollbackPoint + '\'' +
                ", stateInfo=" + stateInfo +
                ", sourceCartridgeUuid='" + sourceCartridgeUuid + '\'' +
                ", targetCartridgeUuid='" + targetCartridgeUuid + '\'' +
                ", recoveredVmMor='" + recoveredVmMor + '\'' +
                ", config='" + config + '\'' +
                ", configHash=" + Arrays.toString(configHash) +
                ", tokens=" + tokens +
                "} ";
    }
}
