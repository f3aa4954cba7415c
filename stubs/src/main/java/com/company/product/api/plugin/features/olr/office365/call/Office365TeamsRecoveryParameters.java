// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.olr.office365.call;

public class Office365TeamsRecoveryParameters {
    private String parameters;

    public String getParameters() {
        return parameters;
    }

    public Office365TeamsRecoveryParameters setParameters(String parameters) {
        this.parameters = parameters;
        return this;
    }
}
