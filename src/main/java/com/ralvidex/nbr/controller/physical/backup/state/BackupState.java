/*
 * Holds the progress state of a bare-metal backup run and converts it to and from the
 * StoredStateProtocol.ExecutionState protobuf message. Loading starts at fromBytes: null input
 * marks a first run, and otherwise the parsed message goes to fromStorage, which lets
 * ExecutionState restore its fields before the backup-specific ones. Saving runs the other way.
 * Both save methods take the superclass builder and add the config hash and the file tokens
 * through storeHashesAndTokens, and toStorage also adds an ActiveBackupState with the backup id,
 * config, type, host hint, NICs and cartridge UUIDs. The token map, keyed by token key, is shared
 * by both directions.
 */
package com.ralvidex.nbr.controller.physical.backup.state;

import com.company.product.api.plugin.misc.GenericException;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.physical.state.ExecutionState;
import com.ralvidex.nbr.controller.physical.state.StoredStateProtocol;
import com.ralvidex.nbr.controller.state.FileToken;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BackupState
        extends ExecutionState
        implements com.ralvidex.nbr.controller.backup.state.BackupState
{
    /**
     * Written as persistentHash by both save methods and read back by fromStorage; it stays null
     * until set or loaded.
     */
    private byte[] configHash;
    /**
     * The fields marked transient here still reach storage, because toStorage copies them into the
     * ActiveBackupState message by hand and fromStorage reads them back from it.
     */
    private transient String backupId;

    /**
     * Maps token key to token. addFileToken replaces an entry with the same key, and
     * storeHashesAndTokens writes one FileToken message for each non-null value.
     */
    private HashMap<String, FileToken> tokens = new HashMap<>();

    /**
     * Saved and restored in list order; only the name and MAC of each NIC make it through a save
     * and load.
     */
    private transient ArrayList<NicState> nics = new ArrayList<>();
    private transient BackupProtocol.BackupType backupType;
    private transient BackupProtocol.ConfigHint backupHint;
    private transient String config;
    protected transient String sourceCartridgeUuid;
    protected transient String targetCartridgeUuid;

    /**
     * Falls back to BAREMETAL when no type is set. toStorage writes the type only when the field
     * itself is non-null, so this default is never stored, and a reloaded state without a type
     * reports BAREMETAL again through this same fallback.
     */
    public BackupProtocol.BackupType getBackupType()
    {
        if (null != this.backupType) {

            return this.backupType;
        }

        return BackupProtocol.BackupType.BAREMETAL;
    }

    public void setBackupType(BackupProtocol.BackupType type){

        this.backupType = type;
    }

    public String getBackupId()
    {
        return this.backupId;
    }

    /**
     * An identification for objects stored inside an eventually used backup repository
     *
     * @param backupId
     */
    public void setBackupId(String backupId)
    {
        this.backupId = backupId;
    }

    /**
     * Transferred backup object configuration
     *
     * @return
     */
    public String getConfig()
    {
        return this.config;
    }

    public void setConfig(String value)
    {
        this.config = value;
    }

    /**
     * Transferred backup object hash
     *
     * @return
     */
    public byte[] getConfigHash()
    {
        return this.configHash;
    }

    public void setConfigHash(byte[] hash)
    {
        this.configHash = hash;
    }

    public BackupProtocol.ConfigHint getBackupHint()
    {
        return this.backupHint;
    }

    public void setBackupHint(BackupProtocol.ConfigHint hint)
    {
        this.backupHint = hint;
    }

    /**
     * Returns the live list, so changes made by the caller change what toStorage writes.
     */
    public List<NicState> getNicsState()
    {
        return this.nics;
    }

    public void addNicState(NicState state)
    {
        this.nics.add(state);
    }

    /**
     * Indexed by token key
     * 
     * @return
     */
    public Map<String, FileToken> getFileTokens()
    {
        // Returns the live map, not a copy; entries put here are written by the next save.
        return this.tokens;
    }
    
    /**
     * Copies the token values into a new list and sorts that copy, so the map is not changed.
     * Labels are compared as text, so "disk10" sorts before "disk2" because '1' comes before '2'.
     */
    public List<FileToken> getSortedbyLabelFileTokens(){
        
        LinkedList<FileToken> fileTokens = new LinkedList<>();
        
        for(FileToken disk : this.tokens.values()){
            fileTokens.add(disk);
        }
        
        fileTokens.sort(new Comparator<FileToken>(){

            @Override
            public int compare(FileToken d1, FileToken d2) {
                // Gets a Collator for the JVM default locale on every comparison, so the order
                // follows the locale in effect when the sort runs.
                return Collator.getInstance().compare(d1.getLabel(), d2.getLabel());
            }
        });
        
        return fileTokens;
    }

    /**
     * Returns null both for an absent key and for a key mapped to null.
     */
    public FileToken getFileToken(String key)
    {
        if (this.tokens.containsKey(key)) {

            return this.tokens.get(key);
        }
        
        return null;
    }
    
    /**
     * Builds a token with the given key, label and path and stores it under that key, so any
     * earlier token with the same key is dropped. The token is returned so the caller can set its
     * hashes.
     */
    public FileToken addFileToken(String key, String label, String file){

        FileToken token = new FileToken(key).setLabel(label).setFile(file);
        
        this.tokens.put(key, token);
        
        return token;        
    }

    /**
     * Replaces the existing tokens
     *
     * @param tokens
     */
    public void setFileTokens(HashMap<String,FileToken> tokens)
    {
        // Keeps the caller's map itself, so later changes made through either reference show in
        // both. Null values in it are skipped when saving.
        this.tokens = tokens;
    }
    
    @Override
    public String getSourceCartridgeUuid()
    {
        return this.sourceCartridgeUuid;
    }
    
    @Override
    public void setSourceCartridgeUuid(String sourceCartridgeUuid)
    {
        this.sourceCartridgeUuid = sourceCartridgeUuid;
    }
    
    @Override
    public String getTargetCartridgeUuid()
    {
        return this.targetCartridgeUuid;
    }
    
    @Override
    public void setTargetCartridgeUuid(String targetCartridgeUuid)
    {
        this.targetCartridgeUuid = targetCartridgeUuid;
    }

    /**
     * With null bytes, the given instance is only marked as a first run and returned. Otherwise it
     * is filled from the parsed message: a GenericException from fromStorage passes through
     * unchanged, and any other failure, such as unparsable bytes, is wrapped in a
     * GenericException.
     */
    public static BackupState fromBytes(BackupState backupState, byte[] customState)
            throws GenericException
    {
        if (null == customState) {

            backupState.setFirstRun();
            
            return backupState;
        }

        try {

            return BackupState.fromStorage(backupState, StoredStateProtocol.ExecutionState.parseFrom(customState));

        } catch (GenericException ex) {

            throw ex;

        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    /**
     * Reads the same layout that toStorage writes and fills the given instance. A field missing
     * from the message leaves the instance's current value in place.
     */
    private static BackupState fromStorage(BackupState state, StoredStateProtocol.ExecutionState storage)
            throws GenericException
    {
        ExecutionState.fromStorage(state, storage);

        if (storage.hasPersistentHash()) {

            state.setConfigHash(storage.getPersistentHash().toByteArray());
        }
        

        // Each stored token becomes a map entry through addFileToken. Its stored hash goes to
        // hashLast and its activeHash goes to hashCurrent, matching the getters that
        // storeHashesAndTokens reads them from.
        for (StoredStateProtocol.ExecutionState.FileToken token: storage.getFilesList()) {
            
            FileToken file = state.addFileToken(token.getKey(), token.getLabel(),
                    token.hasFile() ? token.getFile() : null);
            
            if (token.hasHash()) {

                file.setHashLast(token.getHash().toByteArray());
            }
            
            // When a previous path was stored, it is set as the file first and the stored current
            // file is pushed afterwards, so the two paths are applied in the order previous, then
            // current.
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
            
            if (active.hasBackupId()) {

                state.setBackupId(active.getBackupId());
            }

            if (active.hasConfig()) {

                state.setConfig(active.getConfig());
            }

            if (active.hasBackupType()) {

                // The type is stored as its enum number and mapped back here. With protobuf's
                // valueOf, a number that matches no enum value gives null, and getBackupType then
                // reports BAREMETAL.
                state.setBackupType(BackupProtocol.BackupType.valueOf(active.getBackupType()));
            }

            // The host hint is rebuilt only when a host name was stored. CPUs, memory, BIOS UUID
            // and metadata stored without a name are not restored.
            if (active.hasHostName()) {

                BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
                hint.setName(active.getHostName());

                if (active.hasCpus()) {

                    hint.setCpus(active.getCpus());
                }

                if (active.hasMemory()) {

                    hint.setMemory(active.getMemory());
                }
                
                if (active.hasBiosUuid()) {

                    hint.setBiosUuid(active.getBiosUuid());
                }

                if (active.hasMetadata()) {

                    hint.setMetadata(active.getMetadata());
                }
                
                state.setBackupHint(hint.build());
            }

            // Restored NICs are appended to whatever the list already holds.
            for(StoredStateProtocol.ExecutionState.ActiveBackupState.Nic nic: active.getNicsList()){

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
     * Adds the config hash and one FileToken message for each non-null token to the given builder,
     * then returns that same builder. With noIntermediate set, the previous path and the current
     * hash are left out, so only key, label, file and last hash are written.
     */
    private StoredStateProtocol.ExecutionState.Builder storeHashesAndTokens(StoredStateProtocol.ExecutionState.Builder state, boolean noIntermediate)
    {
        if (null != this.configHash) {

            state.setPersistentHash(ByteString.copyFrom(this.configHash));
        }
        
        for (FileToken token: this.tokens.values()) {
            
            // setFileTokens can bring in null values; these are skipped rather than written.
            if (null == token) {

                continue;
            }

            StoredStateProtocol.ExecutionState.FileToken.Builder file = StoredStateProtocol.ExecutionState.FileToken.newBuilder()
                    .setKey(token.getKey());
            
            // Each optional field is set only when non-null, because protobuf builder setters
            // reject null.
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

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorageNoIntermediate()
    {
        // Saves the superclass part without intermediate data and adds the hash and tokens. No
        // ActiveBackupState is written in this mode, so the backup id, config, type, hint, NICs
        // and cartridge UUIDs are not kept.
        return this.storeHashesAndTokens(super.toStorageNoIntermediate(), true);
    }

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage()
    {
        StoredStateProtocol.ExecutionState.Builder state = this.storeHashesAndTokens(super.toStorage(), false);

        // The ActiveBackupState message is built only when at least one of these values is set.
        // The cartridge UUIDs are not part of this check, so a state whose only value is a source
        // cartridge UUID saves no backup message at all.
        if (null != this.backupId || null != this.config
                || null != this.backupHint || null != this.backupType
                || (false == this.nics.isEmpty()) ) {

            StoredStateProtocol.ExecutionState.ActiveBackupState.Builder backup = StoredStateProtocol.ExecutionState.ActiveBackupState.newBuilder();

            if (null != this.backupId) {

                backup.setBackupId(this.backupId);
            }

            if (null != this.config) {

                backup.setConfig(this.config);
            }

            if (null != this.backupType) {

                // Stored as the enum number, which fromStorage maps back with valueOf.
                backup.setBackupType(this.backupType.getNumber());
            }

            // Only the hint fields that are present are copied, matching the has-checks
            // fromStorage uses when it rebuilds the hint.
            if (null != this.backupHint) {

                if (this.backupHint.hasName()) {

                    backup.setHostName(this.backupHint.getName());
                }

                if (this.backupHint.hasBiosUuid()) {

                    backup.setBiosUuid(this.backupHint.getBiosUuid());
                }
                
                if (this.backupHint.hasCpus()) {
                    
                    backup.setCpus(this.backupHint.getCpus());
                }
                
                if (this.backupHint.hasMemory()) {
                    
                    backup.setMemory(this.backupHint.getMemory());
                }

                if (this.backupHint.hasMetadata()) {

                    backup.setMetadata(this.backupHint.getMetadata());
                }
            }

            // Each NIC becomes one message holding only its non-null MAC and name.
            for(NicState nic: this.nics){

                StoredStateProtocol.ExecutionState.ActiveBackupState.Nic.Builder hint = StoredStateProtocol.ExecutionState.ActiveBackupState.Nic.newBuilder();

                if (null != nic.getMac()) {

                    hint.setMac(nic.getMac());
                }

                if (null != nic.getName()) {

                    hint.setName(nic.getName());
                }
                
                backup.addNics(hint);
            }
            
            if (null != this.sourceCartridgeUuid) {
                
                backup.setSourceCartridgeUuid(this.sourceCartridgeUuid);
            }
            
            if (null != this.targetCartridgeUuid) {
                
                backup.setTargetCartridgeUuid(this.targetCartridgeUuid);
            }

            state.setBackup(backup);
        }

        return state;
    }
}
