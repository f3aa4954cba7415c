package com.ralvidex.nbr.controller.proxmox.backup.state;

import com.company.product.api.plugin.misc.GenericException;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.proxmox.state.ExecutionState;
import com.ralvidex.nbr.controller.proxmox.state.StoredStateProtocol;
import com.ralvidex.nbr.controller.state.FileToken;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Only the file tokens and config hash are plain fields; the active-backup fields are transient
 * and survive a restart only through toStorage and fromStorage.
 */
public class BackupState extends ExecutionState implements com.ralvidex.nbr.controller.backup.state.BackupState {

    /** Actual file tokens by key. */
    protected HashMap<String, FileToken> tokens = new HashMap<>();

    /* Active for backup. */
    protected transient String backupId;
    protected transient BackupProtocol.BackupType backupType;
    protected transient String config;
    protected byte[] configHash;
    protected transient BackupProtocol.ConfigHint backupHint;

    protected transient ArrayList<NicState> nics = new ArrayList<>();

    public BackupProtocol.BackupType getBackupType() {
        // An unset type reads as Proxmox VM, but toStorage writes the raw field, so a null type is not
        // persisted.
        return null != backupType ? backupType : BackupProtocol.BackupType.PROXMOX_VM;
    }

    public void setBackupType(BackupProtocol.BackupType type) {
        backupType = type;
    }

    public String getBackupId() {
        return backupId;
    }

    public void setBackupId(String id) {
        backupId = id;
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

    public BackupProtocol.ConfigHint getBackupHint() {
        return backupHint;
    }

    public void setBackupHint(BackupProtocol.ConfigHint hint) {
        backupHint = hint;
    }

    public List<NicState> getNicsState() {
        return nics;
    }

    public void addNicState(NicState state) {
        nics.add(state);
    }

    public Map<String, FileToken> getFileTokens() {
        return tokens;
    }

    /**
     * Returns a new list, so sorting never reorders the token map; labels compare with the
     * default-locale Collator, so order can differ from plain string order.
     */
    public List<FileToken> getSortedbyLabelFileTokens() {

        LinkedList<FileToken> fileTokens = new LinkedList<FileToken>();
        for (FileToken disk : tokens.values()) {
            fileTokens.add(disk);
        }

        fileTokens.sort(new Comparator<FileToken>() {
            @Override
            public int compare(FileToken d1, FileToken d2) {
                // Collator.compare rejects null labels, so every token must have a label before
                // this is called.
                return Collator.getInstance().compare(d1.getLabel(), d2.getLabel());
            }
        });

        return fileTokens;
    }

    public FileToken getFileToken(String key) {
        // Same result as tokens.get(key) for a map holding no null values.
        if (tokens.containsKey(key)) {
            return tokens.get(key);
        }

        return null;
    }

    /**
     * Replaces any existing token under the same key.
     */
    public FileToken addFileToken(String key, String label, String file) {
        FileToken token = new FileToken(key).setLabel(label).setFile(file);
        tokens.put(key, token);

        return token;
    }

    public void setFileTokens(HashMap<String, FileToken> tokens) {
        this.tokens = tokens;
    }


    /** Load or initialize delta execution state. */
    public static BackupState fromBytes(BackupState backupState, byte[] customState) throws GenericException {
        // A null state means nothing was stored before, so this marks the first run and returns
        // the passed state unchanged.
        if (null == customState) {
            backupState.setFirstRun();
            return backupState;
        }

        try {
            return fromStorage(backupState, com.ralvidex.nbr.controller.proxmox.state.StoredStateProtocol.ExecutionState.parseFrom(customState));
        } catch (GenericException e) {
            throw e;
        } catch (Exception e) {
            throw new GenericException(e);
        }
    }

    private static BackupState fromStorage(BackupState state, com.ralvidex.nbr.controller.proxmox.state.StoredStateProtocol.ExecutionState storage) throws GenericException {
        // Base execution state must load first; the Proxmox-specific fields below are layered on
        // top.
        ExecutionState.fromStorage(state, storage);
        if (storage.hasVmStateIsLocked()) state.setVmStateLocked(storage.getVmStateIsLocked());
        if (storage.hasVmStateIsFrozen()) state.setVmStateFrozen(storage.getVmStateIsFrozen());
        if (storage.hasVmStateIsPoweredOn()) state.setVmStatePoweredOn(storage.getVmStateIsPoweredOn());

        /* Load hashes and files. */
        if (storage.hasPersistentHash()) {
            state.setConfigHash(storage.getPersistentHash().toByteArray());
        }

        for (com.ralvidex.nbr.controller.proxmox.state.StoredStateProtocol.ExecutionState.FileToken token : storage.getFilesList()) {
            // A stored token without a file becomes a token whose file is null.
            FileToken file = state.addFileToken(token.getKey(), token.getLabel(), token.hasFile() ? token.getFile() : null);

            if (token.hasHash()) {
                file.setHashLast(token.getHash().toByteArray());
            }

            // When a previous file was stored, the token first takes the previous file and then
            // pushes the stored file on top. For stored file B and previous A, the token ends with
            // A as previous and B as current, matching the pair toStorage wrote.
            if (token.hasFilePrevious()) {
                file.setFile(token.getFilePrevious());
                file.pushFile(token.getFile());
            }

            if (token.hasActiveHash()) {
                file.setHashCurrent(token.getActiveHash().toByteArray());
            }
        }

        if (storage.hasBackup()) {
            com.ralvidex.nbr.controller.proxmox.state.StoredStateProtocol.ExecutionState.ActiveBackupState active = storage.getBackup();

            if (active.hasBackupId()) {
                state.setBackupId(active.getBackupId());
            }

            if (active.hasVmConfig()) {
                state.setConfig(active.getVmConfig());
            }

            if (active.hasBackupType()) {
                // valueOf turns the stored number back into the enum; toStorage writes it with
                // getNumber.
                state.setBackupType(BackupProtocol.BackupType.valueOf(active.getBackupType()));
            }

            // CPU, memory and metadata are only restored when a name or version is also present;
            // without either no hint is built at all.
            if (active.hasVmName() || active.hasVmVersion()) {
                BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
                if (active.hasVmName()) {
                    hint.setName(active.getVmName());
                }

                if (active.hasVmVersion()) {
                    hint.setVersion(active.getVmVersion());
                }

                if (active.hasBiosUuid()) {
                    hint.setBiosUuid(active.getBiosUuid());
                }

                if (active.hasVmCpus()) {
                    hint.setCpus(active.getVmCpus());
                }

                if (active.hasVmMemory()) {
                    hint.setMemory(active.getVmMemory());
                }

                if (active.hasMetadata()) {
                    hint.setMetadata(active.getMetadata());
                }

                state.setBackupHint(hint.build());
            }

            for (com.ralvidex.nbr.controller.proxmox.state.StoredStateProtocol.ExecutionState.ActiveBackupState.VmNic nic : active.getVmNicsList()) {
                // Only name and MAC are kept for each NIC.
                state.addNicState(new NicState(nic.getName()).setMac(nic.getMac()));
            }

            if (active.hasSourceCartridgeUuid()) {
                state.setSourceCartridgeUuid(active.getSourceCartridgeUuid());
            }

            if (active.hasTargetCartridgeUuid()) {
                state.setTargetCartridgeUuid(active.getTargetCartridgeUuid());
            }
        }

        return state;
    }

    /**
     * With noIntermediate set, previous files and active hashes are dropped, so a reload sees only
     * the last committed file and hash for each token.
     */
    private com.ralvidex.nbr.controller.proxmox.state.StoredStateProtocol.ExecutionState.Builder storeHashesAndTokens(com.ralvidex.nbr.controller.proxmox.state.StoredStateProtocol.ExecutionState.Builder state, boolean noIntermediate) {
        /* Store hashes of existing files. */
        if (null != configHash) {
            state.setPersistentHash(ByteString.copyFrom(configHash));
        }

        /* Store main delta tokens. */
        for (FileToken token : tokens.values()) {
            // Null map values are skipped rather than written as empty tokens.
            if (null == token) {
                continue;
            }

            com.ralvidex.nbr.controller.proxmox.state.StoredStateProtocol.ExecutionState.FileToken.Builder file = com.ralvidex.nbr.controller.proxmox.state.StoredStateProtocol.ExecutionState.FileToken.newBuilder().setKey(token.getKey());
            if (null != token.getLabel()) {
                file.setLabel(token.getLabel());
            }

            if (null != token.getFile()) {
                file.setFile(token.getFile());
            }

            if (null != token.getHashLast()) {
                file.setHash(ByteString.copyFrom(token.getHashLast()));
            }

            if (false == noIntermediate) {
                if (null != token.getFilePrevious()) {
                    file.setFilePrevious(token.getFilePrevious());
                }

                if (null != token.getHashCurrent()) {
                    file.setActiveHash(ByteString.copyFrom(token.getHashCurrent()));
                }
            }

            state.addFiles(file);
        }

        return state;
    }

    /** Store execution state without intermediate tokens. */
    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorageNoIntermediate() {
        // Active-backup data is left out here; only toStorage writes it.
        return storeHashesAndTokens(super.toStorageNoIntermediate(), true);
    }

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        com.ralvidex.nbr.controller.proxmox.state.StoredStateProtocol.ExecutionState.Builder state = storeHashesAndTokens(super.toStorage(), false);
        // As for a replication, the source VM flags are stored only when true, so that an
        // interrupted run can undo the freeze and lock.
        if (isVmStateLocked()) state.setVmStateIsLocked(true);
        if (isVmStateFrozen()) state.setVmStateIsFrozen(true);
        if (isVmStatePoweredOn()) state.setVmStateIsPoweredOn(true);

        /* Store active backup state. */
        if (null != backupId || null != config || null != backupHint || null != backupType || false == nics.isEmpty()) {
            com.ralvidex.nbr.controller.proxmox.state.StoredStateProtocol.ExecutionState.ActiveBackupState.Builder backup = com.ralvidex.nbr.controller.proxmox.state.StoredStateProtocol.ExecutionState.ActiveBackupState.newBuilder();

            if (null != backupId) {
                backup.setBackupId(backupId);
            }

            if (null != config) {
                backup.setVmConfig(config);
            }

            if (null != backupType) {
                backup.setBackupType(backupType.getNumber());
            }

            if (null != backupHint) {
                if (backupHint.hasName()) {
                    backup.setVmName(backupHint.getName());
                }

                if (backupHint.hasVersion()) {
                    backup.setVmVersion(backupHint.getVersion());
                }

                // The BIOS UUID is written here and fromStorage reads it back into the hint.
                if (backupHint.hasBiosUuid()) {
                    backup.setBiosUuid(backupHint.getBiosUuid());
                }

                if (backupHint.hasMetadata()) {
                    backup.setMetadata(backupHint.getMetadata());
                }

                // CPU and memory are always written when a hint exists, even if the hint never set
                // them.
                backup.setVmCpus(backupHint.getCpus());
                backup.setVmMemory(backupHint.getMemory());
            }

            for (NicState nic : nics) {
                com.ralvidex.nbr.controller.proxmox.state.StoredStateProtocol.ExecutionState.ActiveBackupState.VmNic.Builder hint =
                        com.ralvidex.nbr.controller.proxmox.state.StoredStateProtocol.ExecutionState.ActiveBackupState.VmNic.newBuilder();

                if (null != nic.getMac()) {
                    hint.setMac(nic.getMac());
                }

                if (null != nic.getName()) {
                    hint.setName(nic.getName());
                }

                backup.addVmNics(hint);
            }

            if (null != sourceCartridgeUuid) {
                backup.setSourceCartridgeUuid(sourceCartridgeUuid);
            }

            if (null != targetCartridgeUuid) {
                backup.setTargetCartridgeUuid(targetCartridgeUuid);
            }

            state.setBackup(backup);
        }

        return state;
    }
}
