// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.exchange.model;

public enum InfoType {
    HTML, PLAIN, RTF, OTHER
}
