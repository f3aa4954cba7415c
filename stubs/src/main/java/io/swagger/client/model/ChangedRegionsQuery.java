// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

public class ChangedRegionsQuery {

    private Long startOffset;
    private String snapshotFilePath;
    private String referenceSnapshotFilePath;

    public Long getStartOffset() {
        return startOffset;
    }

    public ChangedRegionsQuery startOffset(Long startOffset) {
        this.startOffset = startOffset;
        return this;
    }

    public String getSnapshotFilePath() {
        return snapshotFilePath;
    }

    public ChangedRegionsQuery snapshotFilePath(String snapshotFilePath) {
        this.snapshotFilePath = snapshotFilePath;
        return this;
    }

    public String getReferenceSnapshotFilePath() {
        return referenceSnapshotFilePath;
    }

    public ChangedRegionsQuery referenceSnapshotFilePath(String referenceSnapshotFilePath) {
        this.referenceSnapshotFilePath = referenceSnapshotFilePath;
        return this;
    }
}
