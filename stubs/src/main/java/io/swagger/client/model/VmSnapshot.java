// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

public class VmSnapshot {

    public enum SnapshotTypeEnum { CRASH_CONSISTENT, APPLICATION_CONSISTENT }

    private SnapshotTypeEnum snapshotType;
    private SnapshotResources resources;

    public SnapshotTypeEnum getSnapshotType() {
        return snapshotType;
    }

    public void setSnapshotType(SnapshotTypeEnum snapshotType) {
        this.snapshotType = snapshotType;
    }

    public VmSnapshot snapshotType(SnapshotTypeEnum snapshotType) {
        this.snapshotType = snapshotType;
        return this;
    }

    public SnapshotResources getResources() {
        return resources;
    }

    public VmSnapshot resources(SnapshotResources resources) {
        this.resources = resources;
        return this;
    }
}
