/*
 * Static helpers set and test bits in an int that describes a protocol entry: bit 0 marks a
 * container, bit 1 a document library and bit 12 a drive. Public constants give further bit values
 * for callers to combine. EntryType maps numeric entry-type ids to enum constants.
 */
package com.ralvidex.nbr.controller.remote.protocol;

import java.util.Objects;

public final class JavaProtocolExtender {

    private static final int NOTHING_FLAG = 0;
    private static final int CONTAINER_FLAG = 1;
    private static final int DOCUMENT_LIBRARY_FLAG = 2;
    private static final int DRIVE_FLAG = 1 << 12;
    public static final int NOTEBOOKS_FLAG = 1 << 12;
    public static final int SECTIONS_FLAG = 1 << 13;
    public static final int PAGES_FLAG = 1 << 14;
    public static final int BACKUP_DRIVE_FLAG = 1;
    public static final int USE_DELTA_API = 2;
    public static final int ALWAYS_FULL = 4;
    public static final int BACKUP_MAIL_ITEMS = 8;
    public static final int BACKUP_CALENDAR_ITEMS = 16;
    public static final int BACKUP_CONTACT_ITEMS = 32;
    public static final int BACKUP_IN_PLACE_ITEMS = 64;
    public static final int BACKUP_ONE_NOTE_ITEMS = 128;
    public static final int BACKUP_IN_PLACE_HOLD_ITEMS = 256;
    public static final int BACKUP_PUBLIC_FOLDER_ITEMS = 512;
    public static final int BACKUP_LITIGATION_HOLD_ITEMS = 1024;

    private JavaProtocolExtender() {
    }

    /**
     * Only bit 0 is tested, so 3 (container plus document library) still counts as a container.
     */
    public static boolean isContainer(int flag) {
        return 0 != (flag & CONTAINER_FLAG);
    }

    /**
     * Any value with bit 0 clear is an element, including 0 (NOTHING_FLAG).
     */
    public static boolean isElement(int flag) {
        return !isContainer(flag);
    }

    public static int getContainerFlag() {
        return CONTAINER_FLAG;
    }

    /**
     * Maps true to 1 and false to 0, which isContainer then reads back unchanged.
     */
    public static int getContainerOrNothingFlag(boolean isContainer) {
        return isContainer ? CONTAINER_FLAG : NOTHING_FLAG;
    }

    public static boolean isDocumentLibrary(int flag) {
        return 0 != (flag & DOCUMENT_LIBRARY_FLAG);
    }

    /**
     * Yields 2 | 1 | 4096 = 4099, so isContainer, isDocumentLibrary and isDrive all return true
     * for it.
     */
    public static int getDocumentLibraryFlags() {
        return DOCUMENT_LIBRARY_FLAG | CONTAINER_FLAG | DRIVE_FLAG;
    }

    /**
     * Adds bit 1 while keeping every bit already set, so calling it twice gives the same value.
     */
    public static int setDocumentLibraryFlag(int flag) {
        return flag | DOCUMENT_LIBRARY_FLAG;
    }

    public static int getDriveFlag() {
        return DRIVE_FLAG;
    }

    public static boolean isDrive(int flag) {
        return 0 != (flag & DRIVE_FLAG);
    }

    public enum EntryType {
        // @formatter:off
        UNDEFINED                (0x00),
        REPOSITORY               (0x10),
        USER_MAILBOX             (0x20),
        OTHER_MAILBOX            (0x21),
        GROUP_MAILBOX            (0x22),
        USER_ONE_DRIVE           (0x30),
        GROUP_ONE_DRIVE          (0x31),
        SHARE_POINT_NON_PERSONAL (0x40),
        SHARE_POINT_PERSONAL     (0x41),
        SHARE_POINT_GROUP        (0x42),
        TEAMS                    (0x50);
        // @formatter:on

        private int id;

        EntryType(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Scans the constants in order; an id with no constant, such as 0x23, returns null, so
         * callers must check the result.
         */
        public static EntryType valueOf(int id) {
            for (EntryType entryType : EntryType.values()) {
                if (Objects.equals(entryType.getId(), id)) {
                    return entryType;
                }
            }

            return null;
        }
    }
}
