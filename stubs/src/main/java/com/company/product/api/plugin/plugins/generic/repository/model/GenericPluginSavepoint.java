// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.generic.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

public class GenericPluginSavepoint extends AbstractPluginSavepoint {
}
