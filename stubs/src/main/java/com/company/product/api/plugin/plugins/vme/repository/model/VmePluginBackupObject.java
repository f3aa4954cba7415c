// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vme.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public class VmePluginBackupObject extends AbstractPluginBackupObject<VmePluginSavepoint> {
}
