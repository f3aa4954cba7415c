/*
 * Computes a block size in bytes from optional sector-size and sectors-per-block hints. Without a
 * sector count the result is the 4 MiB default; without a sector size, 512-byte sectors are
 * assumed.
 */
package com.ralvidex.nbr.controller.utils;

import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;

public class DataUtils
{
	public static final int DEFAULT_SECTOR_SIZE = 512;
	public static final int DEFAULT_BLOCK_SIZE = 1024*1024*4;

	public static Integer getBlockSize(BackupProtocol.DiskHint diskHint)
	{
		// An unset protobuf field becomes null, so it takes the default instead of the field's
		// zero value.
		return getBlockSize(diskHint.hasSectorSize() ? diskHint.getSectorSize() : null,
							diskHint.hasBlockSectors() ? diskHint.getBlockSectors() : null);
	}

	public static Integer getBlockSize(BackupProtocol.FolderHint folderHint)
	{
		return getBlockSize(folderHint.hasSectorSize() ? folderHint.getSectorSize() : null,
                            folderHint.hasBlockSectors() ? folderHint.getBlockSectors() : null);
	}

	public static Integer getBlockSize(Integer sectorSize, Integer blockSectors)
	{
        // The block count decides the default: a sector size of 4096 with no block sectors still
        // yields 4194304.
        if( blockSectors == null )
        { //no block sectors given: use the default block size
            return getDefaultBlockSize();
        }
        //partially initialized allowed
        if( sectorSize == null )
        {
            sectorSize = getDefaultSectorSize();
        }

        // A null sector size with 8 block sectors gives 512 * 8 = 4096. The product is int
        // arithmetic, so very large hints wrap around.
        return sectorSize.intValue() * blockSectors.intValue();
    }

    public static Integer getDefaultBlockSize()
    {
        return DEFAULT_BLOCK_SIZE;
    }
	public static Integer getDefaultSectorSize()
	{
		return DEFAULT_SECTOR_SIZE;
	}

}
