// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory;

public final class PluginConstants {
    public enum TYPE {
        PENDING_TRANSPORTER_REQUEST, UNCOMMITTED_BACKUP_OBJECT, UNCOMMITTED_SAVEPOINT, UNRELEASE_SAVEPOINT
    }

    private PluginConstants() {
    }
}
