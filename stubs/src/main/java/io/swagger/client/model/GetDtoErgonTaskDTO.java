// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

import java.util.List;

public class GetDtoErgonTaskDTO {

    public enum ProgressStatusEnum { QUEUED, RUNNING, SUCCEEDED, FAILED }

    private String uuid;
    private ProgressStatusEnum progressStatus;
    private List<GetDtoErgonEntityIdDTO> entityList;
    private GetDtoErgonMetaResponseDTO metaResponse;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public ProgressStatusEnum getProgressStatus() {
        return progressStatus;
    }

    public void setProgressStatus(ProgressStatusEnum progressStatus) {
        this.progressStatus = progressStatus;
    }

    public List<GetDtoErgonEntityIdDTO> getEntityList() {
        return entityList;
    }

    public void setEntityList(List<GetDtoErgonEntityIdDTO> entityList) {
        this.entityList = entityList;
    }

    public GetDtoErgonMetaResponseDTO getMetaResponse() {
        return metaResponse;
    }

    public void setMetaResponse(GetDtoErgonMetaResponseDTO metaResponse) {
        this.metaResponse = metaResponse;
    }
}
