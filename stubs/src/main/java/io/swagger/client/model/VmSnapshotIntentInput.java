// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

public class VmSnapshotIntentInput {

    private VmSnapshot spec;
    private VmSnapshotMetadata metadata;

    public VmSnapshot getSpec() {
        return spec;
    }

    public VmSnapshotIntentInput spec(VmSnapshot spec) {
        this.spec = spec;
        return this;
    }

    public VmSnapshotMetadata getMetadata() {
        return metadata;
    }

    public VmSnapshotIntentInput metadata(VmSnapshotMetadata metadata) {
        this.metadata = metadata;
        return this;
    }
}
