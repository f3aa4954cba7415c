package com.ralvidex.nbr.controller.vme.backup.state;

import com.company.product.api.plugin.misc.GenericException;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.state.FileToken;
import com.ralvidex.nbr.controller.vme.state.ExecutionState;
import com.ralvidex.nbr.controller.vme.state.StoredStateProtocol;
import com.ralvidex.nbr.controller.vme.state.StoredStateProtocol.ExecutionState.ActiveBackupState;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds the state of backup job execution. This state is saved
 * and allows the execution to resume if interrupted
 */
public class BackupState extends ExecutionState
    implements com.ralvidex.nbr.controller.backup.state.BackupState
{
    //////////////////////////////////////////////////
    // Persistent fields
    //////////////////////////////////////////////////
    /**
     * Hash of the VM configuration for backup
     */
    protected byte[] configHash;

    /**
     * Map of file records handles
     */
    protected HashMap<String, FileToken> tokens = new HashMap<>();

    /////////////////////////////////////
    // Transient fields
    /////////////////////////////////////

    /**
     * UUID of the backup being created
     */
    protected transient String backupId;

    /**
     * backup configuration object
     */
    protected transient String config;

    /**
     * Resolved type of object used for backup
     */
    protected transient BackupProtocol.BackupType backupType;

    /**
     * Some hint information to write to backup header
     */
    protected transient BackupProtocol.ConfigHint backupHint;

    /**
     * Collected NICs
     */
    protected transient ArrayList<NicState> nics = new ArrayList<>();

    /**
     * Get UUID of the backup
     * @return UUID of the backup
     */
    @Override
    public String getBackupId()
    {
        return backupId;
    }

    /**
     * Set the UUID of the backup
     * @param backupId UUID of the backup
     */
    @Override
    public void setBackupId(String backupId)
    {
        this.backupId = backupId;
    }

    /**
     * Get backup configuration object
     * @return backup configuration
     */
    @Override
    public String getConfig()
    {
        return config;
    }

    /**
     * Set backup configuration object
     * @param config backup configuration
     */
    @Override
    public void setConfig(String config)
    {
        this.config = config;
    }

    /**
     * Get hash of configuration object
     * @return Hash of the configuration object, if present
     */
    @Override
    public byte[] getConfigHash()
    {
        return configHash;
    }

    /**
     * Set configuration object hash
     * @param hash is the configuration object hash
     */
    @Override
    public void setConfigHash(byte[] hash)
    {
        this.configHash = hash;
    }

    /**
     * Get map with file records handles used to write the data
     * @return Map with file records handles
     */
    @Override
    public Map<String, FileToken> getFileTokens()
    {
        return tokens;
    }

    /**
     * Get one record by id
     * @param key Backup section id
     * @return File record with handle
     */
    @Override
    public FileToken getFileToken(String key)
    {
        FileToken record;
        if (tokens.containsKey(key)) {
            record = tokens.get(key);
        } else {
            record = null;
        }
        return record;
    }

    /**
     * Add one file token
     * @param key Backup section id
     * @param label Backup section label
     * @param file Filename for section
     * @return Created file token object
     */
    @Override
    public FileToken addFileToken(String key, String label, String file)
    {
        FileToken token = new FileToken(key)
            .setLabel(label)
            .setFile(file);
        tokens.put(key, token);
        return token;
    }

    /**
     * Bulk set file token
     * @param tokens Map with file tokens
     */
    @Override
    public void setFileTokens(HashMap<String, FileToken> tokens)
    {
        this.tokens = tokens;
    }


    /**
     * Get backup hint
     * @return Backup hint
     */
    @Override
    public BackupProtocol.ConfigHint getBackupHint()
    {
        return backupHint;
    }

    /**
     * Set backup hint
     * @param hint Backup hint
     */
    @Override
    public void setBackupHint(BackupProtocol.ConfigHint hint)
    {
        this.backupHint = hint;
    }

    /**
     * Get nics
     * @return List of nic states
     */
    @Override
    public List<NicState> getNicsState()
    {
        return nics;
    }

    /**
     * Add another nic
     * @param state NicState
     */
    public void addNicState(NicState state)
    {
        this.nics.add(state);
    }

    /**
     * Get backup type
     * @return Backup type
     */
    @Override
    public BackupProtocol.BackupType getBackupType()
    {
        // An unset type defaults to VME_VM, so states loaded without a stored type behave as VM
        // backups.
        if (null != backupType) {
            return backupType;
        }
        return BackupProtocol.BackupType.VME_VM;
    }

    /**
     * Set backup type
     * @param type Backup type
     */
    @Override
    public void setBackupType(BackupProtocol.BackupType type)
    {
        backupType = type;
    }

    /**
     * Get source resource's cartridge UUID for move backup
     * @return Source cartridge UUID to read resource
     */
    @Override
    public String getSourceCartridgeUuid()
    {
        // Dummy method, not used for VME
        return null;
    }

    /**
     * Set source resource's cartridge UUID for move backup
     * @param sourceCartridgeUuid Source cartridge UUID to read resource
     */
    @Override
    public void setSourceCartridgeUuid(String sourceCartridgeUuid)
    {
        // Dummy method, not used for VME
    }

    /**
     * Get target resource's cartridge UUID for move backup
     * @return Target cartridge UUID to write resource
     */
    @Override
    public String getTargetCartridgeUuid()
    {
        // Dummy method, not used for VME, dont throw Exceptions
        return null;
    }

    /**
     * Set target resource's cartridge UUID for move backup
     * @param targetCartridgeUuid Target cartridge UUID to write resource
     */
    @Override
    public void setTargetCartridgeUuid(String targetCartridgeUuid)
    {
        // Dummy method, not used for VME, dont throw Exceptions
    }



    //////////////////////
    // Storage methods
    //////////////////////

    /**
     * Store data that is not repeated between sessions
     * @param state is state object to add persistent data to
     * @param noIntermediate if true, skips active states
     * @return Execution state object
     */
    private StoredStateProtocol.ExecutionState.Builder storeHashesAndTokens(
        StoredStateProtocol.ExecutionState.Builder state, boolean noIntermediate)
    {
        // Persistent configuration hash
        if (null != configHash) {
            state.setPersistentHash(ByteString.copyFrom(configHash));
        }

        // Null entries in the map are skipped rather than stored, so a null token never reaches
        // the stored state.
        for (FileToken token : tokens.values()) {
            if (null == token) {
                continue;
            }
            StoredStateProtocol.ExecutionState.FileToken.Builder file = StoredStateProtocol.ExecutionState.FileToken.newBuilder()
                .setKey(token.getKey());

            if (null != token.getLabel()) {
                file.setLabel(token.getLabel());
            }

            if (null != token.getFile()) {
                file.setFile(token.getFile());
            }

            if (null != token.getHashLast()) {
                file.setHash(ByteString.copyFrom(token.getHashLast()));
            }
            // The previous file name and active hash belong to a step still running; leaving them
            // out stores only completed results, which a restart can rely on.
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
    /**
     * Convert the object to storage representation which excludes
     * temporary (non persitent) states
     * @return Execution state object
     */
    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorageNoIntermediate()
    {
        return storeHashesAndTokens(super.toStorageNoIntermediate(), true);
    }

    /**
     * Store the current object accumulated state
     * @return Builder of state configuration
     */
    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage()
    {
        // Persistent hashes and tokens are written first, then the active backup section, which is
        // added only when at least one transient field holds data.
        StoredStateProtocol.ExecutionState.Builder state = storeHashesAndTokens(super.toStorage(), false);

        // Store intermediate data: backup file configuration objects, states
        // and other states that may have to be repeated in execution
        if (null != backupId
            || null != config
            || null != backupHint
            || null != backupType
            || false == nics.isEmpty())
        {
            ActiveBackupState.Builder backup = ActiveBackupState.newBuilder();

            if (null != backupId) {
                backup.setBackupId(backupId);
            }

            if (null != backupType) {
                backup.setBackupType(backupType.getNumber());
            }

            if (null != config) {
                backup.setVmConfig(config);
            }

            if (null != backupHint) {
                if (backupHint.hasName()) {
                    backup.setVmName(backupHint.getName());
                }

                if (backupHint.hasBiosUuid()) {
                    backup.setBiosUuid(backupHint.getBiosUuid());
                }

                if (backupHint.hasMetadata()) {
                    backup.setMetadata(backupHint.getMetadata());
                }

                // CPU count and memory are always copied from a present hint, even when unset, so
                // they are stored as the hint's default values.
                backup.setVmCpus(backupHint.getCpus());

                backup.setVmMemory(backupHint.getMemory());
            }

            for (NicState nic: nics) {
                ActiveBackupState.VmNic.Builder nicBuilder = ActiveBackupState.VmNic.newBuilder();
                if (null != nic.getMac()) {
                    nicBuilder.setMac(nic.getMac());
                }
                if (null != nic.getName()) {
                    nicBuilder.setName(nic.getName());
                }

                backup.addVmNics(nicBuilder);
            }

            state.setBackup(backup);
        }

        return state;
    }

    /**
     * Load state object from container
     * @param state is backup state instance
     * @param storage is storage object to load data from
     * @return State object
     */
    public static BackupState fromStorage(BackupState state, StoredStateProtocol.ExecutionState storage)
    {
        ExecutionState.fromStorage(state, storage);

        if (storage.hasPersistentHash()) {
            state.setConfigHash(storage.getPersistentHash().toByteArray());
        }

        // Each stored token is added through addFileToken, so a duplicate key in storage replaces
        // the earlier token.
        for (StoredStateProtocol.ExecutionState.FileToken token: storage.getFilesList()) {
            FileToken file = state.addFileToken(token.getKey(),
                    token.getLabel(),
                    token.hasFile() ? token.getFile() : null);

            if (token.hasHash()) {
                file.setHashLast(token.getHash().toByteArray());
            }

            // The stored "file" is the active file; the previous file is restored first and the
            // active one is pushed over it, rebuilding the same two-file order the token had when
            // it was stored.
            if (token.hasFilePrevious()) {
                file.setFile(token.getFilePrevious());
                file.pushFile(token.getFile());
            }

            if (token.hasActiveHash()) {
                file.setHashCurrent(token.getActiveHash().toByteArray());
            }
        }

        if (storage.hasBackup()) {
            ActiveBackupState active = storage.getBackup();

            if (active.hasBackupId()) {
                state.setBackupId(active.getBackupId());
            }

            if (active.hasBackupType()) {
                // valueOf returns null for a number this build does not know, which leaves the
                // type unset, so getBackupType falls back to VME_VM.
                BackupProtocol.BackupType type = BackupProtocol.BackupType.valueOf(active.getBackupType());
                state.setBackupType(type);
            }

            if (active.hasVmConfig()) {
                state.setConfig(active.getVmConfig());
            }

            // A hint is rebuilt only when a name or BIOS UUID was stored; CPUs, memory or metadata
            // stored alone are dropped on load.
            if (active.hasVmName()
                || active.hasBiosUuid()) {
                BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
                if (active.hasVmName()) {
                    hint.setName(active.getVmName());
                }

                if (active.hasVmCpus()) {
                    hint.setCpus(active.getVmCpus());
                }

                if (active.hasBiosUuid()) {
                    hint.setBiosUuid(active.getBiosUuid());
                }

                if (active.hasVmMemory()) {
                    hint.setMemory(active.getVmMemory());
                }

                if (active.hasMetadata()) {
                    hint.setMetadata(active.getMetadata());
                }
                state.setBackupHint(hint.build());
            }

            // NICs are appended to the existing list, so loading into a state that already holds
            // NICs keeps both sets.
            for (ActiveBackupState.VmNic nic: active.getVmNicsList()) {
                state.addNicState(new NicState(nic.getName())
                    .setMac(nic.getMac()));
            }
        }
        return state;
    }

    /**
     * Load state object from raw binary data
     * @param state is backup state instance to load data into
     * @param bytes is a byte array of state data
     * @return State object
     * @throws GenericException on error
     */
    public static BackupState fromBytes(BackupState state, byte[] bytes)
        throws GenericException
    {
        // A null byte array means no state was ever saved, so the execution starts as a first run
        // instead of failing.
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

    /**
     * Used for logging information ordered by label
     * @return Sorted FileTokens
     */
    public List<FileToken> getSortedbyLabelFileTokens() {
        LinkedList<FileToken> fileTokens = new LinkedList<>(this.tokens.values());
        // A locale-aware collator orders labels as people read them rather than by character code;
        // a null label makes the compare fail.
        fileTokens.sort((d1, d2) -> Collator.getInstance().compare(d1.getLabel(), d2.getLabel()));
        return fileTokens;
    }
}
