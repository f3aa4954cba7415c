/*
 * Holds the stored state of a Nutanix VM recovery run on top of ExecutionState: the recovered VM,
 * config text and hash, file tokens keyed by name, the raw backup config and recover configs per
 * type. It has two persistence paths. toStorage, fromStorage and fromBytes extend the inherited
 * protobuf ExecutionState with an optional recovery submessage. toTapeBackupBytes,
 * fromTapeBackupBytes and fromTapeBackupStorage instead write and read a tape-backup form that
 * rebuilds common, active and recovery fields one by one. The static readers fill a
 * caller-supplied instance and return that same instance.
 */
package com.ralvidex.nbr.controller.nutanix.state;

import com.company.product.api.plugin.misc.GenericException;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.state.FileToken;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RecoveryState extends ExecutionState
        implements BackupState
{
    /**
     * transient keeps config out of Java serialization.
     */
    protected transient String config;
    protected byte[] configHash;

    protected HashMap<String, FileToken> tokens;
    private ByteString backupConfig;

    /**
     * transient excludes it from Java serialization, but toStorage and toTapeBackupStorage write
     * it explicitly into the recovery submessage, so it survives the protobuf round trip.
     */
    private transient String recoveredVm;

    /**
     * Recover configs
     */
    private Map<RecoverConfigTypeEnum, Object> recoverConfigs;

    /**
     * Keys for recoverConfigs; values are stored as Object, so each reader must know the concrete
     * type that goes with its key.
     */
    public enum RecoverConfigTypeEnum
    {
        BOOT,
        VM_FEATURES,
        AFFINITY,
        GUEST_TOOL,
        MACHINE_TYPE
    };

    public String getRecoveredVm()
    {
        return recoveredVm;
    }

    public void setRecoveredVm(String recoveredVm)
    {
        this.recoveredVm = recoveredVm;
    }

    /**
     * Returns null until the first addRecoverConfigs call creates the map.
     */
    public Map<RecoverConfigTypeEnum, Object> getRecoverConfigs()
    {
        return recoverConfigs;
    }

    /**
     * Lazily creates the map on the first add and returns this for chaining; adding a type that is
     * already present replaces its earlier value.
     */
    public RecoveryState addRecoverConfigs(RecoverConfigTypeEnum type, Object config)
    {
        if(recoverConfigs == null)
        {
            recoverConfigs = new HashMap<>();
        }
        this.recoverConfigs.put(type, config);
        return this;
    }

    public String getConfig()
    {
        return config;
    }

    public void setConfig(String config)
    {
        this.config = config;
    }

    public byte[] getConfigHash()
    {
        return configHash;
    }

    public void setConfigHash(byte[] hash)
    {
        this.configHash = hash;
    }

    /**
     * Lazily creates the map, so the methods below never see a null map; the live map is returned,
     * so changes made through it change this state.
     */
    public Map<String, FileToken> getFileTokens()
    {
        if(tokens == null)
        {
            tokens = new HashMap<String, FileToken>();
        }
        return tokens;
    }

    /**
     * Copies the token values into a new list and sorts it by label with the default-locale
     * Collator, so the map itself is untouched and labels compare by locale rules rather than raw
     * character codes; an empty map gives an empty list.
     */
    public List<FileToken> getSortedbyLabelFileTokens()
    {
        LinkedList<FileToken> fileTokens = new LinkedList<FileToken>();
        Iterator<FileToken> iterator = getFileTokens().values().iterator();
        while(iterator.hasNext())
        {
            FileToken disk = iterator.next();
            fileTokens.add(disk);
        }
        fileTokens.sort(new Comparator<FileToken>()
        {
            @Override
            public int compare(FileToken d1, FileToken d2)
            {
                return Collator.getInstance().compare(d1.getLabel(), d2.getLabel());
            }
        });
        return fileTokens;
    }

    /**
     * Returns null both for a missing key and for a key mapped to null.
     */
    public FileToken getFileToken(String key)
    {
        if(getFileTokens().containsKey(key))
        {
            // The containsKey call above went through getFileTokens, which made tokens non-null
            // before this direct field access.
            return tokens.get(key);
        }
        return null;
    }

    /**
     * Overwrites any token already stored under the same key.
     */
    public FileToken addFileToken(String key, String label, String file)
    {
        // The same key becomes both the map key and the token's own key.
        FileToken token = new FileToken(key).setLabel(label).setFile(file);
        getFileTokens().put(key, token);
        return token;
    }

    /**
     * Stores the reference as given; passing null makes the next getFileTokens call create a fresh
     * empty map.
     */
    public void setFileTokens(HashMap<String, FileToken> tokens)
    {
        this.tokens = tokens;
    }

    public ByteString getBackupConfig()
    {
        return this.backupConfig;
    }

    public RecoveryState setBackupConfig(ByteString backupConfig)
    {
        this.backupConfig = backupConfig;
        return this;
    }

    public BackupProtocol.BackupType getBackupType()
    {
        return null;
    }

    public void setBackupType(BackupProtocol.BackupType type)
    {

    }

    public String getBackupId()
    {
        return null;
    }

    public void setBackupId(String id)
    {

    }

    public BackupProtocol.ConfigHint getBackupHint()
    {
        return null;
    }

    public void setBackupHint(BackupProtocol.ConfigHint configHint)
    {

    }

    public List<NicState> getNicsState()
    {
        return null;
    }

    public void addNicState(NicState state)
    {

    }

    @Override
    public StoredStateProtocol.ExecutionState.Builder toStorage()
    {
        // Inherited fields go first; the recovery submessage is added only when recoveredVm is
        // set, and fromStorage reads a missing submessage as no recovered VM.
        StoredStateProtocol.ExecutionState.Builder state = super.toStorage();
        if(null != recoveredVm)
        {
            StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder active = StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder();
            active.setRecoveredVm(recoveredVm);
            state.setRecovery(active);
        }
        return state;
    }

    public static RecoveryState fromStorage(RecoveryState state, StoredStateProtocol.ExecutionState storage)
    {
        // Fills the base fields on the same instance before the recovery part is read.
        ExecutionState.fromStorage(state, storage);
        if(storage.hasRecovery())
        {
            state.setRecoveredVm(storage.getRecovery().getRecoveredVm());
        }
        return state;
    }

    public static RecoveryState fromBytes(RecoveryState state, byte[] bytes)
            throws GenericException
    {
        // Null bytes mean nothing has been stored yet: the state is marked as a first run and no
        // parsing takes place.
        if(null == bytes)
        {
            state.setFirstRun();
            return state;
        }
        try
        {
            return RecoveryState.fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        }
        catch(Exception ex)
        {
            // Every failure while parsing or applying the message is wrapped in GenericException,
            // not only protobuf parse errors.
            throw new GenericException(ex);
        }
    }

    /**
     * Null and error handling match fromBytes, but decoding goes through fromTapeBackupStorage,
     * which pairs with toTapeBackupBytes.
     */
    public static RecoveryState fromTapeBackupBytes(RecoveryState state, byte[] bytes)
            throws GenericException
    {
        if(null == bytes)
        {
            state.setFirstRun();
            return state;
        }
        try
        {
            return RecoveryState.fromTapeBackupStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
        }
        catch(Exception ex)
        {
            throw new GenericException(ex);
        }
    }

    /**
     * Rebuilds the state field by field instead of calling ExecutionState.fromStorage. Boolean
     * flags are only ever set to true here, never cleared, so loading into an instance that was
     * already used can leave earlier true values in place.
     */
    public static RecoveryState fromTapeBackupStorage(RecoveryState state, StoredStateProtocol.ExecutionState storage)
    {
        // 1st Common level
        if(storage.hasReverseConnectMode()
                && storage.getReverseConnectMode())
        {
            state.setReverseConnect(true);
        }
        if(storage.hasAllowRetainCompression() && storage.getAllowRetainCompression())
        {
            state.setAllowRetainCompression(true);
        }
        // Each stored disk becomes a new DiskState, decoded with the tape-backup reader and added
        // to the state.
        for(int i=0; i<storage.getDisksCount(); i++)
        {
            DiskState disk = new DiskState();
            DiskState.fromTapeBackupStorage(disk, storage.getDisks(i));
            state.addDiskState(disk);
        }
        if(storage.hasReferenceSnapshotId())
        {
            state.setReferenceSnapshotId(storage.getReferenceSnapshotId());
        }
        if(storage.hasPreviousRecoveryPoint())
        {
            state.setPreviousRecoveryPoint(storage.getPreviousRecoveryPoint());
        }
        if(storage.hasPreviousBlockSize())
        {
            state.setPreviousBlockSize(storage.getPreviousBlockSize());
        }
        // 1st Specific level
        if(storage.hasActive())
        {
            StoredStateProtocol.ExecutionState.ActiveState active = storage.getActive();
            // The step is restored exactly as written, so a final save made by toTapeBackupStorage
            // comes back as step -1.
            state.setStep(active.getStep());
            if(active.getFirstRun())
            {
                state.setFirstRun();
            }
            if(active.getMappingCompleted())
            {
                state.setMappingCompleted();
            }
            if(active.hasRemoteCallIndex())
            {
                state.setRemoteCallIndex(active.getRemoteCallIndex());
            }
            if(active.hasRecoveryPoint())
            {
                state.setRecoveryPoint(active.getRecoveryPoint());
            }
            if(active.hasRollbackPoint())
            {
                state.rollbackPoint = active.getRollbackPoint();
            }
            if(active.hasSourceSnapshotId())
            {
                state.setSourceSnapshotId(active.getSourceSnapshotId());
            }
            // Current disks are decoded the same way but added with addCurrentDisk, which keeps
            // them apart from the disk list restored above.
            for(int i=0; i<active.getCurrentDisksCount(); i++)
            {
                DiskState disk = new DiskState();
                DiskState.fromTapeBackupStorage(disk, active.getCurrentDisks(i));
                state.addCurrentDisk(disk);
            }
            if(active.hasSourceCartridgeUuid())
            {
                state.setSourceCartridgeUuid(active.getSourceCartridgeUuid());
            }
        }
        if(storage.hasRecovery())
        {
            state.setRecoveredVm(storage.getRecovery().getRecoveredVm());
        }
        return state;
    }

    /**
     * intermediate decides whether the current step and the source cartridge are kept in the saved
     * bytes.
     */
    public byte[] toTapeBackupBytes(boolean intermediate)
    {
        return toTapeBackupStorage(intermediate).build().toByteArray();
    }

    private StoredStateProtocol.ExecutionState.Builder toTapeBackupStorage(boolean intermediate)
    {
        StoredStateProtocol.ExecutionState.ActiveState.Builder active = StoredStateProtocol.ExecutionState.ActiveState.newBuilder();
        // A final save (intermediate false) stores -1 in place of the current step.
        active.setStep(intermediate ? step : -1);
        active.setMappingCompleted(isMappingCompleted);
        // The remote call index is always written, while recovery point, rollback point and
        // snapshot id are written only when they are non-null.
        active.setRemoteCallIndex(remoteCallIndex);
        if(null != recoveryPoint)
        {
            active.setRecoveryPoint(recoveryPoint);
        }
        if(null != rollbackPoint)
        {
            active.setRollbackPoint(rollbackPoint);
        }
        // Written with DiskState.toStorage, while fromTapeBackupStorage reads them back with
        // DiskState.fromTapeBackupStorage.
        for(DiskState disk : disksCurrent.values())
        {
            active.addCurrentDisks(disk.toStorage());
        }
        // The source cartridge is kept only for intermediate saves, so a final save drops it.
        if(intermediate && null != sourceCartridgeUuid)
        {
            active.setSourceCartridgeUuid(sourceCartridgeUuid);
        }
        if(null != sourceSnapshotId)
        {
            active.setSourceSnapshotId(sourceSnapshotId);
        }

        // Common fields come from toStorageNoIntemediate; reverse connect mode and the active
        // block are set on top, and the recovery submessage is added last, in the same way as
        // toStorage.
        StoredStateProtocol.ExecutionState.Builder state =
                toStorageNoIntemediate()
                        .setReverseConnectMode(useReverseConnection)
                        .setActive(active);
        if(null != recoveredVm)
        {
            StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder activeRecovery = StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder();
            activeRecovery.setRecoveredVm(recoveredVm);
            state.setRecovery(activeRecovery);
        }
        return state;
    }

    @Override
    public String toString()
    {
        // Includes the inherited fields; configHash goes through Arrays.toString so that its bytes
        // print rather than the array's identity.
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
                ", sourceSnapshotId='" + sourceSnapshotId + '\'' +
                ", referenceSnapshotId='" + referenceSnapshotId + '\'' +
                ", forceProprietaryTracking=" + forceProprietaryTracking +
                ", sourceTransporterHotadd=" + sourceTransporterHotadd +
                ", targetTransporterHotadd=" + targetTransporterHotadd +
                ", sourceCartridgeUuid='" + sourceCartridgeUuid + '\'' +
                ", targetCartridgeUuid='" + targetCartridgeUuid + '\'' +
                ", config='" + config + '\'' +
                ", configHash=" + Arrays.toString(configHash) +
                ", tokens=" + tokens +
                ", backupConfig=" + backupConfig +
                ", recoveredVm='" + recoveredVm + '\'' +
                ", recoverConfigs=" + recoverConfigs +
                '}';
    }
}
