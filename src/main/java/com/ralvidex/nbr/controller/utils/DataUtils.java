/*
 * Computes a block size in bytes as sector size times sectors per block, taken from optional
 * fields of protocol disk or folder hints, with a default for whatever is missing.
 */
package com.ralvidex.nbr.controller.utils;

import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;

public class DataUtils {
    public static final int DEFAULT_SECTOR_SIZE = 512;
    /**
     * Equals 8192 sectors of DEFAULT_SECTOR_SIZE.
     */
    public static final int DEFAULT_BLOCK_SIZE = 4194304; //4 MB
    public static final int SECTOR_SIZE_4K = 4096;
    
    public static Integer getBlockSize(BackupProtocol.DiskHint diskHint) {
        // The has checks turn unset fields into null, so they get defaults instead of protobuf's
        // zero.
        return getBlockSize(diskHint.hasSectorSize() ? diskHint.getSectorSize() : null, diskHint.hasBlockSectors() ? diskHint.getBlockSectors() : null);
    }
    
    public static Integer getBlockSize(BackupProtocol.FolderHint folderHint) {
        return getBlockSize(folderHint.hasSectorSize() ? folderHint.getSectorSize() : null, folderHint.hasBlockSectors() ? folderHint.getBlockSectors() : null);
    }
    
    /**
     * Without blockSectors, the 4 MB default is returned and sectorSize is ignored. With a null
     * sectorSize and 8192 sectors, the result is 512 × 8192 = 4194304. The int product wraps on
     * overflow, so 4096 × 1048576 gives 0.
     */
    public static Integer getBlockSize(Integer sectorSize, Integer blockSectors) {
        if (null == blockSectors) {
            return getDefaultBlockSize();
        } else {
            if (null == sectorSize) {
                sectorSize = getDefaultSectorSize();
            }
            return sectorSize * blockSectors;
        }
    }
    
    public static Integer getDefaultBlockSize() {
        return DEFAULT_BLOCK_SIZE;
    }
    
    public static Integer getDefaultSectorSize() {
        return DEFAULT_SECTOR_SIZE;
    }
}
