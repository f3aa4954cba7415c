/*
 * Flash-boot recovery state extending RecoveryState with a list of iSCSI portals, an original
 * portal and a flag for disk targets found from an earlier run. Both storage methods take the
 * parent's builder and put in a recovery section that activeState builds from the recovered VM and
 * the portal fields. fromStorage restores the parent first, appends the stored portals, fills
 * blank disk labels from the current disk state, and then sets the flag.
 */
package com.ralvidex.nbr.controller.hyperv.backup.state;

import com.company.product.api.plugin.misc.GenericException;
import com.ralvidex.nbr.controller.hyperv.state.DiskState;
import com.ralvidex.nbr.controller.hyperv.state.RecoveryState;
import com.ralvidex.nbr.controller.hyperv.state.StoredStateProtocol;

import java.util.ArrayList;

public class FlashBootState extends RecoveryState implements com.ralvidex.nbr.controller.backup.state.FlashBootState
{
	/**
	 * Stays null until the first portal is added, so getIscsiPortals can return null.
	 */
	protected transient ArrayList<String> iScsiPortals = null;
	protected transient String originalPortal = null;

	public ArrayList<String> getIscsiPortals ( ) { return iScsiPortals; }

	public void addIscsiPortal ( String portal ) {
		if (null == iScsiPortals) iScsiPortals = new ArrayList<String>();
		iScsiPortals.add(portal);
	}

	public void setIscsiPortals ( ArrayList<String> portals ) { iScsiPortals = portals; }

	// --

	public String getOriginalPortal ( ) { return originalPortal; }

	public void setOriginalPortal ( String portal ) { originalPortal = portal; }

	// --

	private transient boolean targetsFromEarlierRun = false;

	/**
	 * True only when fromStorage found a non-empty disk state map, meaning disk targets were
	 * restored from saved state.
	 */
	public boolean isTargetsFromEarlierRun() {
		return targetsFromEarlierRun;
	}

	public void setTargetsFromEarlierRun(boolean fromEarlierRun) {
		targetsFromEarlierRun = fromEarlierRun;
	}

	// --

	private StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder activeState ( )
	{
		StoredStateProtocol.ExecutionState.ActiveRecoveryState.Builder active = StoredStateProtocol.ExecutionState.ActiveRecoveryState.newBuilder();

		// recoveredVm is written here, alongside the portals, because setRecovery replaces any
		// recovery section already on the builder.
		if (null != recoveredVm) active.setRecoveredVm(recoveredVm);

		if (null != iScsiPortals) active.addAllIscsiPortals(iScsiPortals);

		if (null != originalPortal) active.setOriginalPortal(originalPortal);

		return active;
	}

	// --

	@Override
	public StoredStateProtocol.ExecutionState.Builder toStorageNoIntermediate()
	{
		// The intermediate and full forms get the same recovery section; they differ only in what
		// the parent writes.
		return super.toStorageNoIntermediate().setRecovery(activeState());
	}

	@Override
	public StoredStateProtocol.ExecutionState.Builder toStorage()
	{
		return super.toStorage().setRecovery(activeState());
	}

	public static FlashBootState fromStorage ( final FlashBootState state, StoredStateProtocol.ExecutionState storage )
	{
		RecoveryState.fromStorage(state, storage);

		if (storage.hasRecovery()) {
			// Portals are appended in stored order to whatever list the instance already holds.
			for (int n = 0; n < storage.getRecovery().getIscsiPortalsCount(); n++) {
				state.addIscsiPortal(storage.getRecovery().getIscsiPortals(n));
			}

			if (storage.getRecovery().hasOriginalPortal()) {
				state.setOriginalPortal(storage.getRecovery().getOriginalPortal());
			}
		}

		// Runs after RecoveryState.fromStorage, because it reads the disk maps that call restores.
		restoreMissingDiskLabels(state);

		// early recovered targets based decision.
		state.setTargetsFromEarlierRun(state.getDisksState()!= null && ! state.getDisksState().isEmpty());

		return state;
	}

	private static void restoreMissingDiskLabels(FlashBootState state)
	{
		// Nothing to do without restored disks or without current disks to copy labels from.
		if (state.getDisksState() == null || state.getCurrentDisksState().isEmpty()) {
			return;
		}

		for (DiskState disk : state.getDisksState().values()) {

			String label = disk.getLabel();
			if (label != null && ! label.isEmpty()) {
				continue;
			}

			// Disks are matched by UUID, and a restored disk with no current counterpart keeps its
			// blank label.
			DiskState currentDisk = state.getCurrentDisksState().get(disk.getUuid());
			if (currentDisk == null) {
				continue;
			}

			// Only a non-empty current label is copied, so a disk stays blank when both labels are
			// blank.
			if (currentDisk.getLabel() != null && ! currentDisk.getLabel().isEmpty()) {
				disk.setLabel(currentDisk.getLabel());
			}
		}
	}

	// --

	public static FlashBootState fromBytes ( final FlashBootState state, byte[] bytes ) throws GenericException
	{
		// Same contract as BackupState.fromBytes: null marks a first run, and parse errors become
		// GenericException.
		if (bytes == null) {
			state.setFirstRun();
			return state;
		}

		try {
			return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
		} catch (Exception ex) {
			throw new GenericException(ex);
		}
	}

}
