// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.msad;

public class MsAdConstants {
    public enum SEARCH_ATTRIBUTE {
        FOLDER_NAME
    }
}
