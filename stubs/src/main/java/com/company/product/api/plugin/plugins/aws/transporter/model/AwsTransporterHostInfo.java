// Stand-in for the director's plug-in API (AWS plug-in).
package com.company.product.api.plugin.plugins.aws.transporter.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.misc.lock.LockException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Transporter that runs in an EC2 instance of the job's account, with the credential to log on
 * to it. Jobs that attach volumes to the same instance share one lock.
 */
public class AwsTransporterHostInfo extends TransporterHostInfo {
    private static final Map<String, Lock> LOCKS = new ConcurrentHashMap<>();

    private String instanceId;
    private Credential credential;

    public String getInstanceId() {
        return instanceId;
    }

    public AwsTransporterHostInfo setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public Credential getCredential() {
        return credential;
    }

    public AwsTransporterHostInfo setCredential(Credential credential) {
        this.credential = credential;
        return this;
    }

    public void lock() throws LockException {
        LOCKS.computeIfAbsent(instanceId, key -> new Lock()).lock();
    }

    public void unlock() {
        LOCKS.computeIfAbsent(instanceId, key -> new Lock()).unlock();
    }
}
