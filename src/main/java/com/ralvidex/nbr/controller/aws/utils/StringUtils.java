/*
 * Holds shared strings for EC2 work: resource id prefixes, volume type codes, and MessageFormat
 * templates for names and descriptions. It also has two helpers that build a regional endpoint URL
 * and a colon-joined origin tag.
 */
package com.ralvidex.nbr.controller.aws.utils;

import java.text.MessageFormat;

public class StringUtils {

    public final static String AMI_PREFIX = "ami-";
    public final static String INSTANCE_PREFIX = "i-";
    public final static String SNAPSHOT_PREFIX = "snap-";
    public final static String VOLUME_PREFIX = "vol-";
    public final static String VOLUME_TYPE_IO1 = "io1";
    public static final String VOLUME_TYPE_IO2 = "io2";
    public final static String VOLUME_TYPE_GP2 = "gp2";
    public static final String VOLUME_TYPE_GP3 = "gp3";
    public final static String VOLUME_TYPE_ST1 = "st1";
    public final static String VOLUME_TYPE_SC1 = "sc1";
    public final static String VOLUME_TYPE_STANDARD = "standard";
    public final static String VOLUME_TYPE_EPHEMERAL_PREFIX = "ephemeral";    

    /**
     * The templates take {0} and, where present, {1}, filled through MessageFormat.format by their
     * callers.
     */
    public final static String SNAPSHOT_DESCRIPTION = "Created by {0} on {1}. Do not delete this snapshot if not sure.";
    public final static String AMI_TEMP_NAME = "Temporary AMI {0}";
    public final static String AMI_DESCRIPTION = "Created by {0} on {1}. Do not delete this AMI if not sure.";
    public final static String VOLUME_TEMP_NAME = "Temporary volume {0}";
    public final static String VOLUME_RECOVERED_NAME = "Recovered volume {0}";
    public final static String VOLUME_DESCRIPTION = "Created by {0} on {1}. Do not delete this volume if not sure.";
    public final static String RECOVERED_INSTANCE_DESCRIPTION = "Recovered by {0} on {1}. Do not delete if not sure.";

    
    public static String serviceUrl(final String region) {
        return MessageFormat.format("https://ec2.{0}.amazonaws.com/", region);
    }

    
    /**
     * For "db", "snap-1", "gp3" and 3000 this gives "db:snap-1:gp3:3000"; a null iops throws
     * NullPointerException from toString, while other null parts become "null".
     */
    public static String buildOrigin(final String label, final String origin, final String type, final Integer iops) {
        return label + ":" + origin + ":" + type + ":" + iops.toString();
    }
}
