// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.nas.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;

public interface NasPlugin extends Plugin {
}
