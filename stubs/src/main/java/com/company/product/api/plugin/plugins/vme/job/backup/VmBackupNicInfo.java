// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vme.job.backup;

/** One network card of the VM that a backup records. */
public class VmBackupNicInfo {
    private String identifier;
    private String name;

    public String getIdentifier() {
        return identifier;
    }

    public VmBackupNicInfo setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public String getName() {
        return name;
    }

    public VmBackupNicInfo setName(String name) {
        this.name = name;
        return this;
    }
}
