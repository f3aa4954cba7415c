// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.misc.jvm;

import java.util.List;

public interface JvmArgumentsProvider {
    List<String> getJvmArguments(boolean debugMode);

    int getJvmRamRequirement();

    String getAdditionalJtrRequestParameters();
}
