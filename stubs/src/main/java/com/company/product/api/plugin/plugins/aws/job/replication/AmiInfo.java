// Stand-in for the director's plug-in API (AWS plug-in).
package com.company.product.api.plugin.plugins.aws.job.replication;

/** An AMI that a replication job works on. */
public class AmiInfo {
    private String amiId;

    public String getAmiId() {
        return amiId;
    }

    public AmiInfo setAmiId(String amiId) {
        this.amiId = amiId;
        return this;
    }
}
