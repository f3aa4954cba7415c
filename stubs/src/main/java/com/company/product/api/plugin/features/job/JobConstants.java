// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job;

public final class JobConstants {
    public enum DIFF_TRACKING_MODE {
        NONE, HYPERVISOR, DOUBLE_CHECK, PROPRIETARY
    }

    public enum DIFF_TRACKING_FALLBACK_ACTION {
        CLEANUP, FAIL, PROPRIETARY
    }

    public enum TRANSPORTER_MODE {
        AUTO, HOT_ADD, LAN, SAN
    }

    public enum TRANSPORT_MODE {
        AUTO, HOT_ADD, LAN, SAN
    }

    public enum FULL_BACKUP_MODE {
        ACTIVE, SYNTHETIC
    }

    public enum RECOVERY_TYPE {
        PRODUCTION
    }

    public enum NETWORK_ACCELERATION_MODE {
        NONE, MEDIUM, BEST
    }

    public enum PROXMOX_API_BEHAVIOR {
        NORMAL, RUN_COMMAND_VIA_SSH, SKIP
    }

    private JobConstants() {
    }
}
