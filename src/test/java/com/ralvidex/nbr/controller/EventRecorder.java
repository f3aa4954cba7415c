package com.ralvidex.nbr.controller;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;

import java.util.ArrayList;

/** The director's event listener for the tests: holds the id of each event that a plug-in posts. */
public class EventRecorder extends ArrayList<NotificationService.ID> implements PluginEventListener {

    @Override
    public PluginEventHolder create(NotificationService.ID id, Hint... hints) {
        return holder(id);
    }

    @Override
    public PluginEventHolder create(NotificationService.ID id, Throwable cause, Hint... hints) {
        return holder(id);
    }

    @Override
    public void post(PluginEventHolder event) {
        add(event.getId());
    }

    private PluginEventHolder holder(NotificationService.ID id) {
        return new PluginEventHolder() {
            @Override
            public NotificationService.ID getId() {
                return id;
            }

            @Override
            public void post() {
                add(id);
            }

            @Override
            public void dismiss() {
            }
        };
    }
}
