// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

public class SnapshotResources {

    private String entityUuid;

    public String getEntityUuid() {
        return entityUuid;
    }

    public SnapshotResources entityUuid(String entityUuid) {
        this.entityUuid = entityUuid;
        return this;
    }
}
