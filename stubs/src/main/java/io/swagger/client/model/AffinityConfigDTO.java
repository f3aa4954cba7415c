// Stands in for the Nutanix REST client model (swagger-generated); holds only the fields the controller uses.
package io.swagger.client.model;

import java.util.List;

public class AffinityConfigDTO {

    private String policy;
    private List<String> hostUuids;

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public AffinityConfigDTO policy(String policy) {
        this.policy = policy;
        return this;
    }

    public List<String> getHostUuids() {
        return hostUuids;
    }

    public void setHostUuids(List<String> hostUuids) {
        this.hostUuids = hostUuids;
    }

    public AffinityConfigDTO hostUuids(List<String> hostUuids) {
        this.hostUuids = hostUuids;
        return this;
    }
}
