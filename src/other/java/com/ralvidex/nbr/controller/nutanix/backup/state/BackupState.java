/*
 * Holds a backup run's per-file tokens and active-backup details, and maps them to and from the
 * StoredStateProtocol ExecutionState message. fromBytes parses the stored bytes, with null meaning
 * a first run. fromStorage then restores the base state, the config hash, each token with its
 * resume data, and the optional active backup block. toStorage writes all of this back.
 * toStorageNoIntermediate keeps only each token's key, label, file and last hash, plus the config
 * hash; it drops the previous files, the active hashes and the active backup block. The transient
 * fields persist only through this protobuf mapping.
 */
package com.ralvidex.nbr.controller.nutanix.backup.state;

import com.company.product.api.plugin.misc.GenericException;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.nutanix.state.ExecutionState;
import com.ralvidex.nbr.controller.nutanix.state.StoredStateProtocol;
import com.ralvidex.nbr.controller.state.FileToken;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BackupState extends ExecutionState implements com.ralvidex.nbr.controller.backup.state.BackupState {

    /**
     * Keyed by token key; a later addFileToken with the same key replaces the earlier token.
     */
    protected HashMap<String, FileToken> tokens = new HashMap<String, FileToken>();

    protected transient String backupId;
    protected transient ArrayList<NicState> nics = new ArrayList<NicState>();
    // backup type, AHV_VM when not set
    protected transient BackupProtocol.BackupType backupType;
    // extracted metadata describing the config in a normalized manner
    protected transient BackupProtocol.ConfigHint backupHint;
    // serialized vm config
    protected transient String config;
    // persistent config hash
    protected byte[] configHash;

    protected transient String sourceCartridgeUuid;
    protected transient String targetCartridgeUuid;

    /**
     * Falls back to AHV_VM only on read; the field stays null, so toStorage still omits the type.
     */
    public BackupProtocol.BackupType  getBackupType() {
        if (null != backupType)
            return backupType;

        return BackupProtocol.BackupType.AHV_VM;
    }

    public void        setBackupType(BackupProtocol.BackupType type) {
        backupType = type;
    }

    public String      getBackupId() {
        return backupId;
    }

    public void        setBackupId(String backupId) {
        this.backupId = backupId;
    }

    public String      getConfig() {
        return config;
    }

    public void        setConfig(String config) {
        this.config = config;
    }

    public byte[]      getConfigHash() {
        return configHash;
    }

    public void        setConfigHash(byte[] hash) {
        configHash = hash;
    }

    public BackupProtocol.ConfigHint  getBackupHint() {
        return backupHint;
    }

    public void        setBackupHint(BackupProtocol.ConfigHint hint) {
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
     * Copies the map values into a new list, so sorting never reorders the map. Labels are
     * compared with a Collator for the default locale rather than by plain string order.
     */
    public List<FileToken> getSortedbyLabelFileTokens() {
        LinkedList<FileToken> fileTokens = new LinkedList<FileToken>();
        for (FileToken disk: tokens.values())
            fileTokens.add(disk);

        fileTokens.sort(new Comparator<FileToken>() {
            public int compare(FileToken d1, FileToken d2) {
                return Collator.getInstance().compare(d1.getLabel(), d2.getLabel());
            }
        });

        return fileTokens;
    }

    /**
     * Returns null both for an absent key and for a key mapped to null.
     */
    public FileToken   getFileToken(String key) {
        if (tokens.containsKey(key))
            return tokens.get(key);

        return null;
    }

    /**
     * Always stores a new token, discarding any earlier hashes or resume data held under the same
     * key.
     */
    public FileToken   addFileToken(String key, String label, String file) {
        FileToken token = new FileToken(key).setLabel(label).setFile(file);

        tokens.put(key, token);
        return token;
    }

    /**
     * Keeps the given map by reference, so later changes by the caller show up here.
     */
    public void        setFileTokens(HashMap<String, FileToken> tokens) {
        this.tokens = tokens;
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
     * With null bytes, nothing is parsed and the state is only flagged as a first run. A
     * GenericException from restoring passes through unchanged; any other exception, such as a
     * protobuf parse failure, is wrapped in one.
     */
    public static BackupState fromBytes(BackupState state, byte[] customState) throws GenericException {
        if (null == customState) {
            state.setFirstRun();
            return state;
        }

        try {
            return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(customState));
        } catch (GenericException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    // call #hasPersistentHash before #getPersistentHash
    private static BackupState fromStorage(BackupState state, StoredStateProtocol.ExecutionState storage) throws GenericException {
        // Base fields are restored first; the lines below add only the backup-specific parts.
        ExecutionState.fromStorage(state, storage);

        if (storage.hasPersistentHash())
            state.setConfigHash(storage.getPersistentHash().toByteArray());

        for (StoredStateProtocol.ExecutionState.FileToken token: storage.getFilesList()) {
            // A token stored without a file gets a null file.
            FileToken file = state.addFileToken(token.getKey(), token.getLabel(), token.hasFile() ? token.getFile() : null);
            // restore the last hash
            if (token.hasHash())
                file.setHashLast(token.getHash().toByteArray());
            // setup the file to resume if it exists
            if (token.hasFilePrevious()) {
                // For a file that was stored mid-run, the previous path becomes the file and the
                // stored file path is then passed to pushFile. This is the reverse of
                // storeHashesAndTokens, which writes getFile and getFilePrevious as separate
                // fields.
                file.setFile(token.getFilePrevious());
                file.pushFile(token.getFile());
            }
            // restore the active hash
            if (token.hasActiveHash())
                file.setHashCurrent(token.getActiveHash().toByteArray());
        }

        if (storage.hasBackup()) {
            StoredStateProtocol.ExecutionState.ActiveBackupState active = storage.getBackup();

            if (active.hasBackupId())
                state.setBackupId(active.getBackupId());

            if (active.hasVmConfig())
                state.setConfig(active.getVmConfig());

            // Stored as the enum number by toStorage, so it is read back with valueOf on that
            // number.
            if (active.hasBackupType())
                state.setBackupType(BackupProtocol.BackupType.valueOf(active.getBackupType()));

            // The hint is rebuilt only when a name or version was stored; cpus, memory and
            // metadata alone are not enough to create one.
            if (active.hasVmName() || active.hasVmVersion()) {
                BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();

                if (active.hasVmName())
                    hint.setName(active.getVmName());
                if (active.hasVmVersion())
                    hint.setVersion(active.getVmVersion());
                if (active.hasBiosUuid())
                    hint.setBiosUuid(active.getBiosUuid());
                if (active.hasVmCpus())
                    hint.setCpus(active.getVmCpus());
                if (active.hasVmMemory())
                    hint.setMemory(active.getVmMemory());

                if (active.hasMetadata())
                    hint.setMetadata(active.getMetadata());

                state.setBackupHint(hint.build());
            }

            // Each NIC is rebuilt from its stored name and MAC.
            for (StoredStateProtocol.ExecutionState.ActiveBackupState.VmNic nic: active.getVmNicsList())
                state.addNicState(new NicState(nic.getName()).setMac(nic.getMac()));

            if (active.hasSourceCartridgeUuid())
                state.setSourceCartridgeUuid(active.getSourceCartridgeUuid());

            if (active.hasTargetCartridgeUuid())
                state.setTargetCartridgeUuid(active.getTargetCartridgeUuid());
        }

        return state;
    }

    /**
     * Null map entries are skipped. With noIntermediate set, only the final file and last hash of
     * each token are written, so a reload cannot resume a file that was being processed.
     */
    private StoredStateProtocol.ExecutionState.Builder   storeHashesAndTokens(StoredStateProtocol.ExecutionState.Builder state, boolean noIntermediate) {
        if (null != configHash)
            state.setPersistentHash(ByteString.copyFrom(configHash));

        for (FileToken token: tokens.values()) {
            if (null == token)
                continue;

            StoredStateProtocol.ExecutionState.FileToken.Builder file = StoredStateProtocol.ExecutionState.FileToken.newBuilder()
                .setKey(token.getKey());

            if (null != token.getLabel())
                file.setLabel(token.getLabel());
            if (null != token.getFile())
                file.setFile(token.getFile());
            if (null != token.getHashLast())
                file.setHash(ByteString.copyFrom(token.getHashLast()));

            if (false == noIntermediate) {
                if (null != token.getFilePrevious())
                    file.setFilePrevious(token.getFilePrevious());
                if (null != token.getHashCurrent())
                    file.setActiveHash(ByteString.copyFrom(token.getHashCurrent()));
            }

            state.addFiles(file);
        }

        return state;
    }

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorageNoIntermediate() {
        // Adds no active backup block, so backup id, config, type, hint, NICs and cartridge UUIDs
        // are not in this form.
        return storeHashesAndTokens(super.toStorageNoIntermediate(), true);
    }

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage() {
        StoredStateProtocol.ExecutionState.Builder state = storeHashesAndTokens(super.toStorage(), false);

        // The block is written only when one of these five fields is set. The cartridge UUIDs are
        // written only inside it.
        if (null != backupId || null != config || null != backupHint || null != backupType || ! nics.isEmpty()) {
            StoredStateProtocol.ExecutionState.ActiveBackupState.Builder backup = StoredStateProtocol.ExecutionState.ActiveBackupState.newBuilder();

            if (null != backupId)
                backup.setBackupId(backupId);

            if (null != config)
                backup.setVmConfig(config);

            if (null != backupType)
                backup.setBackupType(backupType.getNumber());

            if (null != backupHint) {
                if (backupHint.hasName())
                    backup.setVmName(backupHint.getName());
                if (backupHint.hasVersion())
                    backup.setVmVersion(backupHint.getVersion());
                if (backupHint.hasBiosUuid())
                    backup.setBiosUuid(backupHint.getBiosUuid());
                if (backupHint.hasMetadata())
                    backup.setMetadata(backupHint.getMetadata());
                // cpus and memory are always set once a hint exists. For example, a hint with a
                // name and no cpus is stored with cpus 0, and on reload the rebuilt hint gets cpus
                // 0 explicitly.
                backup.setVmCpus(backupHint.getCpus());
                backup.setVmMemory(backupHint.getMemory());
            }

            for (NicState nic: nics) {
                StoredStateProtocol.ExecutionState.ActiveBackupState.VmNic.Builder hint = StoredStateProtocol.ExecutionState.ActiveBackupState.VmNic.newBuilder();
                if (null != nic.getMac())
                    hint.setMac(nic.getMac());
                if (null != nic.getName())
                    hint.setName(nic.getName());
                backup.addVmNics(hint);
            }

            if (null != sourceCartridgeUuid)
                backup.setSourceCartridgeUuid(sourceCartridgeUuid);

            if (null != targetCartridgeUuid)
                backup.setTargetCartridgeUuid(targetCartridgeUuid);

            state.setBackup(backup);
        }

        return state;
    }
}
