/*
 * Builds and parses the names and paths used for Proxmox disk work. It makes random names for
 * dirty bitmaps, overlay files and exports, and tells an iSCSI or RBD disk path by its prefix. It
 * also joins a drive label and a value with "~" into one identifier, and each create*Identifier
 * has an extract* counterpart that splits the string back into its two fields.
 */
package com.ralvidex.nbr.controller.proxmox.utils;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;

import java.util.Objects;
import java.util.UUID;

public class StringUtils {

    private static final String NAME_SEPARATOR = "~";
    private static final String ISCSI_DISK_PREFIX = "iscsi";
    private static final String RBD_DISK_PREFIX = "rbd:";
    private static final String RBD_DISK_PREFIX_1 = "\"rbd:";
    public static final String OVERLAY_FILENAME_PREFIX = "nkv-";
    public static final String EMPTY = "";

    public static String createRandomDirtyBitmapName() {
        return "bitmap-nbr-" + UUID.randomUUID();
    }

    public static boolean isIscsiDisk(String diskPath) {
        // This is a case-sensitive prefix test, and a null path throws NullPointerException.
        return diskPath.startsWith(ISCSI_DISK_PREFIX);
    }

    public static boolean isRbdDisk(String diskPath) {
        // RBD paths match with or without a leading double quote, so both rbd:pool/disk and
        // "rbd:pool/disk" return true.
        return diskPath.startsWith(RBD_DISK_PREFIX) || diskPath.startsWith(RBD_DISK_PREFIX_1);
    }

    public static String createRandomOverlayFileName(ProxmoxJobTicket ticket, DiskState diskState) {
        String fileName = OVERLAY_FILENAME_PREFIX + UUID.randomUUID() + ".qcow2";
        // The overlay goes next to the source disk only for NBD-mounted disks that are neither
        // iSCSI nor RBD; every other disk gets it in the source host's temp folder.
        if (diskState.shouldMountNbd() && !isIscsiDisk(diskState.getSourceCurrent()) && !isRbdDisk(diskState.getSourceCurrent())) {
            // place the overlay next to the source disk
            return diskState.getSourceCurrent().substring(0, diskState.getSourceCurrent().lastIndexOf("/") + 1) + fileName;
        } else {
            try {
                return ticket.getProxmoxSourceHostInfo().getTempFolder() + "/" + fileName;
            } catch (ActionException e) {
                // The ActionException from the host lookup is rethrown unchecked, so this method
                // declares no checked exception.
                throw new RuntimeException(e);
            }
        }
    }

    public static String getExportName() {
        return "export-" + UUID.randomUUID();
    }

    public static boolean isEmpty(String value) {
        // True for null, "" and whitespace-only strings such as "  ".
        return Objects.isNull(value) || EMPTY.equals(value.trim());
    }

    public static String getDriveLabel(String label) {
        return "drive-" + label;
    }

    /**
     * Combines drive label and bitmap name with separator to create
     * a single dirty bitmap identifier.
     */
    public static String createDirtyBitmapIdentifier(String driveLabel, String dirtyBitmapName) {
        // For example "drive-scsi0" and "bitmap-nbr-x" give "drive-scsi0~bitmap-nbr-x".
        return driveLabel + NAME_SEPARATOR + dirtyBitmapName;
    }

    public static String createOverlayFileIdentifier(String driveLabel, String overlayFilePath) {
        return driveLabel + NAME_SEPARATOR + overlayFilePath;
    }

    public static DirtyBitmapIdentifier extractDirtyBitmapIdentifier(String dirtyBitmapIdentifier) {
        // Expects exactly one "~". With none, or only a trailing one that split drops, parts[1] is
        // missing and ArrayIndexOutOfBoundsException is thrown. With more than one, the text after
        // the second "~" is dropped; extractOverlayFileIdentifier follows the same rule.
        String[] parts = dirtyBitmapIdentifier.split(NAME_SEPARATOR);
        return new DirtyBitmapIdentifier(parts[0], parts[1]);
    }

    public static OverlayFileIdentifier extractOverlayFileIdentifier(String overlayFileIdentifier) {
        String[] parts = overlayFileIdentifier.split(NAME_SEPARATOR);
        return new OverlayFileIdentifier(parts[0], parts[1]);
    }

    public static class DirtyBitmapIdentifier {
        public String driveLabel;
        public String dirtyBitmapName;

        DirtyBitmapIdentifier(String driveLabel, String dirtyBitmapName) {
            this.driveLabel = driveLabel;
            this.dirtyBitmapName = dirtyBitmapName;
        }
    }

    public static class OverlayFileIdentifier {
        public String driveLabel;
        public String overlayFilePath;

        OverlayFileIdentifier(String driveLabel, String overlayFilePath) {
            this.driveLabel = driveLabel;
            this.overlayFilePath = overlayFilePath;
        }
    }

}
