// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.volatiles.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;

/** Which volatile object to remove, and the endpoint (host info of the platform) that holds it. */
public class RemoveVolatileObjectRequest {
    private Object endpointInfo;
    private Enum<?> objectType;
    private String objectIdentifier;
    private Enum<?> parentType;
    private String parentIdentifier;
    private PluginEventListener pluginEventListener;
    private int failureCount;

    public Object getEndpointInfo() {
        return endpointInfo;
    }

    public RemoveVolatileObjectRequest setEndpointInfo(Object endpointInfo) {
        this.endpointInfo = endpointInfo;
        return this;
    }

    public Enum<?> getObjectType() {
        return objectType;
    }

    public RemoveVolatileObjectRequest setObjectType(Enum<?> objectType) {
        this.objectType = objectType;
        return this;
    }

    public String getObjectIdentifier() {
        return objectIdentifier;
    }

    public RemoveVolatileObjectRequest setObjectIdentifier(String objectIdentifier) {
        this.objectIdentifier = objectIdentifier;
        return this;
    }

    public Enum<?> getParentType() {
        return parentType;
    }

    public RemoveVolatileObjectRequest setParentType(Enum<?> parentType) {
        this.parentType = parentType;
        return this;
    }

    public String getParentIdentifier() {
        return parentIdentifier;
    }

    public RemoveVolatileObjectRequest setParentIdentifier(String parentIdentifier) {
        this.parentIdentifier = parentIdentifier;
        return this;
    }

    /** Where a failure is reported to the user, null when it is not. */
    public PluginEventListener getPluginEventListener() {
        return pluginEventListener;
    }

    public RemoveVolatileObjectRequest setPluginEventListener(PluginEventListener pluginEventListener) {
        this.pluginEventListener = pluginEventListener;
        return this;
    }

    /** How many earlier attempts to remove the object failed. */
    public int getFailureCount() {
        return failureCount;
    }

    public RemoveVolatileObjectRequest setFailureCount(int failureCount) {
        this.failureCount = failureCount;
        return this;
    }
}
