// Stand-in for the director's plug-in API (Nutanix plug-in).
package com.company.product.api.plugin.plugins.nutanix.common;

public class Constants {
    /** Kinds of volatile objects that a Nutanix job creates and reports. */
    public enum TYPE {
        VM, SNAPSHOT, VDISK
    }
}
