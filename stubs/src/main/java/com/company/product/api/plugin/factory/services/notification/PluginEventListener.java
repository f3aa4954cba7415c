// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.notification;

import com.company.product.api.plugin.factory.services.notification.hints.Hint;

public interface PluginEventListener {
    PluginEventHolder create(NotificationService.ID id, Hint... hints);

    PluginEventHolder create(NotificationService.ID id, Throwable cause, Hint... hints);

    void post(PluginEventHolder event);
}
