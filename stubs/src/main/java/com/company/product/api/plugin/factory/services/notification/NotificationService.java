// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.notification;

public interface NotificationService {
    public enum ID {
        becr002, becr004, becr007, diff1, dtc001, empty, error10, error100, error11, error113, error12, error121, error122, error123, error124, error125, error126, error127, error128, error129, error13, error130, error133, error135, error139, error140, error141, error142, error143, error146, error15, error156, error16, error160, error161, error162, error163, error164, error165, error166, error167, error168, error169, error17, error170, error171, error172, error173, error177, error18, error184, error19, error190, error191, error194, error20, error202, error21, error213, error214, error215, error219, error224, error228, error23, error233, error24, error244, error25, error252, error254, error26, error267, error268, error269, error27, error270, error271, error272, error273, error276, error28, error284, error289, error29, error3011, error302, error31, error313, error315, error316, error320, error324, error325, error327, error33, error336, error34, error35, error355, error36, error360, error366, error369, error37, error370, error371, error38, error383, error384, error385, error388, error390, error395, error396, error397, error398, error4, error402, error405, error408, error409, error426, error427, error431, error452, error455, error480, error483, error5, error52, error531, error532, error555, error6, error7, error71, error72, error73, error75, error8, error80, error81, error82, error85, error87, error90, error91, error92, error93, error98, error99, ft2, ict2, ict24, ict29, ict32, ict47, joex122, joex129, joex141, joex145, joex15, novpn1, novpn12, novpn2, pm002, pm004, rtr10, rtr11, rtr12, rtr13, rtr14, rtr15, rtr17, rtr21, rtr27, rtr30, rtr32, rtr7, rtr8, rtrf11, rtrf14, rtrf3, rtrf5
    }

    public enum JOB_ROLE {
        NONE, SOURCE, SOURCE_TRANSPORTER, TARGET, TARGET_TRANSPORTER
    }
}
