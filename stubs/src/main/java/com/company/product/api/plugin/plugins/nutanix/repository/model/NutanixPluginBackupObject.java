// Stand-in for the director's plug-in API (Nutanix plug-in).
package com.company.product.api.plugin.plugins.nutanix.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

/** The backup object of an AHV VM and its savepoints. */
public class NutanixPluginBackupObject extends AbstractPluginBackupObject<NutanixPluginSavepoint> {
}
