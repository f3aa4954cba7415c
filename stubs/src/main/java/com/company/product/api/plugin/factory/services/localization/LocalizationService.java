// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.localization;

public interface LocalizationService {
}
