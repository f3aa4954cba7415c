// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.model;

/** The guest file system freeze status, or the agent's reply code when the agent cannot answer. */
public class GetThawStatusResponse {
    /** Freeze states the guest agent reports. */
    public enum THAW_STATUS {
        THAWED("thawed"), FROZEN("frozen"), FAILED("failed");

        private final String value;

        THAW_STATUS(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final String status;

    public GetThawStatusResponse(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
