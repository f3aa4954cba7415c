/*
 * Holds the six-byte header length used by the JSON codec, and logs through the plugin service or,
 * without one, to standard output.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.remote.protocol;

import com.ralvidex.nbr.controller.PluginInfoService;

public class JsonUtils {

    public static final int PAYLOAD_SIZE_BYTES = 6;

    public static void logMessage(String message) {
        if (PluginInfoService.getService() != null) {
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "{0}", new Object[]{message});
        } else {
            System.out.println(message);
        }
    }
}
