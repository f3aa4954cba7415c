// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vme.common;

/** The kinds of objects of a VME job: VMs, their checkpoints and backup sessions, and a VM's power state. */
public class Constants {
    public enum TYPE {
        VM, CHECKPOINT, BACKUP_SESSION, VM_STATE_POWERED_ON
    }
}
