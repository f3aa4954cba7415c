/*
 * Collects the EC2 id prefixes and volume type names, the MessageFormat templates for names and
 * descriptions, and two string builders. The templates use {0} and {1} placeholders that callers
 * fill in with MessageFormat.
 */
package com.ralvidex.nbr.controller.aws.utils;

import java.text.MessageFormat;

public class StringUtils {
    public static final String AMI_PREFIX = "ami-";
    public static final String INSTANCE_PREFIX = "i-";
    public static final String SNAPSHOT_PREFIX = "snap-";
    public static final String VOLUME_PREFIX = "vol-";

    public static final String VOLUME_TYPE_IO1 = "io1";
    public static final String VOLUME_TYPE_IO2 = "io2";
    public static final String VOLUME_TYPE_GP2 = "gp2";
    public static final String VOLUME_TYPE_GP3 = "gp3";
    public static final String VOLUME_TYPE_ST1 = "st1";
    public static final String VOLUME_TYPE_SC1 = "sc1";
    public static final String VOLUME_TYPE_STANDARD = "standard";
    public static final String VOLUME_TYPE_EPHEMERAL_PREFIX = "ephemeral";

    /**
     * These templates go through MessageFormat, so a single quote added to any of them would need
     * doubling.
     */
    public static final String SNAPSHOT_DESCRIPTION = "Created by {0} on {1}. Do not delete this snapshot if not sure.";
    public static final String AMI_TEMP_NAME = "Temporary AMI {0}";
    public static final String AMI_DESCRIPTION = "Created by {0} on {1}. Do not delete this AMI if not sure.";
    public static final String VOLUME_TEMP_NAME = "Temporary volume {0}";
    public static final String VOLUME_RECOVERED_NAME = "Recovered volume {0}";
    public static final String VOLUME_DESCRIPTION = "Created by {0} on {1}. Do not delete this volume if not sure.";
    public static final String RECOVERED_INSTANCE_DESCRIPTION = "Recovered by {0} on {1}. Do not delete if not sure.";

    public static String serviceUrl(String region) {
        return MessageFormat.format("https://ec2.{0}.amazonaws.com/", region);
    }

    // {label:origin:type:iops}
    public static String buildOrigin(String label, String origin, String type, Integer iops) {
        // A null iops throws NullPointerException from toString, while null strings appear as
        // "null". For example, ("a", "snap-1", "gp3", 3000) gives "a:snap-1:gp3:3000".
        return label + ":" + origin + ":" + type + ":" + iops.toString();
    }
}
