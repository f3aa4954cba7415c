// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

public class VmSnapshotIntentResponse {

    private VmSnapshot spec;
    private VmSnapshotMetadata metadata;
    private VmSnapshotDefStatus status;

    public VmSnapshot getSpec() {
        return spec;
    }

    public void setSpec(VmSnapshot spec) {
        this.spec = spec;
    }

    public VmSnapshotMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(VmSnapshotMetadata metadata) {
        this.metadata = metadata;
    }

    public VmSnapshotDefStatus getStatus() {
        return status;
    }

    public void setStatus(VmSnapshotDefStatus status) {
        this.status = status;
    }
}
