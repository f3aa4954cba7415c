// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox;

/** Constants of the Proxmox client: guest agent reply codes and the guest script paths. */
public final class ProxmoxConstants {
    public static final String SH_COMMAND = "sh";
    public static final String SH_PARAM = "-c";
    public static final String PRE_FREEZE_SCRIPT_PATH = "/usr/sbin/pre-freeze-script freeze";
    public static final String POST_THAW_SCRIPT_PATH = "/usr/sbin/post-thaw-script thaw";

    /** What the guest agent answered to a request. */
    public enum API_RESPONSE_CODE {
        OK("OK"),
        NO_QEMU_AGENT_CONFIGURED("No QEMU guest agent configured"),
        NO_QEMU_AGENT_RUNNING("QEMU guest agent is not running");

        private final String key;

        API_RESPONSE_CODE(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private ProxmoxConstants() {
    }
}
