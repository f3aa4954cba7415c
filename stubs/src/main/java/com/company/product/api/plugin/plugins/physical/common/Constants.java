// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.physical.common;

public final class Constants {

    /** The kinds of objects of a physical machine job: volumes and their snapshots. */
    public enum TYPE {
        VOLUME, VOLUME_SNAPSHOT
    }

    private Constants() {
    }
}
