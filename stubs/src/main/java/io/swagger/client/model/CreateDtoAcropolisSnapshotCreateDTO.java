// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

import java.util.List;

public class CreateDtoAcropolisSnapshotCreateDTO {

    private List<CreateDtoAcropolisSnapshotSpecDTO> snapshotSpecs;

    public List<CreateDtoAcropolisSnapshotSpecDTO> getSnapshotSpecs() {
        return snapshotSpecs;
    }

    public void setSnapshotSpecs(List<CreateDtoAcropolisSnapshotSpecDTO> snapshotSpecs) {
        this.snapshotSpecs = snapshotSpecs;
    }
}
