/*
 * Holds the saved state of a Proxmox recovery run: the base execution state inherited from
 * ExecutionState, plus the recovered VM, guest OS, Windows driver variant and a map of file
 * tokens. There are two serialization pairs. toStorage and fromBytes build on the parent's storage
 * and add a recovery block. toTapeBackupBytes and fromTapeBackupBytes write and read a flatter
 * layout that fills the active step, disks and recovered VM field by field. On either read path a
 * null byte array means nothing was saved, so the run is marked as first. Each from* method fills
 * the instance passed in and returns that same instance.
 */
package com.ralvidex.nbr.controller.proxmox.state;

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
    protected String recoveredVm;
    protected String guestOs;
    protected String winDriverVariant;
    protected String node;
    /**
     * Neither this field nor config, configHash or tokens is written by toStorage or
     * toTapeBackupStorage, so none of them survives a round trip through bytes; the two transient
     * ones are also skipped by Java serialization.
     */
    protected transient Boolean guestToolsPrepared;
    protected transient String config;
    protected byte[] configHash;
    protected HashMap<String, FileToken> tokens;

    public String getRecoveredVm() {
        return recoveredVm;
    }

    public void setRecoveredVm(String recoveredVm) {
        this.recoveredVm = recoveredVm;
    }

    public String getGuestOs() {
        return guestOs;
    }

    public void setGuestOs(String guestOs) {
        this.guestOs = guestOs;
    }

    public Boolean getGuestToolsPrepared() {
        return guestToolsPrepared;
    }

    public void setGuestToolsPrepared(Boolean guestToolsPrepared) {
        this.guestToolsPrepared = guestToolsPrepared;
    }

    public String getWinDriverVariant() {
        return winDriverVariant;
    }

    public void setWinDriverVariant(String winDriverVariant) {
        this.winDriverVariant = winDriverVariant;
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

    public Map<String, FileToken> getFileTokens() {
        // The map is created on first use, so callers always get a non-null live map and adding to
        // it changes this state; after setFileTokens(null) the next call starts a fresh empty map.
        if (tokens == null) {
            tokens = new HashMap<>();
        }
        return tokens;
    }

    /**
     * Returns a new list, so sorting never reorders the stored map.
     */
    public List<FileToken> getSortedbyLabelFileTokens() {
        LinkedList<FileToken> fileTokens = new LinkedList<>();
        for (FileToken disk : getFileTokens().values()) {
            fileTokens.add(disk);
        }
        fileTokens.sort(new Comparator<FileToken>() {
            @Override
            public int compare(FileToken d1, FileToken d2) {
                // Collator.getInstance() orders by the default locale rather than by char code: in
                // an English locale "a" sorts before "B", while String.compareTo would put "B"
                // (66) before "a" (97).
                return Collator.getInstance().compare(d1.getLabel(), d2.getLabel());
            }
        });
        return fileTokens;
    }

    /**
     * The containsKey check gives the same result as get alone for a HashMap without null values.
     */
    public FileToken getFileToken(String key) {
        if (getFileTokens().containsKey(key)) {
            // this.tokens is non-null here because getFileTokens on the line above created it if
            // it was missing.
            return this.tokens.get(key);
        }
        return null;
    }

    /**
     * A second call with the same key replaces the earlier token.
     */
    public FileToken addFileToken(String key, String label, String file) {
        // The map key and the token's own key are the same string, so getFileToken(key) finds
        // exactly this token.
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

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        // The parent's builder already holds the base execution fields; this override only adds
        // the recovery block.
        StoredStateProtocol.ExecutionState.Builder state = super.toStorage();

        // The recovery block is written only when recoveredVm is set, and guestOs and
        // winDriverVariant live inside it, so with a null recoveredVm they are not stored even if
        // they are set.
        if (null != recoveredVm) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder active =
                    StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder();
            active.setRecoveredVm(recoveredVm);
            if (null != guestOs) {
                active.setGuestOs(guestOs);
            }
            if (null != winDriverVariant) {
                active.setWinDriverVariant(winDriverVariant);
            }
            state.setRecovery(active);
        }

        return state;
    }

    public static RecoveryState fromStorage(RecoveryState state, StoredStateProtocol.ExecutionState storage) {
        // Parent fields are restored first, then the recovery block; when storage has no recovery
        // block, or lacks guestOs or winDriverVariant, the values already on the passed instance
        // stay as they were.
        ExecutionState.fromStorage(state, storage);

        if (storage.hasRecovery()) {
            state.setRecoveredVm(storage.getRecovery().getRecoveredVm());
            if (storage.getRecovery().hasGuestOs()) {
                state.setGuestOs(storage.getRecovery().getGuestOs());
            }
            if (storage.getRecovery().hasWinDriverVariant()) {
                state.setWinDriverVariant(storage.getRecovery().getWinDriverVariant());
            }
        }
        return state;
    }

    public static RecoveryState fromBytes(RecoveryState state, byte[] bytes) throws GenericException {
        // Null bytes mean nothing was saved yet, so the state is marked as a first run and no
        // parsing happens.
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
        // A final save (intermediate false) stores step -1 instead of the current step, so a state
        // with step 5 is saved as -1, and fromTapeBackupStorage restores that -1 as it is.
        active.setStep(intermediate ? step : -1);
        active.setMappingCompleted(isMappingCompleted);
        active.setForceProprietaryTracking(forceProprietaryTracking);
        active.setRemoteCallIndex(remoteCallIndex);
        if (null != recoveryPoint) {
            active.setRecoveryPoint(recoveryPoint);
        }
        if (null != rollbackPoint) {
            active.setRollbackPoint(rollbackPoint);
        }

        for (DiskState disk : disksCurrent.values()) {
            active.addCurrentDisks(disk.toStorage());
        }
        // The source cartridge UUID is kept only in intermediate saves.
        if (intermediate && null != sourceCartridgeUuid) {
            active.setSourceCartridgeUuid(sourceCartridgeUuid);
        }

        // The base comes from toStorageNoIntermediate, not super.toStorage, and the
        // reverse-connect flag and the active block are added on top of it here.
        StoredStateProtocol.ExecutionState.Builder state = toStorageNoIntermediate()
                .setReverseConnectMode(useReverseConnection)
                .setActive(active);
        // Only recoveredVm goes into the recovery block on this path; guestOs and winDriverVariant
        // are not written, unlike in toStorage.
        if (null != recoveredVm) {
            StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder activeRecovery =
                    StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder();
            activeRecovery.setRecoveredVm(recoveredVm);
            state.setRecovery(activeRecovery);
        }

        return state;
    }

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

    private static RecoveryState fromTapeBackupStorage(RecoveryState state, StoredStateProtocol.ExecutionState storage) {
        // VM disk state
        if (storage.hasReverseConnectMode() && storage.getReverseConnectMode()) {
            state.setReverseConnect(true);
        }
        if (storage.hasAllowRetainCompression() && storage.getAllowRetainCompression()) {
            state.setAllowRetainCompression(true);
        }
        // Stored disks go through addDiskState, while the active block's current disks are added
        // separately through addCurrentDisk.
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

        // Active state
        if (storage.hasActive()) {
            StoredStateProtocol.ExecutionState.ActiveState active = storage.getActive();
            // The step is restored whenever the active block exists, including the -1 written by a
            // final save.
            state.setStep(active.getStep());
            // The first-run, mapping-completed and proprietary-tracking flags can only be turned
            // on here, never off.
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
            if (active.hasSourceCartridgeUuid()) {
                state.setSourceCartridgeUuid(active.getSourceCartridgeUuid());
            }
        }

        // Recovery VM
        if (storage.hasRecovery()) {
            // Only recoveredVm is read back; guestOs and winDriverVariant keep whatever the
            // instance held.
            state.setRecoveredVm(storage.getRecovery().getRecoveredVm());
        }

        if (storage.hasVmid()) {
            state.setVmId(storage.getVmid());
        }

        return state;
    }

    @Override
    public String toString() {
        // config is printed in full and configHash as a byte list; guestOs, winDriverVariant and
        // node are left out.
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
                ", forceProprietaryTracking=" + forceProprietaryTracking +
                ", sourceCartridgeUuid='" + sourceCartridgeUuid + '\'' +
                ", recoveredVm='" + recoveredVm + '\'' +
                ", config='" + config + '\'' +
                ", configHash=" + Arrays.toString(configHash) +
                ", tokens=" + tokens +
                '}';
    }
}
