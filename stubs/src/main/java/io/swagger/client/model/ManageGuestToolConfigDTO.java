// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

import java.util.Map;

public class ManageGuestToolConfigDTO {

    private String vmId;
    private Boolean enabled;
    private Boolean communicationLinkActive;
    private Map<String, Boolean> applications;

    public String getVmId() {
        return vmId;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getCommunicationLinkActive() {
        return communicationLinkActive;
    }

    public void setCommunicationLinkActive(Boolean communicationLinkActive) {
        this.communicationLinkActive = communicationLinkActive;
    }

    public Map<String, Boolean> getApplications() {
        return applications;
    }

    public void setApplications(Map<String, Boolean> applications) {
        this.applications = applications;
    }
}
