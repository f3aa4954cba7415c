package com.ralvidex.nbr.controller.vme.backup.execution;

import com.company.product.libs.vme.model.VolumeDto;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vme.utils.RecoveryDiskSelection;
import com.ralvidex.nbr.controller.vme.utils.Vm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Pairs a backed-up disk with a volume of the recovered VM.
//
// The matching is:
// * By ID, normalized through RecoveryDiskSelection.identifierKey
// * By device name: used as a fallback
// * Immediate failure, when neither matches - to not silently
//   write data to an unintended disk

final class RecoveryDiskPairing {
    /**
     * Not instantiable; holds only static helpers for one recovery run.
     */
    private RecoveryDiskPairing() {
    }

    // Indexes the requested disks by source ID; the first disk with a given ID wins
    static Map<String, Vm.RequestedDisk> bySourceId(List<Vm.RequestedDisk> disks) {
        Map<String, Vm.RequestedDisk> index = new LinkedHashMap<String, Vm.RequestedDisk>();
        for (Vm.RequestedDisk disk : disks) {
            if (null != disk.getSourceId()) {
                index.putIfAbsent(disk.getSourceId(), disk);
            }
        }
        return index;
    }

    /**
     * Same as bySourceId but keyed by source device name, used as the fallback index; the first
     * disk with a given device wins and disks without a device are skipped.
     */
    static Map<String, Vm.RequestedDisk> bySourceDevice(List<Vm.RequestedDisk> disks) {
        Map<String, Vm.RequestedDisk> index = new LinkedHashMap<String, Vm.RequestedDisk>();
        for (Vm.RequestedDisk disk : disks) {
            if (null != disk.getSourceDevice()) {
                index.putIfAbsent(disk.getSourceDevice(), disk);
            }
        }
        return index;
    }

    /**
     * Membership is by object identity, not equals, so two distinct volumes that compare equal are
     * still tracked separately and one volume is never counted twice.
     */
    static Set<VolumeDto> newPairedSet() {
        return Collections.newSetFromMap(new IdentityHashMap<VolumeDto, Boolean>());
    }

    // Returns the recovered volume to write the backed-up disk into
    static VolumeDto pair(String backupDiskId, BackupSessionHandler.DiskHint backupDisk,
                          Map<String, Vm.RequestedDisk> indexById,
                          Map<String, Vm.RequestedDisk> indexByLabel,
                          Map<Vm.RequestedDisk, VolumeDto> pairs,
                          Set<VolumeDto> paired)
            throws ActionException {
        // Fall back to the label when there is no ID or it names no requested disk
        Vm.RequestedDisk requested = null == backupDiskId ? null
                : indexById.get(RecoveryDiskSelection.identifierKey(backupDiskId));
        // The ID lookup misses both when backupDiskId is null and when its normalized key names no
        // requested disk.
        if (null == requested) {
            requested = indexByLabel.get(RecoveryDiskSelection.identifierKey(backupDisk.getLabel()));
        }
        // Neither the ID nor the label matched, so the run stops rather than guess a target disk.
        if (null == requested) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                    "Could not match backed-up disk \"" + backupDisk.getLabel() + "\" to a disk requested for the recovered VM");
        }

        // No volume was provisioned for the requested disk
        VolumeDto volume = pairs.get(requested);
        if (null == volume) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                    "Could not match backed-up disk \"" + backupDisk.getLabel()
                            + "\" (requested as \"" + requested.describe() + "\") to a volume on the recovered VM");
        }

        // Two backed-up disks must not be written into the same volume
        if (!paired.add(volume)) {
            // The paired set is shared across all pair calls of one recovery, which is what
            // catches a second disk landing on an already used volume.
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                    "Two backed-up disks pair with the recovered VM's disk \"" + requested.describe() + "\"");
        }
        return volume;
    }

    // Reported rather than failed: volumes the backup does not write to are left untouched
    static void reportUnpaired(Set<VolumeDto> paired, List<VolumeDto> volumes) {
        // Volumes are listed in the order of the given list; only names are collected for the
        // message.
        List<String> untouched = new ArrayList<String>();
        for (VolumeDto volume : volumes) {
            if (!paired.contains(volume)) {
                untouched.add(volume.getName());
            }
        }
        // Nothing is logged when every volume was paired.
        if (!untouched.isEmpty()) {
            PluginInfoService.getService().info(PluginInfoService.Component.VME,
                    "The recovered VM has disks the backup does not write to: " + untouched);
        }
    }
}
