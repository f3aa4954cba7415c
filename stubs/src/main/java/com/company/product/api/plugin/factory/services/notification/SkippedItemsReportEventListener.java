// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.notification;

import java.util.List;

public interface SkippedItemsReportEventListener {
    String getActionNeeded(NotificationService.ID id);

    void post(List<String[]> rows);
}
