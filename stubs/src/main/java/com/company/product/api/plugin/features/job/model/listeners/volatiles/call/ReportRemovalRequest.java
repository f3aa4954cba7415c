// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom.TransporterVolatileObjectCustomInfo;
import java.util.ArrayList;
import java.util.List;

public class ReportRemovalRequest {
    private Enum<?> objectType;
    private String identifier;
    private Enum<?> parentType;
    private String parentIdentifier;
    private RoleHint roleHint;
    private TransporterVolatileObjectCustomInfo customInfo;
    private final List<Object[]> links = new ArrayList<>();

    public ReportRemovalRequest() {
    }

    public ReportRemovalRequest(Enum<?> objectType, String identifier) {
        this.objectType = objectType;
        this.identifier = identifier;
    }

    public ReportRemovalRequest(Enum<?> objectType, String identifier, RoleHint roleHint) {
        this.objectType = objectType;
        this.identifier = identifier;
        this.roleHint = roleHint;
    }

    public ReportRemovalRequest(Enum<?> parentType, String parentIdentifier, Enum<?> objectType, String identifier) {
        this(objectType, identifier);
        this.parentType = parentType;
        this.parentIdentifier = parentIdentifier;
    }

    public ReportRemovalRequest(Enum<?> parentType, String parentIdentifier, Enum<?> objectType, String identifier,
            RoleHint roleHint) {
        this(objectType, identifier, roleHint);
        this.parentType = parentType;
        this.parentIdentifier = parentIdentifier;
    }

    public ReportRemovalRequest setObjectType(Enum<?> objectType) {
        this.objectType = objectType;
        return this;
    }

    public ReportRemovalRequest setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public ReportRemovalRequest setParentType(Enum<?> parentType) {
        this.parentType = parentType;
        return this;
    }

    public ReportRemovalRequest setParentIdentifier(String parentIdentifier) {
        this.parentIdentifier = parentIdentifier;
        return this;
    }

    public ReportRemovalRequest setRoleHint(RoleHint roleHint) {
        this.roleHint = roleHint;
        return this;
    }

    public ReportRemovalRequest setCustomInfo(TransporterVolatileObjectCustomInfo customInfo) {
        this.customInfo = customInfo;
        return this;
    }

    public ReportRemovalRequest linkTo(Enum<?> type, String identifier) {
        links.add(new Object[] {type, identifier});
        return this;
    }

    public Enum<?> getObjectType() {
        return objectType;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Enum<?> getParentType() {
        return parentType;
    }

    public String getParentIdentifier() {
        return parentIdentifier;
    }

    public RoleHint getRoleHint() {
        return roleHint;
    }

    public TransporterVolatileObjectCustomInfo getCustomInfo() {
        return customInfo;
    }

    public List<Object[]> getLinks() {
        return links;
    }
}
