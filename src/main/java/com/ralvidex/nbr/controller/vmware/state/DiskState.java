/*
 * VMware disk state that adds changed-block-tracking data (change id, device key, reset flag) and
 * a source disk uuid to the generic disk state, and maps the disk to and from
 * StoredStateProtocol.DiskState. toStorageNoIntemediate writes the lasting fields. toStorage wraps
 * the in-progress values in an ActiveState block nested inside that result. fromStorage reads both
 * forms and maps older deprecated fields onto capacity and baseAction.
 */
package com.ralvidex.nbr.controller.vmware.state;

public class DiskState extends com.ralvidex.nbr.controller.state.DiskState{
	private String changeId;
	private int deviceKey;
	private boolean cbtRequiresReset;
	private String sourceDiskUuid;

	public String getChangeId(){
		return changeId;
	}
	public DiskState setChangeId(String changeId){
		this.changeId = changeId;
		return this;
	}
	public int getDeviceKey(){
		return deviceKey;
	}
	public DiskState setDeviceKey(int deviceKey){
		this.deviceKey = deviceKey;
		return this;
	}
	public boolean isCbtRequiresReset(){
		return cbtRequiresReset;
	}
	public DiskState setCbtRequiresReset(boolean requiresReset){
		this.cbtRequiresReset = requiresReset;
		return this;
	}
	/**
	 * Only NONE is raised to REBUILD; USE, REBUILD and DISCARD are left as they are.
	 */
	public void rebuildBase(){
		if(baseAction == DiffBaseAction.NONE){
			baseAction = DiffBaseAction.REBUILD;
		}
	}
	public String getSourceDiskUuid(){
		return sourceDiskUuid;
	}
	public DiskState setSourceDiskUuid(String diskUuid){
		this.sourceDiskUuid = diskUuid;
		return this;
	}

	/**
	 * Uuid is set unconditionally, and protobuf setters reject null, so uuid must be set before
	 * saving. Capacity is written even when it is zero.
	 */
	public StoredStateProtocol.DiskState.Builder toStorageNoIntemediate(){
		StoredStateProtocol.DiskState.Builder storage = StoredStateProtocol.DiskState.newBuilder()
			.setUuid(this.uuid);
		if(null != sourceBase){
			storage.setSourceBase(this.sourceBase);
		}
		if(null != targetBase){
			storage.setTargetBase(this.targetBase);
		}
		storage.setCapacity(this.capacity);

		// A cbt block is created only when needed. For example, changeId "" with no reset writes
		// no cbt block, and changeId "" with reset writes a block that holds only requiresReset.
		StoredStateProtocol.DiskState.CbtInfo.Builder cbtInfo = null;
		if((null != changeId) && (false == changeId.isEmpty())){
			cbtInfo = StoredStateProtocol.DiskState.CbtInfo.newBuilder();
			cbtInfo.setDevice(this.deviceKey).setChangeId(this.changeId);
		}
		if(cbtRequiresReset){
			if(null == cbtInfo){
				cbtInfo = StoredStateProtocol.DiskState.CbtInfo.newBuilder();
			}
			cbtInfo.setRequiresReset(true);
		}
		if(null != cbtInfo){
			storage.setCbt(cbtInfo);
		}
		// Maps each local base action onto the stored enum value of the same name.
		switch(this.baseAction){
			case NONE:
				storage.setDiskBaseAction(StoredStateProtocol.DiskState.BaseAction.NONE);
				break;
			case USE:
				storage.setDiskBaseAction(StoredStateProtocol.DiskState.BaseAction.USE);
				break;
			case REBUILD:
				storage.setDiskBaseAction(StoredStateProtocol.DiskState.BaseAction.REBUILD);
				break;
			case DISCARD:
				storage.setDiskBaseAction(StoredStateProtocol.DiskState.BaseAction.DISCARD);
				break;
		}
		// When baseId is null it is omitted, and fromStorage then falls back to the uuid.
		if(null != baseId){
			storage.setDiskBaseId(this.baseId);
		}
		if(null != sourceDiskUuid){
			storage.setSourceDiskUuid(sourceDiskUuid);
		}
		return storage;
	}

	/**
	 * The tag is always written. A nextSector of 0 and false flags are omitted, since reading them
	 * back from an absent field gives 0 and false anyway.
	 */
	public StoredStateProtocol.DiskState.Builder toStorage(){
		StoredStateProtocol.DiskState.ActiveState.Builder active = StoredStateProtocol.DiskState.ActiveState.newBuilder()
			.setTag(this.tag);
		if(0 != this.nextSector){
			active.setNextSector(this.nextSector);
		}
		if(null != this.sourceCurrent){
			active.setSourceCurrent(this.sourceCurrent);
		}
		if(null != this.targetCurrent){
			active.setTargetCurrent(this.targetCurrent);
		}
		if(null != this.label){
			active.setLabel(this.label);
		}
		if(this.hasChanges){
			active.setHasChanges(true);
		}
		if(this.shouldSkip){
			active.setShouldSkip(true);
		}
		if(this.isProcessed){
			active.setProcessed(true);
		}
		if(this.shouldSkipInitialCbt){
			active.setShouldSkipInitialCbt(true);
		}
		// The active block is attached to the lasting part, so the full form is a superset of the
		// reduced one.
		return toStorageNoIntemediate().setActive(active);
	}

	/**
	 * Always returns true. Source and target base are read even when absent, so they come back as
	 * protobuf defaults rather than null.
	 */
	public static boolean fromStorage(DiskState state, StoredStateProtocol.DiskState storage){
		state.setUuid(storage.getUuid())
			.setSourceBase(storage.getSourceBase())
			.setTargetBase(storage.getTargetBase())
			.setCapacity(storage.getCapacity());

		// A cbt block saved only for a reset yields a default change id and device key here.
		if(storage.hasCbt()){
			state.setDeviceKey(storage.getCbt().getDevice())
				.setChangeId(storage.getCbt().getChangeId())
				.setCbtRequiresReset(storage.getCbt().getRequiresReset());
		}
		if(storage.hasDiskBaseAction()){
			switch(storage.getDiskBaseAction()){
				case NONE:
					state.baseAction = DiffBaseAction.NONE;
					break;
				case USE:
					state.baseAction = DiffBaseAction.USE;
					break;
				case REBUILD:
					state.baseAction = DiffBaseAction.REBUILD;
					break;
				case DISCARD:
					state.baseAction = DiffBaseAction.DISCARD;
					break;
			}
		}
		if(storage.hasDiskBaseId()){
			state.setBaseId(storage.getDiskBaseId());
		} else {
			// When no base id is stored, the disk's own uuid serves as its base id.
			state.setBaseId(state.getUuid());
		}
		if(storage.hasSourceDiskUuid()){
			state.setSourceDiskUuid(storage.getSourceDiskUuid());
		}
		if(storage.hasActive()){
			StoredStateProtocol.DiskState.ActiveState active = storage.getActive();
			state.setTag(active.getTag());
			state.setNextSector(active.getNextSector());
			if(active.hasSourceCurrent()){
				state.setSourceCurrent(active.getSourceCurrent());
			}
			if(active.hasTargetCurrent()){
				state.setTargetCurrent(active.getTargetCurrent());
			}
			// The deprecated capacity is used only when no real capacity was loaded. For example,
			// capacity 0 and deprecated 1024 give 1024, and capacity 512 stays 512.
			if(active.hasDeprecatedCapacity() && (active.getDeprecatedCapacity() > 0) && (0 == state.getCapacity())){
				state.setCapacity(active.getDeprecatedCapacity());
			}
			if(active.hasLabel()){
				state.setLabel(active.getLabel());
			}
			// These deprecated flags override the base action read above, and rebuild is checked
			// last, so if both are true the result is REBUILD.
			if(active.hasDeprecatedNeedsDiffBase() && active.getDeprecatedNeedsDiffBase()){
				state.baseAction = DiffBaseAction.USE;
			}
			if(active.hasDeprecatedNeedsRebuild() && active.getDeprecatedNeedsRebuild()){
				state.baseAction = DiffBaseAction.REBUILD;
			}
			if(active.hasHasChanges()){
				state.setHasChanges(active.getHasChanges());
			}
			if(active.hasShouldSkip()){
				state.setShouldSkip(active.getShouldSkip());
			}
			if(active.hasProcessed()){
				state.setProcessed(active.getProcessed());
			}
			if(active.hasShouldSkipInitialCbt()){
				state.setShouldSkipInitialCbt(active.getShouldSkipInitialCbt());
			}
		}
		return true;
	}

	/**
	 * Appends the parent's text after this class's own fields.
	 */
	@Override
	public String toString(){
		final StringBuilder sb = new StringBuilder("DiskState{");
		sb.append("changeId='").append(changeId).append('\'');
		sb.append(", deviceKey=").append(deviceKey);
		sb.append(", cbtRequiresReset=").append(cbtRequiresReset);
		sb.append(", sourceDiskUuid='").append(sourceDiskUuid).append('\'');
		sb.append("} ").append(super.toString());
		return sb.toString();
	}
}
