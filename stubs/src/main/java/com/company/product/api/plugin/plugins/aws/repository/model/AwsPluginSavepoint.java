// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.aws.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

public class AwsPluginSavepoint extends AbstractPluginSavepoint {
    private String instanceType;
    private String virtualizationType;

    public AwsPluginSavepoint setInstanceType(String instanceType) {
        this.instanceType = instanceType;
        return this;
    }

    public AwsPluginSavepoint setVirtualizationType(String virtualizationType) {
        this.virtualizationType = virtualizationType;
        return this;
    }
}
