// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.model;

public class PluginLocalFolder extends PluginFolder {
}
