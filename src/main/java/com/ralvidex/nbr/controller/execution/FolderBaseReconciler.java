package com.ralvidex.nbr.controller.execution;

import com.ralvidex.nbr.controller.state.DiskState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reconciliation of each folder's stored base against the base ids the destination retains for it.
 * A folder whose stored base is not retained is reset through
 * {@link FolderBaseSync#resetFolder(com.ralvidex.nbr.controller.state.DiskState)}.
 *
 * <p>Side-effect-free except for resetting the provided state.
 */
public final class FolderBaseReconciler {

    /**
     * Only static members; not meant to be instantiated.
     */
    private FolderBaseReconciler() {}

    /**
     * One workload that was reconciled and reset.
     */
    public static final class RepairedFolder {
        /** Workload label (the disk label, or its uuid when the label is empty). */
        private final String label;
        /** The stored base that the destination could no longer confirm. */
        private final String staleBase;
        /** The original base id returned by the reset. */
        private final String orphanedBaseId;

        RepairedFolder(String label, String staleBase, String orphanedBaseId) {
            this.label = label;
            this.staleBase = staleBase;
            this.orphanedBaseId = orphanedBaseId;
        }

        public String getLabel() {
            return label;
        }

        public String getStaleBase() {
            return staleBase;
        }

        /** The original base id of the reset folder, or {@code null} when there is none. */
        public String getOrphanedBaseId() {
            return orphanedBaseId;
        }

        @Override
        public String toString() {
            return "RepairedFolder{label='" + label + "', staleBase='" + staleBase + "', orphanedBaseId='"
                    + orphanedBaseId + "'}";
        }
    }

    /**
     * Whether any non-skipped folder already holds a nonempty target base.
     */
    public static boolean hasStoredBase(Iterable<? extends DiskState> folders) {
        // A null collection is treated as having no stored base.
        if (null == folders) {
            return false;
        }
        for (DiskState folder : folders) {
            if (null == folder || folder.shouldSkip()) {
                continue;
            }
            if (null != folder.getTargetBase() && !folder.getTargetBase().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reconciles the stored bases against the destination's retained base ids and resets the folders
     * whose stored base is not among them.
     *
     * <p>A folder with no stored base, an empty stored base, or a skipped disk is never reset. Resetting
     * runs {@link FolderBaseSync#resetFolder(com.ralvidex.nbr.controller.state.DiskState)} on the live state
     * object, so the provided states are changed in place.
     *
     * @param folders the state's per-disk folder states
     * @param retainedFolderTables base ids retained by the destination, by folder label
     * @return the folders that were reset, in iteration order; empty when every stored base is in its
     *         folder's retained set
     */
    public static List<RepairedFolder> reconcile(Iterable<? extends DiskState> folders,
            Map<String, Set<String>> retainedFolderTables) {
        List<RepairedFolder> repaired = new ArrayList<>();
        // A null map resets nothing, whereas a folder missing from a non-null map is reset.
        if (null == folders || null == retainedFolderTables) {
            return repaired;
        }
        for (DiskState folder : folders) {
            if (null == folder || folder.shouldSkip()) {
                continue;
            }
            String staleBase = folder.getTargetBase();
            if (null == staleBase || staleBase.isEmpty()) {
                continue;
            }
            // The lookup uses the same label fallback as the report, so a folder with an empty
            // label is matched by its uuid.
            Set<String> retained = retainedFolderTables.get(labelOf(folder));
            // A missing entry for the folder counts as not retained, so its stored base is reset.
            if (null != retained && retained.contains(staleBase)) {
                continue; // still retained by the destination
            }
            repaired.add(reset(folder, staleBase));
        }
        return repaired;
    }

    private static RepairedFolder reset(DiskState folder, String staleBase) {
        // The original base id is read inside resetFolder before the other fields are cleared.
        String orphanedBaseId = FolderBaseSync.resetFolder(folder);
        return new RepairedFolder(labelOf(folder), staleBase, orphanedBaseId);
    }

    private static String labelOf(DiskState folder) {
        String label = folder.getLabel();
        return null != label && !label.isEmpty() ? label : folder.getUuid();
    }

}
