/*
 * Converts a disk's backup state to and from the StoredStateProtocol protobuf form.
 * toStorageNoIntermediate writes only the lasting fields; toStorage adds an active block with the
 * in-progress position, current sources, label and processing flags; fromStorage reads both back
 * into a given state object.
 */
package com.ralvidex.nbr.controller.office365.state;

public class DiskState extends com.ralvidex.nbr.controller.state.DiskState
{
	public StoredStateProtocol.DiskState.Builder toStorageNoIntermediate()
	{
		StoredStateProtocol.DiskState.Builder storage = StoredStateProtocol.DiskState.newBuilder().setUuid(uuid);

		if (null != sourceBase)
			storage.setSourceBase(sourceBase);
		if (null != targetBase)
			storage.setTargetBase(targetBase);
		// Zero or negative sizes and counts are left unset, so they read back as the field default
		// on load.
		if (capacity > 0)
			storage.setCapacity(capacity);
		if (count > 0)
			storage.setCount(count);
		if (fullCapacity > 0)
			storage.setFullCapacity(fullCapacity);
		if (fullCount > 0)
			storage.setFullCount(fullCount);

		// baseAction must not be null here, since switching on a null enum throws
		// NullPointerException.
		switch (baseAction)
		{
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

		if (null != baseId)
			storage.setDiskBaseId(baseId);
		return storage;
	}

	public StoredStateProtocol.DiskState.Builder toStorage()
	{
		StoredStateProtocol.DiskState.ActiveState.Builder active = StoredStateProtocol.DiskState.ActiveState.newBuilder().setTag(tag);

		// A next sector of zero is not written, so loading such a record leaves the state's next
		// sector as it was.
		if (0 != nextSector)
			active.setLastGoodPoint(nextSector);
		if (null != sourceCurrent)
			active.setSourceCurrent(sourceCurrent);
		if (null != targetCurrent)
			active.setTargetCurrent(targetCurrent);
		if (null != label)
			active.setLabel(label);

		// Set processing status flags
		if (hasChanges)
			active.setHasChanges(true);
		if (shouldSkip)
			active.setShouldSkip(true);
		if (isProcessed)
			active.setProcessed(true);

		// The active block is attached to the full lasting record, so toStorage output is a
		// superset of toStorageNoIntermediate output.
		return toStorageNoIntermediate().setActive(active);
	}

	public static boolean fromStorage(DiskState state, StoredStateProtocol.DiskState storage)
	{
		// Base paths, sizes and counts are copied without presence checks, so absent fields take
		// their defaults.
		state.setUuid(storage.getUuid()).
			setSourceBase(storage.getSourceBase()).
			setTargetBase(storage.getTargetBase()).
			setCapacity(storage.getCapacity()).
			setCount(storage.getCount()).
			setFullCapacity(storage.getFullCapacity()).
			setFullCount(storage.getFullCount());

	    // The base action is read only when a base id is stored; otherwise baseAction keeps its
	    // prior value.
	    if (storage.hasDiskBaseId())
	    	switch (storage.getDiskBaseAction())
	    	{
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

	    if (storage.hasDiskBaseId())
	    	state.setBaseId(storage.getDiskBaseId());

	    if (storage.hasActive())
		{
			StoredStateProtocol.DiskState.ActiveState active = storage.getActive();
			state.setTag(active.getTag());
		    if (active.hasLastGoodPoint())
		    	state.setNextSector(active.getLastGoodPoint());
		    if (active.hasSourceCurrent())
		    	state.setSourceCurrent(active.getSourceCurrent());
		    if (active.hasTargetCurrent())
		    	state.setTargetCurrent(active.getTargetCurrent());
		    if (active.hasLabel())
		    	state.setLabel(active.getLabel());

			// Restore processing status flags
			if (active.hasHasChanges())
				state.setHasChanges(active.getHasChanges());
			if (active.hasShouldSkip())
				state.setShouldSkip(active.getShouldSkip());
			if (active.hasProcessed())
				state.setProcessed(active.getProcessed());
		}

		// The result is always true.
		return true;
	}
}
