/*
 * Holds the progress state of a file-level backup run and converts it to and from
 * StoredStateProtocol.ExecutionState along the same fromBytes, fromStorage and toStorage path as
 * the bare-metal state, but with fewer stored fields. Saving adds only the config hash, and
 * toStorage also adds an ActiveBackupState with the backup id, config, type, host name, metadata
 * and cartridge UUIDs; loading reads back those same fields. File tokens, NICs and the volumes map
 * are not written or read by the storage methods here. The pre-freeze exit code is kept in this
 * class for the superclass to read.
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

public class FileLevelBackupState
        extends ExecutionState
        implements com.ralvidex.nbr.controller.backup.state.BackupState
{
    /**
     * Written as persistentHash by both save methods and read back by fromStorage.
     */
    private byte[] configHash;
    private transient String backupId;

    /**
     * Filled only through addFileToken and setFileTokens. storeHashesAndTokens and fromStorage
     * here never touch it, so tokens do not survive a save and load.
     */
    private HashMap<String, FileToken> tokens = new HashMap<>();

    /**
     * NICs are never written, yet a non-empty list still makes toStorage create the
     * ActiveBackupState message.
     */
    private transient ArrayList<NicState> nics = new ArrayList<>();
    private transient BackupProtocol.BackupType backupType;
    private transient BackupProtocol.ConfigHint backupHint;
    private transient String config;
    protected transient String sourceCartridgeUuid;
    protected transient String targetCartridgeUuid;

    /**
     * The pre-freeze exit code is stored by ExecutionState.toStorage() through the getter below.
     */
    private transient int preFreezeExitCode;


    private HashMap<String, String> volumes = new HashMap<>();

    public FileLevelBackupState(){

    }

    /**
     * Falls back to FILE_LEVEL when no type is set. toStorage stores only an explicitly set type,
     * so a reloaded state without a stored type reports FILE_LEVEL again.
     */
    public BackupProtocol.BackupType getBackupType()
    {
        if (null != this.backupType) {

            return this.backupType;
        }

        return BackupProtocol.BackupType.FILE_LEVEL;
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
        return this.tokens;
    }
    
    /**
     * Sorts a copy of the token values by label using the default-locale Collator; the map itself
     * is left unchanged.
     */
    public List<FileToken> getSortedbyLabelFileTokens(){
        
        LinkedList<FileToken> fileTokens = new LinkedList<>();
        
        for(FileToken disk : this.tokens.values()){
            fileTokens.add(disk);
        }
        
        fileTokens.sort(new Comparator<FileToken>(){

            @Override
            public int compare(FileToken d1, FileToken d2) {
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
     * Replaces any token already stored under the same key and returns the new one.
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
        // Keeps the caller's map itself, not a copy.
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
     * With null bytes, the instance is only marked as a first run and returned. A GenericException
     * passes through unchanged, and any other failure, including a parse error, is wrapped in a
     * GenericException.
     */
    public static FileLevelBackupState fromBytes(FileLevelBackupState backupState, byte[] customState)
            throws GenericException
    {
        if (null == customState) {

            backupState.setFirstRun();
            
            return backupState;
        }

        try {

            return FileLevelBackupState.fromStorage(backupState, StoredStateProtocol.ExecutionState.parseFrom(customState));

        } catch (GenericException ex) {

            throw ex;

        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    /**
     * Unlike the bare-metal loader, this reads no file tokens or NICs, and it rebuilds the hint
     * from the host name and metadata only. Any CPU, memory or BIOS UUID values in the message are
     * ignored.
     */
    private static FileLevelBackupState fromStorage(FileLevelBackupState state, StoredStateProtocol.ExecutionState storage)
            throws GenericException
    {
        ExecutionState.fromStorage(state, storage);

        if (storage.hasPersistentHash()) {

            state.setConfigHash(storage.getPersistentHash().toByteArray());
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

                // Maps the stored enum number back. A number that matches no enum value gives
                // null, and getBackupType then reports FILE_LEVEL.
                state.setBackupType(BackupProtocol.BackupType.valueOf(active.getBackupType()));
            }

            if (active.hasHostName()) {

                BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
                hint.setName(active.getHostName());

                if (active.hasMetadata()) {

                    hint.setMetadata(active.getMetadata());
                }
                
                state.setBackupHint(hint.build());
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
     * Writes only the config hash. The noIntermediate flag changes nothing here, so both save
     * modes add the same data.
     */
    private StoredStateProtocol.ExecutionState.Builder storeHashesAndTokens(StoredStateProtocol.ExecutionState.Builder state, boolean noIntermediate)
    {
        if (null != this.configHash) {

            state.setPersistentHash(ByteString.copyFrom(this.configHash));
        }
        
      
        
        return state;
    }

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorageNoIntermediate()
    {
        // No ActiveBackupState is written in this mode, so the backup id, config, type, hint and
        // cartridge UUIDs are not saved.
        return this.storeHashesAndTokens(super.toStorageNoIntermediate(), true);
    }

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage()
    {
        StoredStateProtocol.ExecutionState.Builder state = this.storeHashesAndTokens(super.toStorage(), false);

        // As in the bare-metal state, cartridge UUIDs on their own do not cause the backup message
        // to be written.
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

                backup.setBackupType(this.backupType.getNumber());
            }

            // Only the hint's name and metadata are stored, which matches what fromStorage reads
            // back.
            if (null != this.backupHint) {

                if (this.backupHint.hasName()) {

                    backup.setHostName(this.backupHint.getName());
                }

             
                
                if (this.backupHint.hasMetadata()) {

                    backup.setMetadata(this.backupHint.getMetadata());
                }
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

    @Override
    public int getPreFreezeExitCode() {
        return this.preFreezeExitCode;
    }

    @Override
    public void setPreFreezeExitCode(int preFreezeExitCode) {
        this.preFreezeExitCode = preFreezeExitCode;
    }

    /**
     * Returns the live map, so changes made by the caller affect this state.
     */
    public HashMap getVolumes() {
        return volumes;
    }

    public void setVolumes(HashMap volumes) {
        this.volumes = volumes;
    }

}
