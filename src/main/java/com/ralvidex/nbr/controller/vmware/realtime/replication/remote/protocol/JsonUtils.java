/*
 * Holds the prefix width that the encoder and decoder both use, plus a logger that writes to the
 * plugin info service when one is available and otherwise to standard output.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.remote.protocol;

import com.ralvidex.nbr.controller.PluginInfoService;

public class JsonUtils {

    public static final int PAYLOAD_SIZE_BYTES = 5;

    public static void logMessage(String message) {
        if (PluginInfoService.getService() != null) {
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "{0}", new Object[]{message});
        } else {
            System.out.println(message);
        }
    }
}
