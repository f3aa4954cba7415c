/*
 * Keeps the state of one Office365 backup run: backup type, id, configuration text and hash,
 * config hint, and source and target cartridge UUIDs. It implements BackupState, but its NIC and
 * file-token members hold nothing, since this backup has no VM or disks. toBytes stores only the
 * backup id, the inherited recovery point and the force-proprietary-tracking flag in a
 * StoredStateProtocol.ExecutionState protobuf message. fromBytes and fromStorage write those
 * values back into an existing instance rather than building a new one, so the other fields are
 * not restored by them.
 */
package com.ralvidex.nbr.controller.office365.backup.state;

import com.company.product.api.plugin.misc.GenericException;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.office365.state.ExecutionState;
import com.ralvidex.nbr.controller.office365.state.StoredStateProtocol;
import com.ralvidex.nbr.controller.state.FileToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Class that holds the state of the whole backup process of Office365 object.
 */
public class Office365BackupState extends ExecutionState implements BackupState {
    
    private BackupProtocol.BackupType backupType;
    private String backupId;
    private String config;
    private byte[] configHash;
    private BackupProtocol.ConfigHint backupHint;
    
    private String sourceCartridgeUuid;
    
    private String targetCartridgeUuid;
    
    @Override
    public BackupProtocol.BackupType getBackupType() {
        return backupType;
    }
    
    @Override
    public void setBackupType(BackupProtocol.BackupType backupType) {
        this.backupType = backupType;
    }
    
    public String getBackupId() {
        return backupId;
    }
    
    public void setBackupId(String backupId) {
        this.backupId = backupId;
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
    
    public BackupProtocol.ConfigHint getBackupHint() {
        return backupHint;
    }
    
    public void setBackupHint(BackupProtocol.ConfigHint backupHint) {
        this.backupHint = backupHint;
    }
    
    /**
     * There are no network interfaces to track, so reads return an empty list and addNicState
     * drops its argument.
     */
    @Override
    public List<NicState> getNicsState() {
        return Collections.emptyList();
    }
    
    @Override
    public void addNicState(NicState nicState) {
    
    }
    
    /**
     * Every file-token method is inert: the map is empty, the lookup and add both return null, and
     * setFileTokens ignores what it is given.
     */
    @Override
    public Map<String, FileToken> getFileTokens() {
        return Collections.emptyMap();
    }
    
    @Override
    public FileToken getFileToken(String backupFileName) {
        return null;
    }
    
    @Override
    public FileToken addFileToken(String backupFileName, String backupFileCommitToken, String backupFileAttributes) {
        return null;
    }
    
    @Override
    public void setFileTokens(HashMap<String, FileToken> fileTokens) {
    
    }
    
    @Override
    public List<FileToken> getSortedbyLabelFileTokens() {
        return Collections.emptyList(); // no VM and no disks
    }
    
    public void setTargetCartridgeUuid(String cartridgeUuid) {
        targetCartridgeUuid = cartridgeUuid;
    }
    
    public void setSourceCartridgeUuid(String cartridgeUuid) {
        sourceCartridgeUuid = cartridgeUuid;
    }
    
    @Override
    public String getTargetCartridgeUuid() {
        return targetCartridgeUuid;
    }
    
    @Override
    public String getSourceCartridgeUuid() {
        return sourceCartridgeUuid;
    }
    
    /**
     * Writes an empty ExecutionState message, so none of this instance's fields go into this form.
     */
    @Override
    public byte[] toBytesNoIntermediate() {
        return StoredStateProtocol.ExecutionState.newBuilder().build().toByteArray();
    }
    
    @Override
    public byte[] toBytes() {
        // Protobuf string setters reject null, so backupId needs a value before this is called.
        StoredStateProtocol.ExecutionState.ActiveBackupState.Builder backup =
                StoredStateProtocol.ExecutionState.ActiveBackupState.newBuilder()
                        .setPointId(recoveryPoint)
                        .setBackupId(backupId);
        
        return StoredStateProtocol.ExecutionState.newBuilder()
                .setBackup(backup)
                .setForceProprietaryTracking(isForceProprietaryTracking())
                .build().toByteArray();
    }
    
    /**
     * originSate is updated in place and returned, so callers get the same object back.
     */
    public static Office365BackupState fromBytes(Office365BackupState originSate, byte[] bytes) throws GenericException {
        
        // No stored bytes means there was no earlier run, so the state is only marked as a first
        // run.
        if (Objects.isNull(bytes)) {
            originSate.setFirstRun();
            return originSate;
        }

        // Any parse failure is wrapped in GenericException. A non-null empty array parses to a
        // message with no backup field, so the state comes back unchanged.
        try {
            return fromStorage(originSate, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }
    
    public static Office365BackupState fromStorage(
            Office365BackupState originState,
            StoredStateProtocol.ExecutionState storage
    ) {
        // Each value is copied only if present, so a field missing from storage keeps the value
        // already in originState.
        if (storage.hasBackup()) {
            StoredStateProtocol.ExecutionState.ActiveBackupState field = storage.getBackup();
            
            if (field.hasBackupId())
                originState.setBackupId(field.getBackupId());
            
            if (field.hasPointId())
                originState.setRecoveryPoint(field.getPointId());
            
            // The tracking flag is read only inside the backup branch. A message with the flag but
            // no backup part leaves the flag unchanged.
            if (storage.hasForceProprietaryTracking())
                originState.setForceProprietaryTracking(storage.getForceProprietaryTracking());
        }
        
        return originState;
    }
    
}
