package com.ralvidex.nbr.controller.execution;

import com.ralvidex.nbr.controller.state.DiskState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reset of a folder's base-tracking state and the related checks.
 *
 * <p>Side-effect-free except for resetting the provided state.
 */
public final class FolderBaseSync {

    /**
     * Only static members; not meant to be instantiated.
     */
    private FolderBaseSync() {}

    /**
     * Resets one folder's base-tracking state.
     *
     * <p>Clears the target base and the base id, sets the next sector to 0, clears the processed and
     * has-changes flags, and switches the diff base action to {@code USE} unless it is {@code NONE}.
     *
     * @param folder folder disk state to reset, mutated in place
     * @return the original base id captured before the reset, or {@code null} when it is empty
     */
    public static String resetFolder(DiskState folder) {
        // Captured first so the caller still gets the original base id after the reset.
        String orphanedBaseId = folder.getOriginalBaseId();
        folder.setTargetBase(null);
        folder.setBaseId(null);
        folder.setNextSector(0L);
        folder.setProcessed(false);
        folder.setHasChanges(false);
        // disks without a diff base (NONE) keep their action
        if (DiskState.DiffBaseAction.NONE != folder.getBaseAction()) {
            folder.setBaseAction(DiskState.DiffBaseAction.USE);
        }
        // An empty original base id is reported as null, so callers check only for null.
        return (null != orphanedBaseId && !orphanedBaseId.isEmpty()) ? orphanedBaseId : null;
    }

    /**
     * Returns the non-skipped folders using a diff base with a stored target base whose original base id
     * is among the given unsynced base ids.
     *
     * @param folders folder disk states to evaluate
     * @param unsyncedBaseIds base-object ids reported as not synced
     * @return list of folders that must be reset
     */
    public static List<DiskState> foldersToReset(Iterable<? extends DiskState> folders, Set<String> unsyncedBaseIds) {
        List<DiskState> result = new ArrayList<>();
        // An empty or null set of unsynced ids yields an empty list without looking at the
        // folders.
        if (null == folders || null == unsyncedBaseIds || unsyncedBaseIds.isEmpty()) {
            return result;
        }
        for (DiskState folder : folders) {
            if (null == folder || folder.shouldSkip()) {
                continue;
            }
            // Only folders whose action is USE are considered; NONE and any other action are
            // skipped.
            if (DiskState.DiffBaseAction.USE != folder.getBaseAction()) {
                continue;
            }
            if (null == folder.getTargetBase() || folder.getTargetBase().isEmpty()) {
                // no stored base, nothing to reset
                continue;
            }
            String baseId = folder.getOriginalBaseId();
            // A folder with a null original base id is never selected.
            if (null != baseId && unsyncedBaseIds.contains(baseId)) {
                result.add(folder);
            }
        }
        return result;
    }

    /**
     * Whether a folder member may be used to advance the parent.
     *
     * @param folder folder disk member to evaluate
     * @return true when the member is not skipped, is processed and has a nonempty target current
     */
    public static boolean canAdvanceParent(DiskState folder) {
        // Null-safe: a null member cannot advance the parent.
        return null != folder
                && !folder.shouldSkip()
                && folder.isProcessed()
                && null != folder.getTargetCurrent()
                && !folder.getTargetCurrent().isEmpty();
    }

}
