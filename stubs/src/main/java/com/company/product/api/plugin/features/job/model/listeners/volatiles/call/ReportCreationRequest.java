// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom.TransporterVolatileObjectCustomInfo;
import java.util.ArrayList;
import java.util.List;

public class ReportCreationRequest {
    private Enum<?> objectType;
    private String identifier;
    private Enum<?> parentType;
    private String parentIdentifier;
    private RoleHint roleHint;
    private TransporterVolatileObjectCustomInfo customInfo;
    private final List<Object[]> links = new ArrayList<>();

    public ReportCreationRequest() {
    }

    public ReportCreationRequest(Enum<?> objectType, String identifier) {
        this.objectType = objectType;
        this.identifier = identifier;
    }

    public ReportCreationRequest(Enum<?> objectType, String identifier, RoleHint roleHint) {
        this.objectType = objectType;
        this.identifier = identifier;
        this.roleHint = roleHint;
    }

    public ReportCreationRequest(Enum<?> parentType, String parentIdentifier, Enum<?> objectType, String identifier,
            RoleHint roleHint) {
        this(objectType, identifier, roleHint);
        this.parentType = parentType;
        this.parentIdentifier = parentIdentifier;
    }

    public ReportCreationRequest setObjectType(Enum<?> objectType) {
        this.objectType = objectType;
        return this;
    }

    public ReportCreationRequest setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public ReportCreationRequest setParentType(Enum<?> parentType) {
        this.parentType = parentType;
        return this;
    }

    public ReportCreationRequest setParentIdentifier(String parentIdentifier) {
        this.parentIdentifier = parentIdentifier;
        return this;
    }

    public ReportCreationRequest setRoleHint(RoleHint roleHint) {
        this.roleHint = roleHint;
        return this;
    }

    public ReportCreationRequest setCustomInfo(TransporterVolatileObjectCustomInfo customInfo) {
        this.customInfo = customInfo;
        return this;
    }

    public ReportCreationRequest linkTo(Enum<?> type, String identifier) {
        links.add(new Object[] {type, identifier});
        return this;
    }

    public ReportCreationRequest linkTo(Enum<?> parentType, String parentIdentifier, Enum<?> type, String identifier) {
        links.add(new Object[] {parentType, parentIdentifier, type, identifier});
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
