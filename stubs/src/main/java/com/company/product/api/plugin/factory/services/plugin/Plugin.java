// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.plugin;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;

public interface Plugin {
    Plugin setLogService(LogService logService);

    Plugin setProductMetadataService(ProductMetadataService metadataService);

    Plugin setLocalizationService(LocalizationService localizationService);

    Plugin setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider);

    Plugin setSettingsService(SettingsService settingsService);
}
