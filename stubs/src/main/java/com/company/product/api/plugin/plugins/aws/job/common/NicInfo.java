// Stand-in for the director's plug-in API (AWS plug-in).
package com.company.product.api.plugin.plugins.aws.job.common;

import java.util.List;

/** A network interface of an instance to recover: the subnet it joins, its zone, private address and security groups. */
public class NicInfo {
    private String subnetId;
    private String availabilityZoneId;
    private String privateIp;
    private List<String> securityGroupIds;

    public String getSubnetId() {
        return subnetId;
    }

    public NicInfo setSubnetId(String subnetId) {
        this.subnetId = subnetId;
        return this;
    }

    public String getAvailabilityZoneId() {
        return availabilityZoneId;
    }

    public NicInfo setAvailabilityZoneId(String availabilityZoneId) {
        this.availabilityZoneId = availabilityZoneId;
        return this;
    }

    public String getPrivateIp() {
        return privateIp;
    }

    public NicInfo setPrivateIp(String privateIp) {
        this.privateIp = privateIp;
        return this;
    }

    public List<String> getSecurityGroupIds() {
        return securityGroupIds;
    }

    public NicInfo setSecurityGroupIds(List<String> securityGroupIds) {
        this.securityGroupIds = securityGroupIds;
        return this;
    }
}
