/*
 * Holds the state of one AWS backup session and converts it to and from the
 * StoredStateProtocol.ExecutionState protobuf message. File tokens and the config hash go into the
 * top level of the stored record. The backup id, config text, type, config hint, NIC list and
 * cartridge UUIDs go into a nested ActiveBackupState block. fromBytes parses raw bytes and hands
 * them to fromStorage, which fills an instance the caller supplies after restoring the base
 * ExecutionState fields. toStorage and toStorageNoIntemediate work in the other direction,
 * building on the base class builders.
 */
package com.ralvidex.nbr.controller.aws.backup.state;

import com.company.product.api.plugin.misc.GenericException;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.aws.state.ExecutionState;
import com.ralvidex.nbr.controller.aws.state.ISnapshotState;
import com.ralvidex.nbr.controller.aws.state.StoredStateProtocol;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.state.FileToken;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class providing state handling for backup sessions.
 */
public class BackupState extends ExecutionState implements com.ralvidex.nbr.controller.backup.state.BackupState,
        ISnapshotState {

    /**
     * Flat-list of all tokens for files referenced by this data
     * execution.
     */
    protected HashMap<String, FileToken> tokens = new HashMap<String, FileToken>();

    /**
     * Content hash of the persistent portions of this object.
     */
    protected byte[] configHash;

    /**
     * These fields are marked transient but are still persisted, through toStorage into the
     * ActiveBackupState block; toStorageNoIntemediate leaves them out.
     */
    protected transient String backupId;
    protected transient BackupProtocol.BackupType backupType;
    protected transient BackupProtocol.ConfigHint backupHint;
    protected transient String config;
    /**
     * Starts empty rather than null, so toStorage can call isEmpty and iterate without checks;
     * NICs are only appended, in the order they are added.
     */
    protected transient ArrayList<NicState> nics = new ArrayList<NicState>();
    protected transient String sourceCartridgeUuid;
    protected transient String targetCartridgeUuid;

    public String getBackupId() {
        return backupId;
    }

    public void setBackupId(String id) {
        backupId = id;
    }

    @Override
    public String getConfig() {
        return config;
    }

    @Override
    public void setConfig(String config) {
        this.config = config;
    }

    @Override
    public byte[] getConfigHash() {
        return configHash;
    }

    @Override
    public void setConfigHash(byte[] hash) {
        configHash = hash;
    }

    @Override
    public BackupProtocol.ConfigHint getBackupHint() {
        return backupHint;
    }

    @Override
    public void setBackupHint(BackupProtocol.ConfigHint hint) {
        backupHint = hint;
    }

    @Override
    public List<NicState> getNicsState() {
        // Returns the live list, so changes made by the caller show up in the next toStorage.
        return nics;
    }

    @Override
    public void addNicState(NicState state) {
        nics.add(state);
    }

    public Map<String, FileToken> getFileTokens() {
        // Returns the live map, not a copy; entries put into it are written by toStorage.
        return tokens;
    }

    public FileToken getFileToken(String key) {
        // Returns null both for an unknown key and for a key mapped to null; storeHashesAndTokens
        // skips such null entries.
        if (tokens.containsKey(key)) {
            return tokens.get(key);
        }
        return null;
    }

    public FileToken addFileToken(String key, String label, String file) {
        // A token with the same key is replaced, not merged, so the old token's hashes and
        // previous file are lost. fromStorage uses the returned token to set those fields.
        FileToken token = (new FileToken(key)).setLabel(label).setFile(file);
        tokens.put(key, token);
        return token;
    }

    public void setFileTokens(HashMap<String, FileToken> tokens) {
        // Replaces the map reference itself, so later addFileToken calls write into the map passed
        // in.
        this.tokens = tokens;
    }

    public BackupProtocol.BackupType getBackupType() {
        // With no type set, the getter reports EC2_INSTANCE, but toStorage reads the field, so
        // this default is never written to storage.
        if (null != backupType) {
            return backupType;
        }
        return BackupProtocol.BackupType.EC2_INSTANCE;
    }

    public void setBackupType(BackupProtocol.BackupType type) {
        backupType = type;
    }

    @Override
    public String getSourceCartridgeUuid() {
        return sourceCartridgeUuid;
    }

    @Override
    public void setSourceCartridgeUuid(String sourceCartridgeUuid) {
        this.sourceCartridgeUuid = sourceCartridgeUuid;
    }

    @Override
    public String getTargetCartridgeUuid() {
        return targetCartridgeUuid;
    }

    @Override
    public void setTargetCartridgeUuid(String targetCartridgeUuid) {
        this.targetCartridgeUuid = targetCartridgeUuid;
    }

    /**
     * Copies the config hash and every non-null file token into the builder. With noIntermediate
     * set, each token keeps only its key, label, file and last hash, and the previous file and
     * current hash of a pass still in progress are dropped.
     */
    private StoredStateProtocol.ExecutionState.Builder storeHashesAndTokens(
            StoredStateProtocol.ExecutionState.Builder state, boolean noIntermediate) {
        if (null != configHash) {
            state.setPersistentHash(ByteString.copyFrom(configHash));
        }
        for (FileToken token: tokens.values()) {
            if (null == token) {
                continue;
            }
            StoredStateProtocol.ExecutionState.FileToken.Builder file =
                StoredStateProtocol.ExecutionState.FileToken.newBuilder()
                    .setKey(token.getKey());
            if (null != token.getLabel()) {
                file.setLabel(token.getLabel());
            }
            if (null != token.getFile()) {
                file.setFile(token.getFile());
            }
            // getHashLast is stored under hash and getHashCurrent under activeHash; fromStorage
            // maps them back the same way.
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

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorageNoIntemediate() {
        // Builds on the base record and writes tokens without their in-progress values; the
        // ActiveBackupState block is left out entirely.
        return storeHashesAndTokens((super.toStorageNoIntemediate()), true);
    }

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        StoredStateProtocol.ExecutionState.Builder state = storeHashesAndTokens((super.toStorage()), false);
        // The ActiveBackupState block is created only when at least one of these five is set;
        // cartridge UUIDs on their own do not cause it to be written.
        if (   null != backupId
            || null != config
            || null != backupHint
            || null != backupType
            || false == nics.isEmpty()  ) {
            StoredStateProtocol.ExecutionState.ActiveBackupState.Builder active =
                StoredStateProtocol.ExecutionState.ActiveBackupState.newBuilder();
            if (null != backupId) {
                active.setBackupId(backupId);
            }
            if (null != config) {
                active.setInstanceConfig(config);
            }
            if (null != backupType) {
                // Stored as the enum's numeric value; fromStorage turns it back with
                // BackupType.valueOf.
                active.setBackupType(backupType.getNumber());
            }
            // The hint is flattened into separate instance name, instance type, virtualization
            // type and metadata fields, each copied only when the hint has it.
            if (null != backupHint) {
                if (backupHint.hasName()) {
                    active.setInstanceName(backupHint.getName());
                }
                if (backupHint.hasInstanceType()) {
                    active.setInstanceType(backupHint.getInstanceType());
                }
                if (backupHint.hasVirtualizationType()) {
                    active.setVirtualizationType(backupHint.getVirtualizationType());
                }
                if (backupHint.hasMetadata()) {
                    active.setMetadata(backupHint.getMetadata());
                }
            }
            for (NicState nic: nics) {
                StoredStateProtocol.ExecutionState.InstanceNic.Builder hint =
                    StoredStateProtocol.ExecutionState.InstanceNic.newBuilder();
                if (null != nic.getName()) {
                    hint.setName(nic.getName());
                }
                if (null != nic.getMac()) {
                    hint.setMac(nic.getMac());
                }
                if (null != nic.getPrivateIp()) {
                    hint.setPrivateIp(nic.getPrivateIp());
                }
                if (null != nic.getPublicIp()) {
                    hint.setPublicIp(nic.getPublicIp());
                }
                active.addInstanceNics(hint);
            }
            if (null != sourceCartridgeUuid) {
                active.setSourceCartridgeUuid(sourceCartridgeUuid);
            }
            if (null != targetCartridgeUuid) {
                active.setTargetCartridgeUuid(targetCartridgeUuid);
            }
            state.setBackup(active);
        }
        return state;
    }

    /**
     * Fills and returns the given state instead of creating one. Base ExecutionState fields are
     * restored first, then the hash, the tokens and, if present, the ActiveBackupState block.
     * Tokens are added to any the state already holds.
     */
    public static BackupState fromStorage(BackupState state, StoredStateProtocol.ExecutionState storage)
            throws GenericException {
        ExecutionState.fromStorage(state, storage);
        if (storage.hasPersistentHash()) {
            state.setConfigHash(storage.getPersistentHash().toByteArray());
        }
        for (StoredStateProtocol.ExecutionState.FileToken token: storage.getFilesList()) {
            // The file is passed as null when absent, so the token's file stays unset instead of
            // taking the protobuf field value.
            FileToken file =
                state.addFileToken(
                    token.getKey(),
                    token.getLabel(),
                    token.hasFile()
                    ? token.getFile()
                    : null
                );
            if (token.hasHash()) {
                file.setHashLast(token.getHash().toByteArray());
            }
            // Rebuilds the file pair that storeHashesAndTokens wrote: the stored previous file is
            // set first, then the stored current file is pushed with pushFile.
            if (token.hasFilePrevious()) {
                file.setFile(token.getFilePrevious());
                file.pushFile(token.getFile());
            }
            if (token.hasActiveHash()) {
                file.setHashCurrent(token.getActiveHash().toByteArray());
            }
        }
        if (storage.hasBackup()) {
            StoredStateProtocol.ExecutionState.ActiveBackupState active = storage.getBackup();
            // A record that carries the config blob field is refused with a GenericException
            // instead of being loaded.
            if (active.hasInstanceConfigBlob()) {
                throw new GenericException("Old intermediate state");
            }
            if (active.hasBackupId()) {
                state.setBackupId(active.getBackupId());
            }
            if (active.hasInstanceConfig()) {
                state.setConfig(active.getInstanceConfig());
            }
            if (active.hasBackupType()) {
                state.setBackupType(BackupProtocol.BackupType.valueOf(active.getBackupType()));
            }
            // A hint is rebuilt only when name, instance type or virtualization type is present.
            // Metadata is added to that hint but cannot create one on its own.
            if (   active.hasInstanceName()
                || active.hasInstanceType()
                || active.hasVirtualizationType()  ) {
                BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
                if (active.hasInstanceName()) {
                    hint.setName(active.getInstanceName());
                }
                if (active.hasInstanceType()) {
                    hint.setInstanceType(active.getInstanceType());
                }
                if (active.hasVirtualizationType()) {
                    hint.setVirtualizationType(active.getVirtualizationType());
                }
                if (active.hasMetadata()) {
                    hint.setMetadata(active.getMetadata());
                }
                state.setBackupHint(hint.build());
            }
            for (StoredStateProtocol.ExecutionState.InstanceNic nic: active.getInstanceNicsList()) {
                // NIC fields are read without presence checks, whereas toStorage writes each one
                // only when it is non-null.
                state.addNicState(
                    (new NicState(nic.getName()))
                        .setMac(nic.getMac())
                        .setPrivateIp(nic.getPrivateIp())
                        .setPublicIp(nic.getPublicIp())
                );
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

    public static BackupState fromBytes(BackupState state, byte[] bytes) throws GenericException {
        // No stored bytes means there was no earlier run: the state is marked as first run and
        // returned otherwise untouched.
        if (null == bytes) {
            state.setFirstRun();
            return state;
        }
        // A GenericException from fromStorage passes through unchanged, while parse and other
        // errors are wrapped in one, so callers only handle GenericException.
        try {
            return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        } catch (GenericException ex) {
            // rethrow
            throw ex;
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    public List<FileToken> getSortedbyLabelFileTokens() {
        // Copies the values into a new list, so sorting leaves the map untouched.
        LinkedList<FileToken> fileTokens = new LinkedList<FileToken>();
        for (FileToken disk : tokens.values()) {
            fileTokens.add(disk);
        }
        fileTokens.sort(new Comparator<FileToken>() {
            @Override
            public int compare(final FileToken d1, final FileToken d2) {
                // Collator.getInstance uses the default locale, so the order follows that locale's
                // collation rules rather than String.compareTo.
                return Collator.getInstance().compare(d1.getLabel(), d2.getLabel());
            }
        });
        return fileTokens;
    }
}
