// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.model;

public abstract class ApplicationItemExtendedInfo {
}
