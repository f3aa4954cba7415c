// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.office365.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public class Office365PluginBackupObject extends AbstractPluginBackupObject<Office365PluginSavepoint> {
}
