// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.physical.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public class PhysicalPluginBackupObject extends AbstractPluginBackupObject<PhysicalPluginSavepoint> {
}
