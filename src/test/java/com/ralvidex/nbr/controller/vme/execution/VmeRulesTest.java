package com.ralvidex.nbr.controller.vme.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.libs.vme.exception.HttpException;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vme.execution.VmeActionException.VmeFailureReason;

import java.net.ConnectException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the VME jobs rest on: how manager failures are told apart, which disks are refused, which checkpoints go. */
class VmeRulesTest {

    private static VmeFailureReason reason(ActionException ex) {
        return ((VmeActionException) ex).getVmeReason();
    }

    @Test
    void managerFailuresAreTranslatedByKind() {
        ActionException unreachable = VmeActionException.fromManagerCall(new RuntimeException(new ConnectException("refused")), false);
        assertEquals(VmeFailureReason.MANAGER_UNAVAILABLE, reason(unreachable));
        assertFalse(unreachable.isCritical(), "an unavailable manager is tried again");
        assertEquals(VmeFailureReason.MANAGER_CONNECTION_LOST,
                reason(VmeActionException.fromManagerCall(new HttpException(503, "maintenance"), true)), "once the VM exists");

        HttpException rejected = new HttpException(400, "name taken");
        ActionException http = VmeActionException.fromManagerCall(rejected, false);
        assertEquals(ActionException.FailureReason.INTERNAL_ERROR, http.getReason());
        assertEquals(rejected.getManagerMessage(), http.getMessage());
        assertSame(rejected, http.getCause());

        ActionException classified = new ActionException(ActionException.FailureReason.NOT_SUPPORTED);
        assertSame(classified, VmeActionException.fromManagerCall(classified, true));

        assertEquals(VmeFailureReason.MANAGER_CONNECTION_LOST,
                reason(VmeActionException.fromLeftoverVmRemoval(new ConnectException("refused"), "restored")));
        ActionException leftover = VmeActionException.fromLeftoverVmRemoval(new HttpException(500, "locked"), "restored");
        assertEquals(VmeFailureReason.RECOVERED_VM_CLEANUP_FAILED, reason(leftover));
        assertFalse(leftover.isCritical());
        assertTrue(leftover.getMessage().contains("\"restored\""), leftover.getMessage());
    }

    @Test
    void disksServedByAnIoThreadAreFoundDirectlyOrThroughTheirScsiController() throws Exception {
        String xml = "<domain><devices>"
                + "<controller type='scsi' index='1'><driver iothread='1'/></controller>"
                + "<disk device='disk'><driver name='qemu' iothread='1'/><target dev='vda' bus='virtio'/></disk>"
                + "<disk device='disk'><driver name='qemu'/><target dev='vdb' bus='virtio'/></disk>"
                + "<disk device='disk'><target dev='sda' bus='scsi'/><address type='drive' controller='1'/></disk>"
                + "<disk device='disk'><target dev='sdb' bus='scsi'/><address type='drive' controller='0'/></disk>"
                + "<disk device='cdrom'><driver iothread='1'/><target dev='sdc' bus='scsi'/></disk>"
                + "</devices></domain>";

        assertEquals(List.of("vda", "sda"), Virsh.iothreadDisks(xml));
        assertTrue(Virsh.iothreadDisks("").isEmpty());

        assertTrue(IothreadDiskGuard.hasManagedSave("db\r\n  web \r\n", "web"));
        assertFalse(IothreadDiskGuard.hasManagedSave("web-2\n", "web"));
    }

    @Test
    void checkpointsToDeleteStartWithTheParentOnceEach() {
        assertEquals(List.of("a", "b"), HostCheckpoints.checkpointsToDelete("a", Arrays.asList("b", "a", "", null)));
        assertEquals(List.of("b"), HostCheckpoints.checkpointsToDelete("", List.of("b")));
        assertTrue(HostCheckpoints.checkpointsToDelete(null, null).isEmpty());
    }
}
