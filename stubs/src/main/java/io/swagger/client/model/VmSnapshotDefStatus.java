// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

import java.util.List;

public class VmSnapshotDefStatus {

    private String state;
    private List<VmSnapshotDefStatusSnapshotFileList> snapshotFileList;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<VmSnapshotDefStatusSnapshotFileList> getSnapshotFileList() {
        return snapshotFileList;
    }

    public void setSnapshotFileList(List<VmSnapshotDefStatusSnapshotFileList> snapshotFileList) {
        this.snapshotFileList = snapshotFileList;
    }
}
