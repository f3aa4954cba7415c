/*
 * Holds the execution state of an Office 365 backup run, with a flag that forces proprietary
 * change tracking, and serializes it through StoredStateProtocol. toStorageNoIntermediate keeps
 * the compression permission, the disks and the previous recovery point and block size; toStorage
 * adds the step, run flags, call index, points, current disks and the reverse connect mode.
 * fromBytes parses bytes through fromStorage, which fills a caller-supplied state, and treats null
 * bytes as a first run.
 */
package com.ralvidex.nbr.controller.office365.state;

import com.company.product.api.plugin.misc.GenericException;

import java.util.Objects;

public class ExecutionState extends com.ralvidex.nbr.controller.state.ExecutionState<DiskState>
{
	/**
	 * The transient modifier keeps it out of Java serialization, but toStorage writes it
	 * explicitly.
	 */
	private transient boolean forceProprietaryTracking = false;

	@Override
	public DiskState newDisk()
	{
		// Gives the base class the Office 365 DiskState subtype so disks can be written with its
		// protobuf methods.
		return new DiskState();
	}

	public boolean isForceProprietaryTracking()
	{
		return forceProprietaryTracking;
	}

	public void setForceProprietaryTracking(boolean forceProprietaryTracking)
	{
		this.forceProprietaryTracking = forceProprietaryTracking;
	}

	public StoredStateProtocol.ExecutionState.Builder toStorageNoIntermediate()
	{
		StoredStateProtocol.ExecutionState.Builder state = StoredStateProtocol.ExecutionState.newBuilder();

		// Only a true value is written, matching fromStorage, which only ever sets it to true.
		if (allowRetainCompression)
		{
			state.setAllowRetainCompression(true);
		}

		for (DiskState disk : disks.values())
		{
			state.addDisks(disk.toStorageNoIntermediate());
		}

		if (previousRecoveryPoint != null)
		{
			state.setPreviousRecoveryPoint(previousRecoveryPoint);
		}
		if (previousBlockSize != null)
		{
			state.setPreviousBlockSize(previousBlockSize);
		}

		return state;
	}

	public StoredStateProtocol.ExecutionState.Builder toStorage()
	{
		StoredStateProtocol.ExecutionState.ActiveState.Builder active = StoredStateProtocol.ExecutionState.ActiveState.newBuilder();
		active.setStep(step);
		active.setFirstRun(isFirstRun);
		active.setMappingCompleted(isMappingCompleted);
		active.setRemoteCallIndex(remoteCallIndex);
		active.setForceProprietaryTracking(forceProprietaryTracking);

		if (null != recoveryPoint)
		{
			active.setRecoveryPoint(recoveryPoint);
		}
		if (null != rollbackPoint)
		{
			active.setRollbackPoint(rollbackPoint);
		}
		if (null != currentBlockSize)
		{
			active.setCurrentBlockSize(currentBlockSize);
		}
		// Current disks use the full toStorage form with their active blocks, while the lasting
		// disks above use the reduced form.
		for (DiskState disk : disksCurrent.values())
		{
			active.addCurrentDisks(disk.toStorage());
		}

		// Reverse connect mode is written only in this full form.
		return toStorageNoIntermediate()
			.setReverseConnectMode(useReverseConnection)
			.setActive(active);
	}

	public static ExecutionState fromStorage(ExecutionState state, StoredStateProtocol.ExecutionState storage)
	{
	    // These flags are only ever switched on, so a state already true stays true when the
	    // stored value is false.
	    if (storage.hasReverseConnectMode() && storage.getReverseConnectMode())
	    {
	    	state.setReverseConnect(true);
	    }
	    if (storage.hasAllowRetainCompression() && storage.getAllowRetainCompression())
	    {
	    	state.setAllowRetainCompression(true);
	    }

	    for (int i = 0; i < storage.getDisksCount(); i++)
		{
			DiskState disk = new DiskState();
			DiskState.fromStorage(disk, storage.getDisks(i));
			state.addDiskState(disk);
		}

		if (storage.hasPreviousRecoveryPoint())
		{
			state.setPreviousRecoveryPoint(storage.getPreviousRecoveryPoint());
		}
		if (storage.hasPreviousBlockSize())
		{
			state.setPreviousBlockSize(storage.getPreviousBlockSize());
		}

	    if (storage.hasActive())
	    {
	    	StoredStateProtocol.ExecutionState.ActiveState active = storage.getActive();
	    	state.setStep(active.getStep());
	    	// The first run and mapping flags are only set, never cleared, when loading.
	    	if (active.getFirstRun())
	    		state.setFirstRun();
	    	if (active.getMappingCompleted())
	    		state.setMappingCompleted();
		    if (active.hasRemoteCallIndex())
		    {
		    	state.setRemoteCallIndex(active.getRemoteCallIndex());
		    }
		    if (active.hasRecoveryPoint())
		    {
		    	state.setRecoveryPoint(active.getRecoveryPoint());
		    }
		    if (active.hasRollbackPoint())
		    {
		    	state.setRollbackPoint(active.getRollbackPoint());
		    }
		    if (active.hasCurrentBlockSize())
		    {
		    	state.setCurrentBlockSize(active.getCurrentBlockSize());
		    }
		    // This restores the forcing flag if the stored data has it; toStorage writes it in
		    // the active state.
		    if (active.hasForceProprietaryTracking())
		    {
		    	state.setForceProprietaryTracking(active.getForceProprietaryTracking());
		    }

		    for (int i = 0; i < active.getCurrentDisksCount(); i++)
			{
				DiskState disk = new DiskState();
				DiskState.fromStorage(disk, active.getCurrentDisks(i));
				state.addCurrentDisk(disk);
			}
	    }

	    return state;
	}

	public byte[] toBytesNoIntermediate() { return toStorageNoIntermediate().build().toByteArray(); }

	public byte[] toBytes() { return toStorage().build().toByteArray(); }

	public static ExecutionState fromBytes(ExecutionState state, byte[] bytes) throws GenericException
	{
		// Null bytes mean no stored state, so the state is marked as a first run; an empty array
		// goes to the parser instead.
		if (Objects.isNull(bytes))
		{
			state.setFirstRun();
			return state;
		}
		try
		{
			return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
		}catch (Exception ex){
			throw new GenericException(ex);
		}
	}
}
