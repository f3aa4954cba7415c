// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.notification;

public interface PluginEventHolder {
    NotificationService.ID getId();

    void post();

    void dismiss();
}
