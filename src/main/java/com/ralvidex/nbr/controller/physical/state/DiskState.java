/*
 * Converts a disk's progress state to and from the stored protocol-buffer message.
 * toStorageNoIntermediate writes the lasting fields: bases, sizes, counts and the base action.
 * toStorage adds an active section on top, holding the tag, next sector, current source and
 * target, label and flags. fromStorage reads both parts back into an existing instance, so
 * optional fields absent from the message keep the values already on that instance.
 */
package com.ralvidex.nbr.controller.physical.state;

import com.ralvidex.nbr.controller.state.StoredStateProtocol;

public class DiskState extends com.ralvidex.nbr.controller.state.DiskState {
	
	public StoredStateProtocol.DiskState.Builder toStorageNoIntermediate() {
		StoredStateProtocol.DiskState.Builder storage = StoredStateProtocol.DiskState.newBuilder()
				.setUuid(this.uuid);
		// Null values are left unset because generated protobuf setters reject null.
		if(null != this.sourceBase) {
			storage.setSourceBase(this.sourceBase);
		}
		if(null != this.targetBase) {
			storage.setTargetBase(this.targetBase);
		}
		if(null != this.controllerType) {
			storage.setControllerType(this.controllerType);
		}
		// Zero and negative sizes are left unset, so they read back as the default: a capacity of
		// -1 is not stored and is restored as 0.
		if(this.capacity > 0) {
			storage.setCapacity(this.capacity);
		}
		if(this.count > 0) {
			storage.setCount(this.count);
		}
		if(this.fullCapacity > 0) {
			storage.setFullCapacity(this.fullCapacity);
		}
		if(this.fullCount > 0) {
			storage.setFullCount(this.fullCount);
		}
		// baseAction must not be null, because switching on a null enum throws
		// NullPointerException. An unmatched value leaves the field unset.
		switch (this.baseAction) {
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
		default:
			break;
		}
		if(null != this.baseId) {
			storage.setDiskBaseId(this.baseId);
		}
		return storage;
	}
	
	public StoredStateProtocol.DiskState.Builder toStorage() {
		StoredStateProtocol.DiskState.ActiveState.Builder active = StoredStateProtocol.DiskState.ActiveState.newBuilder()
				.setTag(this.tag);
		// A nextSector of 0 and any false flag are omitted. fromStorage then reads the sector back
		// as 0 and leaves the flags as they already were.
		if(0 != this.nextSector) {
			active.setNextSector(this.nextSector);
		}
		if(null != this.sourceCurrent) {
			active.setSourceCurrent(this.sourceCurrent);
		}
		if(null != this.targetCurrent) {
			active.setTargetCurrent(this.targetCurrent);
		}
		if(null != this.label) {
			active.setLabel(this.label);
		}
		if(this.hasChanges) {
			active.setHasChanges(true);
		}
		if(this.shouldSkip) {
			active.setShouldSkip(true);
		}
		if(this.isProcessed) {
			active.setProcessed(true);
		}
		return this.toStorageNoIntermediate().setActive(active);
	}
	
	static public boolean fromStorage(DiskState state, StoredStateProtocol.DiskState storage) {
		// These fields are copied unconditionally, so any field missing from the message becomes
		// the protobuf default rather than null.
		state
			.setUuid(storage.getUuid())
			.setSourceBase(storage.getSourceBase())
			.setTargetBase(storage.getTargetBase())
			.setCapacity(storage.getCapacity())
			.setControllerType(storage.getControllerType())
			.setCount(storage.getCount())
			.setFullCapacity(storage.getFullCapacity())
			.setFullCount(storage.getFullCount())
			;
		// Without a stored base action, the instance keeps its current baseAction.
		if(storage.hasDiskBaseAction()) {
			switch (storage.getDiskBaseAction()) {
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
			default:
				break;
			}
		}
		if(storage.hasDiskBaseId()) {
			state.setBaseId(storage.getDiskBaseId());
		}
		if(storage.hasActive()) {
			StoredStateProtocol.DiskState.ActiveState active = storage.getActive();
			state.setTag(active.getTag());
			state.setNextSector(active.getNextSector());
			if(active.hasSourceCurrent()) {
				state.setSourceCurrent(active.getSourceCurrent());
			}
			if(active.hasTargetCurrent()) {
				state.setTargetCurrent(active.getTargetCurrent());
			}
			if(active.hasLabel()) {
				state.setLabel(active.getLabel());
			}
			if(active.hasHasChanges()) {
				state.setHasChanges(active.getHasChanges());
			}
			if(active.hasShouldSkip()) {
				state.setShouldSkip(active.getShouldSkip());
			}
			if(active.hasProcessed()) {
				state.setProcessed(active.getProcessed());
			}
		}
		return true;
	}
	
}
