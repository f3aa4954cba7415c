// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

public class VmSnapshotDefStatusSnapshotFileList {

    private String snapshotFilePath;
    private String fileToSnapshotPath;

    public String getSnapshotFilePath() {
        return snapshotFilePath;
    }

    public void setSnapshotFilePath(String snapshotFilePath) {
        this.snapshotFilePath = snapshotFilePath;
    }

    public String getFileToSnapshotPath() {
        return fileToSnapshotPath;
    }

    public void setFileToSnapshotPath(String fileToSnapshotPath) {
        this.fileToSnapshotPath = fileToSnapshotPath;
    }
}
