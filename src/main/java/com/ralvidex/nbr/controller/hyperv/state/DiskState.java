/*
 * A Hyper-V disk state that adds change-tracking fields and attach and overlay paths to the base
 * disk state, and converts to and from a protobuf `DiskState` message. `toStorageNoIntermediate`
 * writes the identity, base action, base id and tracking fields. `toStorage` adds an `ActiveState`
 * part with per-run progress and paths. `fromStorage` reverses both, reading the active part only
 * when the message has it. Optional strings are written only when non-null and flags only when
 * true. On reading, most such fields are set only when present, so the object keeps its existing
 * value otherwise.
 */
package com.ralvidex.nbr.controller.hyperv.state;

public class DiskState extends com.ralvidex.nbr.controller.state.DiskState {

	// Hyper-V Changed Block Tracking State.
	private String changeId;
	/**
	 * Persisted only when true. On reading it is applied only if the message carries it.
	 */
	private boolean cbtRequiresReset;

	private String sourceOverlay;
	private String sourceAttachPath;
	private String targetAttachPath;
	private String sourceAttachAlternate;
	private String targetAttachAlternate;
	private String sourceDiskUuid;

	public String getChangeId() {
		return changeId;
	}

	public DiskState setChangeId(String changeId) {
		this.changeId = changeId;
		return this;
	}

	public boolean isCbtRequiresReset() {
		return cbtRequiresReset;
	}

	public DiskState setCbtRequiresReset(boolean requiresReset) {
		this.cbtRequiresReset = requiresReset;
		return this;
	}

	/**
	 * Only upgrades NONE to REBUILD. A disk already marked USE, DISCARD or REBUILD keeps its
	 * action.
	 */
	public void rebuildBase() { 
		if(baseAction == DiffBaseAction.NONE)
			baseAction = DiffBaseAction.REBUILD;
	}

	public String getSourceOverlay() {
		return sourceOverlay;
	}

	public void setSourceOverlay(String sourceOverlay) {
		this.sourceOverlay = sourceOverlay;
	}

	public String getSourceAttachPath() {
		return sourceAttachPath;
	}

	public void setSourceAttachPath(String sourceAttachPath) {
		this.sourceAttachPath = sourceAttachPath;
	}

	public String getTargetAttachPath() {
		return targetAttachPath;
	}

	public void setTargetAttachPath(String targetAttachPath) {
		this.targetAttachPath = targetAttachPath;
	}

	public String getSourceAttachAlternate() {
		return sourceAttachAlternate;
	}

	public void setSourceAttachAlternate(String sourceAttachAlternate) {
		this.sourceAttachAlternate = sourceAttachAlternate;
	}

	public String getTargetAttachAlternate() {
		return targetAttachAlternate;
	}

	public void setTargetAttachAlternate(String targetAttachAlternate) {
		this.targetAttachAlternate = targetAttachAlternate;
	}

    public String getSourceDiskUuid() {
        return sourceDiskUuid;
    }

    public DiskState setSourceDiskUuid(String diskUuid) {
        this.sourceDiskUuid = diskUuid;
        return this;
    }

    /**
     * Writes everything except the `ActiveState` part. The uuid and capacity are always written,
     * while `sourceBase`, `targetBase`, `sourceDiskUuid`, `baseId` and `changeId` are written only
     * when non-null.
     */
    public StoredStateProtocol.DiskState.Builder toStorageNoIntermediate() {
	
		StoredStateProtocol.DiskState.Builder storage = StoredStateProtocol.DiskState.newBuilder().setUuid(uuid);
		
		if(null != sourceBase)
			storage.setSourceBase(sourceBase);
		
		if(null != targetBase)
			storage.setTargetBase(targetBase);

        if(null != sourceDiskUuid) {
            storage.setSourceDiskUuid(sourceDiskUuid);
        }

		storage.setCapacity(capacity);

		// The four enum values map one to one onto the stored action. `baseAction` must be
		// non-null here, because switching on a null enum throws `NullPointerException`.
		switch(this.baseAction) {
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

		if(null != baseId)
			storage.setDiskBaseId(baseId);

		if(null != changeId)
			storage.setCbtChangeId(changeId);

		// A false flag is not written at all, so on reading the object keeps whatever value it
		// already had.
		if(this.cbtRequiresReset)
			storage.setCbtRequresReset(true);
		
		return storage;
	}
	
	/**
	 * The tag is always written. `nextSector` is omitted when 0, and `fromStorage` reads it back
	 * as the protobuf default, which is also 0. The base part is built last and the active part is
	 * attached to it.
	 */
	public StoredStateProtocol.DiskState.Builder toStorage() {

		StoredStateProtocol.DiskState.ActiveState.Builder active =
			StoredStateProtocol.DiskState.ActiveState.newBuilder().
			setTag(tag);

		if(0 != this.nextSector)
			active.setNextSector(nextSector);

		if(null != sourceCurrent)
			active.setSourceCurrent(sourceCurrent);
		
		if(null != targetCurrent)
			active.setTargetCurrent(targetCurrent);

		if(null != sourceOverlay)
			active.setSourceOverlay(sourceOverlay);

		if(null != sourceAttachPath)
			active.setSourceAttach(sourceAttachPath);

		if(null != targetAttachPath)
			active.setTargetAttach(targetAttachPath);

		if(null != sourceAttachAlternate)
			active.setSourceAttachAlternate(sourceAttachAlternate);
	
		if(null != targetAttachAlternate)
			active.setTargetAttachAlternate(targetAttachAlternate);
							
		if(null != label)
			active.setLabel(label);

		if(hasChanges)
			active.setHasChanges(true);
		
		if(shouldSkip)
			active.setShouldSkip(true);
		
		if(isProcessed)
			active.setProcessed(true);
		
		return toStorageNoIntermediate().setActive(active);
	}
	
	/**
	 * Always returns true and fills the given object in place. The uuid, both base names and the
	 * capacity are taken without a presence check, so if they are absent they take protobuf
	 * defaults.
	 */
	public static boolean fromStorage(DiskState state, StoredStateProtocol.DiskState storage) {
	
		state.setUuid(storage.getUuid()).
		setSourceBase(storage.getSourceBase()).
		setTargetBase(storage.getTargetBase()).
		setCapacity(storage.getCapacity());

		// Without a stored action, the object's current `baseAction` is left as it is.
		if(storage.hasDiskBaseAction()) {
			switch(storage.getDiskBaseAction()) {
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

		if(storage.hasDiskBaseId())
			state.setBaseId(storage.getDiskBaseId());
		
		if(storage.hasCbtChangeId())
			state.setChangeId(storage.getCbtChangeId());
		
		if(storage.hasCbtRequresReset())
			state.setCbtRequiresReset(storage.getCbtRequresReset());

        if(storage.hasSourceDiskUuid()){
            state.setSourceDiskUuid(storage.getSourceDiskUuid());
        }

		
		// The active part is restored only when present. Within it, the tag and `nextSector` are
		// taken unconditionally and the other fields only when set.
		if(storage.hasActive()) {

			StoredStateProtocol.DiskState.ActiveState active = 
				storage.getActive();
		
			state.setTag(active.getTag());
			state.setNextSector(active.getNextSector());

			if(active.hasSourceCurrent())
				state.setSourceCurrent(active.getSourceCurrent());
		
			if(active.hasTargetCurrent())
				state.setTargetCurrent(active.getTargetCurrent());
			
			if(active.hasSourceOverlay())
				state.setSourceOverlay(active.getSourceOverlay());	

			if(active.hasSourceAttach())
				state.setSourceAttachPath(active.getSourceAttach());

			if(active.hasTargetAttach())
				state.setTargetAttachPath(active.getTargetAttach());

			if(active.hasSourceAttachAlternate())
				state.setSourceAttachAlternate(active.getSourceAttachAlternate());
			
			if(active.hasTargetAttachAlternate())
				state.setTargetAttachAlternate(active.getTargetAttachAlternate());
				
			if(active.hasLabel())
				state.setLabel(active.getLabel());
		
			if(active.hasHasChanges())
				state.setHasChanges(active.getHasChanges());
			
			if(active.hasShouldSkip())
				state.setShouldSkip(active.getShouldSkip());
			
			if(active.hasProcessed())
				state.setProcessed(active.getProcessed());
		}
		return true;
	}

	/**
	 * Includes inherited fields such as `count`, `controllerType` and `shouldSkipInitialCbt`,
	 * which the storage methods do not write.
	 */
	@Override
	public String toString() {
		return "DiskState{" +
			"uuid='" + uuid + '\'' +
			", capacity=" + capacity +
			", count=" + count +
			", sourceBase='" + sourceBase + '\'' +
			", sourceCurrent='" + sourceCurrent + '\'' +
			", targetBase='" + targetBase + '\'' +
			", targetCurrent='" + targetCurrent + '\'' +
			", label='" + label + '\'' +
			", tag=" + tag +
			", nextSector=" + nextSector +
			", hasChanges=" + hasChanges +
			", shouldSkip=" + shouldSkip +
			", isProcessed=" + isProcessed +
			", controllerType='" + controllerType + '\'' +
			", shouldSkipInitialCbt=" + shouldSkipInitialCbt +
			", baseAction=" + baseAction +
			", baseId='" + baseId + '\'' +
			", changeId='" + changeId + '\'' +
			", cbtRequiresReset=" + cbtRequiresReset +
			", sourceOverlay='" + sourceOverlay + '\'' +
			", sourceAttachPath='" + sourceAttachPath + '\'' +
			", targetAttachPath='" + targetAttachPath + '\'' +
			", sourceAttachAlternate='" + sourceAttachAlternate + '\'' +
			", targetAttachAlternate='" + targetAttachAlternate + '\'' +
			", sourceDiskUuid='" + sourceDiskUuid + '\'' +
			'}';
	}
}
