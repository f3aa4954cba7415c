// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.notification.hints;

import com.company.product.api.plugin.factory.services.notification.NotificationService;

public class RoleHint implements Hint {
    private final NotificationService.JOB_ROLE role;

    public RoleHint(NotificationService.JOB_ROLE role) {
        this.role = role;
    }

    public static RoleHint of(NotificationService.JOB_ROLE role) {
        return new RoleHint(role);
    }

    public static RoleHint source() {
        return new RoleHint(NotificationService.JOB_ROLE.SOURCE);
    }

    public static RoleHint target() {
        return new RoleHint(NotificationService.JOB_ROLE.TARGET);
    }

    public static RoleHint sourceTransporter() {
        return new RoleHint(NotificationService.JOB_ROLE.SOURCE_TRANSPORTER);
    }

    public static RoleHint targetTransporter() {
        return new RoleHint(NotificationService.JOB_ROLE.TARGET_TRANSPORTER);
    }

    public NotificationService.JOB_ROLE getRole() {
        return role;
    }
}
