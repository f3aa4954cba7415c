// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model;

/** A VM (or other object) that a job works on: its identifier on the platform and its name. */
public class JobObjectInfo {
    private String identifier;
    private String name;

    public JobObjectInfo() {
    }

    public JobObjectInfo(String identifier, String name) {
        this.identifier = identifier;
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
