package com.ralvidex.nbr.controller.vcloud.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException.VcloudFailureReason;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException.VmwareFailureReason;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** The rules the vCloud jobs rest on: how VMware failures become vCloud ones, and how names and sources are read. */
class VcloudRulesTest {

    @Test
    void vmwareFailuresBecomeVcloudFailuresOfTheSameReason() {
        IOException cause = new IOException("disk full");
        VmwareActionException space = new VmwareActionException(VmwareFailureReason.NO_DISK_SPACE, "datastore ds1 is full", cause);
        space.setCritical(false);

        ActionException translated = Task.translateVcloudException(space);
        assertEquals(VcloudFailureReason.NO_DISK_SPACE, ((VcloudActionException) translated).getVcloudReason());
        assertEquals("datastore ds1 is full", translated.getMessage());
        assertSame(cause, translated.getCause());
        assertFalse(translated.isCritical(), "the criticality of the VMware failure is kept");

        ActionException unknown = Task.translateVcloudException(new VmwareActionException(VmwareFailureReason.MIGRATION_TIMEOUT, cause));
        assertFalse(unknown instanceof VcloudActionException, "vCloud has no migration");
        assertEquals(ActionException.FailureReason.INTERNAL_ERROR, unknown.getReason());
        assertSame(cause, unknown.getCause());

        ActionException plain = new ActionException(ActionException.FailureReason.NOT_SUPPORTED);
        assertSame(plain, Task.translateVcloudException(plain));
    }

    @Test
    void vcloudFailuresTakeTheirCriticalityFromTheReason() {
        assertTrue(new VcloudActionException(VcloudFailureReason.CBT_REQUIRES_RESET).isCritical());
        assertFalse(new VcloudActionException(VcloudFailureReason.CONNECTION, "refused").isCritical());
        assertEquals(ActionException.FailureReason.NESTED, new VcloudActionException(VcloudFailureReason.TIMEOUT).getReason());
    }

    @Test
    void sourceKindAndNamesAreReadFromTheirText() {
        assertTrue(StringUtils.sourceIsVapp("urn:vcloud:VAPP-1"));
        assertFalse(StringUtils.sourceIsVapp("vm-1"));
        assertFalse(StringUtils.sourceIsVapp(null));

        assertEquals("a+L34-b", StringUtils.buildVmFsName("a/~b", StringUtils.VMWARE_API_4_1, "HostAgent"));
        assertEquals("a/~b_", StringUtils.buildVmFsName("a/~b*", StringUtils.VMWARE_API_6_7, StringUtils.VMWARE_VIRTUAL_CENTER));
        assertEquals(31, StringUtils.buildVmFsName("x".repeat(40), StringUtils.VMWARE_API_6_7, "HostAgent").length());

        String name = "50%/a\\b";
        assertEquals("50%25%2fa%5cb", StringUtils.escapeUrlChars(name));
        assertEquals(name, StringUtils.unescapeUrlChars(StringUtils.escapeUrlChars(name)));

        assertEquals("datastore0 STANDD", StringUtils.extractDatastoreName("[datastore0 STANDD] VM/VM.vmx"));
        assertEquals(8, StringUtils.numericHardwareVersion("vmx-08"));
        assertEquals(7, StringUtils.numericHardwareVersion(""));
    }
}
