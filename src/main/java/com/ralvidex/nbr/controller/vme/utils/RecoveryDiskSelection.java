package com.ralvidex.nbr.controller.vme.utils;

import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The shared decision of which recorded disks a VM recovery creates and on which datastore each
 * lands.
 *
 * <p>The disk mapping is a map of recovery point disk id (string) to target datastore identifier,
 * where a token equal to a disk's guest device name is equivalent to its id. A disk that is present
 * in the recovery point but absent from the map is not retained.
 */
public final class RecoveryDiskSelection
{
    private RecoveryDiskSelection() { }

    /** The disks a recovery retains (recorded order) with their per-disk datastore targets. */
    public static final class Selection
    {
        private final List<Map.Entry<String, BackupSessionHandler.DiskHint>> retained;
        private final Set<String> selectedIds;
        private final Set<String> selectedLabels;
        private final Map<String, String> datastoreById;
        private final Map<String, String> datastoreByLabel;
        private final boolean everyDiskRetained;
        private final String uniformDatastore;

        private Selection(
                final List<Map.Entry<String, BackupSessionHandler.DiskHint>> retained,
                final Set<String> selectedIds, final Set<String> selectedLabels,
                final Map<String, String> datastoreById, final Map<String, String> datastoreByLabel,
                final boolean everyDiskRetained, final String uniformDatastore)
        {
            this.retained = Collections.unmodifiableList(retained);
            this.selectedIds = Collections.unmodifiableSet(selectedIds);
            this.selectedLabels = Collections.unmodifiableSet(selectedLabels);
            this.datastoreById = Collections.unmodifiableMap(datastoreById);
            this.datastoreByLabel = Collections.unmodifiableMap(datastoreByLabel);
            this.everyDiskRetained = everyDiskRetained;
            this.uniformDatastore = uniformDatastore;
        }

        public List<Map.Entry<String, BackupSessionHandler.DiskHint>> getRetained()
        {
            return retained;
        }

        /** The retained disks' recovery-point ids. */
        public Set<String> getSelectedIds()
        {
            return selectedIds;
        }

        /** Whether the selection retains every recorded disk. */
        public boolean isEveryDiskRetained()
        {
            return everyDiskRetained;
        }

        /** How many disks the recovery retains. */
        public int size()
        {
            return retained.size();
        }

        /** Whether a disk is one the recovery keeps — matched by id or by its guest device name. */
        public boolean isSelected(final String id, final String label)
        {
            return (null != id && selectedIds.contains(id)) || (null != label && selectedLabels.contains(label));
        }

        /** The datastore the disk lands on — its per-disk target, else the single target for all. */
        public String datastoreFor(final String id, final String label)
        {
            String datastore = null != id ? datastoreById.get(id) : null;
            if (null == datastore && null != label) {
                datastore = datastoreByLabel.get(label);
            }
            return null != datastore ? datastore : uniformDatastore;
        }
    }

    /**
     * Resolves {@code vdiskMapping} against the recorded {@code disks} (id to hint, recorded order).
     * An absent or empty mapping retains no disk and sets no datastore; it counts as retaining every
     * disk only when the recovery point has none.
     */
    public static Selection select(final List<Map.Entry<String, BackupSessionHandler.DiskHint>> disks,
        final Map<String, String> vdiskMapping)
        throws ActionException
    {
        // byId and byLabel are in recorded order. A disk with a null id is still indexed by label,
        // but it can never be retained, because retention goes by id.
        final Map<String, Map.Entry<String, BackupSessionHandler.DiskHint>> byId = new LinkedHashMap<String, Map.Entry<String, BackupSessionHandler.DiskHint>>();
        final Map<String, Map.Entry<String, BackupSessionHandler.DiskHint>> byLabel = new LinkedHashMap<String, Map.Entry<String, BackupSessionHandler.DiskHint>>();
        for (final Map.Entry<String, BackupSessionHandler.DiskHint> disk : disks) {
            if (null != disk.getKey()) {
                byId.put(disk.getKey(), disk);
            }
            final String label = disk.getValue().getLabel();
            // If two disks share a guest device name, a label token would be ambiguous. The
            // recovery point is rejected as corrupted before any mapping is read.
            if (null != label && !label.isEmpty() && null != byLabel.put(label, disk)) {
                throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED,
                    "The recovery point records two disks with the guest device name \"" + label + "\"");
            }
        }

        if (null == vdiskMapping || vdiskMapping.isEmpty()) {
            // No selection recorded: nothing is retained and no datastore is set.
            return new Selection(new ArrayList<Map.Entry<String, BackupSessionHandler.DiskHint>>(disks.size()),
                new HashSet<String>(), new HashSet<String>(), new HashMap<String, String>(),
                new HashMap<String, String>(), disks.isEmpty(), null);
        }

        final Set<String> selectedIds = new LinkedHashSet<String>();
        final Set<String> selectedLabels = new LinkedHashSet<String>();
        final Map<String, String> datastoreById = new LinkedHashMap<String, String>();
        final Map<String, String> datastoreByLabel = new LinkedHashMap<String, String>();
        final Map<String, String> datastoreByDisk = new LinkedHashMap<String, String>();
        for (final Map.Entry<String, String> mapped : vdiskMapping.entrySet()) {
            final String token = mapped.getKey();
            final String datastore = mapped.getValue();
            final Map.Entry<String, BackupSessionHandler.DiskHint> byIdMatch = byId.get(token);
            final Map.Entry<String, BackupSessionHandler.DiskHint> byLabelMatch = byLabel.get(token);
            // A token that is one disk's id and another disk's label is rejected. It is accepted
            // when both lookups find the same disk.
            if (null != byIdMatch && null != byLabelMatch && byIdMatch != byLabelMatch) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, "The recovery job's disk \""
                    + token + "\" matches two disks of the recovery point (by id and by guest device name); the selection is ambiguous");
            }
            final Map.Entry<String, BackupSessionHandler.DiskHint> disk = null != byIdMatch ? byIdMatch : byLabelMatch;
            if (null == disk) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT,
                    "The recovery job selected disk \"" + token + "\", which this recovery point does not contain; its disks are " + describe(disks));
            }
            // Every selected disk needs a non-empty datastore. A null or empty value fails the
            // whole selection, not just that disk.
            if (null == datastore || datastore.isEmpty()) {
                throw new ActionException(ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED,
                    "No target datastore was resolved for the selected disk \"" + disk.getValue().getLabel() + "\"");
            }
            // The same disk may be named twice, once by id and once by label. This is allowed only
            // when both point to the same datastore.
            final String previous = datastoreByDisk.put(disk.getKey(), datastore);
            if (null != previous && !previous.equals(datastore)) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT,
                    "The recovery job maps disk \"" + disk.getValue().getLabel() + "\" to two different datastores");
            }
            if (null != disk.getKey()) {
                selectedIds.add(disk.getKey());
                datastoreById.put(disk.getKey(), datastore);
            }
            final String label = disk.getValue().getLabel();
            if (null != label && !label.isEmpty()) {
                selectedLabels.add(label);
                datastoreByLabel.put(label, datastore);
            }
        }

        // Retained in recorded order — matched by recovery-point id, never by the user's placement key.
        final List<Map.Entry<String, BackupSessionHandler.DiskHint>> retained = new ArrayList<Map.Entry<String, BackupSessionHandler.DiskHint>>(disks.size());
        // The retained list follows the recorded disk order, whatever order the mapping's keys are
        // in.
        for (final Map.Entry<String, BackupSessionHandler.DiskHint> disk : disks) {
            if (selectedIds.contains(disk.getKey())) {
                retained.add(disk);
            }
        }
        final boolean everyDiskRetained = retained.size() == disks.size();
        final Set<String> distinct = new HashSet<String>(datastoreByDisk.values());
        // A uniform datastore exists only when every disk is retained on one datastore. For
        // example, three disks all on "ds1" give "ds1", while two of three give null.
        final String uniformDatastore = everyDiskRetained && 1 == distinct.size() ? distinct.iterator().next() : null;

        return new Selection(retained, selectedIds, selectedLabels, datastoreById, datastoreByLabel,
            everyDiskRetained, uniformDatastore);
    }

    /**
     * Normalizes a disk id to a text token — a number is rendered as its whole (long) value, other
     * values as their text; {@code null} for {@code null} or empty text.
     */
    public static String identifierKey(final Object value)
    {
        if (value instanceof Number) {
            // A fractional number is cut to a whole value, e.g. 2.9 becomes "2". Any non-number
            // uses String.valueOf.
            return String.valueOf(((Number)value).longValue());
        }
        if (null == value) {
            return null;
        }
        final String text = String.valueOf(value);
        return text.isEmpty() ? null : text;
    }

    private static String describe(final List<Map.Entry<String, BackupSessionHandler.DiskHint>> disks)
    {
        final StringBuilder builder = new StringBuilder();
        for (final Map.Entry<String, BackupSessionHandler.DiskHint> disk : disks) {
            if (0 != builder.length()) {
                builder.append(", ");
            }
            // A disk with no label shows "null" here. The text is only used in error messages.
            builder.append(disk.getValue().getLabel()).append(" (id ").append(disk.getKey()).append(')');
        }
        return 0 == builder.length() ? "<none>" : builder.toString();
    }
}
