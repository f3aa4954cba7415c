// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.hyperv.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

/** The backup of one Hyper-V VM in a repository. */
public class HypervPluginBackupObject extends AbstractPluginBackupObject<HypervPluginSavepoint> {
}
