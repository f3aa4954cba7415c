// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.office365.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;

public interface Office365Plugin extends Plugin {
}
