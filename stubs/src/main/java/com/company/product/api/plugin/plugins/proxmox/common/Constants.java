// Stand-in for the director's plug-in API (Proxmox plug-in).
package com.company.product.api.plugin.plugins.proxmox.common;

/** Constants of the Proxmox plug-in. */
public class Constants {
    /** Kinds of volatile objects that a Proxmox job creates and reports. */
    public enum TYPE {
        VM, SNAPSHOT, VDISK, DIRTY_BITMAP, OVERLAY_FILE, VM_STATE_FROZEN, VM_STATE_LOCKED, VM_STATE_POWERED_ON
    }
}
