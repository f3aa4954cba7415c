// Stand-in for the director's plug-in API (AWS plug-in).
package com.company.product.api.plugin.plugins.aws.common;

/** The kinds of objects of an AWS job (AMIs, instances, snapshots, volumes) and the EBS volume types. */
public class Constants {

    public enum TYPE {
        AMI, INSTANCE, SNAPSHOT, VOLUME
    }

    public enum EC2_VOLUME_TYPE {
        MAGNETIC, GP2_SSD, GP3_SSD
    }
}
