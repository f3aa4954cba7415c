/*
 * VMware execution state over the generic execution state, holding DiskState disks and converting
 * them to and from StoredStateProtocol.ExecutionState. The reduced form holds lasting data: change
 * version, snapshot cleanup list, saved disks, previous recovery point and block size. The full
 * form adds an ActiveState block with step, flags, snapshot identity, points and current disks,
 * and it also sets reverse connect mode. ReplicationState builds on both builders and on
 * fromStorage, and the byte methods wrap the builders for storage.
 */
package com.ralvidex.nbr.controller.vmware.state;

import com.company.product.api.plugin.misc.GenericException;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class ExecutionState extends com.ralvidex.nbr.controller.state.ExecutionState<DiskState>{
	protected String changeVersion;
	/**
	 * Kept in insertion order with duplicates allowed; loading appends to whatever the list
	 * already holds.
	 */
	protected ArrayList<String> sourceSnapshotsCleanup = new ArrayList<String>();

	//transient data, not saved
	protected transient boolean allowSan;
	/**
	 * Despite the transient keyword, allowSan, allowHotAdd, forceProprietaryTracking,
	 * currentChangeVersion and the snapshot mor and name are written to the active block by
	 * toStorage; dontDestroySnapshot and the two cartridge uuids are not.
	 */
	protected transient boolean allowHotAdd;
	protected transient boolean forceProprietaryTracking;
	protected transient String currentChangeVersion;
	protected transient String sourceSnapshotMor;
	protected transient String sourceSnapshotName;
	protected transient boolean dontDestroySnapshot;
	protected transient String sourceCartridgeUuid;
	protected transient String targetCartridgeUuid;

	@Override
	public DiskState newDisk(){
		return new DiskState();
	}

	public String getChangeVersion(){
		return changeVersion;
	}
	public void setChangeVersion(String changeVersion){
		this.changeVersion = changeVersion;
	}
	public String getCurrentChangeVersion(){
		return currentChangeVersion;
	}
	public void setCurrentChangeVersion(String currentChangeVersion){
		this.currentChangeVersion = currentChangeVersion;
	}
	/**
	 * True whenever no stored version exists; otherwise it compares the stored and current
	 * versions. For example, stored "A" with current null gives true, and stored "A" with current
	 * "A" gives false.
	 */
	public boolean isVersionChanged(){
		return (null != changeVersion)?(false == changeVersion.equals(currentChangeVersion)):true;
	}
	public String getSourceSnapshotMor(){
		return sourceSnapshotMor;
	}
	public void setSourceSnapshotMor(String sourceSnapshotMor){
		this.sourceSnapshotMor = sourceSnapshotMor;
	}
	public String getSourceSnapshotName(){
		return sourceSnapshotName;
	}
	public void setSourceSnapshotName(String sourceSnapshotName){
		this.sourceSnapshotName = sourceSnapshotName;
	}
	public boolean allowSan(){
		return allowSan;
	}
	public void setAllowSan(boolean allowSan){
		this.allowSan = allowSan;
	}
	public boolean allowHotAdd(){
		return allowHotAdd;
	}
	public void setAllowHotAdd(boolean allowHotAdd){
		this.allowHotAdd = allowHotAdd;
	}
	public ArrayList<String> getSourceSnapshotsCleanup(){
		return sourceSnapshotsCleanup;
	}
	public void addSourceSnapshotCleanup(String snapshot){
		sourceSnapshotsCleanup.add(snapshot);
	}
	public boolean forceProprietaryTracking(){
		return forceProprietaryTracking;
	}
	/**
	 * One-way flag: there is no setter that clears it, and loading sets it only when the stored
	 * value is true.
	 */
	public void setForceProprietaryTracking(){
		forceProprietaryTracking = true;
	}
	public boolean dontDestroySnapshot(){
		return dontDestroySnapshot;
	}
	public void setDontDestroySnapshot(){
		dontDestroySnapshot = true;
	}
	public String getSourceCartridgeUuid(){
		return sourceCartridgeUuid;
	}
	public void setSourceCartridgeUuid(String sourceCartridgeUuid){
		this.sourceCartridgeUuid = sourceCartridgeUuid;
	}
	public String getTargetCartridgeUuid(){
		return targetCartridgeUuid;
	}
	public void setTargetCartridgeUuid(String targetCartridgeUuid){
		this.targetCartridgeUuid = targetCartridgeUuid;
	}

	/**
	 * Builds a fresh builder each call; the active block and reverse connect mode are added only
	 * by toStorage.
	 */
	public StoredStateProtocol.ExecutionState.Builder toStorageNoIntemediate(){
		StoredStateProtocol.ExecutionState.Builder state = StoredStateProtocol.ExecutionState.newBuilder();
		if(allowRetainCompression){
			state.setAllowRetainCompression(true);
		}
		if(null != changeVersion){
			state.setChangeVersion(changeVersion);
		}
		state.addAllSourceSnapshotsCleanup(sourceSnapshotsCleanup);
		// Saved disks go in their reduced form; current disks are written only inside the active
		// block.
		for(DiskState disk: disks.values()){
			state.addDisks(disk.toStorageNoIntemediate());
		}
		if(previousRecoveryPoint != null){
			state.setPreviousRecoveryPoint(previousRecoveryPoint);
		}
		if(previousBlockSize != null){
			state.setPreviousBlockSize(previousBlockSize);
		}
		return state;
	}

	public StoredStateProtocol.ExecutionState.Builder toStorage(){
		StoredStateProtocol.ExecutionState.ActiveState.Builder active = StoredStateProtocol.ExecutionState.ActiveState.newBuilder();
		// These are written even when false or zero, unlike the optional fields below.
		active.setStep(step);
		active.setAllowSan(allowSan);
		active.setAllowHotAdd(allowHotAdd);
		active.setFirstRun(isFirstRun);
		active.setMappingCompleted(isMappingCompleted);
		active.setForceProprietaryTracking(forceProprietaryTracking);
		active.setRemoteCallIndex(remoteCallIndex);

		if(null != sourceSnapshotMor){
			active.setSourceSnapshotMor(sourceSnapshotMor);
		}
		if(null != sourceSnapshotName){
			active.setSourceSnapshotName(sourceSnapshotName);
		}
		if(null != currentChangeVersion){
			active.setCurrentChangeVersion(currentChangeVersion);
		}
		if(null != recoveryPoint){
			active.setRecoveryPoint(recoveryPoint);
		}
		if(null != rollbackPoint){
			active.setRollbackPoint(rollbackPoint);
		}
		if(null != currentBlockSize){
			active.setCurrentBlockSize(currentBlockSize);
		}
		if(null != createdSnapshotTime){
			active.setCreatedSnapshotMillis(createdSnapshotTime.getMillis());
		}
		for(DiskState disk: disksCurrent.values()){
			active.addCurrentDisks(disk.toStorage());
		}
		// The active block is built first and then attached to a new reduced-form builder.
		return toStorageNoIntemediate().setReverseConnectMode(useReverseConnection).setActive(active);
	}

	/**
	 * Adds to the given state without clearing it. Change version is read even when absent, so it
	 * then becomes the protobuf default, not null, which affects isVersionChanged.
	 */
	public static ExecutionState fromStorage(ExecutionState state, StoredStateProtocol.ExecutionState storage){
		state.setChangeVersion(storage.getChangeVersion());
		if(storage.hasReverseConnectMode() && storage.getReverseConnectMode()){
			state.setReverseConnect(true);
		}
		if(storage.hasAllowRetainCompression() && storage.getAllowRetainCompression()){
			state.setAllowRetainCompression(true);
		}
		for(String snaphot: storage.getSourceSnapshotsCleanupList()){
			state.addSourceSnapshotCleanup(snaphot);
		}
		// Always creates VMware DiskState objects directly and ignores fromStorage's result, which
		// is always true.
		for(int i = 0; i < storage.getDisksCount(); i++){
			DiskState disk = new DiskState();
			DiskState.fromStorage(disk, storage.getDisks(i));
			state.addDiskState(disk);
		}
		if(storage.hasPreviousRecoveryPoint()){
			state.setPreviousRecoveryPoint(storage.getPreviousRecoveryPoint());
		}
		if(storage.hasPreviousBlockSize()){
			state.setPreviousBlockSize(storage.getPreviousBlockSize());
		}
		if(storage.hasActive()){
			StoredStateProtocol.ExecutionState.ActiveState active = storage.getActive();
			state.setStep(active.getStep());
			if(active.hasAllowSan()){
				state.setAllowSan(active.getAllowSan());
			}
			if(active.hasAllowHotAdd()){
				state.setAllowHotAdd(active.getAllowHotAdd());
			}
			// First run, mapping completed and forced tracking are set only when true, because
			// their setters cannot clear them.
			if(active.getFirstRun()){
				state.setFirstRun();
			}
			if(active.getMappingCompleted()){
				state.setMappingCompleted();
			}
			if(active.getForceProprietaryTracking()){
				state.setForceProprietaryTracking();
			}
			if(active.hasRemoteCallIndex()){
				state.setRemoteCallIndex(active.getRemoteCallIndex());
			}
			if(active.hasSourceSnapshotMor()){
				state.setSourceSnapshotMor(active.getSourceSnapshotMor());
			}
			if(active.hasSourceSnapshotName()){
				state.setSourceSnapshotName(active.getSourceSnapshotName());
			}
			if(active.hasCurrentChangeVersion()){
				state.setCurrentChangeVersion(active.getCurrentChangeVersion());
			}
			if(active.hasRecoveryPoint()){
				state.setRecoveryPoint(active.getRecoveryPoint());
			}
			if(active.hasRollbackPoint()){
				state.setRollbackPoint(active.getRollbackPoint());
			}
			if(active.hasCurrentBlockSize()){
				state.setCurrentBlockSize(active.getCurrentBlockSize());
			}
			if(active.hasCreatedSnapshotMillis()){
				state.setCreatedSnapshotTime(new DateTime(active.getCreatedSnapshotMillis()));
			}
			// Restores in-progress disks into the current-disk collection, separate from the saved
			// disks above.
			for(int i = 0; i < active.getCurrentDisksCount(); i++){
				DiskState disk = new DiskState();
				DiskState.fromStorage(disk, active.getCurrentDisks(i));
				state.addCurrentDisk(disk);
			}
		}
		return state;
	}

	public byte[] toBytesNoIntemediate(){
		return toStorageNoIntemediate().build().toByteArray();
	}
	/**
	 * Delegates to the misspelled method, so both names give the same bytes.
	 */
	@Override
	public byte[] toBytesNoIntermediate(){
		return toBytesNoIntemediate();
	}
	public byte[] toBytes(){
		return toStorage().build().toByteArray();
	}

	/**
	 * Null bytes mark a first run. This static call resolves to this class's fromStorage, so token
	 * and replication data are not read here; any parse failure is wrapped in GenericException.
	 */
	public static ExecutionState fromBytes(ExecutionState state, byte[] bytes) throws GenericException{
		if(null == bytes){
			state.setFirstRun();
			return state;
		}
		try{
			return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
		} catch(Exception ex){
			throw new GenericException(ex);
		}
	}

}
