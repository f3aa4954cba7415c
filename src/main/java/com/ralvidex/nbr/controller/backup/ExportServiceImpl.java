package com.ralvidex.nbr.controller.backup;

import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginBase;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

/**
 * Export-backup service that the plug-ins hand to the director. A platform whose stored config
 * tells the disk adapter and hardware version overrides vmdkExportFlags.
 */
public class ExportServiceImpl extends PluginBase implements ExportBackupService {

	/**
	 * Export flags of one disk written as VMDK. Without a platform config to read, the disk gets
	 * the default LSI Logic adapter and no hardware version.
	 */
	protected int vmdkExportFlags(ByteString config, String disk) {
		return PrimaryProtocolExtender.adapterLsiLogicFlag();
	}
}
