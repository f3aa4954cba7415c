// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.universal.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;

/**
 * A plug-in that serves jobs of several kinds through the common services.
 */
public interface UniversalPlugin extends Plugin {
}
