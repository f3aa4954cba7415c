// Stand-in for the director's plug-in API (AWS plug-in).
package com.company.product.api.plugin.plugins.aws.job.common;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.misc.HostInfo;

/** An AWS account in one region: its access keys and the role (source or target) it plays in a job. */
public class AwsAccountInfo extends HostInfo implements EndpointInfo {
    private String region;
    private String accessKey;
    private String secretKey;
    private NotificationService.JOB_ROLE role;

    public String getRegion() {
        return region;
    }

    public AwsAccountInfo setRegion(String region) {
        this.region = region;
        return this;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public AwsAccountInfo setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public AwsAccountInfo setSecretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    public NotificationService.JOB_ROLE getRole() {
        return role;
    }

    public AwsAccountInfo setRole(NotificationService.JOB_ROLE role) {
        this.role = role;
        return this;
    }
}
