/*
 * Holds the progress of a VMware backup run: per-file tokens keyed by name, a configuration hash,
 * and transient details of the backup in progress such as its id, VM config, type, hint and NICs.
 * toStorage and toStorageNoIntemediate extend the parent's protobuf builder with these fields.
 * fromStorage and fromBytes read them back into a caller-supplied instance after the parent
 * restores its own part. The two write paths differ only in whether each token's previous file and
 * active hash are kept. Transient fields are left out of Java serialization and reach storage only
 * through the protobuf builders.
 */
package com.ralvidex.nbr.controller.vmware.backup.state;

import com.company.product.api.plugin.misc.GenericException;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.state.FileToken;
import com.ralvidex.nbr.controller.vmware.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.state.StoredStateProtocol;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BackupState extends ExecutionState implements com.ralvidex.nbr.controller.backup.state.BackupState {
    
    /**
     * Map from token key to token; fromStorage fills it through addFileToken, so restored tokens
     * join whatever map is present.
     */
    protected HashMap<String, FileToken>      tokens = new HashMap<String, FileToken>();
    protected byte[]                          configHash;
    
    protected transient String                backupId;
    protected transient String                config;
    protected transient BackupProtocol.ConfigHint backupHint;
    protected transient BackupProtocol.BackupType backupType;
    protected transient ArrayList<NicState>   nics   = new ArrayList<NicState>();
    protected transient String                sourceCartridgeUuid;
    protected transient String                targetCartridgeUuid;
    
    public   String         getBackupId() {
        return backupId;
    }
    public   void           setBackupId(String backupId) {
        this.backupId = backupId;
    }
    public   String         getConfig() {
        return config;
    }
    public   void           setConfig(String config) {
        this.config = config;
    }
    public   byte[]         getConfigHash() {
        return configHash;
    }
    public   void           setConfigHash(byte[] hash) {
        this.configHash = hash;
    }
    public  Map<String, FileToken> getFileTokens() {
        return tokens;
    }
    /**
     * Copies the token values into a new list and sorts it by label with the default-locale
     * Collator, so the order follows locale rules rather than raw character codes. The map itself
     * is left unchanged, but the list holds the same token objects.
     */
    public  List<FileToken> getSortedbyLabelFileTokens() {
        LinkedList<FileToken> tokens = new LinkedList<FileToken>();
        for (FileToken token: this.tokens.values()) {
            tokens.add(token);
        }
        tokens.sort(new Comparator<FileToken>() {
            @Override
            public int compare(FileToken thizz, FileToken that) {
                return Collator.getInstance().compare(thizz.getLabel(), that.getLabel());
            }
        });

        return tokens;
    }
    /**
     * Returns null for an unknown key, so callers must check the result before use.
     */
    public  FileToken       getFileToken(String key) {
        if (tokens.containsKey(key)) {
            return tokens.get(key);
        } return null;
    }    
    /**
     * Builds a token and stores it under key, replacing any token already stored under that key.
     * The new token is returned so callers can set hashes on it.
     */
    public  FileToken       addFileToken(String key, String label, String file) {
        FileToken token = new FileToken(key).setLabel(label).setFile(file);
        this.tokens.put(key, token);
        return token;
    }
    public  void            setFileTokens(HashMap<String, FileToken> tokens) {
        this.tokens = tokens;
    }
    public   BackupProtocol.ConfigHint getBackupHint() {
        return backupHint;
    } 
    public   void           setBackupHint(BackupProtocol.ConfigHint hint) {
        this.backupHint = hint;
    }
    public   List<NicState> getNicsState() {
        return nics;
    }
    public   void           addNicState(NicState nic) {
        this.nics.add(nic);
    }
    /**
     * Falls back to VMWARE_VM while no type is set. The fallback is not persisted, because
     * toStorage writes the type only when the field itself is non-null.
     */
    public   BackupProtocol.BackupType getBackupType() {
        if (null != backupType) {
            return backupType;
        } return BackupProtocol.BackupType.VMWARE_VM;
    }
    public   void           setBackupType(BackupProtocol.BackupType type) {
        this.backupType = type;
    }
    @Override
    public String           getSourceCartridgeUuid() {
        return sourceCartridgeUuid;
    }
    @Override
    public void             setSourceCartridgeUuid(String uuid) {
        this.sourceCartridgeUuid = uuid;
    }
    @Override
    public String           getTargetCartridgeUuid() {
        return targetCartridgeUuid;
    }
    @Override
    public void             setTargetCartridgeUuid(String uuid) {
        this.targetCartridgeUuid = uuid;
    }
    
    /**
     * Adds the config hash and one FileToken entry per non-null token to the given builder, then
     * returns that builder. Label, file and last hash are written whenever present. The previous
     * file and the current hash are added only when noIntermediate is false. For example, a token
     * with a file, a previous file and both hashes yields all four in toStorage but only the file
     * and hash in toStorageNoIntemediate.
     */
    private StoredStateProtocol.ExecutionState.Builder storeHashesAndTokens(
            StoredStateProtocol.ExecutionState.Builder   state, 
            boolean noIntermediate) {
        
        if (null != configHash) {
            state.setPersistentHash(ByteString.copyFrom(configHash));
        }
        
        for (FileToken token: this.tokens.values()) {
            // Null map values are skipped rather than written.
            if (null == token) {
                continue;
            }

            StoredStateProtocol.ExecutionState.FileToken.Builder   file = StoredStateProtocol.ExecutionState.FileToken.newBuilder()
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
            if (false == noIntermediate) {
                if (null != token.getFilePrevious()) {
                    file.setFilePrevious(token.getFilePrevious());
                }
                if (null != token.getHashCurrent()) {
                    file.setActiveHash(ByteString.copyFrom(token.getHashCurrent()));
                }
            }
            state.addFiles(file);
        } return state;
    }
    
    @Override
    public com.ralvidex.nbr.controller.vmware.state.StoredStateProtocol.ExecutionState.Builder toStorageNoIntemediate() {
        // Parent fields come first, followed by the hashes and tokens without the intermediate
        // previous-file and active-hash values.
        return storeHashesAndTokens(super.toStorageNoIntemediate(), true);
    }

    @Override
    public com.ralvidex.nbr.controller.vmware.state.StoredStateProtocol.ExecutionState.Builder toStorage() {

        // Parent fields plus full token data, including intermediate values, are written before
        // the optional backup block.
        StoredStateProtocol.ExecutionState.Builder base = storeHashesAndTokens(super.toStorage(), false);
        
        // The backup block is written only when at least one of these fields is set. The cartridge
        // UUIDs are stored inside this block, so on their own they do not cause it to be written.
        if (null != backupId 
         || null != config 
         || null != backupHint
         || null != backupType
         || false == nics.isEmpty()) {
            
            StoredStateProtocol.ExecutionState.ActiveBackupState.Builder backup = 
                    StoredStateProtocol.ExecutionState.ActiveBackupState.newBuilder();
            
            if (null != backupId) {
                backup.setBackupId(backupId);
            } 
            
            if (null != config) {
                backup.setVmConfig(config);
            } 
            
            if (null != backupType) {
                backup.setBackupType(backupType.getNumber());
            } 

            // Name, version, BIOS UUID and metadata are copied only if present in the hint. Cpus
            // and memory are always copied, taking the protobuf default when unset.
            if (null != backupHint) {
                if (backupHint.hasName()) {
                    backup.setVmName(backupHint.getName());
                }
                if (backupHint.hasVersion()) {
                    backup.setVmVersion(backupHint.getVersion());
                }
                if (backupHint.hasBiosUuid()) {
                    backup.setBiosUuid(backupHint.getBiosUuid());
                }
                if (backupHint.hasMetadata()) {
                    backup.setMetadata(backupHint.getMetadata());
                }
                backup.setVmCpus(backupHint.getCpus());
                backup.setVmMemory(backupHint.getMemory());
            } 
            
            // Each NIC becomes a VmNic entry in list order, with name and MAC set only when
            // non-null.
            for (NicState nic: nics) {
                StoredStateProtocol.ExecutionState.ActiveBackupState.VmNic.Builder hint = 
                        StoredStateProtocol.ExecutionState.ActiveBackupState.VmNic.newBuilder();
                if (null != nic.getMac()) {
                    hint.setMac(nic.getMac());
                } 
                if (null != nic.getName()) {
                    hint.setName(nic.getName());
                } backup.addVmNics(hint);
            }
            if (null != sourceCartridgeUuid) {
                backup.setSourceCartridgeUuid(sourceCartridgeUuid);
            }
            if (null != targetCartridgeUuid) {
                backup.setTargetCartridgeUuid(targetCartridgeUuid);
            }
            base.setBackup(backup);
        } return base;  
    }
    
    /**
     * Fills the given state after the parent restores its own fields, then returns that same
     * instance. Tokens are added to its existing map, and a backup block carrying a config blob is
     * rejected with GenericException.
     */
    public static BackupState fromStorage(BackupState state, com.ralvidex.nbr.controller.vmware.state.StoredStateProtocol.ExecutionState storage) throws GenericException {

        ExecutionState.fromStorage(state, storage);
        
        if (storage.hasPersistentHash()) {
            state.setConfigHash(storage.getPersistentHash().toByteArray());
        }
        
        for (com.ralvidex.nbr.controller.vmware.state.StoredStateProtocol.ExecutionState.FileToken token: storage.getFilesList()) {
            // A missing file field maps to a null file name.
            FileToken file = state.addFileToken(token.getKey(),
                                                token.getLabel(),
                                                token.hasFile() ? token.getFile() : null);
            if (token.hasHash()) {
                file.setHashLast(token.getHash().toByteArray());
            } if (token.hasFilePrevious()) {
                file.setFile(token.getFilePrevious());
                file.pushFile(token.getFile());
            } if (token.hasActiveHash()) {
                file.setHashCurrent(token.getActiveHash().toByteArray());
            }
        } 
        
        if (storage.hasBackup()) {
            com.ralvidex.nbr.controller.vmware.state.StoredStateProtocol.ExecutionState.ActiveBackupState active = storage.getBackup();
            if (active.hasVmConfigBlob()) {
                throw new GenericException("Old intermediate state");
            } 
            if (active.hasBackupId()) {
                state.setBackupId(active.getBackupId());
            }  
            if (active.hasVmConfig()) {
                state.setConfig(active.getVmConfig());
            } 
            if (active.hasBackupType()) {
                // The protobuf enum lookup by number yields null for an unknown value, and in that
                // case getBackupType falls back to VMWARE_VM.
                state.setBackupType(BackupProtocol.BackupType.valueOf(active.getBackupType()));
            } 
            // A hint is rebuilt only when a name, version or BIOS UUID is stored; cpus, memory and
            // metadata alone do not create one.
            if (active.hasVmName() || active.hasVmVersion() || active.hasBiosUuid()) {
                BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
                if (active.hasVmName()) {
                    hint.setName(active.getVmName());
                } 
                if (active.hasVmVersion()) {
                    hint.setVersion(active.getVmVersion());
                } 
                if (active.hasVmCpus()) {
                    hint.setCpus(active.getVmCpus());
                } 
                if (active.hasVmMemory()) {
                    hint.setMemory(active.getVmMemory());
                }
                if (active.hasBiosUuid()) {
                    hint.setBiosUuid(active.getBiosUuid());
                } 
                if (active.hasMetadata()) {
                    hint.setMetadata(active.getMetadata());
                }
                state.setBackupHint(hint.build());
            } for (com.ralvidex.nbr.controller.vmware.state.StoredStateProtocol.ExecutionState.ActiveBackupState.VmNic nic:
                active.getVmNicsList()) {
                state.addNicState(new NicState(nic.getName()).setMac(nic.getMac()));
            }
            if (active.hasSourceCartridgeUuid()) {
                state.setSourceCartridgeUuid(active.getSourceCartridgeUuid());
            }
            if (active.hasTargetCartridgeUuid()) {
                state.setTargetCartridgeUuid(active.getTargetCartridgeUuid());
            }
        } return state;
    } 

    /**
     * Null bytes mean there is no stored state, so the instance is marked as a first run and
     * returned without parsing. Parse failures and other exceptions are wrapped in
     * GenericException, while a GenericException from fromStorage passes through unchanged.
     */
    public static BackupState fromBytes(BackupState state, byte[] bytes) throws GenericException {

        if (null == bytes) {
            state.setFirstRun();
            return state;
        }  try {   
            return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        } catch (GenericException exc) {
            throw exc;
        } catch (Exception exc) {
            throw new GenericException(exc);
        }               
    }  
}
