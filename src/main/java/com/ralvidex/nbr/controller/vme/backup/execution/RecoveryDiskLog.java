/*
 * Logs the labels of recovery-point disks that a recovery job's disk selection leaves out. A
 * second message is logged when the source VM's root device name, read from its JSON config, is
 * among those labels.
 */
package com.ralvidex.nbr.controller.vme.backup.execution;

import com.company.product.libs.vme.util.JsonUtils;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.vme.utils.RecoveryDiskSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Job-log reporting of the disks a recovery job's disk selection leaves
 * out, including a note when the source VM's boot disk is among them.
 */
final class RecoveryDiskLog {

    private RecoveryDiskLog() {
    }

    /**
     * Returns without logging when the selection keeps every disk, or when no recovery-point disk
     * is left unselected.
     */
    static void reportSelection(
            List<Map.Entry<String, BackupSessionHandler.DiskHint>> recoveryPointDisks,
            RecoveryDiskSelection.Selection selection,
            String jsonData
    ) {
        if (selection.isEveryDiskRetained()) {
            return;
        }
        List<String> excluded = new ArrayList<>();
        for (Map.Entry<String, BackupSessionHandler.DiskHint> disk : recoveryPointDisks) {
            // Recovery-point disk ids are checked against the selected ids, but the excluded list
            // holds labels, not ids.
            if (!selection.getSelectedIds()
                    .contains(disk.getKey())) {
                excluded.add(disk.getValue().getLabel());
            }
        }
        if (excluded.isEmpty()) {
            return;
        }
        PluginInfoService.getService().info(
                PluginInfoService.Component.VME,
                "Recovery job disk selection: not recovering "
                        + excluded
                        + "; they are neither created on the target VM "
                        + "nor copied");
        String rootDevice = sourceRootDevice(jsonData);
        // The root device name is compared with the excluded labels, so the boot-disk note appears
        // only when a disk's label equals its device name.
        if (null != rootDevice
                && excluded.contains(rootDevice)) {
            PluginInfoService.getService().info(
                    PluginInfoService.Component.VME,
                    "The source VM's boot disk \"" + rootDevice
                            + "\" was excluded from the recovery, so the "
                            + "recovered VM will not boot from its own disks");
        }
    }

    /**
     * The device name of the source VM's root (boot) disk in the given
     * JSON configuration, or null if there is none.
     */
    private static String sourceRootDevice(String jsonData) {
        // Any gap in the input returns null: no JSON, a non-map parse result, or a missing or
        // non-list "disks" entry.
        if (null == jsonData) {
            return null;
        }
        @SuppressWarnings("rawtypes")
        Map config =
                JsonUtils.fromJson(jsonData, Map.class);
        Object disks = null != config ? config.get("disks") : null;
        if (!(disks instanceof List)) {
            return null;
        }
        // The first element with rootVolume true decides the result. If that element has no
        // deviceName, null is returned and later elements are not examined.
        for (Object element : (List<?>) disks) {
            if (element instanceof Map
                    && Boolean.TRUE.equals(
                    ((Map<?, ?>) element).get("rootVolume"))) {
                Object device = ((Map<?, ?>) element)
                        .get("deviceName");
                return null != device
                        ? String.valueOf(device)
                        : null;
            }
        }
        return null;
    }
}
